/*
 * Runs the app's main flows end to end under Robolectric. It covers adding, renaming and
 * soft-deleting an affair from frmMain, and writing a bell affair to the phone calendar once
 * permission is granted. It also covers the password prompt on private items, alarm scheduling and
 * firing through AlarmRingManager, and the once-a-day bell notice. The static helpers at the end
 * build Affair rows, read them back through DBAffairManager.GetAffairList, fill form fields, click
 * list rows by their "mainContent" value and answer dialogs. AffairRulesTest uses them too.
 * Activities are started through AppTestBase.start, so posted and background work has run before
 * each assertion.
 */
package yesss.affair;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import yesss.affair.Common.DB.DBAffairManager;
import yesss.affair.Common.Entity.Affair;
import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Ring.AlarmRingManager;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.frmAffair;
import yesss.affair.View.frmDiary;
import yesss.affair.View.frmMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4, 5, 20 and 21 of ../shared/JOBS.md, one short test each. */
public class AffairTest extends AppTestBase {

    // 3: add from frmMain, open the row, rename, delete (soft)
    @Test
    public void addEditDeleteAffair() {
        frmMain main = main();
        main.findViewById(R.id.btnAddAffair).performClick();
        // Robolectric only records the started intent, so the test checks its "date" extra against
        // the shown date and then starts frmAffair with it by hand.
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(((TextView) main.findViewById(R.id.txtCurrentData)).getText().toString(), add.getStringExtra("date"));
        frmAffair form = start(frmAffair.class, add);
        type(form, R.id.txtAffairName, "看牙医");
        form.findViewById(R.id.btnSave).performClick();
        // A successful save finishes the form.
        assertTrue(form.isFinishing());

        // A new frmMain is started so its list is read again from the database and includes the
        // saved row.
        form = open(main(), R.id.listAffair, "看牙医");
        assertEquals("看牙医", ((EditText) form.findViewById(R.id.txtAffairName)).getText().toString());
        type(form, R.id.txtAffairName, "看眼科");
        form.findViewById(R.id.btnSave).performClick();

        main = main();
        // The rename replaces the row instead of adding a second one.
        assertEquals(-1, row(main.findViewById(R.id.listAffair), "看牙医"));
        form = open(main, R.id.listAffair, "看眼科");
        form.findViewById(R.id.btnDelete).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, row(main().findViewById(R.id.listAffair), "看眼科"));
        // Deletion is soft: the row leaves the list, but find still returns it with Status 1.
        assertEquals(1, find("看眼科").Status);
    }

    // 4: a bell affair asks for the calendar permission, then lands in the phone calendar
    @Test
    public void bellAffairGoesToPhoneCalendar() {
        initDb();
        String day = typeConvert.getDateFormat_short(typeConvert.GetDate(1));
        frmAffair form = bell(start(frmAffair.class, dated(day)), "交房租", "12:00");
        // Without calendar permission the first save only requests WRITE_CALENDAR, and nothing is
        // stored yet.
        form.findViewById(R.id.btnSave).performClick();
        assertTrue(Arrays.asList(shadowOf(form).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.WRITE_CALENDAR));
        assertNull(find("交房租"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The same form saves again after the grant. It writes exactly one event at 12:00 local
        // time on tomorrow's date, and stores that event's _ID as AlertId.
        form.findViewById(R.id.btnSave).performClick();
        List<long[]> events = events(app);
        assertEquals(1, events.size());
        assertEquals(typeConvert.ToDateTime(day + " 12:00:00").getTime(), events.get(0)[1]);
        assertEquals(String.valueOf(events.get(0)[0]), find("交房租").AlertId);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存成功\n距离闹铃还有 "));
    }

    // 5: private row and diary button ask the password; ten-minute option skips the next ask
    @Test
    public void privateItemsAskPassword() {
        initDb();
        Affair a = affair("私事");
        a.IsPrivate = true;
        new DBAffairManager().Add(a);
        frmMain main = main();
        // The password is set after frmMain has started; the row click is what asks for it.
        loginInfo.PassWord = "Abc";
        ListView list = main.findViewById(R.id.listAffair);
        click(list, row(list, "私事"));
        // A wrong answer toasts and starts no activity.
        answer("abd", false);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        click(list, row(list, "私事"));
        // " aBC " is accepted for "Abc", so the check ignores surrounding spaces and letter case.
        // Ticking chkNoPassword turns on the ten-minute option.
        answer(" aBC ", true);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(frmAffair.class.getName(), opened.getComponent().getClassName());
        assertEquals(find("私事").Id, opened.getIntExtra("id", 0));

        Dialog asked = ShadowDialog.getLatestDialog();
        // The diary button opens no new dialog, since the latest dialog is still the earlier one,
        // and it starts frmDiary directly.
        main.findViewById(R.id.btnDiary).performClick();
        assertSame(asked, ShadowDialog.getLatestDialog());
        assertEquals(frmDiary.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // 20: alarms scheduled and cancelled; a fired one toasts, rings, notifies; the tap opens frmMain
    @Test
    public void alarmRingsAndNotifies() throws Exception {
        // Every media source is given a 100 ms duration so the ringing player can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        initDb();
        new DBAffairManager().Add(affair("吃药"));
        int id = find("吃药").Id;
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        java.util.Date when = typeConvert.GetDate(1);
        AlarmRingManager.addAlarm(act, id, when);
        // Adding 8 hours turns UTC millis into GMT+8 wall-clock time. In the last 3 s before that
        // midnight (86400000 − 3000 = 86397000 ms), a 23:59:59 alarm could already be past, so the
        // test sleeps into the next day.
        if ((System.currentTimeMillis() + 8 * 3600000L) % 86400000L > 86397000L) sleep(3000);
        AlarmRingManager.addAlarmToday(act, "morning", 23, 59, 59);
        // Each call schedules its own alarm, giving two.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // removeAlarm by id cancels only the affair's alarm and leaves the daily one.
        AlarmRingManager.removeAlarm(act, id);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // 23:59:59 in GMT+8 is 15:59:59 UTC
        assertEquals((15 * 3600 + 59 * 60 + 59) * 1000L, alarms.getScheduledAlarms().get(0).triggerAtTime % 86400000L);

        AlarmRingManager.addAlarm(act, id, when);
        // Both alarms stay scheduled after the re-add, so the affair's alarm is picked out by its
        // trigger time.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream().filter(a -> a.triggerAtTime == when.getTime()).findFirst().get();
        // Sending the alarm's PendingIntent and idling runs its receiver. That shows the toast
        // with the affair name, vibrates for 100 ms and posts a notification whose text is the
        // name.
        alarm.operation.send();
        idle();
        assertEquals("Yesss闹铃提醒\n吃药", ShadowToast.getTextOfLatestToast());
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Notification n = notifications().get(0);
        assertEquals("吃药", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification (sending its content intent) starts frmMain.
        n.contentIntent.send();
        idle();
        assertEquals(frmMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // 21: the first frmMain start of a day counts today's bell affairs, a second start is silent
    @Test
    public void dailyBellNotice() {
        initDb();
        for (String name : new String[]{"早会", "晚会"}) {
            Affair a = affair(name);
            // Both rows are dated today by affair(), and now get time and bell switched on.
            a.IsNeedTime = a.IsNeedBell = true;
            new DBAffairManager().Add(a);
        }
        // The first start posts one summary notification. Its title carries the count, and its
        // text carries the first row added.
        main();
        List<Notification> list = notifications();
        assertEquals(1, list.size());
        assertEquals("今天有2个闹铃事务", list.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("早会", list.get(0).extras.getString(Notification.EXTRA_TEXT));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        main();
        assertTrue(notifications().isEmpty());
    }

    // ---- helpers shared with AffairRulesTest ----

    /** frmMain started as the launcher, once its start-up refresh has filled the lists. */
    frmMain main() {
        // A null intent makes a launcher-style start. The list adapter is set only after the
        // start-up refresh, so the helper waits for it rather than for a fixed time.
        frmMain main = start(frmMain.class, null);
        waitUntil(() -> ((ListView) main.findViewById(R.id.listAffair)).getAdapter() != null);
        return main;
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A dated affair for today without time, as the DB layer stores it. */
    static Affair affair(String name) {
        // All four dates are today at midnight; BeginTime "2359" and TypeID 1 fill the remaining
        // columns.
        Affair a = new Affair();
        a.AffairName = name;
        a.IsNeedDate = true;
        a.BeginDate = typeConvert.ToDateTime(typeConvert.getDateFormat_short(typeConvert.GetDate(0)) + " 00:00:00");
        a.EndDate = a.CreateDate = a.LastUpdateTime = a.BeginDate;
        a.BeginTime = "2359";
        a.TypeID = 1;
        return a;
    }

    /** The affair row of that name, deleted or not; null when there is none. */
    static Affair find(String name) {
        // The column is written as "a.AffairName" because GetAffairList's query refers to the
        // table by the alias a.
        return findBy("a.AffairName", name);
    }

    /** The affair row whose column holds that value, deleted or not; null when there is none. */
    static Affair findBy(String column, String value) {
        // Builds a single equality condition with an empty second argument. When several rows
        // match, the first row returned is used.
        List<M_Condition> c = new ArrayList<>();
        c.add(new M_Condition(column, value));
        List<Affair> list = new DBAffairManager().GetAffairList(c, "");
        return list.isEmpty() ? null : list.get(0);
    }

    static Intent dated(String date) {
        return new Intent().putExtra("date", date);
    }

    /**
     * Sets the text directly, without key events; text-change listeners still fire, as with any
     * setText.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Names the affair and switches time (set to hhmm) and bell on. */
    static frmAffair bell(frmAffair form, String name, String hhmm) {
        // Each click toggles its box, so calling this on a form where time or bell is already on
        // would switch it off.
        type(form, R.id.txtAffairName, name);
        form.findViewById(R.id.chkTime).performClick();
        type(form, R.id.txtTime, hhmm);
        form.findViewById(R.id.chkRing).performClick();
        return form;
    }

    /** Rows of the calendar stand-in's events as {id, dtstart}, by start. */
    static List<long[]> events(Context context) {
        List<long[]> list = new ArrayList<>();
        // Reads only _ID and DTSTART, sorted by DTSTART, and closes the cursor before returning.
        Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID, CalendarContract.Events.DTSTART}, null, null, CalendarContract.Events.DTSTART);
        while (c.moveToNext()) list.add(new long[]{c.getLong(0), c.getLong(1)});
        c.close();
        return list;
    }

    static int row(ListView list, String name) {
        // Compares the name with each adapter item's "mainContent" entry and returns -1 when no
        // row matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("mainContent"))) return i;
        }
        return -1;
    }

    static void click(ListView list, int row) {
        // Fails the test on -1, then builds the row's view and sends an item click with the row
        // index as both position and id.
        assertFalse(row < 0);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Clicks the named row of a frmMain list and starts the frmAffair it asks for. */
    frmAffair open(frmMain main, int listId, String name) {
        ListView list = main.findViewById(listId);
        click(list, row(list, name));
        // The row click only records an intent, so the frmAffair it asked for is started here.
        return start(frmAffair.class, shadowOf(main).getNextStartedActivity());
    }

    static void answer(String password, boolean tenMinutes) {
        // Fills the latest dialog, which must be the password dialog with et_password,
        // chkNoPassword and btn_confirm.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) d.findViewById(R.id.chkNoPassword)).setChecked(tenMinutes);
        d.findViewById(R.id.btn_confirm).performClick();
    }

    static void button(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles the main looper after the click so work the button handler posted has run before
        // the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
