/*
 * Reads and writes affair records in the AffairList table through DataCommon, and joins AffairType
 * for each record's type name and display style. Add and Update bind the record's fields by
 * position, storing dates as long-format strings and booleans as 1 or 0. The read methods turn
 * each row map back into an Affair through typeConvert. Deletion is soft: DelAffair marks a row
 * with Status=1 and TypeID=-1 and stamps it with the current time, GetAffair filters on Status=0,
 * and ClearAffair later removes marked rows older than 30 days.
 */
package yesss.affair.Common.DB;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import yesss.affair.Common.Entity.Affair;
import yesss.affair.Common.Entity.AffairType;
import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Common.keyValue;
import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Service.Common.typeConvert;

/// <summary>
/// 事务相关业务处理
/// </summary>
public class DBAffairManager {

    /// <summary>
    /// 添加示例事务(一个待办事和一个事务)
    /// </summary>
    public void AddSample()   {
        // Any exception is caught and ignored, for example get(0) on an empty type list, so the
        // method returns silently after adding zero, one or two samples.
        try {
            Affair item = new Affair();
            item.FaceIndex = 0;
            DBAffairTypeManager typeDB = new DBAffairTypeManager();
            // No conditions are passed and the types are sorted by TypeOrder, so get(0) below
            // takes the first type in that order.
            List<AffairType> typeAll = typeDB.GetAffairTypeList(null, " order by TypeOrder");

            item.TypeID = typeAll.get(0).ID;
            item.EndDate = typeConvert.GetDate(0);
            item.CycleType = 0;
            item.CycleCount = 1;
            item.AlertId = "";
            item.CreateDate = typeConvert.GetDate(0);
            item.CreateUser = loginInfo.UserID;
            item.BeginTime = "2359";
            item.AffairName = "这是待办事";
            item.Detail = "1.待办事会一直在日历右下角列表显示.\n2.没有日期的事务就是待办事.\n3.跟日期无关的都跟可以建为待办事,例如:\n待看的电影,大扫除,买一个鼠标";
            item.IsNeedDate = false;
            // Today's short date plus " 00:00:00" gives the start of the current day.
            item.BeginDate = typeConvert.ToDateTime(typeConvert.getDateFormat_short(typeConvert.GetDate(0)) + " 00:00:00");
            // Each insert gets a fresh GUID, which is why the second sample sets it again.
            item.Guid = UUID.randomUUID().toString();
            item.LastUpdateTime=typeConvert.GetDate(0);
             Add(item);

            // The same object is reused for the second insert: every other field carries over, and
            // only the name, detail, IsNeedDate and Guid change. Add does not write Id, so reusing
            // the object does not clash with the first row.
            item.AffairName = "第一个事务";
            item.Detail = "1.选中某一天,会在日历左下角显示当天的事务.\n2.事务跟日期有关.\n3.特定时间的特定事都可以建为事务,例如:\n妈妈生日,交房租,去公司开会";
            item.IsNeedDate = true;
            item.Guid = UUID.randomUUID().toString();

            Add(item);
        } catch ( Exception ex) {
        }
    }

    /// <summary>
    /// 添加事务
    /// </summary>
    public boolean Add( Affair item)   {
        // Values must be added in exactly the order of the insert's column list, because the
        // placeholders are bound by position.
        List<Object> value = new ArrayList<Object>();
        value.add(item.AffairName);
        value.add(item.Detail);
        // Dates are stored as long-format text, which the queries below compare through
        // datetime().
        value.add(typeConvert.getDateFormat_long(item.BeginDate));
        value.add(typeConvert.getDateFormat_long(item.EndDate));
        value.add(item.BeginTime);
        // Booleans are stored as 1 or 0, and the read methods turn them back with IntToBoolen.
        value.add(item.IsNeedDate?1:0);
        value.add(item.IsNeedTime?1:0);
        value.add(item.IsNeedBell?1:0);
        value.add(item.CycleType);
        value.add(item.CycleCount);
        value.add(item.WeekList);
        value.add(item.DayList);
        value.add(item.CreateUser);
        value.add(typeConvert.getDateFormat_long(item.CreateDate));
        value.add(item.TypeID);
        value.add(item.IsPrivate?1:0);
        value.add(item.IsDone?1:0);
        value.add(item.FaceIndex);
        value.add(typeConvert.getDateFormat_long(item.LastUpdateTime));
        value.add(item.Status);
        value.add(item.Guid);
        value.add(item.AlertId);
        value.add(item.IsNongLi?1:0);
        return DataCommon.ExecuteSql("insert into AffairList (AffairName,Detail,BeginDate,EndDate,BeginTime,IsNeedDate,IsNeedTime,IsNeedBell,CycleType,CycleCount,WeekList,DayList,CreateUser,CreateDate,TypeID,IsPrivate,IsDone,FaceIndex,LastUpdateTime,Status,Guid,AlertId,IsNongLi)  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", value);
    }

