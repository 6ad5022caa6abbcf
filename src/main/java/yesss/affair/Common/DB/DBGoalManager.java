/*
 * Persists Goal records with positional SQL parameters and reads them back into Goal entities
 * through typeConvert. Add and Update stamp LastUpdateTime from GetDate(0) but take CreateDate and
 * LastResetTime from the entity, and IsPrivate is stored as 1 or 0. Del marks a row with Status 1,
 * and ClearGoal later deletes such rows once LastUpdateTime passes its cutoff. GetGoal skips those
 * rows, while GetGoalList does not filter on Status by itself.
 */
package yesss.affair.Common.DB;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Common.keyValue;
import yesss.affair.Common.Entity.Goal;
import yesss.affair.Service.Common.typeConvert;

public class DBGoalManager {

    /**
     * Inserts a new row with the caller's Guid; Id is not supplied, so its value is left to the
     * database.
     */
    public boolean Add(Goal entity) {
        List<Object> paras = new ArrayList<Object>();
        paras.add(entity.Name);
        paras.add(entity.Detail);
        // IsPrivate is encoded as 1 or 0 and decoded with IntToBoolen when read.
        paras.add(entity.IsPrivate ? 1 : 0);
        paras.add(entity.ResetType);
        // LastResetTime and CreateDate are both formatted from the entity's values with
        // getDateFormat_long, so the caller decides both.
        paras.add(typeConvert.getDateFormat_long(entity.LastResetTime));
        paras.add(entity.CreateUser);
        paras.add(typeConvert.getDateFormat_long(entity.CreateDate));
        // LastUpdateTime is stamped here rather than taken from the entity.
        paras.add(typeConvert.getDateFormat_long(typeConvert.GetDate(0)));
        paras.add(entity.Status);
        paras.add(entity.Guid);
        String sql = "insert into Goal " +
                "(Name,Detail,IsPrivate,ResetType,LastResetTime,CreateUser,CreateDate,LastUpdateTime,Status,Guid) " +
                " values(?,?,?,?,?,?,?,?,?,?)";
        return DataCommon.ExecuteSql(sql, paras);
    }

    /**
     * Overwrites all columns except Id and Guid, so the stored Guid is kept. Status is copied too,
     * so writing 1 marks the row deleted. Id is bound last because it fills the where placeholder
     * that follows the nine set values.
     */
    public boolean Update(Goal entity) {
        List<Object> paras = new ArrayList<Object>();
        paras.add(entity.Name);
        paras.add(entity.Detail);
        paras.add(entity.IsPrivate ? 1 : 0);
        paras.add(entity.ResetType);
        paras.add(typeConvert.getDateFormat_long(entity.LastResetTime));
        paras.add(entity.CreateUser);
        paras.add(typeConvert.getDateFormat_long(entity.CreateDate));
        paras.add(typeConvert.getDateFormat_long(typeConvert.GetDate(0)));
        paras.add(entity.Status);
        paras.add(entity.Id);
        String sql = "update Goal set Name=?,Detail=?,IsPrivate=?,ResetType=?,LastResetTime=?,CreateUser=? " +
                "               ,CreateDate=?,LastUpdateTime=?,Status=? " +
                "               where Id=?";
        return DataCommon.ExecuteSql(sql, paras);
    }

    /**
     * Soft delete that also refreshes LastUpdateTime, the column ClearGoal checks against its
     * cutoff.
     */
    public boolean Del(int Id) {
        List<Object> paras = new ArrayList<Object>();
        paras.add(typeConvert.getDateFormat_long(typeConvert.GetDate(0)));
        paras.add(Id);
        String sql = "update Goal set Status=1,LastUpdateTime=? where Id=? ";
        return DataCommon.ExecuteSql(sql, paras);
    }

