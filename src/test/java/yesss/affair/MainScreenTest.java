/*
 * Runs the main screen, its calendar, the shared screen actions and the test screens under
 * Robolectric, checking labels, list rows, started activities and stored data. Time moves through
 * the main Looper and idle(), private CalendarView fields are read by reflection, and touch events
 * reach views through fling and tap. Cloud calls go to CloudServer, and waitUntil polls for its
 * data or for dialog text. Exit paths are expected to surface as ExitException.
 */
package yesss.affair;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import yesss.affair.Common.DB.DBAffairManager;
import yesss.affair.Common.DB.DBAffairTypeManager;
import yesss.affair.Common.DB.DBDiaryManager;
import yesss.affair.Common.DB.DBUserManager;
import yesss.affair.Common.Entity.Affair;
import yesss.affair.Common.Entity.CloudObject;
import yesss.affair.Common.Entity.Diary;
import yesss.affair.Common.Function.JsonUtil;
import yesss.affair.Common.Function.SPUtil;
import yesss.affair.Common.NongLi.Lunar;
import yesss.affair.Common.ScanBarcode.android.CaptureActivity;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.Service.YesssCloud;
import yesss.affair.View.MainActivity;
import yesss.affair.View.Public.CalendarView;
import yesss.affair.View.frmHelper;
import yesss.affair.View.frmMain;
import yesss.affair.View.frmSplash;
import yesss.affair.View.frmTest;
import yesss.affair.stubs.CloudServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 22 and 23: the main screen, its calendar, the common screen actions and the test screens. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void appStart() throws Exception {
        // 首次启动: SHOW_WELCOME 未设
        app.getSharedPreferences("config", 0).edit().clear().commit();
        // SPUtil keeps values in the static mCache, so the cache is replaced after clearing the
        // preferences; otherwise values cached by earlier tests could outlive the cleared file.
        ReflectionHelpers.setStaticField(SPUtil.class, "mCache", new HashMap<String, Object>());
        ActivityController<frmMain> c = Robolectric.buildActivity(frmMain.class).setup();
        idle();
        frmMain main = c.get();

        // With SHOW_WELCOME unset, frmMain starts frmSplash first.
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(frmSplash.class.getName(), splash.getComponent().getClassName());
        frmSplash s = Robolectric.buildActivity(frmSplash.class, splash).setup().get();
        // The splash is still open at 1900 ms and finishing by 2100 ms, so its delay lies between
        // the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(s.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(s.isFinishing());

        // First start seeds the database: admin with password 123, the [默认] type and two affairs.
        assertEquals("123", new DBUserManager().GetUser("admin").PassWord);
        assertEquals("[默认]", new DBAffairTypeManager().GetAffairTypeList(null, "").get(0).TypeName);
        assertEquals(2, new DBAffairManager().GetAffairList(null, "").size());

        String today = typeConvert.getDateFormat_short(typeConvert.GetDate(0));
        // The month label is the first seven characters of the short date, so 2024-05-17 gives
        // 2024-05.
        assertEquals(today.substring(0, 7), text(main, R.id.txt_select_month));
        assertEquals(today, text(main, R.id.txtCurrentData));
        assertEquals(new Lunar(Calendar.getInstance()).toString(), text(main, R.id.txtCurrentOldData));
        assertEquals("[第一个事务]", rows(main, R.id.listAffair).toString());
        assertEquals("[这是待办事]", rows(main, R.id.listTodo).toString());

        Diary d = new Diary();
        d.CreateDate = typeConvert.GetDate(0);
        d.LastUpdateTime = d.CreateDate;
        new DBDiaryManager().Add(d);
        // A diary added after start shows in the calendar only once pause and resume reload its
        // date marks.
        c.pause().resume();
        idle();
        // Calendar marks are dates without dashes, so 2024-05-17 becomes 20240517.
        String mark = today.replace("-", "");
        CalendarView cv = main.findViewById(R.id.calendarView);
        assertTrue(((List<?>) ReflectionHelpers.getField(cv, "mLstAffairDates")).contains(mark));
        assertTrue(((List<?>) ReflectionHelpers.getField(cv, "mLstDiaryDates")).contains(mark));
    }

    @Test
    public void calendarNavigation() {
        frmMain main = start(frmMain.class, null);
        Affair a = new Affair();
        a.AffairName = "春节";
        a.IsNeedDate = true;
        a.BeginDate = typeConvert.ToDateTime("2024-02-10 00:00:00");
        a.EndDate = a.CreateDate = a.LastUpdateTime = a.BeginDate;
        new DBAffairManager().Add(a);

        main.findViewById(R.id.txt_select_month).performClick();
        android.app.DatePickerDialog dp = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so 1 selects February.
        dp.updateDate(2024, 1, 10);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2024-02", text(main, R.id.txt_select_month));
        assertEquals("2024-02-10", text(main, R.id.txtCurrentData));
        // 2024-02-10 is the first day of the lunar year, shown as 甲辰年正月初一, and the affair set for
        // that day is listed.
        assertEquals("甲辰年正月初一", text(main, R.id.txtCurrentOldData));
        assertEquals("[春节]", rows(main, R.id.listAffair).toString());
        // Next month keeps the day of month, going from 2024-02-10 to 2024-03-10.
        main.findViewById(R.id.btnNextMonth).performClick();
        assertEquals("2024-03", text(main, R.id.txt_select_month));
        assertEquals("2024-03-10", text(main, R.id.txtCurrentData));
        assertEquals("[]", rows(main, R.id.listAffair).toString());

        CalendarView cv = main.findViewById(R.id.calendarView);
        // A 300 px rightward swipe on the calendar goes back one month, to February and its
        // affair.
        fling(cv::dispatchTouchEvent, 300);
        assertEquals("2024-02", text(main, R.id.txt_select_month));
        assertEquals("[春节]", rows(main, R.id.listAffair).toString());

        // 点 2024-02-13 (第 3 行第 3 列); 日期格在首次绘制时生成
        cv.draw(new Canvas(Bitmap.createBitmap(cv.getWidth(), cv.getHeight(), Bitmap.Config.ARGB_8888)));
        // With seven columns and six rows, 5/14 of the width is the middle of the third column and
        // 5/12 of the height the middle of the third row; February 2024 starts on a Thursday, so
        // with weeks starting on Sunday that cell is the 13th.
        tap(cv, cv.getWidth() * 5 / 14, cv.getHeight() * 5 / 12);
        assertEquals("2024-02-13", text(main, R.id.txtCurrentData));
        assertEquals("甲辰年正月初四", text(main, R.id.txtCurrentOldData));
        assertEquals("[]", rows(main, R.id.listAffair).toString());

        // The today button asks for confirmation before jumping back to the current date and its
        // affairs.
        main.findViewById(R.id.btnCurrentData).performClick();
        confirm();
        idle();
        assertEquals(typeConvert.getDateFormat_short(typeConvert.GetDate(0)), text(main, R.id.txtCurrentData));
        assertEquals("[第一个事务]", rows(main, R.id.listAffair).toString());

        // 移出时回收的背景图, 放回后重新载入才能再画
        LinearLayout parent = (LinearLayout) cv.getParent();
        // Detaching recycles the calendar's background bitmaps, so attaching again must reload all
        // three before the next draw.
        parent.removeView(cv);
        parent.addView(cv);
        for (String bg : new String[]{"mBgAffair", "mBgDiary", "mBgSelect"})
            assertFalse(ReflectionHelpers.<Bitmap>getField(cv, bg).isRecycled());
    }

    @Test
    public void commonScreenActions() {
        frmHelper helper = start(frmHelper.class, null);
        helper.findViewById(R.id.btnReturn).performClick();
        assertTrue(helper.isFinishing());

        MainActivity m = start(MainActivity.class, null);
        m.findViewById(R.id.btnSetting).performClick();
        // On MainActivity the settings button shows the coming-soon toast.
        assertEquals(app.getString(R.string.msg_coming_soon), ShadowToast.getTextOfLatestToast());

        EditText field = m.findViewById(R.id.txtUserName);
        // The scan result goes into whichever field has focus, so txtUserName is focused first.
        shadowOf(m).setCurrentFocus(field);
        m.findViewById(R.id.btnScan).performClick();
        Intent scan = shadowOf(m).getNextStartedActivityForResult().intent;
        CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // CaptureActivity lays out an EditText and a button as the first two children of its
        // content root; typing a code and pressing the button sets the activity result.
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) cap.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText("ABC123");
        layout.getChildAt(1).performClick();
        // Robolectric does not deliver activity results on its own, so the capture's result is
        // handed back to MainActivity by hand.
        shadowOf(m).receiveResult(scan, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
        assertEquals("ABC123", field.getText().toString());

        m.findViewById(R.id.btnExit).performClick();
        confirm();
        // The confirmed exit runs from the Looper, where it surfaces as ExitException.
        assertThrows(ExitException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        assertTrue(m.isFinishing());

        frmMain main = start(frmMain.class, null);
        // The first back press only warns with 再按一次退出; the second exits and surfaces as
        // ExitException.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertThrows(ExitException.class, () -> main.dispatchKeyEvent(back));
    }

    @Test
    public void testScreens() throws Exception {
        MainActivity m = start(MainActivity.class, null);
        CloudObject co = new CloudObject();
        Affair a = new Affair();
        a.AffairName = "云端事务";
        a.Guid = "g1";
        a.BeginDate = a.EndDate = a.CreateDate = a.LastUpdateTime = typeConvert.ToDateTime("2024-05-01 00:00:00");
        co.lstAffair.add(a);
        // Uploads one affair under the code CODE01 to CloudServer, then polls until CloudServer
        // holds the data.
        new YesssCloud(m).Upload("CODE01", 50, JsonUtil.objectToJson(co), new android.os.Handler());
        waitUntil(() -> CloudServer.getData("CODE01") != null);

        ((EditText) m.findViewById(R.id.txtUserName)).setText("CODE01");
        m.findViewById(R.id.btnLogin).performClick();
        // The login button rewrites the stored affair as private and renames it hello; its dialog
        // then reads just 返回:.
        waitUntil(() -> CloudServer.getData("CODE01").lstAffair.get(0).IsPrivate);
        assertEquals("hello", CloudServer.getData("CODE01").lstAffair.get(0).AffairName);
        waitUntil(() -> dialogText().equals("返回:"));

        // btnLogin2 fetches the data, and its dialog shows 返回: followed by JSON that includes the
        // renamed affair.
        m.findViewById(R.id.btnLogin2).performClick();
        waitUntil(() -> dialogText().startsWith("返回:{"));
        assertTrue(dialogText().contains("\"hello\""));

        // btnJSON shows its message at once, with no waiting.
        m.findViewById(R.id.btnJSON).performClick();
        assertEquals("theMsg", dialogText());

        frmTest t = start(frmTest.class, null);
        TextView label = t.findViewById(R.id.txt_select_month);
        String now = label.getText().toString();
        // On frmTest the next and previous arrows and a 200 px rightward fling each change the
        // month label, and next followed by the fling returns to the starting month.
        t.findViewById(R.id.img_select_next_month).performClick();
        assertNotEquals(now, label.getText().toString());
        fling(t::onTouchEvent, 200);
        assertEquals(now, label.getText().toString());
        t.findViewById(R.id.img_select_last_month).performClick();
        assertNotEquals(now, label.getText().toString());
    }

    /**
     * Presses the positive button of the latest support-library AlertDialog; a ClassCastException
     * follows if the latest dialog is of another type.
     */
    static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns "" when there is no dialog or it has no message view, so waitUntil predicates can
     * poll before the dialog appears.
     */
    static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        TextView tv = d == null ? null : d.findViewById(android.R.id.message);
        return tv == null ? "" : tv.getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Collects each adapter item's mainContent value; the items are maps, so the rows come back as
     * the text each row shows.
     */
    static List<Object> rows(Activity a, int id) {
        ListView list = a.findViewById(id);
        List<Object> r = new ArrayList<Object>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            r.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("mainContent"));
        return r;
    }

    /**
     * Sends down, move and up events 20 ms apart, with the move halfway along; a positive dx is a
     * rightward swipe of dx pixels starting at x=50.
     */
    void fling(Consumer<MotionEvent> target, int dx) {
        long t = SystemClock.uptimeMillis();
        target.accept(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        target.accept(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50 + dx / 2, 100, 0));
        target.accept(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50 + dx, 100, 0));
        idle();
    }

    /**
     * Sends a down and an up at the same point 10 ms apart, then idles so the date change reaches
     * the labels.
     */
    void tap(CalendarView v, int x, int y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