    /// <summary>
    /// 更新事务
    /// </summary>
    public boolean Update( Affair item)   {
        // Uses the same order as Add but leaves out Guid, so an update never changes a record's
        // GUID.
        List<Object> value = new ArrayList<Object>();
        value.add(item.AffairName);
        value.add(item.Detail);
        value.add(typeConvert.getDateFormat_long(item.BeginDate));
        value.add(typeConvert.getDateFormat_long(item.EndDate));
        value.add(item.BeginTime);
        value.add(item.IsNeedDate?1:0);
        value.add(item.IsNeedTime?1:0);
        value.add(item.IsNeedBell?1:0);
        value.add(item.CycleType);
        value.add(item.CycleCount);
        value.add(item.WeekList);
        value.add(item.DayList);
        value.add(item.CreateUser);
        value.add(typeConvert.getDateFormat_long(item.CreateDate));
        value.add(item.TypeID);
        value.add(item.IsPrivate?1:0);
        value.add(item.IsDone?1:0);
        value.add(item.FaceIndex);
        value.add(typeConvert.getDateFormat_long(item.LastUpdateTime));
        value.add(item.Status);
        value.add(item.AlertId);
        value.add(item.IsNongLi?1:0);
        // Id goes last to bind the trailing "where ID=?".
        value.add(item.Id);

        return DataCommon.ExecuteSql("update AffairList set AffairName=?,Detail=?,BeginDate=?,EndDate=?,BeginTime=?,IsNeedDate=? " +
                               "               ,IsNeedTime=?,IsNeedBell=?,CycleType=?,CycleCount=? " +
                               "               ,WeekList=?,DayList=?,CreateUser=?,CreateDate=? " +
                               "               ,TypeID=?,IsPrivate=?,IsDone=?,FaceIndex=?,LastUpdateTime=?,Status=?,AlertId=?,IsNongLi=? " +
                               "               where ID=?", value);
    }

    /// <summary>
    /// 删除事务
    /// </summary>
    public boolean DelAffair(int id)   {
        // The current time is bound as LastUpdateTime so that ClearAffair can age the soft-deleted
        // row.
        List<Object> value = new ArrayList<Object>();
        value.add(typeConvert.getDateFormat_long(typeConvert.GetDate(0)));
        value.add(id);
        // Status=1 and TypeID=-1 together mark the row as deleted, and clearing AlertId detaches
        // any alert reference; the row itself stays in the table.
        return DataCommon.ExecuteSql("update AffairList set Status=1,TypeID=-1,LastUpdateTime=?,AlertId='' where ID=? ",value);
    }

    /// <summary>
    ///清除超过30天的已删除记录
    /// </summary>
    public boolean ClearAffair()   {
        // The cutoff is the short date of the day 30 days back, quoted and inserted into the text
        // rather than bound. Only rows that carry both of DelAffair's marks are removed.
        return DataCommon.ExecuteSql(MessageFormat.format("delete from AffairList where Status=1 and TypeID=-1 and datetime(LastUpdateTime)<datetime({0})", "'" + typeConvert.getDateFormat_short(typeConvert.GetDate(-30)) + "'"));
    }

