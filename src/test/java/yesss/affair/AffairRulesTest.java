/*
 * Drives frmAffair under Robolectric to check four things: its save-time validation, the warning
 * on back with unsaved changes, the time picker theme, and the phone-calendar events a yearly bell
 * affair writes. It also checks the text commonFun.formatMinutes builds. Each test creates the
 * database with initDb and reads results back through AffairTest's static helpers: find for the
 * stored row, events for the calendar rows, and ShadowToast for the message the form showed. The
 * private helpers press a button or send a key, then compare or return the latest toast.
 */
package yesss.affair;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import yesss.affair.Common.DB.DBAffairManager;
import yesss.affair.Common.Entity.Affair;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.frmAffair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yesss.affair.AffairTest.bell;
import static yesss.affair.AffairTest.dated;
import static yesss.affair.AffairTest.events;
import static yesss.affair.AffairTest.find;
import static yesss.affair.AffairTest.type;

/** frmAffair's save checks, back warning and phone-calendar events; formatMinutes. */
public class AffairRulesTest extends AppTestBase {

    @Test
    public void saveChecksRefuseBadInput() {
        initDb();
        // 2030-03-04 is a Monday
        frmAffair form = start(frmAffair.class, dated("2030-03-04"));
        // The name check runs first, so an empty form toasts about the name before any cycle field
        // matters.
        assertSaveSays(form, "事务名称必须填写");
        type(form, R.id.txtAffairName, "周期");
        form.findViewById(R.id.chkCycle).performClick();
        // A repeat count of 0 with the repeat box ticked is refused before the weekly or monthly
        // checks are reached.
        type(form, R.id.nudCycleCount, "0");
        assertSaveSays(form, "周期天数需大于0");

        ((Spinner) form.findViewById(R.id.cmbCycleType)).setSelection(1);
        // With spinner index 1 the form checks week days. Clicking labWeek2 leaves a week
        // selection with no occurrence inside the begin-to-end range, so save must refuse with the
        // weekday message.
        form.findViewById(R.id.labWeek2).performClick();
        assertSaveSays(form, "选定周期内没有出现该事务,请更改星期");

        ((Spinner) form.findViewById(R.id.cmbCycleType)).setSelection(2);
        // Spinner index 2 switches to a day-of-month list. addDay rejects 0 and 32 as outside 1 to
        // 31, and a repeated 5 as a duplicate, each only by toast.
        assertEquals("请输入1~31内数字", addDay(form, "0"));
        assertEquals("请输入1~31内数字", addDay(form, "32"));
        addDay(form, "5");
        assertEquals("5已经存在", addDay(form, "5"));
        addDay(form, "20");
        // Neither day 5 nor day 20 falls inside the range that starts 2030-03-04, so save gives
        // the date message.
        assertSaveSays(form, "选定周期内没有出现该事务,请更改日期");

        // btnDeleteDay removes one entry. The final DayList "05,04" shows that 20 was the one
        // removed, and that the added 4 matches the begin day.
        form.findViewById(R.id.btnDeleteDay).performClick();
        addDay(form, "4");
        // An end date one day before the begin date is the next check to fail. assertNull confirms
        // that no row is stored while any check fails.
        type(form, R.id.txtEndDate, "2030-03-03");
        assertSaveSays(form, "开始日期不能大于结束日期");
        assertNull(find("周期"));

        type(form, R.id.txtEndDate, "2030-12-31");
        form.findViewById(R.id.btnSave).performClick();
        // Spinner index 2 is stored as CycleType 3. DayList keeps the order the days were added,
        // padded to two digits: "05,04".
        assertEquals(3, find("周期").CycleType);
        assertEquals("05,04", find("周期").DayList);
    }

    @Test
    public void timePickerThemeIgnoresDescription() {
        initDb();
        frmAffair form = start(frmAffair.class, dated("2030-03-04"));
        form.findViewById(R.id.txtTime).performClick();
        // The picker dialog's theme resource is read by reflection before typing "3" into
        // txtDetail, then compared with the one read after. So the description text must not
        // change the dialog theme.
        Object plain = ReflectionHelpers.callInstanceMethod(ShadowDialog.getLatestDialog().getContext(), "getThemeResId");
        type(form, R.id.txtDetail, "3");
        form.findViewById(R.id.txtTime).performClick();
        assertEquals(plain, ReflectionHelpers.callInstanceMethod(ShadowDialog.getLatestDialog().getContext(), "getThemeResId"));
    }

