/*
 * Process-wide static state for the current login. UserID defaults to "admin" and the strings
 * default to "".
 */
package yesss.affair.Common.Entity.Common;

public class loginInfo
{
	public static String UserID = "admin";
	public static String PassWord = "";
	public static int BellType;
	public static String PrivateCode = "";
	public static boolean AutoSync;
	public static boolean IsSyncDiary = true;
	public static boolean IsSyncGoal = false;
	public static String PassWordAsk = "";
	public static String PassWordAnswer = "";
	public static String Version = "";
}