    /// <summary>
    /// 查询单个对象
    /// </summary>
    public Affair GetAffair(int id)   {

        // The id is bound as a string.
        List<String> value=new ArrayList<String>();
        value.add(typeConvert.ToString(id));
        // The Status=0 filter means a soft-deleted row comes back like a missing one.
        HashMap<String,Object> result =DataCommon.ExecuteForObject("select a.Id,a.AffairName,a.Detail,a.BeginDate,a.EndDate,a.BeginTime,a.IsNeedDate,a.IsNeedTime,a.IsNeedBell,a.CycleType,a.CycleCount,a.WeekList,a.DayList,a.CreateUser,a.CreateDate,a.TypeID,a.IsPrivate,a.IsDone,a.FaceIndex,a.LastUpdateTime,a.Status,a.Guid,a.AlertId,a.IsNongLi," +
                                              "b.TypeName,b.Color,b.FontSize,b.IsItalic,b.IsBold,b.IsUnderline,b.IsSync  " +
                                              " from AffairList a " +
                                              " left join AffairType b on a.TypeID=b.id " +
                                                  "               where a.Id=? and a.Status=0",value);
        // The result is never null. When no row matches, the returned Affair keeps the defaults
        // that its constructor sets, so callers must check its fields.
        Affair item = new Affair();
        if(result!=null) {
            item.Id = typeConvert.ToInt(result.get("Id"));
            item.AffairName = typeConvert.ToString(result.get("AffairName"));
            item.Detail = typeConvert.ToString(result.get("Detail"));
            item.BeginDate = typeConvert.ToDateTime(result.get("BeginDate"));
            item.EndDate = typeConvert.ToDateTime(result.get("EndDate"));
            item.BeginTime = typeConvert.ToString(result.get("BeginTime"));
            item.IsNeedDate = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsNeedDate")));
            item.IsNeedTime = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsNeedTime")));
            item.IsNeedBell = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsNeedBell")));
            item.CycleType = typeConvert.ToInt(result.get("CycleType"));
            item.CycleCount = typeConvert.ToInt(result.get("CycleCount"));
            item.WeekList = typeConvert.ToString(result.get("WeekList"));
            item.DayList = typeConvert.ToString(result.get("DayList"));
            item.CreateUser = typeConvert.ToString(result.get("CreateUser"));
            item.CreateDate = typeConvert.ToDateTime(result.get("CreateDate"));
            item.TypeID = typeConvert.ToInt(result.get("TypeID"));
            item.IsPrivate = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsPrivate")));
            // The type columns come from a left join, so an affair with no matching type, such as
            // a deleted one with TypeID -1, gets whatever typeConvert produces for null.
            item.TypeName = typeConvert.ToString(result.get("TypeName"));
            item.Color = typeConvert.ToInt(result.get("Color"));
            item.FontSize = typeConvert.ToInt(result.get("FontSize"));
            item.IsItalic = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsItalic")));
            item.IsBold = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsBold")));
            item.IsUnderline = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsUnderline")));
            item.IsDone = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsDone")));
            item.FaceIndex = typeConvert.ToInt(result.get("FaceIndex"));
            item.LastUpdateTime = typeConvert.ToDateTime(result.get("LastUpdateTime"));
            item.IsSync = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsSync")));
            item.Status =  typeConvert.ToInt(result.get("Status"));
            item.Guid = typeConvert.ToString(result.get("Guid"));
            item.AlertId = typeConvert.ToString(result.get("AlertId"));
            item.IsNongLi = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsNongLi")));
        }

        return item;
    }

