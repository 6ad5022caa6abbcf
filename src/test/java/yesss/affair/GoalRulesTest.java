/*
 * Drives the goal editor and the affair-type settings screen through their widgets under
 * Robolectric, then checks the toasts, list rows and stored records that result. Every test calls
 * initDb first and then acts only through typed text and clicks, reading results back through the
 * adapter rows or the DB managers. The helpers at the end build fresh row views from a ListView's
 * adapter, so a click on a row control goes through the listeners the adapter binds for that
 * position. The prompt and message helpers come from DiaryGoalTypeTest.
 */
package yesss.affair;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import yesss.affair.Common.DB.DBAffairManager;
import yesss.affair.Common.DB.DBGoalManager;
import yesss.affair.Common.Entity.Affair;
import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Goal;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.SwitchButton;
import yesss.affair.View.Setting.frmAffairTypeSetting;
import yesss.affair.View.frmGoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static yesss.affair.DiaryGoalTypeTest.byText;
import static yesss.affair.DiaryGoalTypeTest.confirm;
import static yesss.affair.DiaryGoalTypeTest.deleteRow;
import static yesss.affair.DiaryGoalTypeTest.message;
import static yesss.affair.DiaryGoalTypeTest.indexOf;
import static yesss.affair.DiaryGoalTypeTest.rows;
import static yesss.affair.DiaryGoalTypeTest.type;

/** frmGoal's item rules and the affair type rules. */
public class GoalRulesTest extends AppTestBase {
    /**
     * Separators that frmGoal writes into Goal.Detail: each item is stored as its text, S, a flag
     * that is 0 in every stored case here, then O, so items c and b give "c"+S+"0"+O+"b"+S+"0"+O.
     */
    static final String S = "Y!E#SItem", O = "Y!E#SObject";

    @Test
    public void itemLengthDuplicatesAndUnnamedSave() {
        initDb();
        frmGoal g = start(frmGoal.class, new Intent());
        // This item is 15 characters once trimmed and is accepted, while the next one has 16 and
        // is refused with the length toast, so trimming happens before the length check.
        add(g, "  0123456789ABCDE  ");
        add(g, "0123456789ABCDEF");
        assertEquals("不能大于15个字符,太长看不见", ShadowToast.getTextOfLatestToast());
        // Differs from the first item only by a leading space and lower-case letters, yet is
        // refused as a duplicate, so the duplicate check trims and ignores case.
        add(g, " 0123456789abcde");
        assertEquals("已经存在,不能重复添加", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("0123456789ABCDE"), rows(list(g)));
        // The name field was never filled, so saving asks for confirmation and the goal is stored
        // under the name 未命名.
        g.findViewById(R.id.btnSave).performClick();
        assertEquals("确认返回?", message());
        confirm();
        Goal saved = goals().get(0);
        assertEquals("未命名", saved.Name);
        assertEquals("0123456789ABCDE" + S + "0" + O, saved.Detail);

        // A second, empty editor saved with no items adds no goal: the Status 0 count stays at
        // one.
        start(frmGoal.class, new Intent()).findViewById(R.id.btnSave).performClick();
        assertEquals(1, goals().size());
    }

    @Test
    public void checkedSortAfterStruckThroughResetAndPrivate() {
        initDb();
        frmGoal g = start(frmGoal.class, new Intent());
        ((EditText) g.findViewById(R.id.txtName)).setText("g");
        add(g, "c");
        add(g, "b");
        add(g, "a");
        ((SwitchButton) g.findViewById(R.id.chkProtect)).setChecked(true);
        // Trace from c, b, a: checking c moves it after the unchecked rows, giving b, a, c;
        // checking a then places it right after the last unchecked row, ahead of c, so the order
        // is still b, a, c.
        check(g, "c");
        check(g, "a");
        assertEquals(Arrays.asList("b", "a", "c"), rows(list(g)));
        // Checked rows are drawn with the strike-through paint flag and unchecked rows are not.
        assertTrue(struck(g, "a"));
        assertFalse(struck(g, "b"));
        g.findViewById(R.id.btnSave).performClick();

        // goals() returns only Status 0 goals and just one was saved, so index 0 is that goal.
        int id = goals().get(0).Id;
        assertTrue(new DBGoalManager().GetGoal(id).IsPrivate);
        // Reopening by id restores the private switch and the saved order, and the reset button is
        // visible for a saved goal.
        g = start(frmGoal.class, new Intent().putExtra("id", id));
        assertTrue(((SwitchButton) g.findViewById(R.id.chkProtect)).isChecked());
        assertEquals(Arrays.asList("b", "a", "c"), rows(list(g)));
        assertEquals(View.VISIBLE, g.findViewById(R.id.btnReset).getVisibility());
        // Reset, once confirmed, unchecks every item and restores the order they were added in, c,
        // b, a, which the save then writes with 0 flags.
        g.findViewById(R.id.btnReset).performClick();
        confirm();
        assertEquals(Arrays.asList("c", "b", "a"), rows(list(g)));
        g.findViewById(R.id.btnSave).performClick();
        assertEquals("c" + S + "0" + O + "b" + S + "0" + O + "a" + S + "0" + O, new DBGoalManager().GetGoal(id).Detail);
    }

