/*
 * Plain data holder for one affair type record. Its String fields start as "" apart from
 * IsSyncName, and IsSync starts as true.
 */
package yesss.affair.Common.Entity;

import java.util.Date;

public class AffairType
{
	public int ID;
	public int Color;
	public String TypeName = "";
	public String AffairName = "";
	public String Detail = "";
	public String CreateUser = "";
	public boolean IsSync = true;
	public String IsSyncName;
	public int TypeOrder;


	public int FontSize;
	public boolean IsBold;
	public boolean IsItalic;
	public boolean IsUnderline;
	public int Status=0;
	public String Guid = "";
	public Date LastUpdateTime;

}
