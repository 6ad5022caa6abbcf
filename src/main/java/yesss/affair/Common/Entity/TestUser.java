/*
 * Small data holder with a name, an age and a date.
 */
package yesss.affair.Common.Entity;

import java.util.Date;

public class TestUser
{
    public String Name="";
    public int age;
    public java.util.Date Dt;
}