    @Test
    public void recycledRowsShowTheirOwnItem() {
        initDb();
        frmGoal g = start(frmGoal.class, new Intent());
        add(g, "b");
        add(g, "a");
        check(g, "a");
        // The order is b, a here, because a is checked and moved after the unchecked b.
        ListView l = list(g);
        TextView plain = row(g, "b").findViewById(R.id.mainContent);
        // Binds row 0 (b, unchecked) into the view first built for row 1 (a, checked); idle lets
        // any work posted by the binding run before the checks.
        View v = l.getAdapter().getView(0, l.getAdapter().getView(1, null, l), l);   // a 的行给 b 用
        idle();
        assertFalse(((CheckBox) v.findViewById(R.id.chk)).isChecked());
        TextView b = v.findViewById(R.id.mainContent);
        // The recycled view must match a freshly built b row in paint flags and text colour, so
        // the strike-through and colour left over from a are cleared on rebind.
        assertEquals(plain.getPaintFlags(), b.getPaintFlags());
        assertEquals(plain.getCurrentTextColor(), b.getCurrentTextColor());
        // Setting the reused checkbox to b's state must not fire a's checked-change handling; a
        // stays struck through.
        assertTrue(struck(g, "a"));   // a 没被 b 的绑定取消勾选

        // In edit mode the checked row a still shows its checkbox while the unchecked row b shows
        // its edit buttons, so each rebind across the two must restore the view's visibility.
        g.findViewById(R.id.btnEditModel).performClick();
        l = list(g);
        v = l.getAdapter().getView(1, l.getAdapter().getView(0, null, l), l);   // b 的行(有按钮无复选框)给 a 用
        assertEquals(View.VISIBLE, v.findViewById(R.id.chk).getVisibility());
        v = l.getAdapter().getView(0, v, l);
        assertEquals(View.VISIBLE, v.findViewById(R.id.btnEdit).getVisibility());
    }