    @Test
    public void backWarnsAboutUnsavedChanges() {
        initDb();
        // The row is stored first so the form opens in edit mode through the "id" extra.
        new DBAffairManager().Add(AffairTest.affair("旧名"));
        Intent edit = new Intent().putExtra("id", find("旧名").Id);
        frmAffair form = start(frmAffair.class, edit);
        // With nothing changed, a single back press finishes the form.
        back(form);
        assertTrue(form.isFinishing());

        form = start(frmAffair.class, edit);
        type(form, R.id.txtAffairName, "新名");
        // After a change, the first back press only toasts and keeps the form open; the second one
        // finishes it.
        back(form);
        assertEquals("还未保存,再按一次返回", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        back(form);
        assertTrue(form.isFinishing());
    }

    // yearly (solar, then lunar) bell: one event a year up to the end date; edits replace, delete removes
    @Test
    public void yearlyBellEventsFollowEditsAndDelete() {
        initDb();
        // Calendar permissions are granted up front, so save writes events instead of asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        frmAffair form = bell(start(frmAffair.class, dated("2030-02-03")), "春节", "08:00");
        form.findViewById(R.id.chkCycle).performClick();
        ((Spinner) form.findViewById(R.id.cmbCycleType)).setSelection(3);
        // With spinner index 3 (yearly) and a range from 2030-02-03 to 2032-02-03 inclusive, save
        // writes three 08:00 events, one per year.
        type(form, R.id.txtEndDate, "2032-02-03");
        form.findViewById(R.id.btnSave).performClick();
        assertEvents("2030-02-03", "2031-02-03", "2032-02-03");

        form = start(frmAffair.class, new Intent().putExtra("id", find("春节").Id));
        // Ticking chkIsNongLi makes the yearly repeat follow the lunar date of 2030-02-03, so
        // later years land on 2031-01-23 and 2032-02-11. The end date moves to 2032-02-11 to keep
        // that last one in range. The exact-list check proves the old events were replaced, not
        // added to.
        form.findViewById(R.id.chkIsNongLi).performClick();
        type(form, R.id.txtEndDate, "2032-02-11");
        form.findViewById(R.id.btnSave).performClick();
        assertEvents("2030-02-03", "2031-01-23", "2032-02-11");

        // switching the repeat off leaves a single event
        form = start(frmAffair.class, new Intent().putExtra("id", find("春节").Id));
        // Unticking the repeat stores CycleType 0 and leaves only the begin-date event.
        form.findViewById(R.id.chkCycle).performClick();
        form.findViewById(R.id.btnSave).performClick();
        assertEquals(0, find("春节").CycleType);
        assertEvents("2030-02-03");

        form = start(frmAffair.class, new Intent().putExtra("id", find("春节").Id));
        form.findViewById(R.id.btnDelete).performClick();
        // Confirming the delete dialog removes every event and sets AlertId to an empty string
        // rather than null.
        AffairTest.button(DialogInterface.BUTTON_POSITIVE);
        assertEvents();
        assertEquals("", find("春节").AlertId);
    }

    @Test
    public void bellToastTellsTimeLeftOrPassed() {
        initDb();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // A 12:00 bell dated yesterday still saves, but the toast says the bell time has already
        // passed.
        frmAffair form = bell(start(frmAffair.class, dated(typeConvert.getDateFormat_short(typeConvert.GetDate(-1)))), "昨天", "12:00");
        assertSaveSays(form, "保存成功\n闹铃时间已过");

        // the same clock time two days on is 1天23小时 and some 58-59 minutes away
        if (System.currentTimeMillis() % 60000 < 1000) sleep(1000);
        String now = typeConvert.getDateFormat(typeConvert.GetDate(0), "HH:mm");
        form = bell(start(frmAffair.class, dated(typeConvert.getDateFormat_short(typeConvert.GetDate(2)))), "后天", now);
        form.findViewById(R.id.btnSave).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().matches("保存成功\n距离闹铃还有 1天23小时5[89]分"));
    }

    @Test
    public void formatMinutesBranches() {
        // Zero and negative counts both give "0分", so negatives are clamped rather than printed
        // with a sign.
        assertEquals("0分", commonFun.formatMinutes(0));
        assertEquals("0分", commonFun.formatMinutes(-5));
        assertEquals("45分", commonFun.formatMinutes(45));
        assertEquals("1小时", commonFun.formatMinutes(60));
        assertEquals("1小时1分", commonFun.formatMinutes(61));
        // A trailing zero unit is dropped, but a zero in the middle is kept: 1440 gives "1天" while
        // 1441 gives "1天0小时1分". As a worked case, 2941 = 2×1440 + 60 + 1 gives "2天1小时1分".
        assertEquals("1天", commonFun.formatMinutes(1440));
        assertEquals("1天0小时1分", commonFun.formatMinutes(1441));
        assertEquals("1天1小时", commonFun.formatMinutes(1500));
        assertEquals("2天1小时1分", commonFun.formatMinutes(2941));
    }

    private void assertSaveSays(frmAffair form, String toast) {
        // Presses save and compares the latest toast, so it also passes when save succeeds with
        // that exact text.
        form.findViewById(R.id.btnSave).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static String addDay(frmAffair form, String day) {
        // Returns whatever toast is latest; if the click shows none, that is an older toast, so
        // callers compare only where a toast is expected.
        type(form, R.id.nudDay, day);
        form.findViewById(R.id.btnAddDay).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void back(frmAffair form) {
        // Calls onKeyDown directly with a single ACTION_DOWN event, without going through dispatch
        // or an ACTION_UP.
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The calendar stand-in holds exactly these 08:00 events, and AlertId names them. */
    private void assertEvents(String... days) {
        // events returns rows ordered by DTSTART, formatted with seconds. The whole list is
        // compared, so a missing or extra event fails. AlertId must be the event ids joined by
        // commas in start order. With no days given, the AlertId check is skipped and callers
        // check it themselves.
        List<String> got = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (long[] e : events(app)) {
            got.add(typeConvert.getDateFormat_long(new java.util.Date(e[1])));
            ids.add(String.valueOf(e[0]));
        }
        List<String> want = new ArrayList<>();
        for (String d : days) want.add(d + " 08:00:00");
        assertEquals(want, got);
        if (days.length > 0) assertEquals(String.join(",", ids), find("春节").AlertId);
    }
}
