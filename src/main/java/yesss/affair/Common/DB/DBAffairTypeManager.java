/*
 * Maps AffairType rows to and from AffairType entities through parameterized SQL run by
 * DataCommon. Each write builds a positional parameter list whose order must match the ?
 * placeholders, stores the four style flags as 1 or 0, and stamps LastUpdateTime from
 * typeConvert.GetDate(0) rather than from the entity. Deletion is two-step: Del marks a row with
 * Status 1, and ClearAffairType later removes such rows once their LastUpdateTime is older than
 * its cutoff. Reads convert each column back with typeConvert and turn the stored 1/0 flags into
 * booleans.
 */
package yesss.affair.Common.DB;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import yesss.affair.Common.Entity.AffairType;
import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Common.keyValue;
import yesss.affair.Service.Common.typeConvert;

public class DBAffairTypeManager {

    /**
     * Inserts a new row with the caller's Guid; ID is not in the column list, so its value is left
     * to the database. The result is whatever DataCommon.ExecuteSql reports.
     */
    public boolean Add(AffairType entity) {
        List<Object> paras = new ArrayList<Object>();
        paras.add(entity.TypeName);
        paras.add(entity.AffairName);
        paras.add(entity.Detail);
        paras.add(entity.Color);
        paras.add(entity.CreateUser);
        paras.add(entity.TypeOrder);
        paras.add(entity.FontSize);
        // Flags are written as 1 or 0, and reads pass the stored integer through IntToBoolen, so
        // both sides must keep this encoding.
        paras.add(entity.IsItalic ? 1 : 0);
        paras.add(entity.IsBold ? 1 : 0);
        paras.add(entity.IsUnderline ? 1 : 0);
        paras.add(entity.IsSync ? 1 : 0);
        // LastUpdateTime ignores entity.LastUpdateTime and uses the GetDate(0) value formatted by
        // getDateFormat_long; ClearAffairType later compares against this stamp.
        paras.add(typeConvert.getDateFormat_long(typeConvert.GetDate(0)));
        paras.add(entity.Status);
        paras.add(entity.Guid);
        String sql = "insert into AffairType " +
                "(TypeName,AffairName,Detail,Color,CreateUser,TypeOrder,FontSize,IsItalic,IsBold,IsUnderline,IsSync,LastUpdateTime,Status,Guid) " +
                " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        return DataCommon.ExecuteSql(sql, paras);
    }

    /**
     * Rewrites every column except ID and Guid for the row whose ID equals entity.ID, so the
     * stored Guid is kept. Status is copied from the entity, so passing 1 marks the row deleted
     * just as Del does.
     */
    public boolean Update(AffairType entity) {
        List<Object> paras = new ArrayList<Object>();
        paras.add(entity.TypeName);
        paras.add(entity.AffairName);
        paras.add(entity.Detail);
        paras.add(entity.Color);
        paras.add(entity.CreateUser);
        paras.add(entity.TypeOrder);
        paras.add(entity.FontSize);
        paras.add(entity.IsItalic ? 1 : 0);
        paras.add(entity.IsBold ? 1 : 0);
        paras.add(entity.IsUnderline ? 1 : 0);
        paras.add(entity.IsSync ? 1 : 0);
        paras.add(typeConvert.getDateFormat_long(typeConvert.GetDate(0)));
        paras.add(entity.Status);
        // ID goes last because it binds the where placeholder that follows the thirteen set
        // values.
        paras.add(entity.ID);
        String sql = "update AffairType set TypeName=?,AffairName=?,Detail=?,Color=?,CreateUser=?,TypeOrder=? " +
                "               ,FontSize=?,IsItalic=?,IsBold=?,IsUnderline=?,IsSync=?,LastUpdateTime=?,Status=? " +
                "               where ID=?";
        return DataCommon.ExecuteSql(sql, paras);
    }

    /**
     * Same as Update but also overwrites Guid, so there are fourteen set values followed by ID for
     * the where clause.
     */
    public boolean UpdateGridId(AffairType entity) {
        List<Object> paras = new ArrayList<Object>();
        paras.add(entity.TypeName);
        paras.add(entity.AffairName);
        paras.add(entity.Detail);
        paras.add(entity.Color);
        paras.add(entity.CreateUser);
        paras.add(entity.TypeOrder);
        paras.add(entity.FontSize);
        paras.add(entity.IsItalic ? 1 : 0);
        paras.add(entity.IsBold ? 1 : 0);
        paras.add(entity.IsUnderline ? 1 : 0);
        paras.add(entity.IsSync ? 1 : 0);
        paras.add(typeConvert.getDateFormat_long(typeConvert.GetDate(0)));
        paras.add(entity.Status);
        paras.add(entity.Guid);
        paras.add(entity.ID);
        String sql = "update AffairType set TypeName=?,AffairName=?,Detail=?,Color=?,CreateUser=?,TypeOrder=? " +
                "               ,FontSize=?,IsItalic=?,IsBold=?,IsUnderline=?,IsSync=?,LastUpdateTime=?,Status=?,Guid=? " +
                "               where ID=?";
        return DataCommon.ExecuteSql(sql, paras);
    }

    /**
     * Soft delete: the row stays but gets Status 1 and a fresh LastUpdateTime, which starts the
     * wait before ClearAffairType can remove it. An ID with no row is not treated specially here.
     */
    public boolean Del(int Id) {
        List<Object> paras = new ArrayList<Object>();
        paras.add(typeConvert.getDateFormat_long(typeConvert.GetDate(0)));
        paras.add(Id);
        String sql = "update AffairType set Status=1,LastUpdateTime=? where ID=? ";
        return DataCommon.ExecuteSql(sql, paras);
    }