    @Test
    public void editModeDeleteUpDownRename() {
        initDb();
        frmGoal g = start(frmGoal.class, new Intent());
        ((EditText) g.findViewById(R.id.txtName)).setText("g");
        add(g, "a");
        add(g, "b");
        add(g, "c");
        // Edit mode relabels the toggle to 取消编辑 and hides the checkbox on unchecked rows.
        g.findViewById(R.id.btnEditModel).performClick();
        assertEquals("取消编辑", DiaryGoalTypeTest.text(g, R.id.btnEditModel));
        assertEquals(View.GONE, row(g, "a").findViewById(R.id.chk).getVisibility());
        // btn moves a row up and btn2 moves it down; up on the top row and down on the bottom row
        // leave the order a, b, c unchanged.
        rowButton(g, "a", R.id.btn);
        rowButton(g, "c", R.id.btn2);
        assertEquals(Arrays.asList("a", "b", "c"), rows(list(g)));
        // Trace: c up gives a, c, b, then a down gives c, a, b.
        rowButton(g, "c", R.id.btn);
        assertEquals(Arrays.asList("a", "c", "b"), rows(list(g)));
        rowButton(g, "a", R.id.btn2);
        assertEquals(Arrays.asList("c", "a", "b"), rows(list(g)));

        // btnEdit opens a text dialog; confirming an empty name keeps it open, and x then replaces
        // b in place.
        rowButton(g, "b", R.id.btnEdit);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_txt)).setText("");
        d.findViewById(R.id.btn_confirm).performClick();
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.et_txt)).setText("x");
        d.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Arrays.asList("c", "a", "x"), rows(list(g)));

        // Deleting needs a confirmation, after which only c and x remain and are saved in that
        // order.
        rowButton(g, "a", R.id.btnDel);
        confirm();
        assertEquals(Arrays.asList("c", "x"), rows(list(g)));
        g.findViewById(R.id.btnSave).performClick();
        assertEquals("c" + S + "0" + O + "x" + S + "0" + O, goals().get(0).Detail);
    }

    @Test
    public void typeNameLengthRenameAndOrder() {
        initDb();
        // The list starts with the single [默认] row.
        frmAffairTypeSetting s = start(frmAffairTypeSetting.class, null);
        ListView list = s.findViewById(R.id.list);
        // A blank name adds nothing and a 16-character name is refused, so only the trimmed
        // 15-character name joins [默认].
        addType(s, "   ");
        addType(s, "0123456789ABCDEF");
        assertEquals("不能大于15个字符,太长看不见", ShadowToast.getTextOfLatestToast());
        addType(s, "  0123456789ABCDE  ");
        assertEquals(Arrays.asList("[默认]", "0123456789ABCDE"), rows(list));

        // openType clicks the row to open that type's edit dialog; confirming an empty name keeps
        // the dialog open.
        Dialog d = openType(list, "[默认]");
        ((EditText) d.findViewById(R.id.et_affairTypeName)).setText("");
        d.findViewById(R.id.btn_confirm).performClick();
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.et_affairTypeName)).setText("默认");
        // rdoOrder2 stores TypeOrder 1, which places the renamed type after the new one; reopening
        // checks rdoOrder2 again, so the radio button is set from TypeOrder.
        d.findViewById(R.id.rdoOrder2).performClick();
        d.findViewById(R.id.btn_confirm).performClick();
        idle();
        assertEquals(Arrays.asList("0123456789ABCDE", "默认"), rows(list));
        assertEquals(1, type("默认").TypeOrder);
        d = openType(list, "默认");
        assertTrue(((RadioButton) d.findViewById(R.id.rdoOrder2)).isChecked());
    }

    @Test
    public void typeDeleteRefusedNamingUpToThreeAffairs() {
        initDb();
        frmAffairTypeSetting s = start(frmAffairTypeSetting.class, null);
        ListView list = s.findViewById(R.id.list);
        addType(s, "T");
        // Four affairs are linked to T, one more than the refusal message lists.
        for (int i = 1; i <= 4; i++) {
            Affair a = new Affair();
            a.AffairName = "A" + i;
            a.TypeID = type("T").ID;
            a.BeginDate = a.EndDate = a.CreateDate = a.LastUpdateTime = typeConvert.GetDate(0);
            new DBAffairManager().Add(a);
        }
        // The refusal names the first three affairs, each as its short date and name, ends with
        // ... for the rest, and leaves T at Status 0.
        deleteRow(list, "T");
        String day = typeConvert.getDateFormat_short(typeConvert.GetDate(0));
        assertEquals("该类型已关联事务,不能删除\n关联事务:\n" + day + " A1\n" + day + " A2\n" + day + " A3\n...", message());
        assertEquals(0, type("T").Status);
    }

    /**
     * Types raw text into the item box and presses add; trimming and the length and duplicate
     * checks are left to the editor.
     */
    static void add(frmGoal g, String item) {
        ((EditText) g.findViewById(R.id.txtItem)).setText(item);
        g.findViewById(R.id.btnAddItem).performClick();
    }

    /**
     * The add control has no id used here, so byText finds it by its label anywhere in the window.
     */
    static void addType(frmAffairTypeSetting s, String name) {
        ((EditText) s.findViewById(R.id.txtItem)).setText(name);
        byText(s.getWindow().getDecorView(), "添加").performClick();
    }

    /**
     * Builds a fresh view for the row holding name and passes it to performItemClick with the
     * index as both position and id, then returns the dialog that click opened.
     */
    static Dialog openType(ListView list, String name) {
        int i = indexOf(list, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return ShadowDialog.getLatestDialog();
    }

    static ListView list(frmGoal g) {
        return g.findViewById(R.id.list);
    }

    /**
     * Returns a newly built view for the row holding item rather than the one on screen; clicks on
     * it act through the listeners the adapter binds for that position.
     */
    static View row(frmGoal g, String item) {
        ListView l = list(g);
        return l.getAdapter().getView(indexOf(l, item), null, l);
    }

    /**
     * Clicks a control in the item's row, then idles so posted list updates land before the next
     * row lookup.
     */
    void rowButton(frmGoal g, String item, int id) {
        row(g, item).findViewById(id).performClick();
        idle();
    }

    void check(frmGoal g, String item) {
        rowButton(g, item, R.id.chk);
    }

    /**
     * True when Paint.STRIKE_THRU_TEXT_FLAG is set among the row text's paint flags.
     */
    static boolean struck(frmGoal g, String item) {
        return (((TextView) row(g, item).findViewById(R.id.mainContent)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    /**
     * Reads goals with Status 0 through DBGoalManager, passing an empty order clause.
     */
    static List<Goal> goals() {
        List<M_Condition> w = new ArrayList<M_Condition>();
        w.add(new M_Condition("Status", 0));
        return new DBGoalManager().GetGoalList(w, "");
    }
}
