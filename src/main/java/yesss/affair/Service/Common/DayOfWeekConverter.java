/*
 * Maps Calendar day-of-week values to zero-based indexes; input outside 1..7 is not checked, only
 * shifted by one.
 */
package yesss.affair.Service.Common;

public class DayOfWeekConverter {
    /**
     * Calendar.SUNDAY(1)..SATURDAY(7) 转为 0..6，0 为星期日(WeekList 的写法)。
     */
    public static int convertJavaDayOfWeekToInt(int dayOfWeek) {
        return dayOfWeek - 1;
    }
}