    /// <summary>
    /// 查询列表
    /// </summary>
    public   List<Affair> GetAffairList(  List<M_Condition> conditions,  String orderby)   {
        // The condition text is appended after "where 1=1", and its values bind the "?" marks in
        // order. orderby is appended raw, so it must be a complete clause such as " order by ..."
        // or an empty string.
        keyValue kv = CommonDALFun.GetCondition(conditions);
        List value = (List) kv.getValue();
        List<Affair> list = new ArrayList<Affair>();
        List<HashMap<String, Object>> dt = DataCommon.ExecuteForDataSet("select a.Id,a.AffairName,a.Detail,a.BeginDate,a.EndDate,a.BeginTime,a.IsNeedDate,a.IsNeedTime,a.IsNeedBell,a.CycleType,a.CycleCount,a.WeekList,a.DayList,a.CreateUser,a.CreateDate,a.TypeID,a.IsPrivate,a.IsDone,a.FaceIndex,a.LastUpdateTime,a.Status,a.Guid,a.AlertId,a.IsNongLi," +
                                                             "b.TypeName,b.Color,b.FontSize,b.IsItalic,b.IsBold,b.IsUnderline,b.IsSync,b.TypeOrder  " +
                                                             " from AffairList a " +
                                                             " left join AffairType b on a.TypeID=b.id" +
                                                             "  where 1=1 " + kv.getText() + " " + orderby, value);
        // A null or empty result gives an empty list, never null.
        if(dt!=null&&dt.size()>0) {
            for (HashMap<String, Object> result : dt) {
                Affair item = new Affair();
                item.Id = typeConvert.ToInt(result.get("Id"));
                item.AffairName = typeConvert.ToString(result.get("AffairName"));
                item.Detail = typeConvert.ToString(result.get("Detail"));
                item.BeginDate = typeConvert.ToDateTime(result.get("BeginDate"));
                item.EndDate = typeConvert.ToDateTime(result.get("EndDate"));
                item.BeginTime = typeConvert.ToString(result.get("BeginTime"));
                item.IsNeedDate = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsNeedDate")));
                item.IsNeedTime = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsNeedTime")));
                item.IsNeedBell = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsNeedBell")));
                item.CycleType = typeConvert.ToInt(result.get("CycleType"));
                item.CycleCount = typeConvert.ToInt(result.get("CycleCount"));
                item.WeekList = typeConvert.ToString(result.get("WeekList"));
                item.DayList = typeConvert.ToString(result.get("DayList"));
                item.CreateUser = typeConvert.ToString(result.get("CreateUser"));
                item.CreateDate = typeConvert.ToDateTime(result.get("CreateDate"));
                item.TypeID = typeConvert.ToInt(result.get("TypeID"));
                item.IsPrivate = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsPrivate")));
                item.TypeName = typeConvert.ToString(result.get("TypeName"));
                item.Color = typeConvert.ToInt(result.get("Color"));
                item.FontSize = typeConvert.ToInt(result.get("FontSize"));
                item.IsItalic = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsItalic")));
                item.IsBold = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsBold")));
                item.IsUnderline = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsUnderline")));
                item.IsDone = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsDone")));
                item.FaceIndex = typeConvert.ToInt(result.get("FaceIndex"));
                item.LastUpdateTime = typeConvert.ToDateTime(result.get("LastUpdateTime"));
                item.IsSync = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsSync")));
                item.Status = typeConvert.ToInt(result.get("Status"));
                item.Guid = typeConvert.ToString(result.get("Guid"));
                item.AlertId = typeConvert.ToString(result.get("AlertId"));
                item.IsNongLi = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsNongLi")));
                list.add(item);
            }
        }
        return list;
    }

