/*
 * Stores Diary entries as positional parameters bound to ? placeholders and maps result rows back
 * through typeConvert. Unlike the AffairType writes, Add and Update take LastUpdateTime from the
 * entity, so callers must set it. Removal is soft through DelDiary, and ClearDiary later purges
 * Status 1 rows whose LastUpdateTime is before its cutoff. GetDiary hides such rows, while
 * GetDiaryList returns them unless a condition excludes them.
 */
package yesss.affair.Common.DB;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Common.keyValue;
import yesss.affair.Common.Entity.Diary;
import yesss.affair.Service.Common.typeConvert;

public class DBDiaryManager {

    /**
     * Inserts a new row with the caller's Guid; ID is left to the database.
     */
    public boolean Add(Diary entity) {
        List<Object> paras = new ArrayList<Object>();
        paras.add(entity.Title);
        paras.add(entity.Summary);
        paras.add(entity.Content);
        paras.add(entity.Weather);
        paras.add(entity.Humor);
        // CreateDate is stored as the short date form followed by a literal midnight time, so any
        // time of day on entity.CreateDate is dropped.
        paras.add(typeConvert.getDateFormat_short(entity.CreateDate) + " 00:00:00");
        // CreateTime is written as given and read back as a string, separate from CreateDate.
        paras.add(entity.CreateTime);
        paras.add(entity.CreateUser);
        paras.add(typeConvert.getDateFormat_long(entity.LastUpdateTime));
        paras.add(entity.Status);
        paras.add(entity.Guid);
        String sql = "insert into Diary " +
                "(Title,Summary,Content,Weather,Humor,CreateDate,CreateTime,CreateUser,LastUpdateTime,Status,Guid) " +
                " values(?,?,?,?,?,?,?,?,?,?,?)";
        return DataCommon.ExecuteSql(sql, paras);
    }

    /**
     * Rewrites all columns except ID and Guid for the matching ID, so the stored Guid is kept.
     * Status is copied too, so writing 1 has the same effect as DelDiary.
     */
    public boolean Update(Diary entity) {
        List<Object> paras = new ArrayList<Object>();
        paras.add(entity.Title);
        paras.add(entity.Summary);
        paras.add(entity.Content);
        paras.add(entity.Weather);
        paras.add(entity.Humor);
        // Here CreateDate goes through getDateFormat_long with no midnight suffix, unlike Add, so
        // an edit stores whatever time entity.CreateDate carries.
        paras.add(typeConvert.getDateFormat_long(entity.CreateDate));
        paras.add(entity.CreateTime);
        paras.add(entity.CreateUser);
        paras.add(typeConvert.getDateFormat_long(entity.LastUpdateTime));
        paras.add(entity.Status);
        paras.add(entity.Id);
        String sql = "update Diary set Title=?,Summary=?,Content=?,Weather=?,Humor=?,CreateDate=? " +
                "               ,CreateTime=?,CreateUser=?,LastUpdateTime=?,Status=? " +
                "               where ID=?";
        return DataCommon.ExecuteSql(sql, paras);
    }

    /**
     * Soft delete: sets Status 1 and stamps LastUpdateTime from GetDate(0), which starts the wait
     * before ClearDiary can purge the row.
     */
    public boolean DelDiary(int Id) {
        List<Object> paras = new ArrayList<Object>();
        paras.add(typeConvert.getDateFormat_long(typeConvert.GetDate(0)));
        paras.add(Id);
        String sql = "update Diary set Status=1,LastUpdateTime=? where ID=? ";
        return DataCommon.ExecuteSql(sql, paras);
    }

    public boolean ClearDiary() {
        // The doubled quotes are MessageFormat escapes that leave the cutoff quoted inside
        // datetime(). Only Status 1 rows can match.
        String sql = "delete from Diary where Status=1 and datetime(LastUpdateTime)<datetime(''{0}'')";
        // The offset passed to GetDate here is -3, compared with -30 for AffairType.
        sql = MessageFormat.format(sql, typeConvert.getDateFormat_short(typeConvert.GetDate(-3)));
        return DataCommon.ExecuteSql(sql);
    }

    /**
     * Returns the row only while its Status is 0. A row marked deleted, or a missing ID, yields a
     * new Diary with default fields, not null.
     */
    public Diary GetDiary(int Id) {
        List<String> paras = new ArrayList<String>();
        paras.add(typeConvert.ToString(Id));
        String sql = "select Id,Title,Summary,Content,Weather,Humor,CreateDate,CreateTime,CreateUser,LastUpdateTime,Status,Guid " +
                "                   from Diary " +
                "                   where Id=? and Status=0";
        HashMap<String, Object> row = DataCommon.ExecuteForObject(sql, paras);
        Diary entity = new Diary();
        if(row != null) {
            entity.Id = typeConvert.ToInt(row.get("Id"));
            entity.Title = typeConvert.ToString(row.get("Title"));
            entity.Summary = typeConvert.ToString(row.get("Summary"));
            entity.Content = typeConvert.ToString(row.get("Content"));
            entity.Weather = typeConvert.ToInt(row.get("Weather"));
            entity.Humor = typeConvert.ToInt(row.get("Humor"));
            entity.CreateDate = typeConvert.ToDateTime(row.get("CreateDate"));
            entity.CreateTime = typeConvert.ToString(row.get("CreateTime"));
            entity.LastUpdateTime = typeConvert.ToDateTime(row.get("LastUpdateTime"));
            entity.CreateUser = typeConvert.ToString(row.get("CreateUser"));
            entity.Status = typeConvert.ToInt(row.get("Status"));
            entity.Guid = typeConvert.ToString(row.get("Guid"));
        }
        return entity;
    }

    /**
     * where 1=1 keeps the query valid when the condition text is empty, and OrderWhere is appended
     * verbatim. A null or empty result gives an empty list.
     */
    public List<Diary> GetDiaryList(List<M_Condition> Conditions, String OrderWhere) {
        keyValue objConditions = CommonDALFun.GetCondition(Conditions);

        List paras = (List) objConditions.getValue();
        List<Diary> entitys = new ArrayList<Diary>();
        String sql = "select Id,Title,Summary,Content,Weather,Humor,CreateDate,CreateTime,CreateUser,LastUpdateTime,Status,Guid " +
                "   from Diary " +
                "   where 1=1 " + objConditions.getText() + " " + OrderWhere;

        List<HashMap<String, Object>> list = DataCommon.ExecuteForDataSet(sql, paras);
        Diary entity;
        if(list != null && list.size() > 0) {
            for(HashMap<String, Object> row : list) {
                entity = new Diary();
                entity.Id = typeConvert.ToInt(row.get("Id"));
                entity.Title = typeConvert.ToString(row.get("Title"));
                entity.Summary = typeConvert.ToString(row.get("Summary"));
                entity.Content = typeConvert.ToString(row.get("Content"));
                entity.Weather = typeConvert.ToInt(row.get("Weather"));
                entity.Humor = typeConvert.ToInt(row.get("Humor"));
                entity.CreateDate = typeConvert.ToDateTime(row.get("CreateDate"));
                entity.CreateTime = typeConvert.ToString(row.get("CreateTime"));
                entity.LastUpdateTime = typeConvert.ToDateTime(row.get("LastUpdateTime"));
                entity.CreateUser = typeConvert.ToString(row.get("CreateUser"));
                entity.Status = typeConvert.ToInt(row.get("Status"));
                entity.Guid = typeConvert.ToString(row.get("Guid"));
                entitys.add(entity);
            }
        }
        return entitys;
    }
}
