/*
 * Wraps the library's lunar date for one Gregorian day. The date is computed once, in the
 * constructor, from the Calendar's year, month and day, and the time of day plays no part.
 */
package yesss.affair.Common.NongLi;

import com.nlf.calendar.Solar;

import java.util.Calendar;

/**
 * 公历日期对应的农历(算法来自 cn.6tail:lunar)。
 */
public class Lunar {
    private final com.nlf.calendar.Lunar lunar;

    public Lunar(Calendar cal) {
        // Calendar months are 0-based and the library's are 1-based, hence the +1.
        lunar = Solar.fromYmd(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)).getLunar();
    }

    /** 如 乙巳年闰六月初二 */
    @Override
    public String toString() {
        return lunar.getYearInGanZhi() + "年" + toStringWithOutYear();
    }

    /** 如 闰六月初二 */
    public String toStringWithOutYear() {
        return lunar.getMonthInChinese() + "月" + lunar.getDayInChinese();
    }
}
