/*
 * Checks the data layer directly: how CommonDALFun.GetCondition turns conditions into SQL text and
 * bound values, how DataCommon creates a database and upgrades an old one, and which soft-deleted
 * rows frmMain's start-up removes. Assertions go through q, which flattens the first column of a
 * query to a comma-joined string, so the expectations are written as plain text.
 */
package yesss.affair;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import yesss.affair.Common.DB.CommonDALFun;
import yesss.affair.Common.DB.DataCommon;
import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Common.keyValue;
import yesss.affair.Common.Function.SPUtil;
import yesss.affair.Service.Common.typeConvert;
import yesss.affair.View.frmMain;

import static org.junit.Assert.assertEquals;

/** Rules under the data jobs: query conditions, database creation and upgrade, the start-up purge. */
public class DataRulesTest extends AppTestBase {

    @Test
    public void conditionTextAndParametersFollowEachType() {
        // IsDate wraps both the column and the parameter in datetime(), so the comparison is by
        // time rather than by text.
        M_Condition date = new M_Condition("BeginDate", "2024-01-01 00:00:00", M_Condition.EnumType.MoreThanAndEqu);
        date.IsDate = true;
        // One condition of each kind. The OR link shows up as the leading word of its clause, and
        // IsNull/IsNotNull bind no value.
        List<M_Condition> list = Arrays.asList(
                new M_Condition("CycleType", "0,4", "IN"),
                new M_Condition("Id", "3", M_Condition.EnumType.NotIn, M_Condition.EnumLinkType.OR),
                new M_Condition("Detail", null, M_Condition.EnumType.IsNull),
                new M_Condition("Guid", null, M_Condition.EnumType.IsNotNull),
                new M_Condition("AffairName", "会", "LIKE"),
                new M_Condition("Detail", "x", M_Condition.EnumType.NotLike),
                date,
                new M_Condition("Status", 0));
        // IN and NOT IN inline their lists, while LIKE-type, date and equality conditions bind
        // values. Like values are wrapped in %, e.g. 会 becomes %会%, and the Status value 0 comes
        // back as the string "0".
        keyValue kv = CommonDALFun.GetCondition(list);
        assertEquals(" and (CycleType in (0,4))  or (Id not in (3))  and (Detail is null)  and (Guid is not null) "
                + " and (AffairName like ?)  and (Detail not like ?)  and (datetime(BeginDate) >= datetime(?)) "
                + " and (Status = ?) ", kv.getText());
        assertEquals(Arrays.asList("%会%", "%x%", "2024-01-01 00:00:00", "0"), kv.getValue());
        // A null list gives empty text rather than an exception.
        assertEquals("", CommonDALFun.GetCondition(null).getText());
    }

