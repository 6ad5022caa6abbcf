/*
 * Holds a year, month and day and can render them as a yyyy-MM-dd string or turn them into a Date.
 */
package yesss.affair.Common.Entity.Common;

import java.util.Calendar;
import java.util.Date;

import yesss.affair.Service.Common.typeConvert;

/**
 * The month is taken as 1 to 12, because GetString writes it into a string that is parsed with the
 * MM pattern.
 */
public class CalendarDate
{
	public int year;
	public int month;
	public int day;
	
	public CalendarDate(int year, int month, int day)
	{
		this.year = year;
		this.month = month;
		this.day = day;
	}
	
	public String GetString()
	{
		// Month and day get a leading zero below 10 but the year does not, so year 5, month 3, day
		// 7 gives "5-03-07".
		return  year + "-" + ((month < 10) ? ("0" + month) : month) + "-" + ((day < 10) ? ("0" + day) : day);
	}
	
	/**
	 * Parses this date, shifts it by dayOffset days through Calendar so that month and year roll
	 * over, and formats the result with getDateFormat_long.
	 */
	public String GetString(int dayOffset) 
	{
		try
		{
			Calendar c = Calendar.getInstance();
			c.setTime(typeConvert.ToDateTime(GetString(), "yyyy-MM-dd"));
			c.add(Calendar.DAY_OF_MONTH, dayOffset);
			return typeConvert.getDateFormat_long(c.getTime());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// If anything fails, it falls back to typeConvert.GetDate with the same offset instead
			// of offsetting this object's date.
			return typeConvert.getDateFormat_long(typeConvert.GetDate(dayOffset));
		}		
	}

	public Date  GetDate()
	{
		Calendar c = Calendar.getInstance();
		c.setTime(typeConvert.ToDateTime(GetString(), "yyyy-MM-dd"));
		return c.getTime();			
	}			
}
