/*
 * Checks the rules the settings screens apply to passwords, the private code, the reset question
 * and answer, and themes, along with the consecutive-character helper in commonFun. Tests type
 * into fields and press labelled controls through SettingsTest's helpers, then read the latest
 * toast and the admin user stored by DBUserManager. Some cases set loginInfo directly, because
 * typed passwords are checked against it rather than against the stored user. The current theme is
 * reset before and after every test.
 */
package yesss.affair;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import yesss.affair.Common.DB.DBUserManager;
import yesss.affair.Common.DB.DataCommon;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Entity.User;
import yesss.affair.Common.Function.SPUtil;
import yesss.affair.Common.Function.commonFun;
import yesss.affair.View.Public.themeMgr;
import yesss.affair.View.Setting.frmCloudSetting;
import yesss.affair.View.Setting.frmSettingNormal;
import yesss.affair.View.Setting.frmUpdatePassword;
import yesss.affair.View.frmMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static yesss.affair.SettingsTest.answer;
import static yesss.affair.SettingsTest.click;
import static yesss.affair.SettingsTest.text;
import static yesss.affair.SettingsTest.toast;
import static yesss.affair.SettingsTest.type;

/** The password, private-code, question/answer and theme rules of the settings screens. */
public class SettingRulesTest extends AppTestBase {

    @Before
    @After
    public void resetTheme() {
        // themeMgr keeps the current theme in a static field, which would otherwise carry a theme
        // change into later tests.
        ReflectionHelpers.setStaticField(themeMgr.class, "current", 0);
    }

    @Test
    public void passwordChangeChecks() {
        initDb();
        // The old password is checked against this in-memory value, not the stored 123, and
        // without regard to case, so pWD passes.
        loginInfo.PassWord = "Pwd";
        frmUpdatePassword f = start(frmUpdatePassword.class, null);
        // Each row gives the old, new and confirm passwords and the expected toast; the checks
        // fire in this order, and a two-character new password is too short while three characters
        // pass the length check.
        String[][] cases = {
                {"", "", "", "请输入原密码"},
                {"x", "", "", "请输入新密码"},
                {"x", "ab", "", "请输入确认新密码"},
                {"x", "abc", "abc", "密码错误"},
                {"pWD", "ab", "ab", "密码太短,请重新输入"},
                {"pWD", "abc", "abd", "两次输入密码不一致"}};
        for (String[] c : cases) {
            type(f, R.id.txtPassword, c[0]);
            type(f, R.id.txtNewPassword, c[1]);
            type(f, R.id.txtNewPasswordConfirm, c[2]);
            click(f, "保存");
            assertEquals(c[3], toast());
        }
        // Every case is refused, so the screen stays open and the stored password is unchanged.
        assertFalse(f.isFinishing());
        assertEquals("123", new DBUserManager().GetUser("admin").PassWord);
    }

    @Test
    public void passwordResetByAnswer() {
        initDb();
        frmUpdatePassword f = start(frmUpdatePassword.class, null);
        // With no stored question, 忘记密码 only shows a toast.
        click(f, "忘记密码");
        assertEquals("未设置重置密码的问题", toast());

        setQuestion("宠物", "Rex");
        User u = new DBUserManager().GetUser("admin");
        u.PassWord = loginInfo.PassWord = "xyz";
        new DBUserManager().Update(u);
        click(f, "忘记密码");
        answer(R.id.et_txt, "Max");
        assertEquals("答案错误", toast());
        click(f, "忘记密码");
        // The answer is compared trimmed and ignoring case, so " rex " matches Rex, and the
        // password is then reset to 123 in both loginInfo and the database.
        answer(R.id.et_txt, " rex ");
        assertEquals("密码重置为 123", toast());
        assertEquals("123", loginInfo.PassWord);
        assertEquals("123", new DBUserManager().GetUser("admin").PassWord);
        assertTrue(f.isFinishing());
    }

