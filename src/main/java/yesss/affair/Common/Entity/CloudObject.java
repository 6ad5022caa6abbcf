/*
 * Gathers affairs, affair types, diaries and goals together with account strings into one object.
 * All four lists start empty and never null, so callers can add to them right away.
 */
package yesss.affair.Common.Entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudObject
{
	public List<Affair> lstAffair = new ArrayList<Affair>();
	public List<AffairType> lstAffairType = new ArrayList<AffairType>();
	public List<Diary> lstDiary = new ArrayList<Diary>();
	public List<Goal> lstGoal = new ArrayList<Goal>();
	public String UserName = "";
	public String PassWord = "";
	public String PrivateCode = "";
	public String Remark = "";
	public Date UploadDate;
	public int DeadLine;
}
