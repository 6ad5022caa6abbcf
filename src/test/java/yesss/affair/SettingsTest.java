/*
 * Walks through the settings screens: the menu, password change, general and cloud settings, the
 * suggestion form and the older all-in-one settings screen. Each test drives an activity through
 * typed text and clicks, then checks the latest toast, the started intents, the stored admin user
 * or the data held by CloudServer. The static helpers at the end are shared with SettingRulesTest:
 * type and text reach fields by id, click finds a control by its label, and answer fills in the
 * latest input dialog and confirms it.
 */
package yesss.affair;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import yesss.affair.Common.DB.DBAffairTypeManager;
import yesss.affair.Common.DB.DBUserManager;
import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.User;
import yesss.affair.Common.Function.SPUtil;
import yesss.affair.View.frmAbout;
import yesss.affair.View.frmDiary;
import yesss.affair.View.frmHelper;
import yesss.affair.View.frmMain;
import yesss.affair.View.frmSetting;
import yesss.affair.View.frmSuggest;
import yesss.affair.View.Setting.frmAffairTypeSetting;
import yesss.affair.View.Setting.frmCloudSetting;
import yesss.affair.View.Setting.frmCloudSync;
import yesss.affair.View.Setting.frmSettingNormal;
import yesss.affair.View.Setting.frmSystemSetting;
import yesss.affair.View.Setting.frmUpdatePassword;
import yesss.affair.stubs.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9, 10, 11, 18 and 19: the settings screens. */
public class SettingsTest extends AppTestBase {