    @Test
    public void privateCodeRules() {
        initDb();
        frmCloudSetting f = start(frmCloudSetting.class, null);
        // An empty code is refused before the password is checked.
        click(f, "保存");
        assertEquals("请输入狮有码", toast());
        // Rows give the password, the code and the expected toast: a wrong password is reported
        // first, then a code shorter than six, then a run of four consecutive digits or letters
        // (1234, ABCD), then four equal characters. The last code mixes case (aAaA) and is still
        // caught, though containsFourConsecutiveSame on its own rejects mixed case, so this check
        // ignores case.
        String[][] cases = {
                {"bad", "k9xm2pq7w3", "密码错误"},
                {"123", "a1b2c", "狮有码太短,请重新输入"},
                {"123", "x1234yzw", "狮有码复杂度低,不能含有四个及以上[连续]的数字和字母"},
                {"123", "xABCDyz9", "狮有码复杂度低,不能含有四个及以上[连续]的数字和字母"},
                {"123", "xy7aAaAz", "狮有码复杂度低,不能含有四个及以上[相同]的数字和字母"}};
        for (String[] c : cases) {
            type(f, R.id.txtPassword, c[0]);
            type(f, R.id.txtPrivateCode, c[1]);
            click(f, "保存");
            assertEquals(c[2], toast());
        }
        assertEquals("", new DBUserManager().GetUser("admin").PrivateCode);

        // 6 到 9 位需确认后才保存, 以大写保存
        type(f, R.id.txtPrivateCode, "k9m2p7q");
        click(f, "保存");
        assertEquals("", new DBUserManager().GetUser("admin").PrivateCode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the save started from the dialog's button finish before the toast is read.
        idle();
        assertEquals("保存成功", toast());
        assertEquals("K9M2P7Q", new DBUserManager().GetUser("admin").PrivateCode);

        // 未查看时保存, 占位符 ***** 不会替换已存的狮有码
        f = start(frmCloudSetting.class, null);
        click(f, "保存");
        assertEquals("保存成功", toast());
        assertEquals("K9M2P7Q", new DBUserManager().GetUser("admin").PrivateCode);
    }

    @Test
    public void recycledTypeRowKeepsEachSyncSwitch() {
        initDb();
        // Adds a second type with IsSync 0, so the list holds the synced [默认] row and an unsynced
        // one.
        DataCommon.ExecuteSql("insert into AffairType (TypeName,CreateUser,TypeOrder,IsSync,Status) values (?,?,1,0,0)", Arrays.<Object>asList("工作", "admin"));
        frmCloudSetting f = start(frmCloudSetting.class, null);
        ListView list = f.findViewById(R.id.list);
        View v = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);   // [默认] 的行给 工作 用
        idle();
        // The reused checkbox shows 工作's unchecked state, and item 0's isCheck is still true, so
        // rebinding did not write the new state into the old row's map.
        assertFalse(((CheckBox) v.findViewById(R.id.chk)).isChecked());
        assertEquals(true, ((Map<?, ?>) list.getAdapter().getItem(0)).get("isCheck"));
    }

    @Test
    public void fourConsecutiveSame() {
        // Only four adjacent identical letters or digits count: case matters (aAaa), a break ends
        // the run (aa-aa), runs of punctuation do not count (x----y), and null gives false.
        assertTrue(commonFun.containsFourConsecutiveSame("aaaa"));
        assertTrue(commonFun.containsFourConsecutiveSame("x1y7777"));
        assertFalse(commonFun.containsFourConsecutiveSame("aaa"));
        assertFalse(commonFun.containsFourConsecutiveSame("aAaa"));
        assertFalse(commonFun.containsFourConsecutiveSame("aa-aa"));
        assertFalse(commonFun.containsFourConsecutiveSame("x----y"));
        assertFalse(commonFun.containsFourConsecutiveSame(null));
    }

    @Test
    public void questionAndAnswerMaskedAndTogether() {
        initDb();
        setQuestion("宠物", "旺财");
        frmSettingNormal f = start(frmSettingNormal.class, null);
        // A stored answer shows as the ***** placeholder in a field that cannot take focus, and
        // saving without touching it keeps the real answer.
        assertEquals("*****", text(f, R.id.txtPassWordAnswer));
        assertFalse(f.findViewById(R.id.txtPassWordAnswer).isFocusable());
        click(f, "保存");
        assertEquals("旺财", new DBUserManager().GetUser("admin").PassWordAnswer);

        f = start(frmSettingNormal.class, null);
        // Revealing the answer needs the login password 123; a wrong one leaves it masked.
        f.findViewById(R.id.btnViewPassWordAnswer).performClick();
        answer(R.id.et_txt, "bad");
        assertEquals("密码错误", toast());
        assertEquals("*****", text(f, R.id.txtPassWordAnswer));
        f.findViewById(R.id.btnViewPassWordAnswer).performClick();
        answer(R.id.et_txt, "123");
        assertEquals("旺财", text(f, R.id.txtPassWordAnswer));

        // 修改后需输入密码; 只留问题不行, 两者都清空可以
        type(f, R.id.txtPassWordAnswer, "");
        click(f, "保存");
        answer(R.id.et_txt, "123");
        // With the answer cleared but the question kept, the save is refused after the password
        // prompt and the stored answer stays.
        assertEquals("密码问题和答案需一起填写", toast());
        assertEquals("旺财", new DBUserManager().GetUser("admin").PassWordAnswer);
        type(f, R.id.txtPassWordAsk, "");
        click(f, "保存");
        answer(R.id.et_txt, "123");
        assertEquals("保存成功", toast());
        User u = new DBUserManager().GetUser("admin");
        assertEquals("", u.PassWordAsk + u.PassWordAnswer);
    }

    @Test
    public void themeChangeRestartsApp() {
        initDb();
        frmSettingNormal f = start(frmSettingNormal.class, null);
        // Choosing 蓝色 and saving stores THEME 333, finishes the screen and, within a second, exits
        // the app after scheduling an alarm that starts frmMain again.
        click(f, "蓝色");
        click(f, "保存");
        assertEquals("保存成功,程序将重启,请稍候...", toast());
        assertTrue(f.isFinishing());
        assertEquals("333", SPUtil.getString(app, "THEME", ""));
        // The exit runs from a delayed callback on the Looper and surfaces as ExitException; if
        // none comes within one second the test fails.
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            fail("app did not exit");
        } catch (ExitException expected) {
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(frmMain.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Writes the question and answer both to the stored admin user and to loginInfo, keeping the
     * in-memory login copy in step with the database.
     */
    static void setQuestion(String ask, String answer) {
        User u = new DBUserManager().GetUser("admin");
        u.PassWordAsk = loginInfo.PassWordAsk = ask;
        u.PassWordAnswer = loginInfo.PassWordAnswer = answer;
        new DBUserManager().Update(u);
    }
}
