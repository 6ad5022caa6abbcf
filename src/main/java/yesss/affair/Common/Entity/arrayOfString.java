/*
 * Lets ksoap2 serialize a list of strings by using the Vector itself as the property list.
 * Property count and lookup map straight onto size and get.
 */
package yesss.affair.Common.Entity;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public  class arrayOfString extends Vector<String>  implements KvmSerializable
{
	      public arrayOfString()
	      {
	         super();
	      }
	      public Object getProperty(int index)
	      {
	        return this.get(index);
	      }
	      public int getPropertyCount()
	      {
	        return this.size();
	      }
	      /**
	       * Ignores index and appends value.toString(), so elements end up in the order they
	       * arrive, and a null value throws NullPointerException.
	       */
	      public void setProperty(int index, Object value)
	      {
	        this.add(value.toString());
	      }
	      /**
	       * Every element gets the same name "string" and the string type, whatever its index.
	       */
	      public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info)
	      {
	        info.name = "string";
	        info.type = PropertyInfo.STRING_CLASS;
	      }
	    }