    @Test
    public void settingsMenuOpensEachScreenAndSponsor() {
        // The sponsor link set on CloudServer makes the sponsor row appear once the screen has
        // fetched it, and is the address that row later opens.
        CloudServer.SponsorLink = "http://127.0.0.1/sponsor";
        frmMain main = start(frmMain.class, null);
        main.findViewById(R.id.btnSetting).performClick();
        frmSystemSetting s = start(frmSystemSetting.class, shadowOf(main).getNextStartedActivity());
        View sponsor = s.findViewById(R.id.rl_Sponsor);
        waitUntil(() -> sponsor.getVisibility() == View.VISIBLE);

        // The menu rows share the sponsor row's parent, and their order in it must match screens:
        // child i opens screens[i].
        ViewGroup rows = (ViewGroup) sponsor.getParent();
        Class<?>[] screens = {frmSettingNormal.class, frmUpdatePassword.class, frmAffairTypeSetting.class,
                frmCloudSetting.class, frmCloudSync.class, frmHelper.class, frmSuggest.class, frmAbout.class};
        for (int i = 0; i < screens.length; i++) {
            rows.getChildAt(i).performClick();
            assertEquals(screens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }
        sponsor.performClick();
        Intent web = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1/sponsor", web.getDataString());
    }

    @Test
    public void changedPasswordIsAskedNextTime() {
        initDb();
        frmUpdatePassword f = start(frmUpdatePassword.class, null);
        // The confirm field differs only in case and is still accepted; the new-password field's
        // text is what gets stored.
        type(f, R.id.txtNewPassword, "Abc");
        type(f, R.id.txtNewPasswordConfirm, "abc");
        click(f, "保存");
        assertEquals("保存成功", toast());
        assertTrue(f.isFinishing());
        assertEquals("Abc", new DBUserManager().GetUser("admin").PassWord);

        frmMain main = start(frmMain.class, null);
        main.findViewById(R.id.btnDiary).performClick();
        // Opening the diary asks for the password, which is accepted with surrounding spaces and
        // different case.
        answer(R.id.et_password, " aBC ");
        assertEquals(frmDiary.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void generalSettingsSavedAndAnswerMasked() {
        initDb();
        // Lets ShadowMediaPlayer prepare any data source as a 100 ms clip so the ring preview can
        // play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        frmSettingNormal f = start(frmSettingNormal.class, null);
        ((Spinner) f.findViewById(R.id.cmbRing)).setSelection(2);
        // Previewing ring type 2 opens no dialog and runs the vibrator for 100 ms.
        click(f, "试听");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(100, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        // After one click on chkShowWelcome, SHOW_WELCOME reads true from the preferences.
        f.findViewById(R.id.chkShowWelcome).performClick();
        type(f, R.id.txtPassWordAsk, "宠物");
        type(f, R.id.txtPassWordAnswer, "旺财");
        click(f, "保存");
        assertEquals("保存成功", toast());
        assertTrue(f.isFinishing());
        User u = new DBUserManager().GetUser("admin");
        assertEquals(2, u.BellType);
        assertEquals("宠物", u.PassWordAsk);
        assertEquals("旺财", u.PassWordAnswer);
        assertTrue(SPUtil.getBoolean(app, "SHOW_WELCOME", false));

        f = start(frmSettingNormal.class, null);
        assertEquals(2, ((Spinner) f.findViewById(R.id.cmbRing)).getSelectedItemPosition());
        // On reopening, the answer is masked and is revealed only after the password 123 is given.
        assertEquals("*****", text(f, R.id.txtPassWordAnswer));
        f.findViewById(R.id.btnViewPassWordAnswer).performClick();
        answer(R.id.et_txt, "123");
        assertEquals("旺财", text(f, R.id.txtPassWordAnswer));
    }

    @Test
    public void cloudSettingsSavedAndCodeRevealed() {
        initDb();
        frmCloudSetting f = start(frmCloudSetting.class, null);
        // The code is typed in lower case and stored upper-cased; at ten characters it is past the
        // 6 to 9 range, so no confirmation dialog comes up.
        type(f, R.id.txtPrivateCode, "k9xm2pq7w3");
        f.findViewById(R.id.chkAutoSync).performClick();
        f.findViewById(R.id.chkSyncDiary).performClick();
        f.findViewById(R.id.chkSyncGoal).performClick();
        ListView list = f.findViewById(R.id.list);
        // The first type row's sync checkbox is flipped, so the stored IsSync of the first Status
        // 0 type by TypeOrder must be the opposite of what the box showed.
        CheckBox typeSync = list.getAdapter().getView(0, null, list).findViewById(R.id.chk);
        boolean wasSync = typeSync.isChecked();
        typeSync.performClick();
        idle();
        click(f, "保存");
        assertEquals("保存成功", toast());

        User u = new DBUserManager().GetUser("admin");
        assertEquals("K9XM2PQ7W3", u.PrivateCode);
        // Each of the three switches was clicked once, leaving AutoSync and IsSyncGoal on and
        // IsSyncDiary off.
        assertTrue(u.AutoSync && u.IsSyncGoal && !u.IsSyncDiary);
        List<M_Condition> status0 = new ArrayList<>();
        status0.add(new M_Condition("Status", 0));
        assertEquals(!wasSync, new DBAffairTypeManager().GetAffairTypeList(status0, " order by TypeOrder").get(0).IsSync);

        f = start(frmCloudSetting.class, null);
        assertEquals("*****", text(f, R.id.txtPrivateCode));
        // After a save, the view button reveals the code without asking for a password.
        f.findViewById(R.id.btnViewPrivateCode).performClick();
        assertEquals("K9XM2PQ7W3", text(f, R.id.txtPrivateCode));
    }

    @Test
    public void suggestionSentAndBackNeedsTwoPresses() {
        frmSuggest f = start(frmSuggest.class, null);
        // An empty suggestion and a four-character one are refused with different toasts; a longer
        // one is sent to CloudServer and closes the screen.
        f.findViewById(R.id.btnSave).performClick();
        assertEquals("请填写建议项", toast());
        type(f, R.id.txtContent, "太简单了");
        f.findViewById(R.id.btnSave).performClick();
        assertEquals("建议项写得有点简单,请写详细一点吧 :)", toast());
        type(f, R.id.txtContent, "希望增加按周重复的提醒功能");
        f.findViewById(R.id.btnSave).performClick();
        // Submission runs in the background, so the screen's finishing is awaited before the toast
        // is read.
        waitUntil(f::isFinishing);
        assertEquals("提交成功", toast());
        assertTrue(CloudServer.getSuggestions().get(0).containsValue("希望增加按周重复的提醒功能"));

        frmSuggest g = start(frmSuggest.class, null);
        // On a fresh form the first back press only warns and the second closes it.
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("还未提交,再按一次返回", toast());
        assertFalse(g.isFinishing());
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(g.isFinishing());
    }

    @Test
    public void oldSettingsScreenSavesAndSyncs() {
        initDb();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        frmSetting f = start(frmSetting.class, null);
        // This screen saves the password with its own button, taking only the old and new values.
        type(f, R.id.txtPassword, "123");
        type(f, R.id.txtNewPassword, "xyz");
        f.findViewById(R.id.btnSavePassword).performClick();
        // Unlike frmCloudSetting, this screen stores the code exactly as typed, not upper-cased.
        type(f, R.id.txtPrivateCode, "code778899");
        f.findViewById(R.id.chkAutoSync).performClick();
        f.findViewById(R.id.btnSavePrivateCode).performClick();
        ((Spinner) f.findViewById(R.id.cmbRing)).setSelection(3);
        f.findViewById(R.id.btnRing).performClick();
        User u = new DBUserManager().GetUser("admin");
        assertEquals("xyz", u.PassWord);
        assertEquals("code778899", u.PrivateCode);
        assertTrue(u.AutoSync);
        assertEquals(3, u.BellType);

        f.findViewById(R.id.btnUpload).performClick();
        // Upload is done once CloudServer holds data under the code and the 同步成功 toast shows.
        waitUntil(() -> CloudServer.getData("code778899") != null && "同步成功".equals(toast()));
        // Download's toast can repeat the upload's text, so the toast count, not the text, shows
        // when it arrives.
        int toasts = ShadowToast.shownToastCount();
        f.findViewById(R.id.btnDownload).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(toast(), toast().startsWith("同步成功"));
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks the control showing this label. */
    static void click(Activity a, String label) {
        find(a.getWindow().getDecorView(), label).performClick();
    }

    /**
     * Depth-first search returning the first TextView, buttons included, whose text equals label,
     * or null if none; contentEquals compares against the CharSequence without converting it.
     */
    static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the latest input dialog (frmSingleTxtUpdate / frmAnswerPassword) and confirms. */
    static void answer(int field, String s) {
        // The latest dialog must hold the given field and a btn_confirm button.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(field)).setText(s);
        d.findViewById(R.id.btn_confirm).performClick();
    }
}
