/*
 * Plain data holder for a goal record; its String fields start as "" and its Date fields start as
 * null.
 */
package yesss.affair.Common.Entity;

import java.util.Date;

public class Goal
{
	public int Id;
	public String Name = "";	
	public String Detail = "";
	public boolean IsPrivate = false;
	public java.util.Date CreateDate;
	public int ResetType = 0;
	public Date LastResetTime;
	public String CreateUser = "";
	public int Status;
	public String Guid = "";
	public Date LastUpdateTime;


}
