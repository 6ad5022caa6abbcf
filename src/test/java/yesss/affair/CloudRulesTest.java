/*
 * Drives frmCloudSync and frmSetting against the CloudServer stub to pin down how a download
 * merges cloud rows, which rows an upload picks, and when an upload downloads first. Each test
 * gives loginInfo.PrivateCode its own code, so entries in the stub's static data map don't collide
 * between tests. Local rows are seeded through the DB managers and cloud rows by putting a
 * CloudObject straight into that map. setSecondsSinceDownload rewinds Cloud's private
 * proDownloadDate by reflection, and clickSync presses a button and blocks until a toast appears.
 */
package yesss.affair;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import yesss.affair.Common.DB.DBAffairManager;
import yesss.affair.Common.DB.DBAffairTypeManager;
import yesss.affair.Common.DB.DBDiaryManager;
import yesss.affair.Common.DB.DBGoalManager;
import yesss.affair.Common.DB.DataCommon;
import yesss.affair.Common.Entity.Affair;
import yesss.affair.Common.Entity.AffairType;
import yesss.affair.Common.Entity.CloudObject;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Entity.Diary;
import yesss.affair.Common.Entity.Goal;
import yesss.affair.Common.Function.Cloud;
import yesss.affair.Common.Function.progressBar;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.Setting.frmCloudSync;
import yesss.affair.View.frmSetting;
import yesss.affair.stubs.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules of Common/Function/Cloud.java: the download merge, the upload selection and the download-first window. */
public class CloudRulesTest extends AppTestBase {

    /**
     * Builds an affair whose four dates all come from typeConvert.GetDate(days), the test's offset
     * from today (0 today, -1 the day before). A larger days value therefore gives a newer
     * LastUpdateTime in the merge.
     */
    static Affair affair(String guid, String name, String typeName, int typeId, int days) {
        Affair a = new Affair();
        a.Guid = guid;
        a.AffairName = name;
        a.TypeName = typeName;
        a.TypeID = typeId;
        a.IsNeedDate = true;
        a.BeginDate = a.EndDate = a.CreateDate = a.LastUpdateTime = typeConvert.GetDate(days);
        a.CreateUser = loginInfo.UserID;
        return a;
    }

    /**
     * Reads the local row by Guid; the merge test treats a null result as the row never having
     * been inserted.
     */
    static Affair local(String guid) {
        return AffairTest.findBy("a.Guid", guid);
    }

    /**
     * Names of the affairs the stub holds for a code, in list order; throws NullPointerException
     * if nothing was stored under that code.
     */
    static List<String> heldNames(String code) {
        List<String> names = new ArrayList<>();
        for (Affair a : CloudServer.getData(code).lstAffair) names.add(a.AffairName);
        return names;
    }

    /**
     * Sets the last-download time that many seconds back, e.g. 150 gives now minus 150000 ms; the
     * long literal keeps the multiplication out of int range.
     */
    static void setSecondsSinceDownload(int seconds) {
        ReflectionHelpers.setStaticField(Cloud.class, "proDownloadDate", new Date(System.currentTimeMillis() - seconds * 1000L));
    }

    frmCloudSync sync;

