/*
 * Checks the date logic behind the calendar screen. It covers which repeating affairs frmMain
 * lists and marks for a picked day, and how frmMain's private GetAffairInDataRange expands one
 * affair into dated copies inside a window. It also covers how CalendarView moves between months,
 * DateUtils' 42-cell month grid, and the app's lunar conversions compared with the
 * com.nlf.calendar library. The affair helper builds a repeating row that runs from the begin
 * day's midnight to the end day's 23:59:59 with CycleCount 1, and d parses a day at midnight.
 */
package yesss.affair;

import com.nlf.calendar.Solar;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import yesss.affair.Common.DB.DBAffairManager;
import yesss.affair.Common.Entity.Affair;
import yesss.affair.Common.Entity.Common.CalendarDate;
import yesss.affair.Common.Function.DateUtils;
import yesss.affair.Common.Function.LunarSolarConverter;
import yesss.affair.Common.NongLi.Lunar;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.CalendarView;
import yesss.affair.View.frmMain;

import static org.junit.Assert.*;

/** The date rules the calendar rests on: repeat expansion, month moves, the grid and the lunar dates. */
public class CalendarRulesTest extends AppTestBase {

    /**
     * CycleType 1 repeats every CycleCount days, 2 by WeekList, 3 by DayList and 4 yearly;
     * IsNongLi makes types 3 and 4 use lunar dates.
     */
    static Affair affair(String name, int cycleType, String begin, String end) {
        Affair a = new Affair();
        a.AffairName = name;
        a.IsNeedDate = true;
        a.CycleType = cycleType;
        a.CycleCount = 1;
        a.BeginDate = typeConvert.ToDateTime(begin + " 00:00:00");
        a.EndDate = typeConvert.ToDateTime(end + " 23:59:59");
        a.CreateDate = a.LastUpdateTime = a.BeginDate;
        return a;
    }

    static Date d(String s) {
        return typeConvert.ToDateTime(s + " 00:00:00");
    }

    @Test
    public void repeatsShowOnPickedDay() {
        initDb();
        DBAffairManager db = new DBAffairManager();
        // Starting 2024-09-02 with a 3-day step reaches 09-17, since 15 days is 5 steps.
        Affair every3 = affair("每三天", 1, "2024-09-02", "2024-12-31");
        every3.CycleCount = 3;
        Affair tue = affair("周二", 2, "2024-01-01", "2024-12-31");
        tue.WeekList = "2";
        Affair wed = affair("周三", 2, "2024-01-01", "2024-12-31");
        // WeekList uses 0 for Sunday; "0,3" misses 2024-09-17, a Tuesday, so 周三 is not expected in
        // the list.
        wed.WeekList = "0,3";
        Affair day17 = affair("十七日", 3, "2024-01-01", "2024-12-31");
        day17.DayList = "05,17";
        Affair lunar15 = affair("农历十五", 3, "2024-01-01", "2024-12-31");
        lunar15.DayList = "15";
        // 2024-09-17 is lunar 8/15, so the lunar day-15 row and the lunar yearly row begun on
        // 2023-09-29 (also 8/15) both match it.
        lunar15.IsNongLi = true;
        Affair yearly = affair("每年", 4, "2020-09-17", "2030-12-31");
        Affair midAutumn = affair("中秋", 4, "2023-09-29", "2030-12-31");
        midAutumn.IsNongLi = true;
        for (Affair a : Arrays.asList(every3, tue, wed, day17, lunar15, yearly, midAutumn)) db.Add(a);

        frmMain main = start(frmMain.class, null);
        CalendarView cv = main.findViewById(R.id.calendarView);
        // Month indices start at 0, so 7 is August. btnNextMonth then moves to 2024-09-17 and
        // keeps the day.
        cv.setDate(2024, 7, 17);
        main.findViewById(R.id.btnNextMonth).performClick();
        assertEquals("2024-09-17", MainScreenTest.text(main, R.id.txtCurrentData));
        // A TreeSet sorts the row names, so the list's own order is not checked.
        assertEquals("[中秋, 农历十五, 十七日, 周二, 每三天, 每年]", new java.util.TreeSet<Object>(MainScreenTest.rows(main, R.id.listAffair)).toString());

        // 日历标记: 选中日前后 42 天内的各次重复
        List<?> marks = org.robolectric.util.ReflectionHelpers.getField(cv, "mLstAffairDates");
        // Marks are yyyyMMdd strings, one per occurrence. 0920 is 3 days after 0917 for the 3-day
        // row; 0924 is a Tuesday; 0925 is a Wednesday; 1005 and 1017 come from "05,17"; 0818 lies
        // in August, before the picked month. Six rows fall on 0917, so that date appears six
        // times.
        assertTrue(marks.containsAll(Arrays.asList("20240920", "20240924", "20240925", "20241005", "20241017", "20240818")));
        assertFalse(marks.contains("20240919"));
        assertEquals(6, java.util.Collections.frequency(marks, "20240917"));
    }

