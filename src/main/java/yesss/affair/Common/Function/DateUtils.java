/*
 * Date arithmetic on java.util.Calendar for building a month grid.
 */
package yesss.affair.Common.Function;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import yesss.affair.Common.Entity.Common.CalendarDate;

/**
 * 日历网格用的日期计算，月份从 0 开始(同 Calendar.MONTH)。
 */
public class DateUtils {

    public static int getMonthDays(int year, int month) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time of day, so only year, month and day are set.
        c.clear();
        c.set(year, month, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 从当月1日所在周的星期日(1日是星期日则就是1日)起，连续 count 天。
     */
    public static List<CalendarDate> getDaysInCalendar(int year, int month, int count) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, 1);
        // Steps back to that week's Sunday. For a month that starts on a Wednesday (DAY_OF_WEEK
        // 4), it adds 1 - 4 = -3 days.
        c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        List<CalendarDate> result = new ArrayList<CalendarDate>();
        for (int i = 0; i < count; i++) {
            result.add(new CalendarDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
            // Calendar rolls over month and year ends, so the run of days can cross into the next
            // month.
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return result;
    }
}
