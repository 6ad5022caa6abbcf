/*
 * Runs cloud sync end to end against the CloudServer stub: a manual upload from frmCloudSync, a
 * download into a rebuilt database, and the auto sync that follows saving in frmAffair and
 * starting frmMain. Rows are compared as sets of Guids gathered by guids, either from the stub's
 * CloudObject or from one that local assembles from the database, so order and local IDs play no
 * part. DataCommon.DeleteDB followed by initDb plays a second phone that shares the same private
 * code.
 */
package yesss.affair;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

import yesss.affair.Common.DB.DBAffairManager;
import yesss.affair.Common.DB.DBDiaryManager;
import yesss.affair.Common.DB.DBGoalManager;
import yesss.affair.Common.DB.DBUserManager;
import yesss.affair.Common.DB.DataCommon;
import yesss.affair.Common.Entity.Affair;
import yesss.affair.Common.Entity.CloudObject;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Entity.Diary;
import yesss.affair.Common.Entity.Goal;
import yesss.affair.Common.Entity.User;
import yesss.affair.Common.Function.Cloud;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Setting.frmCloudSync;
import yesss.affair.View.frmAffair;
import yesss.affair.View.frmMain;
import yesss.affair.stubs.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 12 (cloud sync from frmCloudSync) and 13 (auto sync). */
public class CloudSyncTest extends AppTestBase {

    /** frmCloudSync's upload (index 2) or download (index 3) button: the layout gives them no id. */
    static void click(frmCloudSync sync, int index) {
        ((ViewGroup) sync.findViewById(R.id.cmbDate).getParent()).getChildAt(index).performClick();
    }

    /**
     * Affair, diary and goal Guids go into one set, so a Guid shared across kinds counts once.
     */
    static Set<String> guids(CloudObject co) {
        Set<String> g = new HashSet<>();
        for (Affair a : co.lstAffair) g.add(a.Guid);
        for (Diary d : co.lstDiary) g.add(d.Guid);
        for (Goal o : co.lstGoal) g.add(o.Guid);
        return g;
    }

    /**
     * Packs every local affair, diary and goal (no conditions) into a CloudObject shaped like the
     * stub's data.
     */
    static CloudObject local() {
        CloudObject co = new CloudObject();
        co.lstAffair = new DBAffairManager().GetAffairList(null, "");
        co.lstDiary = new DBDiaryManager().GetDiaryList(null, "");
        co.lstGoal = new DBGoalManager().GetGoalList(null, "");
        return co;
    }

    @Test
    public void cloudSyncUploadsAndFreshDatabaseDownloads() {
        initDb();
        loginInfo.PrivateCode = "JOB12CODE";
        loginInfo.IsSyncGoal = true;
        Diary d = new Diary();
        // Midnight today, built by appending 00:00:00 to the short date string.
        d.CreateDate = typeConvert.ToDateTime(typeConvert.getDateFormat_short(typeConvert.GetDate(0)) + " 00:00:00");
        d.LastUpdateTime = typeConvert.GetDate(0);
        d.Content = "云日记";
        d.Guid = "diary-12";
        new DBDiaryManager().Add(d);
        Goal g = new Goal();
        g.Name = "云清单";
        g.CreateDate = g.LastResetTime = typeConvert.GetDate(0);
        g.Guid = "goal-12";
        new DBGoalManager().Add(g);
        // Taken before the upload: the two sample affairs plus diary-12 and goal-12.
        Set<String> uploaded = guids(local());

        frmCloudSync sync = start(frmCloudSync.class, new Intent(app, frmCloudSync.class));
        ((Spinner) sync.findViewById(R.id.cmbDate)).setSelection(2);   //最近一年
        click(sync, 2);
        waitUntil(() -> "同步成功".equals(ShadowToast.getTextOfLatestToast()));
        // With the one-year range, the stub holds exactly the local set.
        assertEquals(uploaded, guids(CloudServer.getData("JOB12CODE")));

        // Recreating the database leaves only the new database's own sample rows, so the download
        // has to bring the rest back.
        DataCommon.DeleteDB(app);
        initDb();
        click(sync, 3);
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("同步成功\n"));
        // Two affairs, one diary and one goal are added. The new sample affairs carry different
        // Guids, so the set grows by two beyond the upload.
        assertEquals("同步成功\n同步了 2条事务 1条日记 1条清单 ", ShadowToast.getTextOfLatestToast());
        Set<String> now = guids(local());
        assertTrue(now.containsAll(uploaded));
        assertEquals(uploaded.size() + 2, now.size());   //加上新库自己的两个示例事务

        // An unknown code yields a message naming the code instead of a success toast, so the wait
        // matches on the code itself.
        loginInfo.PrivateCode = "NOSUCHCODE";
        click(sync, 3);
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("NOSUCHCODE"));
        assertEquals("私有码 NOSUCHCODE 在云端没有数据,请先上传", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoSyncUploadsOnSaveAndMainDownloadsOncePerHour() {
        initDb();
        loginInfo.PrivateCode = "JOB13CODE";
        // With AutoSync on, saving uploads in the background, so the test waits on the stub rather
        // than on a toast.
        loginInfo.AutoSync = true;
        frmAffair form = start(frmAffair.class, new Intent(app, frmAffair.class)
                .putExtra("date", typeConvert.getDateFormat_short(typeConvert.GetDate(0))));
        ((EditText) form.findViewById(R.id.txtAffairName)).setText("自动同步事务");
        form.findViewById(R.id.btnSave).performClick();
        waitUntil(() -> CloudServer.getData("JOB13CODE") != null);
        Affair held = null;
        for (Affair a : CloudServer.getData("JOB13CODE").lstAffair)
            if (a.AffairName.equals("自动同步事务")) held = a;
        assertTrue(held != null);

        // 另一台手机: 新库, 用户开了自动同步, 启动主界面后台下载
        DataCommon.DeleteDB(app);
        initDb();
        // The second device's code and AutoSync are written to the admin row of the new database
        // instead of to loginInfo.
        User u = new DBUserManager().GetUser("admin");
        u.PrivateCode = "JOB13CODE";
        u.AutoSync = true;
        new DBUserManager().Update(u);
        // A last download a day ago puts it outside the hour, so setup should start a download.
        ReflectionHelpers.setStaticField(Cloud.class, "proDownloadDate", typeConvert.GetDate(-1));
        ActivityController<frmMain> main = Robolectric.buildActivity(frmMain.class).setup();
        final String guid = held.Guid;
        waitUntil(() -> names(guid).equals("自动同步事务"));

        // 一小时内再回到主界面不再下载
        held.AffairName = "云端改名";
        held.LastUpdateTime = typeConvert.GetDate(1);
        // proDownloadDate is a day old again, yet resuming within the hour must keep the name.
        // idle, a 300 ms sleep and a second idle give any background work time to finish before
        // the check.
        ReflectionHelpers.setStaticField(Cloud.class, "proDownloadDate", typeConvert.GetDate(-1));
        main.pause().resume();
        idle();
        sleep(300);
        idle();
        assertEquals("自动同步事务", names(guid));
    }

    /**
     * Concatenated names of local affairs with that Guid; empty until the row arrives, which keeps
     * waitUntil polling.
     */
    static String names(String guid) {
        StringBuilder sb = new StringBuilder();
        for (Affair a : new DBAffairManager().GetAffairList(null, ""))
            if (a.Guid.equals(guid)) sb.append(a.AffairName);
        return sb.toString();
    }
}