    /**
     * Permanently removes soft-deleted rows (Status 1) whose LastUpdateTime falls before the date
     * 30 days ago.
     */
    public boolean ClearAffairType() {
        // The doubled single quotes are MessageFormat escapes, so after formatting the cutoff sits
        // inside one pair of quotes as datetime('<cutoff>'). Only Status 1 rows can match, so rows
        // with any other status are not removed.
        String sql = "delete from AffairType where Status=1 and datetime(LastUpdateTime)<datetime(''{0}'')";
        // The cutoff is formatted with getDateFormat_short while LastUpdateTime is written with
        // getDateFormat_long; both sides go through datetime() so the comparison is between
        // datetime values rather than raw strings.
        sql = MessageFormat.format(sql, typeConvert.getDateFormat_short(typeConvert.GetDate(-30)));
        return DataCommon.ExecuteSql(sql);
    }

    /**
     * Looks up one row by ID with no Status filter, so rows marked deleted are returned too. If no
     * row matches, a new AffairType with default field values comes back instead of null.
     */
    public AffairType GetAffairType(int Id) {
        List<String> paras = new ArrayList<String>();
        // The ID is bound as a string because this read path takes a List<String>.
        paras.add(typeConvert.ToString(Id));
        String sql = "select ID,TypeName,AffairName,Detail,Color,CreateUser,TypeOrder,FontSize,IsItalic,IsBold,IsUnderline,IsSync,LastUpdateTime,Status,Guid " +
                "                   from AffairType " +
                "                   where ID=?";
        HashMap<String, Object> row = DataCommon.ExecuteForObject(sql, paras);
        AffairType entity = new AffairType();
        if(row != null) {
            entity.ID = typeConvert.ToInt(row.get("ID"));
            entity.TypeName = typeConvert.ToString(row.get("TypeName"));
            entity.AffairName = typeConvert.ToString(row.get("AffairName"));
            entity.Detail = typeConvert.ToString(row.get("Detail"));
            entity.Color = typeConvert.ToInt(row.get("Color"));
            entity.CreateUser = typeConvert.ToString(row.get("CreateUser"));
            entity.TypeOrder = typeConvert.ToInt(row.get("TypeOrder"));
            entity.FontSize = typeConvert.ToInt(row.get("FontSize"));
            entity.IsItalic = typeConvert.IntToBoolen(typeConvert.ToInt(row.get("IsItalic")));
            entity.IsBold = typeConvert.IntToBoolen(typeConvert.ToInt(row.get("IsBold")));
            entity.IsUnderline = typeConvert.IntToBoolen(typeConvert.ToInt(row.get("IsUnderline")));
            entity.IsSync = typeConvert.IntToBoolen(typeConvert.ToInt(row.get("IsSync")));
            entity.LastUpdateTime = typeConvert.ToDateTime(row.get("LastUpdateTime"));
            entity.Status = typeConvert.ToInt(row.get("Status"));
            entity.Guid = typeConvert.ToString(row.get("Guid"));
        }
        return entity;
    }

    /**
     * Returns an empty list, not null, when the query yields null or no rows.
     */
    public List<AffairType> GetAffairTypeList(List<M_Condition> Conditions, String OrderWhere) {
        // GetCondition supplies the SQL fragment as text and its bound values as value; the
        // fragment goes into the query and the values become the parameter list, so the two must
        // stay paired.
        keyValue objConditions = CommonDALFun.GetCondition(Conditions);

        List paras = (List) objConditions.getValue();
        List<AffairType> entitys = new ArrayList<AffairType>();
        String sql = "select ID,TypeName,AffairName,Detail,Color,CreateUser,TypeOrder,FontSize,IsItalic,IsBold,IsUnderline,IsSync,LastUpdateTime,Status,Guid " +
                "   from AffairType " +
                "   where 1=1 " + objConditions.getText() + " " + OrderWhere;

        List<HashMap<String, Object>> list = DataCommon.ExecuteForDataSet(sql, paras);
        AffairType entity;
        if(list != null && list.size() > 0) {
            for(HashMap<String, Object> row : list) {
                entity = new AffairType();
                entity.ID = typeConvert.ToInt(row.get("ID"));
                entity.TypeName = typeConvert.ToString(row.get("TypeName"));
                entity.AffairName = typeConvert.ToString(row.get("AffairName"));
                entity.Detail = typeConvert.ToString(row.get("Detail"));
                entity.Color = typeConvert.ToInt(row.get("Color"));
                entity.CreateUser = typeConvert.ToString(row.get("CreateUser"));
                entity.TypeOrder = typeConvert.ToInt(row.get("TypeOrder"));
                entity.FontSize = typeConvert.ToInt(row.get("FontSize"));
                entity.IsItalic = typeConvert.IntToBoolen(typeConvert.ToInt(row.get("IsItalic")));
                entity.IsBold = typeConvert.IntToBoolen(typeConvert.ToInt(row.get("IsBold")));
                entity.IsUnderline = typeConvert.IntToBoolen(typeConvert.ToInt(row.get("IsUnderline")));
                entity.IsSync = typeConvert.IntToBoolen(typeConvert.ToInt(row.get("IsSync")));
                entity.LastUpdateTime = typeConvert.ToDateTime(row.get("LastUpdateTime"));
                entity.Status = typeConvert.ToInt(row.get("Status"));
                entity.Guid = typeConvert.ToString(row.get("Guid"));
                entitys.add(entity);
            }
        }
        return entitys;
    }
}