    @SuppressWarnings("unchecked")
    List<String> expand(frmMain main, Affair a, String from, String to) throws Exception {
        // Each copy that GetAffairInDataRange returns has its BeginDate set to one occurrence;
        // expand prints those as MM-dd.
        Method m = frmMain.class.getDeclaredMethod("GetAffairInDataRange", List.class, Date.class, Date.class);
        m.setAccessible(true);
        List<String> r = new ArrayList<String>();
        for (Affair x : (List<Affair>) m.invoke(main, new ArrayList<Affair>(Arrays.asList(a)), d(from), d(to)))
            r.add(typeConvert.getDateFormat_short(x.BeginDate).substring(5));
        return r;
    }

    @Test
    public void repeatsWithinWindow() throws Exception {
        frmMain main = start(frmMain.class, null);
        // 每 3 天: 窗口前的各次跳过, 结束日后不再出现
        Affair a = affair("", 1, "2024-01-01", "2024-01-17");
        a.CycleCount = 3;
        // From 01-01 in steps of 3 the dates are 01, 04, 07, 10, 13, 16 and 19. The window drops
        // those before 01-10, and the end date 01-17 drops 19.
        assertEquals("[01-10, 01-13, 01-16]", expand(main, a, "2024-01-10", "2024-02-10").toString());
        // 每天: 从窗口起点开始
        a = affair("", 1, "2023-06-01", "2024-01-12");
        // Daily from 2023-06-01, so output starts at the window's 01-10 and stops at the end date
        // 01-12.
        assertEquals("[01-10, 01-11, 01-12]", expand(main, a, "2024-01-10", "2024-02-10").toString());
        // 星期: 开始日在窗口内, 0 为星期日
        a = affair("", 2, "2024-01-04", "2024-01-12");
        a.WeekList = "0,3";
        // 2024-01-04 is a Thursday, so the Sunday and Wednesday dates up to 01-12 are 01-07 and
        // 01-10.
        assertEquals("[01-07, 01-10]", expand(main, a, "2024-01-01", "2024-02-01").toString());
        // 每年: 窗口内一次; 结束后不再出现
        assertEquals("[03-15]", expand(main, affair("", 4, "2020-03-15", "2030-12-31"), "2024-02-01", "2024-04-25").toString());
        assertEquals("[]", expand(main, affair("", 4, "2020-03-15", "2023-12-31"), "2024-02-01", "2024-04-25").toString());
        // 农历每年(六月初二): 2025 有闰六月, 窗口内只取第一次
        a = affair("", 4, "2024-07-07", "2030-12-31");
        a.IsNongLi = true;
        // Lunar 6/2 falls on 2025-06-26 in the ordinary sixth month and on 2025-07-26 in the leap
        // one; only 06-26 is returned.
        assertEquals("[06-26]", expand(main, a, "2025-06-01", "2025-08-20").toString());
    }