    /// <summary>
    /// 查询列表(带日期范围)
    /// </summary>
    public   List<Affair> GetAffairList(  List<M_Condition> conditions,  Date beginDate,   Date endDate,   String orderby)   {
        // The range dates are inserted as quoted literals rather than bound, so the value list
        // carries only the condition values. The date fragment has no "?" and so keeps the
        // placeholder order intact.
        String date1 = "'" + typeConvert.getDateFormat_long(beginDate) + "'";
        String date2 = "'" + typeConvert.getDateFormat_long(endDate) + "'";

        keyValue kv = CommonDALFun.GetCondition(conditions);
        List value = (List) kv.getValue();
        List<Affair> list = new ArrayList<Affair>();
        // A row matches in one of three cases: its BeginDate lies in the range; it recurs
        // (CycleType>0) and its EndDate lies in the range; or it recurs and spans the whole range.
        // For a range from the 1st to the 7th, a one-off starting on the 3rd matches, a recurring
        // affair ending on the 5th matches, and a recurring affair running from last year to next
        // year matches. A one-off that began before the 1st never matches, even if its EndDate
        // falls in the range.
        List<HashMap<String, Object>> dt = DataCommon.ExecuteForDataSet("select a.Id,a.AffairName,a.Detail,a.BeginDate,a.EndDate,a.BeginTime,a.IsNeedDate,a.IsNeedTime,a.IsNeedBell,a.CycleType,a.CycleCount,a.WeekList,a.DayList,a.CreateUser,a.CreateDate,a.TypeID,a.IsPrivate,a.IsDone,a.FaceIndex,a.LastUpdateTime,a.Status,a.Guid,a.AlertId,a.IsNongLi," +
                                                             "b.TypeName,b.Color,b.FontSize,b.IsItalic,b.IsBold,b.IsUnderline,b.IsSync,b.TypeOrder  " +
                                                             " from AffairList a " +
                                                             " left join AffairType b on a.TypeID=b.id" +
                                                             "  where 1=1 " + kv.getText() + MessageFormat.format(" and ((datetime(a.BeginDate)>=datetime({0}) and datetime(a.BeginDate)<=datetime({1})) or (datetime(a.EndDate)>=datetime({0}) and datetime(a.EndDate)<=datetime({1}) and a.CycleType>0) or (datetime(a.BeginDate)<=datetime({0}) and datetime(a.EndDate)>=datetime({1}) and a.CycleType>0))", date1, date2) + " " + orderby, value);
        // As in the other list query, a null or empty result gives an empty list.
        if(dt!=null&&dt.size()>0) {
            for (HashMap<String, Object> result : dt) {
                Affair item = new Affair();
                item.Id = typeConvert.ToInt(result.get("Id"));
                item.AffairName = typeConvert.ToString(result.get("AffairName"));
                item.Detail = typeConvert.ToString(result.get("Detail"));
                item.BeginDate = typeConvert.ToDateTime(result.get("BeginDate"));
                item.EndDate = typeConvert.ToDateTime(result.get("EndDate"));
                item.BeginTime = typeConvert.ToString(result.get("BeginTime"));
                item.IsNeedDate = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsNeedDate")));
                item.IsNeedTime = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsNeedTime")));
                item.IsNeedBell = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsNeedBell")));
                item.CycleType = typeConvert.ToInt(result.get("CycleType"));
                item.CycleCount = typeConvert.ToInt(result.get("CycleCount"));
                item.WeekList = typeConvert.ToString(result.get("WeekList"));
                item.DayList = typeConvert.ToString(result.get("DayList"));
                item.CreateUser = typeConvert.ToString(result.get("CreateUser"));
                item.CreateDate = typeConvert.ToDateTime(result.get("CreateDate"));
                item.TypeID = typeConvert.ToInt(result.get("TypeID"));
                item.IsPrivate = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsPrivate")));
                item.TypeName = typeConvert.ToString(result.get("TypeName"));
                item.Color = typeConvert.ToInt(result.get("Color"));
                item.FontSize = typeConvert.ToInt(result.get("FontSize"));
                item.IsItalic = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsItalic")));
                item.IsBold = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsBold")));
                item.IsUnderline = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsUnderline")));
                item.IsDone = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsDone")));
                item.FaceIndex = typeConvert.ToInt(result.get("FaceIndex"));
                item.LastUpdateTime = typeConvert.ToDateTime(result.get("LastUpdateTime"));
                item.IsSync = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsSync")));
                item.Status = typeConvert.ToInt(result.get("Status"));
                item.Guid = typeConvert.ToString(result.get("Guid"));
                item.AlertId = typeConvert.ToString(result.get("AlertId"));
                item.IsNongLi = typeConvert.IntToBoolen(typeConvert.ToInt(result.get("IsNongLi")));
                list.add(item);
            }
        }
        return list;
    }
}