    /**
     * Resetting toasts first stops a toast from an earlier click from ending the wait. Upload
     * (index 2) waits for the exact success text; download (index 3) accepts any toast, because
     * its success text is followed by counts.
     */
    void clickSync(int index) {
        ShadowToast.reset();
        CloudSyncTest.click(sync, index);
        if (index == 2) waitUntil(() -> "同步成功".equals(ShadowToast.getTextOfLatestToast()));
        else waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void downloadMergesByGuidAndTypeName() {
        initDb();
        loginInfo.PrivateCode = "MERGECODE";
        DBAffairManager db = new DBAffairManager();
        // A fresh database has a single type, the default, so index 0 is its ID.
        int defType = new DBAffairTypeManager().GetAffairTypeList(null, "").get(0).ID;
        // g-old is a day older locally than its cloud copy and g-new a day newer, covering both
        // outcomes of the LastUpdateTime comparison.
        db.Add(affair("g-old", "本地旧", "", defType, -1));
        db.Add(affair("g-new", "本地新", "", defType, 0));
        CloudObject co = new CloudObject();
        AffairType work = new AffairType();
        work.Guid = "t-work";
        work.TypeName = "工作";
        work.LastUpdateTime = typeConvert.GetDate(0);
        // The cloud type 工作 exists only in lstAffairType, so g-work's TypeName must be resolved
        // through it rather than through the cloud TypeID 99.
        co.lstAffairType.add(work);
        co.lstAffair.add(affair("g-old", "云端新", "[默认]", 99, 0));      //云端更新 → 覆盖
        co.lstAffair.add(affair("g-new", "云端旧", "[默认]", 99, -1));      //云端更旧 → 不变
        co.lstAffair.add(affair("g-work", "工作事务", "工作", 99, 0));       //分类按名称对应
        co.lstAffair.add(affair("g-none", "无分类", "不存在的分类", 99, 0));  //分类不存在 → 跳过
        Affair deleted = affair("g-del", "已删除", "[默认]", 99, 0);
        deleted.Status = 1;                                             //已删除的不新增
        co.lstAffair.add(deleted);
        // Seeds the stub as if an earlier upload had stored this object under MERGECODE.
        ReflectionHelpers.<Map<String, CloudObject>>getStaticField(CloudServer.class, "data").put("MERGECODE", co);

        sync = start(frmCloudSync.class, new Intent(app, frmCloudSync.class));
        clickSync(3);
        // Two affairs count: g-old overwritten and g-work added. g-new is older in the cloud,
        // g-none names a missing type, and g-del has Status 1.
        assertEquals("同步成功\n同步了 2条事务 ", ShadowToast.getTextOfLatestToast());
        assertEquals("云端新", local("g-old").AffairName);
        // The cloud TypeID 99 is not kept; the overwritten row ends up with the local ID of the
        // default type.
        assertEquals(defType, local("g-old").TypeID);
        assertEquals("本地新", local("g-new").AffairName);
        assertEquals("工作", local("g-work").TypeName);
        assertTrue(local("g-work").TypeID != 99);
        assertNull(local("g-none"));
        assertNull(local("g-del"));
    }

    @Test
    public void uploadSelectsByDaysAndSyncFlags() {
        initDb();
        loginInfo.PrivateCode = "SELECTCODE";
        loginInfo.IsSyncDiary = false;
        loginInfo.IsSyncGoal = true;
        // A download that has just happened keeps the upload from pulling cloud data first.
        setSecondsSinceDownload(0);
        sync = start(frmCloudSync.class, new Intent(app, frmCloudSync.class));

        // 没有事务、日记和清单: 不上传, 也不提示
        DataCommon.ExecuteSql("delete from AffairList");
        // Uses click rather than clickSync, because no toast is expected here and clickSync would
        // wait for one.
        CloudSyncTest.click(sync, 2);
        idle();
        // Nothing reached the stub, so nothing is stored for this code.
        assertNull(CloudServer.getData("SELECTCODE"));
        assertNull(ShadowToast.getTextOfLatestToast());

        DBAffairTypeManager types = new DBAffairTypeManager();
        AffairType noSync = new AffairType();
        noSync.TypeName = "不同步";
        noSync.IsSync = false;
        noSync.CreateUser = loginInfo.UserID;
        // IsSync false marks this type's affairs to be left out of the upload.
        types.Add(noSync);
        int defType = types.GetAffairTypeList(null, "").get(0).ID;
        DBAffairManager db = new DBAffairManager();
        db.Add(affair("g-a", "[默认]事务", "", defType, 0));
        // Index 1 is the type just added, behind the default at index 0.
        db.Add(affair("g-b", "不同步事务", "", types.GetAffairTypeList(null, "").get(1).ID, 0));
        // At 200 and 400 days back, these rows fall on either side of the one-year range chosen
        // below.
        db.Add(affair("g-200", "200天前", "", defType, -200));
        db.Add(affair("g-400", "400天前", "", defType, -400));
        Diary d = new Diary();
        d.CreateDate = d.LastUpdateTime = typeConvert.GetDate(0);
        d.Guid = "d-1";
        new DBDiaryManager().Add(d);
        Goal g = new Goal();
        g.CreateDate = g.LastResetTime = typeConvert.GetDate(0);
        g.Guid = "goal-1";
        new DBGoalManager().Add(g);

        ((Spinner) sync.findViewById(R.id.cmbDate)).setSelection(2);   //最近一年
        clickSync(2);
        CloudObject held = CloudServer.getData("SELECTCODE");
        // Only g-a and g-200 go up: g-b's type doesn't sync, g-400 is older than a year, and the
        // sample affairs were deleted above.
        assertEquals("[[默认]事务, 200天前]", heldNames("SELECTCODE").toString());
        // IsSyncDiary false leaves the diary out, while IsSyncGoal true sends the goal.
        assertEquals(0, held.lstDiary.size());
        assertEquals(1, held.lstGoal.size());

        // frmSetting has its own upload button, and position 2 of its date spinner means all
        // dates. Its toast is not checked, so the wait watches the stub until the 400-day affair
        // arrives.
        frmSetting setting = start(frmSetting.class, new Intent(app, frmSetting.class));
        ((Spinner) setting.findViewById(R.id.cmbDate)).setSelection(2);   //全部
        setting.findViewById(R.id.btnUpload).performClick();
        waitUntil(() -> heldNames("SELECTCODE").contains("400天前"));
    }

    @Test
    public void progressHideBeforeAnyShowIsQuiet() {
        // Clears the shared dialog so hide runs as if nothing had been shown; with no assertion,
        // the test passes if hide throws nothing.
        ReflectionHelpers.setStaticField(progressBar.class, "myDialog", null);
        progressBar.hide();
    }

    @Test
    public void uploadDownloadsFirstOnlyAfterTwoMinutes() {
        initDb();
        loginInfo.PrivateCode = "FIRSTCODE";
        // Index 1 of a fresh database's affair list is one of its two sample affairs.
        Affair mine = new DBAffairManager().GetAffairList(null, "").get(1);
        Affair cloud = affair(mine.Guid, "云端改名", mine.TypeName, 99, 0);
        // One minute newer than the local row, so a download would replace the local name.
        cloud.LastUpdateTime = new Date(mine.LastUpdateTime.getTime() + 60000);
        CloudObject co = new CloudObject();
        co.lstAffair.add(cloud);
        ReflectionHelpers.<Map<String, CloudObject>>getStaticField(CloudServer.class, "data").put("FIRSTCODE", co);
        sync = start(frmCloudSync.class, new Intent(app, frmCloudSync.class));

        // 90 seconds is inside the two-minute window, so the upload skips the download and the
        // local name stays.
        setSecondsSinceDownload(90);
        clickSync(2);
        assertEquals(mine.AffairName, local(mine.Guid).AffairName);

        // 150 seconds is past 120, so this upload downloads first and the cloud name wins.
        setSecondsSinceDownload(150);
        clickSync(2);
        assertEquals("云端改名", local(mine.Guid).AffairName);
    }
}
