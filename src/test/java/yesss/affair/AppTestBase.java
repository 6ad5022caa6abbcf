/*
 * Base for the Robolectric tests. Before each test it resets the app's static state, and it offers
 * start, idle and waitUntil to run activities and let their posted and background work settle. The
 * cloud server stub and the exit guard are created once per JVM, on the first setUpApp, and kept
 * through the static server field. Later tests reuse them and only clear the server's data.
 * Subclasses call initDb themselves when a test needs the database created as on a first start.
 */
package yesss.affair;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CalendarContract;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import yesss.affair.Common.DB.DataCommon;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Function.Cloud;
import yesss.affair.Common.Function.SPUtil;
import yesss.affair.Common.Function.appManager;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Public.themeMgr;
import yesss.affair.stubs.CalendarProviderStub;
import yesss.affair.stubs.CloudServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up: a fresh app state, the stub cloud server and the calendar stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static so that a single listener on the port serves every test class in the run.
     */
    static CloudServer server;
    protected Application app;

    /** Thrown instead of ending the JVM where the app calls System.exit. */
    public static class ExitException extends SecurityException {
    }

    @SuppressWarnings("removal")
    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (server == null) {
            // The port comes from cloud_server_url, so the app's requests reach this server.
            server = new CloudServer().start(android.net.Uri.parse(app.getString(R.string.cloud_server_url)).getPort());
            // checkExit walks the current stack. If any frame is in a yesss.affair class other
            // than AppTestBase, it throws ExitException so the app's System.exit surfaces as an
            // exception. Other exits pass, and the empty checkPermission allows every other check.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(java.security.Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    for (StackTraceElement e : new Throwable().getStackTrace()) {
                        if (e.getClassName().startsWith("yesss.affair.") && !e.getClassName().startsWith("yesss.affair.AppTestBase"))
                            throw new ExitException();
                    }
                }
            });
        }
        // Server data and its version, update and sponsor values are reset before every test, not
        // just the first.
        CloudServer.clear();
        CloudServer.LatestVersion = "";
        CloudServer.UpdateMessage = "";
        CloudServer.SponsorLink = "";
        // AsyncTasks run one at a time in submission order on the background executor; idle and
        // waitUntil then wait for their results.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
        // The provider is registered under CalendarContract.AUTHORITY, so both the app's calendar
        // writes and AffairTest.events go to CalendarProviderStub.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        // Reflection empties SPUtil's cache, the appManager activity list and the theme index. It
        // also sets Cloud.proDownloadDate to yesterday, so nothing cached carries over between
        // tests.
        ReflectionHelpers.setStaticField(SPUtil.class, "mCache", new HashMap<String, Object>());
        ReflectionHelpers.setField(appManager.getInstance(), "activities", new ArrayList<Activity>());
        ReflectionHelpers.setStaticField(themeMgr.class, "current", 0);
        ReflectionHelpers.setStaticField(Cloud.class, "proDownloadDate", typeConvert.GetDate(-1));
        // Fixed login values: user "admin" with password "123", no private code, auto sync off and
        // diary sync on.
        loginInfo.UserID = "admin";
        loginInfo.PassWord = "123";
        loginInfo.BellType = 0;
        loginInfo.PrivateCode = "";
        loginInfo.AutoSync = false;
        loginInfo.IsSyncDiary = true;
        loginInfo.IsSyncGoal = false;
        loginInfo.PassWordAsk = "";
        loginInfo.PassWordAnswer = "";
        loginInfo.Version = "";
        // SHOW_WELCOME false keeps frmMain from showing its welcome screen on start.
        SPUtil.putBoolean(app, "SHOW_WELCOME", false);
    }

    /** Creates the database as the first start does. */
    protected void initDb() {
        DataCommon.InitDB(app);
    }

    /** Starts an activity as the system would and lets its start-up work finish. */
    protected <T extends Activity> T start(Class<T> cls, android.content.Intent intent) {
        // setup() takes the activity through create, start and resume; idle then runs what that
        // queued.
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        T a = c.setup().get();
        idle();
        return a;
    }

    /** Runs what is posted on the main thread and waits a little for background threads. */
    protected void idle() {
        // Five rounds of looper idle with 20 ms sleeps, about 100 ms in all, then a final idle.
        // Slower background work needs waitUntil.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most 10 s) until the condition holds, running the main looper meanwhile. */
    protected void waitUntil(BooleanSupplier condition) {
        // Polls every 20 ms until the deadline 10 000 ms on, then fails with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrows an interrupt as unchecked so helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
