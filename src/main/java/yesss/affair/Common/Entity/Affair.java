/*
 * Plain data holder for one affair record, with public fields and no behaviour. Its String fields
 * start as "" rather than null, and most of its flags and counts start as false or 0. Its Date
 * fields start as null until someone assigns them.
 */
package yesss.affair.Common.Entity;

import java.util.Date;

public class Affair
{
	public int Id;
	public String AffairName = "";
	public String Detail = "";
	public String CreateUser = "";
	public java.util.Date CreateDate;
	public boolean IsNeedBell = false;
	public boolean IsNeedDate = false;
	public boolean IsNeedTime = false;
	public java.util.Date BeginDate;
	public java.util.Date EndDate;
	public String BeginTime = "";
	public int CycleType;
	public int CycleCount = 0;
	public int TypeID = 0;
	public boolean IsPrivate = false;
	public String TypeName = "";
	public int Color = 0;
	public String WeekList="";
	public String DayList="";
	public int FontSize;
	public boolean IsBold;
	public boolean IsItalic;
	public boolean IsUnderline;
	public boolean IsNongLi;
	public String CycleTypeName="";
	public String EndDateName="";
	public int Status=0;
	public String Guid = "";
	public Date LastUpdateTime;
	public String AlertId="";
	public boolean IsSync;
	public boolean IsDone;
	public int FaceIndex;
}