    @Test
    public void firstStartCreatesDataAndReopenOnlyUpgrades() {
        initDb();
        // SQLite's and Android's bookkeeping tables are excluded, so only the app's tables are
        // listed.
        assertEquals("AffairList,AffairType,Diary,Goal,UserList,tbVersion", q(
                "select name from sqlite_master where type='table' and name<>'sqlite_sequence' and name<>'android_metadata' order by name"));
        // A new database records all four upgrade versions.
        assertEquals("170926,240914,241016,241114", q("select version from tbVersion order by version"));
        assertEquals("admin/123", q("select UserID||'/'||PassWord from UserList"));
        // The default type's Guid is its name joined to the user ID with an underscore.
        assertEquals("[默认]/[默认]_admin/0", q("select TypeName||'/'||Guid||'/'||Status from AffairType"));
        // The last column is 1 when the affair has Status 0 and belongs to the single type.
        assertEquals("这是待办事/0/1,第一个事务/1/1", q(
                "select AffairName||'/'||IsNeedDate||'/'||(Status=0 and TypeID=(select ID from AffairType)) from AffairList order by Id"));

        // 退回到没有 tbVersion 的老库:去掉各次升级加的表、列和索引,再放一条老清单
        for (String sql : new String[]{"drop table tbVersion", "drop index Goal_Guid", "drop index AffairType_Guid",
                "drop index AffairList_Guid", "drop index Diary_Guid", "alter table Goal drop column Guid",
                "alter table Goal drop column Status", "alter table AffairType drop column Guid",
                "alter table AffairType drop column Status", "alter table AffairType drop column LastUpdateTime",
                "alter table AffairType drop column IsSync", "alter table AffairList drop column Guid",
                "alter table AffairList drop column Status", "alter table AffairList drop column AlertId",
                "alter table AffairList drop column IsNongLi", "alter table Diary drop column Guid",
                "alter table Diary drop column Status", "alter table UserList drop column IsSyncDiary",
                "alter table UserList drop column IsSyncGoal"})
            DataCommon.ExecuteSql(sql);
        // An old-style goal with no Guid or Status, as it existed before the upgrades.
        DataCommon.ExecuteSql("insert into Goal (Name,CreateDate) values (?,?)", Arrays.<Object>asList("买菜", "2024-10-01 08:00:00"));

        // Reopening runs the upgrades but not first-start seeding: the versions return, while
        // affairs stay at 2 and users at 1.
        initDb();
        assertEquals("170926,240914,241016,241114", q("select version from tbVersion order by version"));
        // The expected Guid, 20241001, matches the goal's creation date, and Status becomes 0.
        assertEquals("买菜/20241001/0", q("select Name||'/'||Guid||'/'||Status from Goal"));
        // The restored LastUpdateTime column is filled with today.
        assertEquals("[默认]/[默认]_admin/" + typeConvert.getDateFormat_short(typeConvert.GetDate(0)),
                q("select TypeName||'/'||Guid||'/'||substr(LastUpdateTime,1,10) from AffairType"));
        assertEquals("2/1", q("select (select count(*) from AffairList)||'/'||(select count(*) from UserList)"));
        // count(Guid) = 2 shows both affairs received Guids; min(Status=0) is 1 only if every
        // Status is 0; IsSyncDiary comes back as 1.
        assertEquals("2/1/1", q("select count(Guid)||'/'||min(Status=0)||'/'||(select IsSyncDiary from UserList) from AffairList"));

        // 删库后同一进程里再检查,库重新建起来
        DataCommon.DeleteDB(app);
        // CheckDB alone, without initDb, rebuilds the deleted database in the same process.
        DataCommon.CheckDB(app);
        assertEquals("2/1", q("select (select count(*) from AffairList)||'/'||(select count(*) from UserList)"));
    }

    @Test
    public void startPurgesOldSoftDeletedRows() {
        initDb();
        // 类别、事务删除30天后清除,日记、清单3天后;删除即 Status 置 1 (事务另把 TypeID 置 -1, 见 DelAffair)
        String[] inserts = {"insert into AffairType (TypeName,Status,LastUpdateTime) values (?,1,?)",
                "insert into AffairList (AffairName,Status,TypeID,LastUpdateTime) values (?,1,-1,?)",
                "insert into Diary (Title,Status,LastUpdateTime) values (?,1,?)",
                "insert into Goal (Name,Status,LastUpdateTime) values (?,1,?)"};
        // Retention in days for each insert, in the same order.
        int[] days = {30, 30, 3, 3};
        for (int i = 0; i < inserts.length; i++) {
            // One row a day past the limit ("旧") and one a day inside it ("新"); for affairs that
            // is 31 and 29 days back.
            DataCommon.ExecuteSql(inserts[i], Arrays.<Object>asList("旧", typeConvert.getDateFormat_long(typeConvert.GetDate(-days[i] - 1))));
            DataCommon.ExecuteSql(inserts[i], Arrays.<Object>asList("新", typeConvert.getDateFormat_long(typeConvert.GetDate(-days[i] + 1))));
        }

        // The purge is expected to run when frmMain starts.
        start(frmMain.class, null);
        String today = typeConvert.getDateFormat_short(typeConvert.GetDate(0));
        waitUntil(() -> today.equals(SPUtil.getString(app, SPUtil.LAST_CHECK_RING, "")));   // 清除之后才记下今天
        assertEquals("新", q("select Name from Goal"));
        // Only the "新" rows remain, beside the default type and the two sample affairs.
        assertEquals("[默认],新", q("select TypeName from AffairType order by ID"));
        assertEquals("这是待办事,第一个事务,新", q("select AffairName from AffairList order by Id"));
        assertEquals("新", q("select Title from Diary"));
    }

    /** The first column of each row, joined by commas. */
    static String q(String sql) {
        // Reads the first value each row map yields, so only single-column queries give a defined
        // answer; no rows gives an empty string.
        StringBuilder s = new StringBuilder();
        for (HashMap<String, Object> row : DataCommon.ExecuteForDataSet(sql))
            s.append(s.length() > 0 ? "," : "").append(row.values().iterator().next());
        return s.toString();
    }
}
