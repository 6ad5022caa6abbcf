// Stand-in for ksoap2's PropertyInfo (ksoap2 is not served here): only the members arrayOfString uses.
package org.ksoap2.serialization;

public class PropertyInfo {
    public static final Class STRING_CLASS = String.class;

    public String name;
    public Object type;
}
