/*
 * Converts between Gregorian dates and Chinese lunar dates that are packed into the year, month
 * and day fields of a Date. The calendar math itself is done by the lunar library's Solar, Lunar
 * and LunarMonth types.
 */
package yesss.affair.Common.Function;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.LunarMonth;
import com.nlf.calendar.Solar;

import java.util.Calendar;
import java.util.Date;

/**
 * 公历与农历互转(算法来自 cn.6tail:lunar)。农历日期放在 Date 的年、月、日里(时分秒不变)：
 * 闰月按同名月处理；农历的日子在公历该月不存在时(如二月三十)由 Calendar 顺延到下月。
 */
public class LunarSolarConverter {

    public static Date SolarToLunar(Date solarDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(solarDate);
        Lunar lunar = Solar.fromYmd(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)).getLunar();
        // Math.abs maps a negative leap-month value onto the ordinary month number. Months are
        // 1-based in the library and 0-based in Calendar, hence the -1.
        c.set(lunar.getYear(), Math.abs(lunar.getMonth()) - 1, lunar.getDay());
        return c.getTime();
    }

    /**
     * 该农历年、月、日的公历日期；小月没有三十，取该月最后一天。
     */
    public static Date LunarToSolar(Date lunarDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(lunarDate);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        // Clamps the day to the month's length: asking for day 30 of a 29-day lunar month gives
        // day 29.
        int day = Math.min(c.get(Calendar.DAY_OF_MONTH), LunarMonth.fromYm(year, month).getDayCount());
        Solar solar = Lunar.fromYmd(year, month, day).getSolar();
        c.set(solar.getYear(), solar.getMonth() - 1, solar.getDay());
        return c.getTime();
    }
}
