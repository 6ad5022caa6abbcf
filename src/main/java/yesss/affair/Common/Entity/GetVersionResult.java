/*
 * Holds a version check result, with success stored as an int.
 */
package yesss.affair.Common.Entity;

public class GetVersionResult
{
	public int issuccess;
	public String version;
	public String url;
	public String message;
}