    @Test
    public void calendarMonthMoves() {
        CalendarView cv = new CalendarView(app);
        // Month 11 is December, so the next month is January 2025 and the day 15 is kept.
        cv.setDate(2024, 11, 15);
        cv.setNextMonth();
        assertEquals("2025-01", cv.getViewDate());
        assertEquals("2025-01-15", cv.GetSelectDate().GetString());
        cv.setLastMonth();
        cv.setLastMonth();
        assertEquals("2024-11", cv.getViewDate());
        // 月末跟随月末
        cv.setDate(2024, 3, 30);
        cv.setLastMonth();
        assertEquals("2024-03-31", cv.GetSelectDate().GetString());
        // 目标月没有该日时取月末
        cv.setDate(2024, 2, 30);
        cv.setLastMonth();
        assertEquals("2024-02-29", cv.GetSelectDate().GetString());
        cv.setDate(2023, 0, 30);
        cv.setNextMonth();
        assertEquals("2023-02-28", cv.GetSelectDate().GetString());
    }

    @Test
    public void calendarGrid() {
        // 2024-02-01 is a Thursday, so the grid starts four cells earlier on Sunday January 28
        // (month 0). 4 + 29 + 9 = 42 cells, so it ends on March 9 (month 2).
        List<CalendarDate> grid = DateUtils.getDaysInCalendar(2024, 1, 42);
        assertEquals(42, grid.size());
        assertEquals("2024-0-28", ymd(grid.get(0)));
        assertEquals("2024-2-9", ymd(grid.get(41)));
        // 1 日是星期日时从 1 日开始
        assertEquals("2024-8-1", ymd(DateUtils.getDaysInCalendar(2024, 8, 42).get(0)));
        assertEquals(29, DateUtils.getMonthDays(2024, 1));
        assertEquals(28, DateUtils.getMonthDays(2023, 1));
        // 1900 is not a leap year under the century rule, while 2000 is, being divisible by 400.
        assertEquals(28, DateUtils.getMonthDays(1900, 1));
        assertEquals(29, DateUtils.getMonthDays(2000, 1));
        assertEquals(30, DateUtils.getMonthDays(2024, 3));
        assertEquals(31, DateUtils.getMonthDays(2024, 11));
    }

    static String ymd(CalendarDate c) {
        return c.year + "-" + c.month + "-" + c.day;
    }

    @Test
    public void lunarDates() {
        Calendar c = Calendar.getInstance();
        c.setTime(d("2025-07-26"));
        com.nlf.calendar.Lunar ref = Solar.fromYmd(2025, 7, 26).getLunar();
        // The app's Lunar for 2025-07-26 prints the leap sixth month, day 2, and its text without
        // the year must end the library's text.
        assertEquals("乙巳年闰六月初二", new Lunar(c).toString());
        assertTrue(ref.toString().endsWith(new Lunar(c).toStringWithOutYear()));

        // 闰月按同名月, 时间不变; 春节前一天属上一农历年
        Date t = typeConvert.ToDateTime("2025-07-26 10:30:00");
        // SolarToLunar returns a Date whose fields hold the lunar year, month and day. The leap
        // month is written as 6, and the library reports a leap month as a negative number, hence
        // Math.abs.
        assertEquals("2025-06-02 10:30:00", typeConvert.getDateFormat_long(LunarSolarConverter.SolarToLunar(t)));
        assertEquals(6, Math.abs(ref.getMonth()));
        // 2024-02-09 is the day before the 2024 lunar new year, so its lunar date is day 30 of
        // month 12 of 2023.
        assertEquals("2023-12-30", typeConvert.getDateFormat_short(LunarSolarConverter.SolarToLunar(d("2024-02-09"))));
        // 农历转公历: 取非闰月; 小月没有三十取廿九
        assertEquals(com.nlf.calendar.Lunar.fromYmd(2025, 6, 2).getSolar().toYmd(), typeConvert.getDateFormat_short(LunarSolarConverter.LunarToSolar(d("2025-06-02"))));
        // Lunar 2024 month 1 has no day 30, and the expected value is the library's solar date for
        // day 29.
        assertEquals(com.nlf.calendar.Lunar.fromYmd(2024, 1, 29).getSolar().toYmd(), typeConvert.getDateFormat_short(LunarSolarConverter.LunarToSolar(d("2024-01-30"))));
    }
}
