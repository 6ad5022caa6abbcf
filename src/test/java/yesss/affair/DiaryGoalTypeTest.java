/*
 * Walks through diary, checklist and affair-type editing as a user would, starting from frmMain or
 * frmAffairTypeSetting and checking both the screens and the database afterwards. Robolectric
 * shadows expose the next started intent and the latest dialog. The tests start each following
 * activity by hand from that intent, and pause and resume the main controller to make frmMain
 * reload. The helpers at the end find list rows by their mainContent text, press dialog buttons
 * and run work posted to the main looper.
 */
package yesss.affair;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import yesss.affair.Common.DB.DBAffairTypeManager;
import yesss.affair.Common.DB.DBDiaryManager;
import yesss.affair.Common.DB.DBGoalManager;
import yesss.affair.Common.Entity.AffairType;
import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Goal;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Setting.frmAffairTypeSetting;
import yesss.affair.View.frmDiary;
import yesss.affair.View.frmGoal;
import yesss.affair.View.frmMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 (diary), 7 (checklist) and 14 (affair types). */
public class DiaryGoalTypeTest extends AppTestBase {

    @Test
    public void diary() {
        // The diary button first asks for a password; 123 is the seeded admin password.
        ActivityController<frmMain> mainCtl = startMain();
        frmMain main = mainCtl.get();
        main.findViewById(R.id.btnDiary).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.et_password)).setText("123");
        ask.findViewById(R.id.btn_confirm).performClick();
        // Confirming requests frmDiary for today; the test starts it from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        String today = typeConvert.getDateFormat_short(typeConvert.GetDate(0));
        assertEquals(today, intent.getStringExtra("date"));

        frmDiary d = start(frmDiary.class, intent);
        ((EditText) d.findViewById(R.id.txtTitle)).setText("标题");
        ((EditText) d.findViewById(R.id.txtContent)).setText("内容");
        ((Spinner) d.findViewById(R.id.cmbHumor)).setSelection(2);
        ((Spinner) d.findViewById(R.id.cmbWeather)).setSelection(4);
        // idle lets the spinner listeners run, which swap in the icons for humor 2 and weather 4.
        idle();
        assertEquals(R.drawable.face2, resId(d, R.id.tvFace));
        assertEquals(R.drawable.weather4, resId(d, R.id.tvWeather));
        d.findViewById(R.id.txtTime).performClick();
        // The time is set through the picker's positive button and read back as 09:30 when the
        // diary reopens.
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(9, 30);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.findViewById(R.id.btnSave).performClick();
        assertTrue(d.isFinishing());

        // Resuming reloads the calendar, whose private mLstDiaryDates should then hold today as
        // yyyyMMdd.
        mainCtl.pause().resume();
        idle();
        List<?> marks = ReflectionHelpers.getField(main.findViewById(R.id.calendarView), "mLstDiaryDates");
        assertTrue(marks.contains(typeConvert.getDateFormat(typeConvert.GetDate(0), "yyyyMMdd")));

        // The same intent reopens the saved diary for that date.
        d = start(frmDiary.class, intent);
        assertEquals("标题", text(d, R.id.txtTitle));
        assertEquals("09:30", text(d, R.id.txtTime));
        assertEquals(2, ((Spinner) d.findViewById(R.id.cmbHumor)).getSelectedItemPosition());
        assertEquals(R.drawable.weather4, resId(d, R.id.tvWeather));
        d.findViewById(R.id.btnDelete).performClick();
        confirm();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Deletion is soft, so the check counts only rows with Status 0.
        List<M_Condition> w = new ArrayList<M_Condition>();
        w.add(new M_Condition("Status", 0));
        assertEquals(0, new DBDiaryManager().GetDiaryList(w, "").size());
    }

    @Test
    public void goal() {
        ActivityController<frmMain> mainCtl = startMain();
        frmMain main = mainCtl.get();
        main.findViewById(R.id.btnAddGoal).performClick();
        frmGoal g = start(frmGoal.class, shadowOf(main).getNextStartedActivity());
        ((EditText) g.findViewById(R.id.txtName)).setText("购物");
        ((EditText) g.findViewById(R.id.txtItem)).setText("牛奶");
        g.findViewById(R.id.btnAddItem).performClick();
        g.findViewById(R.id.btnSave).performClick();
        assertTrue(g.isFinishing());

        mainCtl.pause().resume();
        idle();
        ListView todo = main.findViewById(R.id.listTodo);
        // performItemClick needs a row view; building it from the adapter avoids depending on what
        // the list has laid out.
        int row = indexOf(todo, "购物");
        todo.performItemClick(todo.getAdapter().getView(row, null, todo), row, row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent carries the goal's id under "id".
        Goal saved = new DBGoalManager().GetGoal(intent.getIntExtra("id", 0));
        assertEquals("购物", saved.Name);

        g = start(frmGoal.class, intent);
        assertEquals("购物", text(g, R.id.txtName));
        assertEquals(0, indexOf(g.findViewById(R.id.list), "牛奶"));
        g.findViewById(R.id.btnDelete).performClick();
        confirm();
        assertTrue(g.isFinishing());
        // After deletion, GetGoal is expected to give back Id 0.
        assertEquals(0, new DBGoalManager().GetGoal(saved.Id).Id);
        mainCtl.pause().resume();
        idle();
        assertEquals(-1, indexOf(todo, "购物"));
    }

    @Test
    public void affairTypes() {
        initDb();
        frmAffairTypeSetting s = start(frmAffairTypeSetting.class, null);
        ListView list = s.findViewById(R.id.list);
        ((EditText) s.findViewById(R.id.txtItem)).setText("学习");
        // The add button is found by its text.
        byText(s.getWindow().getDecorView(), "添加").performClick();
        int row = indexOf(list, "学习");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Dialog upd = ShadowDialog.getLatestDialog();
        ((EditText) upd.findViewById(R.id.et_affairTypeName)).setText("读书");
        // Choosing rdoOrder3 is expected to store TypeOrder 2.
        upd.findViewById(R.id.rdoOrder3).performClick();
        upd.findViewById(R.id.btn_txtColor).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The color picker's grid is the first child of its content view; tapping cell 1 stores
        // 0xFFFF0000 and closes the picker.
        ViewGroup grid = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        grid.getChildAt(1).performClick();
        assertFalse(picker.isShowing());
        upd.findViewById(R.id.btn_confirm).performClick();
        idle();
        AffairType t = type("读书");
        assertEquals(2, t.TypeOrder);
        assertEquals(0xFFFF0000, t.Color);
        assertEquals(list.getAdapter().getCount() - 1, indexOf(list, "读书"));

        // The default type still has affairs, so deletion is refused with a message and the row
        // stays.
        deleteRow(list, "[默认]");
        assertTrue(message().startsWith("该类型已关联事务,不能删除"));
        assertTrue(indexOf(list, "[默认]") >= 0);
        // An unused type is soft-deleted: it leaves the list but keeps a row with Status 1.
        deleteRow(list, "读书");
        assertEquals(-1, indexOf(list, "读书"));
        assertEquals(1, type("读书").Status);
    }

    // ---- helpers shared with GoalRulesTest ----

    /** frmMain as the launcher starts it, once its first refresh has filled the screen. */
    ActivityController<frmMain> startMain() {
        // setup runs create, start and resume; text in txtCurrentData signals that the first
        // refresh has finished.
        ActivityController<frmMain> c = Robolectric.buildActivity(frmMain.class).setup();
        waitUntil(() -> text(c.get(), R.id.txtCurrentData).length() > 0);
        return c;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int resId(android.app.Activity a, int id) {
        // The resource ID that the ImageButton's drawable was created from, as Robolectric's
        // shadow records it.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Row texts of a list, as its adapter holds them. */
    static List<String> rows(ListView list) {
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            r.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("mainContent")));
        return r;
    }

    static int indexOf(ListView list, String text) {
        // -1 when no row has that text.
        return rows(list).indexOf(text);
    }

    /** Presses OK on the latest (support) AlertDialog and runs what it posts. */
    static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        // Text of the latest dialog's message view; throws if that dialog has none.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void deleteRow(ListView list, String name) {
        int i = indexOf(list, name);
        // The delete button lives in the row view, so the row is built from the adapter before the
        // confirmation dialog is answered.
        list.getAdapter().getView(i, null, list).findViewById(R.id.btnDel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
    }

    static AffairType type(String name) {
        // No Status condition is given, so soft-deleted types are found too; throws
        // IndexOutOfBoundsException when no type has that name.
        List<M_Condition> w = new ArrayList<M_Condition>();
        w.add(new M_Condition("TypeName", name));
        return new DBAffairTypeManager().GetAffairTypeList(w, "").get(0);
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; buttons match
     * because Button extends TextView; returns null if none matches.
     */
    static View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }
}
