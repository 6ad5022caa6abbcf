/*
 * Creates, upgrades and queries the app's single SQLite file through static methods that share
 * nothing but the DBName path. InitDB either builds the UserList, Diary, AffairType, AffairList
 * and Goal tables with a default user and type, or, when AffairList already exists, only applies
 * four upgrade steps. Each upgrade step checks a marker in tbVersion first, so it changes a given
 * database once. The ExecuteSql overloads run statements, and the ExecuteForDataSet and
 * ExecuteForObject overloads return rows as maps from column name to string. sample is a
 * standalone demo on its own person table.
 */
package yesss.affair.Common.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import yesss.affair.Common.Entity.Common.loginInfo;
import yesss.affair.Common.Entity.TestUser;
import yesss.affair.Service.Common.typeConvert;

/**
 * Static SQLite helper. Every method opens its own connection to DBName and closes it in finally.
 * DBName stays empty until InitDB sets it, and DeleteDB empties it again, so callers must run
 * CheckDB first.
 */
public class DataCommon {
	//数据库名称
	static String DBName = "";
	//检查数据库并初始化
	public static void CheckDB(Context context){
		//尚未初始化时进行初始化
		if(DBName.isEmpty()){
			// DBName is static, so initialisation runs once per process. DeleteDB clears it, so
			// a later CheckDB in the same process creates the database again.
			InitDB(context);
		}
	}
	//删除数据库
	public static void DeleteDB(Context context){
		// The path is rebuilt here rather than read from DBName, so deletion works even when
		// CheckDB has not run yet in this process.
		DBName=context.getFilesDir()+"/test.db";
		context.deleteDatabase(DBName);
		DBName="";
	}
	//初始化数据库
	public static Boolean InitDB(Context context)
	{
		SQLiteDatabase db = null;
		Cursor cursor = null;

		// DBName must be set before the upgrade calls below, because each AddColumn method opens
		// the file through this static field rather than through a parameter.
		DBName=context.getFilesDir()+"/test.db";
	    try{
	      db=SQLiteDatabase.openOrCreateDatabase(DBName, null);
	      // count(*) without GROUP BY yields exactly one row holding 0 or 1, so its value alone
	      // separates a fresh file from one that only needs upgrading.
	      String SQLString="select count(*) as c from sqlite_master where type ='table' and name ='AffairList';";
	      cursor=db.rawQuery(SQLString, null);
	      // If AffairList already exists, only the upgrades run. The Guid/Status step comes first,
	      // because it creates tbVersion, which the three dated upgrades read.
	      if (cursor.moveToNext()) {
	        int i=cursor.getInt(0);
	        if (i > 0){
	          //表已存在，只执行升级
	          AddColumn_Guid_Status_IsSyncDiary(context);
	          AddColumn_240914(context);
	          AddColumn_241016(context);
	          AddColumn_241114(context);
	          // Returning inside try still runs finally, which closes this cursor and connection;
	          // each upgrade opened and closed its own connection while this one stayed open.
	          return true;
	        }
	      }

		//创建用户表
		db.execSQL("CREATE TABLE UserList (UserID varchar(255) PRIMARY KEY, " +
				"UserName varchar(255), " +
				"PassWord varchar(255), " +
				"CreateDate varchar(20), " +
				"LastLogin varchar(20), " +
				"IsAutoLogin SMALLINT default 0, " +
				"BellType SMALLINT default 0, " +
				"DaysCount SMALLINT default 0, " +
				"PassWordAsk varchar(20), " +
				"PassWordAnswer varchar(20), " +
				"uRemark text, " +
				"IsUpdate SMALLINT default 1, " +
				"IsWelcome SMALLINT default 1, " +
				"ADType SMALLINT default 0, " +
				"PrivateCode varchar(20), " +
				"AutoSync SMALLINT default 0, " +
				"Extend varchar(250), " +
				"Extend1 varchar(20), " +
				"Extend2 text)");
		//创建默认用户
		String str = typeConvert.getDateFormat_long(typeConvert.GetDate(0));
		// The default user takes its id from loginInfo.UserID, a fixed password and auto-login 1,
		// and CreateDate and LastLogin get the same timestamp string.
		db.execSQL("INSERT INTO UserList (UserID,UserName,PassWord,CreateDate,LastLogin,IsAutoLogin) VALUES (?,?,?,?,?,?)", new Object[] {loginInfo.UserID, "默认用户", "123", str, str,1 });
 //创建日记模块
		db.execSQL("CREATE TABLE Diary (Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"Title varchar(255), " +
				"Summary text, " +
				"Content text, " +
				"Weather SMALLINT default 0, " +
				"Humor SMALLINT default 0, " +
				"CreateDate varchar(20), " +
				"CreateTime varchar(20), " +
				"CreateUser varchar(255), " +
				"LastUpdateTime varchar(20), " +
				"Extend varchar(250), " +
				"Extend1 varchar(20), " +
				"Extend2 text)");
 //创建事务类别
		db.execSQL("CREATE TABLE AffairType (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"TypeName varchar(255), " +
				"AffairName varchar(255), " +
				"Detail varchar(255), " +
				"Color SMALLINT default 0, " +
				"CreateUser varchar(255), " +
				"TypeOrder SMALLINT default 0, " +
				"FontSize SMALLINT default 9, " +
				"IsItalic SMALLINT default 0, " +
				"IsBold SMALLINT default 0, " +
				"IsUnderline SMALLINT default 0, " +
				"Extend varchar(250), " +
				"Extend1 varchar(20), " +
				"Extend2 text)");
		// This row is owned by the same user id; the AffairType upgrade later derives its Guid
		// from TypeName and CreateUser, giving '[默认]_' followed by that id.
		db.execSQL("INSERT INTO AffairType (TypeName,CreateUser) VALUES (?,?)", new Object[] {"[默认]", loginInfo.UserID });

 //创建事务模块
		db.execSQL("CREATE TABLE AffairList (Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"AffairName varchar(255), " +
				"Detail text, " +
				"BeginDate varchar(20), " +
				"EndDate varchar(20), " +
				"BeginTime varchar(20), " +
				"IsNeedDate SMALLINT default 0, " +
				"IsNeedTime SMALLINT default 0, " +
				"IsNeedBell SMALLINT default 0, " +
				"CycleType SMALLINT default 0, " +
				"CycleCount SMALLINT default 1, " +
				"WeekList varchar(20), " +
				"DayList varchar(100), " +
				"CreateUser varchar(255), " +
				"CreateDate varchar(20), " +
				"TypeID SMALLINT default 0, " +
				"IsPrivate SMALLINT default 0, " +
				"IsDone SMALLINT default 0, " +
				"FaceIndex SMALLINT default 0, " +
				"LastUpdateTime varchar(20), " +
				"Extend varchar(250), " +
				"Extend1 varchar(20), " +
				"Extend2 text)");
		//创建目标
		db.execSQL("CREATE TABLE Goal (Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"Name varchar(255), " +
				"Detail text, " +
				"IsPrivate SMALLINT default 0, " +
				"ResetType SMALLINT default 0, "+
				"LastResetTime varchar(20), " +
		        "LastUpdateTime varchar(20), " +
				"CreateUser varchar(255), " +
				"CreateDate varchar(20))");
		//添加Guid和状态
		AddColumn_Guid_Status_IsSyncDiary(context);
		//添加闹钟、农历、目标同步字段
		AddColumn_240914(context);
		//添加目标同步
		AddColumn_241016(context);
		//添加类别同步
		AddColumn_241114(context);
		// AddSample is reached only on a fresh database and after every table and upgrade column
		// exists; the upgrade path returns before this point.
		DBAffairManager manager=new DBAffairManager();
        manager.AddSample();
	    }finally {
		      if(cursor!=null)cursor.close();
		      if(db!=null)db.close();
	    }
		return true;
	}
	//添加 是否同步日记,事务Guid，Status 字段
	public static Boolean AddColumn_Guid_Status_IsSyncDiary(Context context){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db=SQLiteDatabase.openOrCreateDatabase(DBName, null);
			// For this step the existence of the tbVersion table is the marker, while the later
			// steps look for a row inside it.
			String SQLString="select count(*) as c from sqlite_master where type ='table' and name ='tbVersion';";
			cursor=db.rawQuery(SQLString, null);
			if (!cursor.moveToNext()) {
			}
			else {
				int i = cursor.getInt(0);
				if (i <= 0) {
				} else {
					return true;
				}
			}
			// The version column has TEXT affinity, so the integer markers inserted into it are
			// stored as text; the later steps rely on this when they compare against quoted
			// strings.
			db.execSQL("CREATE TABLE tbVersion (version varchar(20))");
			//增加版本号
			db.execSQL("INSERT INTO tbVersion (version) VALUES (?)", new Object[] { 170926 });
			//用户同步日记设置
			db.execSQL("Alter TABLE UserList add column IsSyncDiary SMALLINT default 1");
			//事务同步Guid和Status
			db.execSQL("Alter TABLE AffairList add column Guid varchar(255)");
			db.execSQL("Alter TABLE AffairList add column Status SMALLINT default 0");
			//日记同步Status,Guid
			db.execSQL("Alter TABLE Diary add column Status SMALLINT default 0");
			db.execSQL("Alter TABLE Diary add column Guid varchar(255)");
			//类别同步设置
			db.execSQL("Alter TABLE AffairType add column IsSync SMALLINT default 1");
			//设置同步开关默认值
			db.execSQL("update AffairType set IsSync=1");
			db.execSQL("update UserList set IsSyncDiary=1");
			//添加Guid，同日同名的事务需加ID区分
			SQLString="SELECT BeginDate,AffairName FROM AffairList group by BeginDate,AffairName having count(AffairName)>1";
			cursor.close();
			cursor=db.rawQuery(SQLString, null);
			// strftime('%Y%m%d') turns a YYYY-MM-DD BeginDate into its eight digits, so a row
			// named Meeting gets those digits followed by Meeting; a BeginDate that is not a valid
			// time string makes strftime return NULL and the whole Guid NULL.
			String str="update AffairList set Status=0,Guid=strftime('%Y%m%d',BeginDate) || AffairName";
			// The loop only overwrites str, so one duplicate group has the same effect as many:
			// every row, not just the duplicates, then gets its ID appended.
			while(cursor.moveToNext()){
				str="update AffairList set Status=0,Guid=strftime('%Y%m%d',BeginDate) || AffairName || ID";
			}
			try{
				db.execSQL(str);
			}
			catch (SQLException ex)
			{
				// If the update fails, the fallback drops the name and builds the Guid from the
				// date digits and ID only.
				str="update AffairList set Status=0,Guid=strftime('%Y%m%d',BeginDate) || ID";
				db.execSQL(str);
			}
			//设置Diary表的Guid和Status
			str="update Diary set Status=0,Guid=strftime('%Y%m%d',CreateDate)";
			// Diary Guids are just the CreateDate digits, so two diaries created on the same day
			// share a Guid.
			db.execSQL(str);
			//创建索引
			str="create index  AffairList_Guid on AffairList(Guid)";
			// The indexes are not unique, so repeated or NULL Guids do not make this step fail.
			db.execSQL(str);
			str="create index  Diary_Guid on Diary(Guid)";
			db.execSQL(str);
			return true;
		}
		catch (SQLException ex)
		{
			// The exception reaches the caller unchanged; finally closes the cursor and connection
			// first.
			throw ex;
		}
		finally
		{
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
	//添加闹钟、农历、目标同步字段
	public static Boolean AddColumn_240914(Context context){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			//判断是否已升级
			db=SQLiteDatabase.openOrCreateDatabase(DBName, null);
			// The marker was stored as text, so this string literal matches it; getInt then parses
			// it back to a positive number and the step returns. With no row, moveToNext is false
			// and the upgrade runs.
			String SQLString="select version from tbVersion where version = '240914';";
			cursor=db.rawQuery(SQLString, null);
			if (!cursor.moveToNext()) {
			}
			else {
				int i = cursor.getInt(0);
				if (i <= 0) {
				} else {
					return true;
				}
			}
			//增加版本号
			db.execSQL("INSERT INTO tbVersion (version) VALUES (?)", new Object[] { 240914 });
			//增加目标同步设置
			db.execSQL("Alter TABLE UserList add column IsSyncGoal SMALLINT default 1");
			//添加事务表字段
			db.execSQL("Alter TABLE AffairList add column AlertId varchar(100)");
			// The update below also sets IsNongLi to 0 explicitly on every existing row.
			db.execSQL("Alter TABLE AffairList add column IsNongLi  SMALLINT default 0");
			//设置默认值
			db.execSQL("update UserList set IsSyncGoal=1");
			db.execSQL("update AffairList set IsNongLi=0");
			return true;
		}
		catch (SQLException ex)
		{
			throw ex;
		}
		finally
		{
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
	//添加目标同步，增加Guid Status
	public static Boolean AddColumn_241016(Context context){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			//判断是否已升级
			db=SQLiteDatabase.openOrCreateDatabase(DBName, null);
			String SQLString="select version from tbVersion where version = '241016';";
			cursor=db.rawQuery(SQLString, null);
			if (!cursor.moveToNext()) {
			}
			else {
				int i = cursor.getInt(0);
				if (i <= 0) {
				} else {
					return true;
				}
			}
			//增加版本号
			db.execSQL("INSERT INTO tbVersion (version) VALUES (?)", new Object[] { 241016 });
			//增加目标表字段
			db.execSQL("Alter TABLE Goal add column Guid varchar(255)");
			db.execSQL("Alter TABLE Goal add column Status SMALLINT default 0");
			//开始设置 Guid 和 Status
			db.execSQL("update Goal set Status=0,Guid=strftime('%Y%m%d',CreateDate)");
			db.execSQL("create index Goal_Guid on Goal(Guid)");
			return true;
		}
		catch (SQLException ex)
		{
			throw ex;
		}
		finally
		{
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
	//添加类别同步，增加Guid，Status
	public static Boolean AddColumn_241114(Context context){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			//判断是否已升级
			db=SQLiteDatabase.openOrCreateDatabase(DBName, null);
			String SQLString="select version from tbVersion where version = '241114';";
			cursor=db.rawQuery(SQLString, null);
			if (!cursor.moveToNext()) {
			}
			else {
				int i = cursor.getInt(0);
				if (i <= 0) {
				} else {
					return true;
				}
			}
			//增加版本号
			db.execSQL("INSERT INTO tbVersion (version) VALUES (?)", new Object[] { 241114 });
			//增加类别表字段
			db.execSQL("Alter TABLE AffairType add column Guid varchar(255)");
			db.execSQL("Alter TABLE AffairType add column Status SMALLINT default 0");
			db.execSQL("Alter TABLE AffairType add column LastUpdateTime varchar(20)");
			//开始设置 Guid 和 Status
			SQLString="update AffairType set Status=0,Guid=TypeName || '_' || createUser,LastUpdateTime='"+typeConvert.getDateFormat_long(typeConvert.GetDate(0))+"'";
			db.execSQL(SQLString);
			db.execSQL("create index  AffairType_Guid on AffairType(Guid)");
			return true;
		}
		catch (SQLException ex)
		{
			throw ex;
		}
		finally
		{
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
    //执行SQL语句
	public static Boolean ExecuteSql(String sql){
		SQLiteDatabase db = null;
		try{
			db=SQLiteDatabase.openOrCreateDatabase(DBName, null);
			// Runs a single statement and either returns true or throws; this method never returns
			// false.
			db.execSQL(sql);
			return true;
		}
		catch (SQLException ex)
		{
			throw ex;
		}
		finally
		{
			if (db != null) {
				db.close();
			}
		}

	}
	/**
	 * paramList must not be null; its elements are bound in order to the ? placeholders.
	 */
	public static Boolean ExecuteSql(String sql,List<Object> paramList){
		SQLiteDatabase db = null;
		try{
			db=SQLiteDatabase.openOrCreateDatabase(DBName, null);
			db.execSQL(sql,paramList.toArray());
			return true;
		}
		catch (SQLException ex)
		{
			throw ex;
		}
		finally
		{
			if (db != null) {
				db.close();
			}
		}
	}
	private static String FormatString(String str){
		// A NULL column, an empty string and the text "null" all come back as "", so callers
		// cannot tell them apart.
		if ((str == null) || (str.isEmpty()) || ("null".equals(str))) {
			str = "";
		}
		return str;
	}
    //执行查询
	public static List<HashMap<String, Object>> ExecuteForDataSet(String sql){
		// A query with no rows returns this empty list, never null.
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try{
			db=SQLiteDatabase.openOrCreateDatabase(DBName, null);
			cursor=db.rawQuery(sql, null);
			while(cursor.moveToNext()){
				HashMap<String, Object> row = new HashMap<String, Object>();
				String str;
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					// getString gives numeric columns in text form, so every value in the map is a
					// String even though the map is typed Object.
					str = FormatString(cursor.getString(i));
					// Columns are keyed by name, so if two result columns share a name, as in a
					// join selecting two Id columns, the later one overwrites the earlier.
					row.put(cursor.getColumnName(i), str);
				}
				rows.add(row);
			}
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return rows;
	}
	
	public static List<HashMap<String, Object>> ExecuteForDataSet(String sql,List<String> paramList){
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try{
			db=SQLiteDatabase.openOrCreateDatabase(DBName, null);
			// Every parameter is bound as a string, so numeric comparisons depend on SQLite's type
			// affinity rules.
			String[] arr = paramList.toArray(new String[paramList.size()]);
			cursor=db.rawQuery(sql, arr);
			while(cursor.moveToNext()){
				HashMap<String, Object> row = new HashMap<String, Object>();
				String str;
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					str = FormatString(cursor.getString(i));
					row.put(cursor.getColumnName(i), str);
				}
				rows.add(row);
			}
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return rows;
	}
	//执行查询，返回第一行
	public static HashMap<String, Object> ExecuteForObject(String sql){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try{
			db=SQLiteDatabase.openOrCreateDatabase(DBName, null);
			cursor=db.rawQuery(sql, null);
			// The loop body returns on the first row, so it acts as a single if and any further
			// rows are ignored.
			while(cursor.moveToNext()) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					String str = FormatString(cursor.getString(i));
					row.put(cursor.getColumnName(i), str);
				}
				return row;
			}
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		// Reached only when the query returns no row, so callers must check for null.
		return null;
	}
	
	public static HashMap<String, Object> ExecuteForObject(String sql,List<String> paramList){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try{
			db=SQLiteDatabase.openOrCreateDatabase(DBName, null);
			// As in the other overload, every parameter is bound as a string.
			String[] arr = paramList.toArray(new String[paramList.size()]);
			cursor=db.rawQuery(sql, arr);
			while(cursor.moveToNext()){
				HashMap<String, Object> row = new HashMap<String, Object>();
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					String str = FormatString(cursor.getString(i));
					row.put(cursor.getColumnName(i), str);
				}
				return row;
			}
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return null;
	}
	
	public static void sample(){
		// Unlike the other methods, nothing here is wrapped in try/finally.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DBName, null);  
		String SQLString="select count(*) as c from sqlite_master where type ='table' and name ='person';";
		Cursor countCursor=db.rawQuery(SQLString, null);
	    if (countCursor.moveToNext()) {
	    	// Logs whether person existed before the drop below; it is dropped and recreated on
	    	// every call, so rows never accumulate.
	    	Log.i("db", countCursor.getInt(0)>0?"Yes":"No");
	    }
	    countCursor.close();
		SQLString="DROP TABLE IF EXISTS person";
		db.execSQL(SQLString);
		SQLString="CREATE TABLE person (_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, age SMALLINT,"
				+ "av20 varchar(20) default 'leoDefault',ad decimal(5,2) default 78.98,at text,createTime varchar(20) default '2016-12-01')";
	    db.execSQL(SQLString); 
	    
	    TestUser testUser = new TestUser();
	    testUser.Name = "john";
	    testUser.age = 30;
	    
	    // This insert leaves createTime out, so it takes the column default; the other inserts
	    // leave name and age NULL.
	    db.execSQL("INSERT INTO person (_id,av20,ad,at) VALUES (NULL, ?, ?,?)", new Object[]{"gg",3.52,"gdgdgggg"}); 
	    db.execSQL("INSERT INTO person (_id,av20,ad,createTime) VALUES (NULL, ?, ?,?)", new Object[]{"a1",1.11,"2016-12-30 18:33:00"});
	    db.execSQL("INSERT INTO person (_id,av20,ad,createTime) VALUES (NULL, ?, ?,?)", new Object[]{"a2",1.12,"2016-12-30 09:33:00"});
	    db.execSQL("INSERT INTO person (_id,av20,ad,createTime) VALUES (NULL, ?, ?,?)", new Object[]{"a3",1.13,"2016-12-30 16:33:00"});
	    db.execSQL("INSERT INTO person (_id,av20,ad,createTime) VALUES (NULL, ?, ?,?)", new Object[]{"a4",1.14,"2016-12-27"});
	    db.execSQL("INSERT INTO person (_id,av20,ad,createTime) VALUES (NULL, ?, ?,?)", new Object[]{"a5",1.15,"2016-12-28 16:33:00"});
	    db.execSQL("INSERT INTO person (_id,av20,ad,createTime) VALUES (NULL, ?, ?,?)", new Object[]{"a6",1.16,"2016-12-31 16:33:00"});
	    
	    // datetime() normalises both sides to YYYY-MM-DD HH:MM:SS, so the text comparison follows
	    // time order, and a date-only cutoff means midnight. Rows on the cutoff day with a time
	    // after midnight pass, so the three same-day rows and the later-day row are logged, while
	    // the default row and the two earlier days are not.
	    String sQL="SELECT * FROM person WHERE datetime(createTime) > datetime('"+"2016-12-30"+"')";
	    Cursor cursor = db.rawQuery(sQL, null);
	    while(cursor.moveToNext())
	    {
	    	// Columns are looked up by name with getColumnIndex, so this loop does not depend on
	    	// the table's column order.
	    	Log.i("db","ad=>"+cursor.getDouble(cursor.getColumnIndex("ad"))+", av20=>"+cursor.getString(cursor.getColumnIndex("av20"))+", createTime=>"
	                +cursor.getString(cursor.getColumnIndex("createTime")));
	    }
	    cursor.close();
	    db.close(); 
	}

}
