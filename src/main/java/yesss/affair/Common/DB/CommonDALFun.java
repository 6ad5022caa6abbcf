/*
 * Turns a list of filter conditions into a SQL fragment plus an ordered list of bind values for
 * the placeholders in it. Callers append the fragment after a fixed "where 1=1", so each clause
 * starts with its own LinkType, and they pass the value list to the query. Each "?" in the text
 * must therefore line up, in count and order, with exactly one added value.
 */
package yesss.affair.Common.DB;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import yesss.affair.Common.Entity.Common.M_Condition;
import yesss.affair.Common.Entity.Common.keyValue;
import yesss.affair.Service.Common.typeConvert;

/// <summary>
/// 通用数据库方法
/// </summary>
public class CommonDALFun {

    /// <summary>
    /// 获取查询拼接条件
    /// </summary>
    public static keyValue GetCondition(   List<M_Condition> conditions) {

        List<Object> value=new ArrayList<Object>();
        // A null list returns empty text and an empty value list, so the caller's "where 1=1"
        // stays unfiltered; a null Type in any condition would throw here.
        if (conditions == null) {
            return new keyValue("", value);
        }
        StringBuilder condition=new StringBuilder();
        for (M_Condition item : conditions) {
            // The lowercased Type is written back into the caller's condition object, and the
            // clause text uses it as the SQL operator.
            item.Type=item.Type.toLowerCase();
            // For In and NotIn, Value is spliced straight into the parentheses as a list rather
            // than bound, so no value is added for it below. For example, Key a.TypeID and Value
            // 1,2 give " and (a.TypeID <type> (1,2)) ".
            if (item.Type.equals(M_Condition.EnumType.In)){//in
                condition.append( MessageFormat.format(" {0} ({1} {2} ({3})) ",item.LinkType,
                                                                item.Key,item.Type,item.Value));
            }else if (item.Type.equals(M_Condition.EnumType.NotIn)){ //not in
                condition.append( MessageFormat.format(" {0} ({1} {2} ({3})) ",item.LinkType,
                                                                        item.Key,item.Type,item.Value));
            }else if((item.Type.equals(M_Condition.EnumType.IsNull)) || (item.Type.equals(M_Condition.EnumType.IsNotNull))){ //is null  is not null
                // Null checks need no operand, so they emit no placeholder and add no value.
                condition.append( MessageFormat.format(" {0} ({1} {2}) ",item.LinkType,
                                                        item.Key,item.Type));
            }else if((item.Type.equals(M_Condition.EnumType.Like)) || (item.Type.equals(M_Condition.EnumType.NotLike))) { //like  not like
                // The condition object is changed in place, so passing the same list again wraps
                // the value twice, for example x becomes %x% and then %%x%%.
                item.Value= "%"+item.Value+"%";
                condition.append( MessageFormat.format(" {0} ({1} {2} {3}) ",item.LinkType,
                                                        item.Key,item.Type,"?"));
            }else {
                // With IsDate set, both the column and the bound value go through datetime(), so
                // the comparison uses the same conversion on both sides.
                if(item.IsDate) {
                    condition.append( MessageFormat.format(" {0} (datetime({1}) {2} datetime({3})) ",item.LinkType,
                                                        item.Key,item.Type,"?"));
                } else{
                    condition.append( MessageFormat.format(" {0} ({1} {2} {3}) ",item.LinkType,
                                                        item.Key,item.Type,"?"));
                }
            }
            // Only the branches that emitted a "?" reach this add, which keeps values and
            // placeholders matched one for one.
            if((!item.Type.equals(M_Condition.EnumType.In)) && (!item.Type.equals(M_Condition.EnumType.NotIn))
                    && (!item.Type.equals(M_Condition.EnumType.IsNull)) && (!item.Type.equals(M_Condition.EnumType.IsNotNull))){
                value.add(typeConvert.ToString(item.Value));
            }

        }
        return new keyValue( condition.toString(),value);
    }
}
