/*
 * Reads and writes rows of the UserList table by turning a User's fields into positional parameter
 * lists for the DataCommon helpers. Each method's list order has to match the order of the ?
 * placeholders in its SQL, so any added or reordered column needs the same edit in both places.
 * Boolean flags are mostly sent as 1 or 0, and GetUser turns those numbers back into booleans.
 * None of the methods share state, so they can be called in any order.
 */
package yesss.affair.Common.DB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import yesss.affair.Common.Entity.User;
import yesss.affair.Service.Common.typeConvert;

public class DBUserManager {
	/**
	 * Succeeds only when DataCommon returns a non-null row for the UserID and PassWord pair; the
	 * id it selects is never read.
	 */
	public boolean Login(User u)
	{
		// Order is UserID then PassWord, matching the two placeholders in the where clause.
		List<String> ps = new ArrayList<String>();
		ps.add(u.UserID);
		ps.add(u.PassWord);
		HashMap<String, Object> dr = DataCommon
			.ExecuteForObject(
				"select id from UserList where UserID=? and PassWord=? ", ps);
		if (dr != null)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	public boolean AddUser(User u)
	{
		// Nineteen values in the same order as the nineteen columns of the insert.
		List<Object> ps = new java.util.ArrayList<Object>();
		ps.add(u.UserID);
		ps.add(u.UserName);
		ps.add(u.PassWord);
		ps.add(u.CreateDate);
		ps.add(u.LastLogin);
		// Stored as 1 or 0, the same form GetUser reads back through ToInt and IntToBoolen.
		ps.add(u.IsAutoLogin ? 1 : 0);
		ps.add(u.BellType);
		ps.add(u.DaysCount);
		ps.add(u.PassWordAsk);
		ps.add(u.PassWordAnswer);
		ps.add(u.uRemark);
		ps.add(u.IsUpdate ? 1 : 0);
		ps.add(u.IsWelcome ? 1 : 0);
		ps.add(u.ADType);
		ps.add(u.Extend);
		ps.add(u.PrivateCode);
		ps.add(u.AutoSync);
		ps.add(u.IsSyncDiary ? 1 : 0);
		ps.add(u.IsSyncGoal ? 1 : 0);

		String sql = "insert into UserList (UserID,UserName,PassWord,CreateDate,LastLogin,IsAutoLogin,BellType,DaysCount,PassWordAsk,PassWordAnswer,uRemark,IsUpdate,IsWelcome,ADType,Extend,PrivateCode,AutoSync,IsSyncDiary,IsSyncGoal) " +
		        " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// The result is passed straight through from DataCommon.ExecuteSql.
		return (DataCommon.ExecuteSql(sql, ps));
	}

	public boolean Update(User u)
	{
		// Sixteen set values come first and UserID comes last, because the final placeholder
		// belongs to the where clause.
		List<Object> ps = new ArrayList<Object>();
		ps.add(u.UserName);
		ps.add(u.PassWord);
		ps.add(u.IsAutoLogin);
		ps.add(u.BellType);
		ps.add(u.DaysCount);
		ps.add(u.PassWordAsk);
		ps.add(u.PassWordAnswer);
		ps.add(u.uRemark);
		ps.add(u.IsUpdate ? 1 : 0);
		ps.add(u.IsWelcome ? 1 : 0);
		ps.add(u.ADType);
		ps.add(u.Extend);
		ps.add(u.PrivateCode);
		ps.add(u.AutoSync);
		ps.add(u.IsSyncDiary ? 1 : 0);
		ps.add(u.IsSyncGoal ? 1 : 0);
		ps.add(u.UserID);
		String sql = "update UserList set UserName=?,PassWord=?,IsAutoLogin=?,BellType=?,DaysCount=?,PassWordAsk=? " +
		       " ,PassWordAnswer=?,uRemark=?,IsUpdate=?,IsWelcome=?,ADType=?,Extend=? " +
		       " ,PrivateCode=?,AutoSync=?,IsSyncDiary=?,IsSyncGoal=? " +
		       " where UserID=?";
		return (DataCommon.ExecuteSql(sql, ps));
	}

	/**
	 * Deletes by the numeric ID column, not by the UserID string that the other methods use.
	 */
	public boolean DelUser( int id)
	{
		List<Object> ps = new ArrayList<Object>();
		ps.add(id);
		return (DataCommon.ExecuteSql("delete from UserList where ID=?", ps));
	}


	/**
	 * Writes only LastLogin and IsAutoLogin, leaving every other column as it was.
	 */
	public boolean UpdateLoginInfo(User u)
	{
		List<Object> ps = new ArrayList<Object>();
		ps.add(u.LastLogin);
		ps.add(u.IsAutoLogin?1:0);
		ps.add(u.UserID);
		String sql = "update UserList set LastLogin=?,IsAutoLogin=? " +
		       " where UserID=?";
		return (DataCommon.ExecuteSql(sql, ps));
	}

	/**
	 * Never returns null: when no row matches, it returns a fresh User holding its defaults, so
	 * UserID is "" and IsUpdate, IsWelcome, IsSyncDiary and IsSyncGoal are true.
	 */
	public User GetUser(String UserID)
	{
		List<String> ps = new ArrayList<String>();
		// The UserID passes through typeConvert.ToString before it becomes the only parameter.
		ps.add(typeConvert.ToString(UserID));
		HashMap<String, Object> dr = DataCommon
			.ExecuteForObject(
				"select UserID,UserName,PassWord,CreateDate,LastLogin,IsAutoLogin,BellType,DaysCount,PassWordAsk,PassWordAnswer,uRemark,IsUpdate,IsWelcome,ADType,Extend,PrivateCode,AutoSync,IsSyncDiary,IsSyncGoal " +
				"                   from UserList " +
				"                   where UserID=?",
				ps);
		User u = new User();
		// Without a row the field defaults stay in place, so a caller can check for an empty
		// UserID to spot a missing user.
		if (dr != null)
		{
			u.UserID = typeConvert.ToString(dr.get("UserID"));
			u.UserName = typeConvert.ToString(dr.get("UserName"));
			u.PassWord = typeConvert.ToString(dr.get("PassWord"));
			u.CreateDate = typeConvert.ToDateTime(dr.get("CreateDate"));
			u.LastLogin = typeConvert.ToDateTime(dr.get("LastLogin"));
			// Flag columns are read as int and then mapped to boolean, the reverse of the 1 or 0
			// written by AddUser.
			u.IsAutoLogin = typeConvert.IntToBoolen(typeConvert.ToInt(dr.get("IsAutoLogin")));
			u.BellType = typeConvert.ToInt(dr.get("BellType"));
			u.DaysCount = typeConvert.ToInt(dr.get("DaysCount"));
			u.PassWordAsk = typeConvert.ToString(dr.get("PassWordAsk"));
			u.PassWordAnswer = typeConvert.ToString(dr.get("PassWordAnswer"));
			u.uRemark = typeConvert.ToString(dr.get("uRemark"));
			u.IsUpdate = typeConvert.IntToBoolen(typeConvert.ToInt(dr.get("IsUpdate")));
			u.IsWelcome = typeConvert.IntToBoolen(typeConvert.ToInt(dr.get("IsWelcome")));
			u.ADType = typeConvert.ToInt(dr.get("ADType"));
			u.Extend = typeConvert.ToString(dr.get("Extend"));
			u.PrivateCode = typeConvert.ToString(dr.get("PrivateCode"));
			u.AutoSync = typeConvert.IntToBoolen(typeConvert.ToInt(dr.get("AutoSync")));
			u.IsSyncDiary =  typeConvert.IntToBoolen(typeConvert.ToInt(dr.get("IsSyncDiary")));
			u.IsSyncGoal =  typeConvert.IntToBoolen(typeConvert.ToInt(dr.get("IsSyncGoal")));
		}
		return u;
	}


}