    public boolean ClearGoal() {
        // The '' pairs are MessageFormat escapes that produce single quotes, so the cutoff becomes
        // a quoted literal inside datetime(). The cutoff is formatted into the statement text
        // rather than bound as a parameter.
        String sql = "delete from Goal where Status=1 and datetime(LastUpdateTime)<datetime(''{0}'')";
        // The offset -3 matches ClearDiary, and only Status 1 rows can be removed.
        sql = MessageFormat.format(sql, typeConvert.getDateFormat_short(typeConvert.GetDate(-3)));
        return DataCommon.ExecuteSql(sql);
    }

    /**
     * Only rows with Status 0 are returned. Otherwise a new Goal with default fields comes back
     * instead of null.
     */
    public Goal GetGoal(int Id) {
        List<String> paras = new ArrayList<String>();
        paras.add(typeConvert.ToString(Id));
        String sql = "select Id,Name,Detail,IsPrivate,ResetType,LastResetTime,CreateUser,CreateDate,LastUpdateTime,Status,Guid " +
                "   from Goal a" +
                "                   where Id=? and Status=0";
        HashMap<String, Object> row = DataCommon.ExecuteForObject(sql, paras);
        Goal entity = new Goal();
        if(row != null) {
            entity.Id = typeConvert.ToInt(row.get("Id"));
            entity.Name = typeConvert.ToString(row.get("Name"));
            entity.Detail = typeConvert.ToString(row.get("Detail"));
            entity.IsPrivate = typeConvert.IntToBoolen(typeConvert.ToInt(row.get("IsPrivate")));
            entity.ResetType = typeConvert.ToInt(row.get("ResetType"));
            entity.LastResetTime = typeConvert.ToDateTime(row.get("LastResetTime"));
            entity.CreateUser = typeConvert.ToString(row.get("CreateUser"));
            entity.CreateDate = typeConvert.ToDateTime(row.get("CreateDate"));
            entity.LastUpdateTime = typeConvert.ToDateTime(row.get("LastUpdateTime"));
            entity.Status = typeConvert.ToInt(row.get("Status"));
            entity.Guid = typeConvert.ToString(row.get("Guid"));
        }
        return entity;
    }

    /**
     * Condition text from GetCondition follows where 1=1, its values become the bound parameters,
     * and OrderWhere is appended verbatim. The method returns an empty list when no rows come
     * back.
     */
    public List<Goal> GetGoalList(List<M_Condition> Conditions, String OrderWhere) {
        keyValue objConditions = CommonDALFun.GetCondition(Conditions);

        List paras = (List) objConditions.getValue();
        List<Goal> entitys = new ArrayList<Goal>();
        String sql = "select Id,Name,Detail,IsPrivate,ResetType,LastResetTime,CreateUser,CreateDate,LastUpdateTime,Status,Guid " +
                "   from Goal a" +
                "   where 1=1 " + objConditions.getText() + " " + OrderWhere;

        List<HashMap<String, Object>> list = DataCommon.ExecuteForDataSet(sql, paras);
        Goal entity;
        if(list != null && list.size() > 0) {
            for(HashMap<String, Object> row : list) {
                entity = new Goal();
                entity.Id = typeConvert.ToInt(row.get("Id"));
                entity.Name = typeConvert.ToString(row.get("Name"));
                entity.Detail = typeConvert.ToString(row.get("Detail"));
                entity.IsPrivate = typeConvert.IntToBoolen(typeConvert.ToInt(row.get("IsPrivate")));
                entity.ResetType = typeConvert.ToInt(row.get("ResetType"));
                entity.LastResetTime = typeConvert.ToDateTime(row.get("LastResetTime"));
                entity.CreateUser = typeConvert.ToString(row.get("CreateUser"));
                entity.CreateDate = typeConvert.ToDateTime(row.get("CreateDate"));
                entity.LastUpdateTime = typeConvert.ToDateTime(row.get("LastUpdateTime"));
                entity.Status = typeConvert.ToInt(row.get("Status"));
                entity.Guid = typeConvert.ToString(row.get("Guid"));
                entitys.add(entity);
            }
        }
        return entitys;
    }
}
