/*
 * Robolectric tests that drive the about, update-download, crash and help screens through their
 * real views. CloudServer supplies the cloud replies and records submitted suggestions. Each test
 * starts an activity, clicks views, then uses waitUntil or idle so background threads and posted
 * messages can finish before it checks toasts, dialogs, started intents, files and database rows.
 * newDialog waits for a support AlertDialog other than the last one, so a test can step through a
 * chain of dialogs. Process exits come out as ExitException, thrown from idle or from a click.
 */
package yesss.affair;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;
import yesss.affair.Common.DB.DataCommon;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.View.Public.frmDownloadApk;
import yesss.affair.View.frmAbout;
import yesss.affair.View.frmError;
import yesss.affair.View.frmHelper;
import yesss.affair.View.frmMain;
import yesss.affair.stubs.CloudServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 (about and update), 16 (crash screen) and 17 (help). */
public class AboutErrorHelpTest extends AppTestBase {

    @Test
    public void aboutChecksUpdateAndDownloadsToInstaller() throws Exception {
        // The running version is set from the installed versionName, which the about screen shows
        // and the update check compares against.
        loginInfo.Version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        frmAbout about = start(frmAbout.class, null);
        assertEquals("V1.0.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());

        // The server reports the same version, so only the up-to-date toast is expected.
        CloudServer.LatestVersion = "1.0.0";
        about.findViewById(R.id.btnCheckUpdate).performClick();
        waitUntil(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // A newer version makes frmAbout ask before downloading, and the question must mention
        // that version.
        CloudServer.LatestVersion = "1.1.0";
        CloudServer.UpdateMessage = "修复同步";
        about.findViewById(R.id.btnCheckUpdate).performClick();
        AlertDialog ask = newDialog(null);
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().contains("1.1.0"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the positive button's handling run, and that handling starts frmDownloadApk.
        idle();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(frmDownloadApk.class.getName(), next.getComponent().getClassName());

        frmDownloadApk download = start(frmDownloadApk.class, next);
        // The download runs in the background; wait until it starts the installer intent.
        waitUntil(() -> shadowOf(download).peekNextStartedActivity() != null);
        Intent install = shadowOf(download).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("yesss.affair.fileprovider", install.getData().getAuthority());
        // The saved file must match the served bytes exactly.
        assertArrayEquals(CloudServer.ApkBytes, Files.readAllBytes(new File(download.getExternalFilesDir(null), "Yesss_temp.apk").toPath()));
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.downloadProgressBar)).getProgress());
        assertEquals("100 %", ((TextView) download.findViewById(R.id.txtView)).getText().toString());

        // 下载中途断开: 不打开安装器, 提示出错并关闭
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!in.readLine().isEmpty()) ;
                    // Promises 1000 bytes but sends only 5 before closing, so the download ends
                    // early.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nyesss".getBytes());
                } catch (IOException e) {
                }
            }).start();
            frmDownloadApk cut = start(frmDownloadApk.class, new Intent(app, frmDownloadApk.class)
                    .putExtra("url", "http://127.0.0.1:" + server.getLocalPort() + "/apk/yesss.apk"));
            // The screen finishes itself after the failed download.
            waitUntil(cut::isFinishing);
            assertNull(shadowOf(cut).getNextStartedActivity());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载出错了:"));
        }
    }

    @Test
    public void startDecliningNewMajorVersionExits() {
        // A newer version with the same major number: declining only closes the prompt, and
        // frmMain keeps running.
        CloudServer.LatestVersion = "1.9.0";
        frmMain main = start(frmMain.class, null);
        AlertDialog ask = newDialog(null);
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.isFinishing());

        // With a new major version, declining the prompt makes idle throw ExitException.
        CloudServer.LatestVersion = "2.0.0";
        start(frmMain.class, null);
        // newDialog(ask) skips the first start's dialog so the second prompt is the one clicked.
        newDialog(ask).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertThrows(ExitException.class, this::idle);
    }

    @Test
    public void crashOpensErrorScreen() throws Exception {
        initDb();
        frmAbout about = start(frmAbout.class, null);
        View name = about.findViewById(R.id.tvName);
        // Ten clicks on the name are tolerated; the eleventh crashes.
        for (int i = 0; i < 10; i++) name.performClick();
        // The click's exception reaches the test wrapped in IllegalStateException, and rootCause
        // digs out the ArithmeticException.
        Throwable crash = rootCause(assertThrows(IllegalStateException.class, name::performClick));
        assertTrue(crash instanceof ArithmeticException);

        // 库在崩溃时按 intent action 找错误页、按启动器找重启页,再带上堆栈和配置打开错误页
        Class<?> errorActivity = guess("guessErrorActivityClass");
        assertEquals(frmError.class, errorActivity);
        // The config carries the restart activity the library would pick, so frmError's restart
        // button has a target.
        CaocConfig config = CaocConfig.Builder.create().restartActivity(guess("guessRestartActivityClass")).get();
        StringWriter trace = new StringWriter();
        crash.printStackTrace(new PrintWriter(trace));
        frmError error = start(frmError.class, new Intent(app, errorActivity)
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_STACK_TRACE", trace.toString())
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_CONFIG", config));

        // Sending the report posts a suggestion whose fVersion field carries the stack trace text.
        error.findViewById(R.id.btnSendReport).performClick();
        waitUntil(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> report = CloudServer.getSuggestions().get(0);
        assertEquals("内部错误报告", report.get("content"));
        assertTrue(report.get("fVersion").contains("ArithmeticException"));

        // The table is emptied first so the reset's effect can be seen.
        DataCommon.ExecuteSql("delete from AffairList");
        error.findViewById(R.id.btnResetDB).performClick();
        AlertDialog first = newDialog(null);
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The first confirmation alone changes nothing; the table is still empty.
        assertEquals("0", DataRulesTest.q("select count(*) from AffairList"));
        // The second confirmation rebuilds the database with the default user and the sample
        // affair.
        newDialog(first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("admin/123", DataRulesTest.q("select UserID||'/'||PassWord from UserList"));
        assertEquals("这是待办事,第一个事务", DataRulesTest.q("select AffairName from AffairList order by Id"));

        View report5 = error.findViewById(R.id.tvReport);
        // The latest dialog is remembered so the test can show that four clicks open nothing new.
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 4; i++) report5.performClick();
        assertEquals(before, ShadowDialog.getLatestDialog());
        // The fifth click opens the details dialog with the stack trace.
        report5.performClick();
        android.app.AlertDialog details = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(details).getMessage().toString().contains("ArithmeticException"));
        // The neutral button copies the details to the clipboard.
        details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("ArithmeticException"));

        // 重启:库结束本页、启动 frmMain,再结束进程 (System.exit)
        assertTrue(rootCause(assertThrows(IllegalStateException.class, error.findViewById(R.id.btnReStart)::performClick)) instanceof ExitException);
        assertTrue(error.isFinishing());
        assertEquals(frmMain.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpHasTwoTabs() {
        frmHelper helper = start(frmHelper.class, null);
        TabHost tabs = helper.findViewById(android.R.id.tabhost);
        // The first tab is selected when the screen opens.
        assertEquals("tab1", tabs.getCurrentTabTag());
        String[][] expected = {{"tab1", "基础教程", "待办事"}, {"tab2", "同步问答", "狮有码"}};
        for (String[] e : expected) {
            // Each tab's label, and the text inside its content view, are checked against the
            // expected row.
            ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabs).getSpecByTag(e[0]));
            assertEquals(e[1], spec.getIndicatorLabel());
            assertTrue(text(helper.findViewById(spec.getContentViewId())).contains(e[2]));
        }
    }

    /** Waits for a support AlertDialog other than the given one to show. */
    AlertDialog newDialog(Dialog old) {
        // The dialog must also be showing, so one that has only been created or was already
        // dismissed is not returned.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != old
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    Class<? extends android.app.Activity> guess(String method) {
        // Calls a static method of CustomActivityOnCrash by name through reflection, passing the
        // application Context.
        return ReflectionHelpers.callStaticMethod(CustomActivityOnCrash.class, method, ClassParameter.from(Context.class, app));
    }

    static Throwable rootCause(Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        return t;
    }

    static String text(View v) {
        // Descends through first children until it reaches a TextView; a view that is neither a
        // TextView nor a ViewGroup throws ClassCastException.
        return v instanceof TextView ? ((TextView) v).getText().toString()
                : text(((android.view.ViewGroup) v).getChildAt(0));
    }
}
