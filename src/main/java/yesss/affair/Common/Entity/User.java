/*
 * Holds one UserList row. The String fields start as "" and four of the flags start as true, and
 * DBUserManager.GetUser returns exactly these defaults when no row matches.
 */
package yesss.affair.Common.Entity;

import java.util.Date;

public class User
{
    public String UserID="";
    public String PassWord="";
    public String UserName="";
    public java.util.Date CreateDate;
    public java.util.Date LastLogin;
    public boolean IsAutoLogin;
    public String uRemark="";
    public int BellType;
    public int DaysCount;
    public String Extend="";
    public String PassWordAsk="";
    public String PassWordAnswer="";
    public boolean IsUpdate=true;
    public int ADType;
    public boolean IsWelcome=true;
    public String PrivateCode="";
    public boolean AutoSync=false;
    public boolean IsSyncDiary=true;
    public boolean IsSyncGoal=true;
}
