/*
 * Plain data holder for a diary entry; SBeginDate and SEndDate are filled from
 * typeConvert.GetDate(0) each time an instance is built.
 */
package yesss.affair.Common.Entity;

import java.util.Date;

import yesss.affair.Service.Common.typeConvert;

public class Diary
{
	public int Id;
	public String CreateUser;
	public Date CreateDate;
	public String CreateTime;
	public String Title;
	public int Weather;
	public int Humor;
	public String Content;
	public String Summary;
	public Date SBeginDate = typeConvert.GetDate(0);
	public Date SEndDate = typeConvert.GetDate(0);
	public int Status = 0;
	public String Guid = "";
	public Date LastUpdateTime;
}
