/*
 * Creates and opens the app's SQLite database from four CREATE TABLE IF NOT EXISTS statements.
 * onCreate and onUpgrade both run them through createTables, so an upgrade only adds tables that
 * are absent and leaves existing ones unchanged. getSQlite is a static shortcut that opens the
 * database under DBMeta.DB_NAME at version 1 for writing. getProvinces and getCities read id/name
 * rows from a gb2260 table by arithmetic on the numeric id.
 */
package com.velvetor.dbprovider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

public class DBOpenHelper extends SQLiteOpenHelper {
	/**
	 * SN is unique and not null, so inserting a row with an SN that already exists, or with no SN,
	 * fails with a constraint error.
	 */
	String controlTableCreateSQL = "create table if not exists "
			+ DBMeta.CONTROL_TABLE
			+ "(" 
			+ DBMeta.ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ DBMeta.NAME
			+ " text(20) not null," 
			+ DBMeta.SN			
			+ " text(40) unique not null," 
			+ DBMeta.DEVTYPE
			+ " text(40)," 
			+ DBMeta.IP
			+ " text(40)," 
			+	DBMeta.FOLDER_ID
			+" integer"
			+ ")";
	

	String  folderTableCreateSQL ="create table if not exists "
			+DBMeta.FOLDER_TABLE
			+"("
			+DBMeta.ID
			+" INTEGER PRIMARY KEY AUTOINCREMENT,"
			+DBMeta.DEVTYPE
			+" integer,"
			+DBMeta.NAME
			+" text(20),"
			+DBMeta.TOKEN
			+" text(20)"
			+")";

	String timingTableCreateSQL = "create table if not exists "
			+ DBMeta.TIMING_TABLE
			+ "("
			+ DBMeta.ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ DBMeta.NAME
			+ " text(20) not null,"
			+ DBMeta.SN
			+ " text(40),"
			+ DBMeta.JOB
			+ " text(20),"
			+ DBMeta.TIMETYPE
			+ " text(20),"
			+ DBMeta.HOUR
			+ " text(20),"
			+ DBMeta.MINUTE
			+ " text(20),"
			+ DBMeta.POWER
			+ " text(20),"
			+ DBMeta.MODE
			+ " text(20),"
			+ DBMeta.EFFE
			+ " text(20),"
	        + DBMeta.SHORT 
			+ " text(20)," 
			+ DBMeta.DEVNAME
			+ " text(20)," 
			+ DBMeta.DEVMAC
			+ " text(20)," 
			+ DBMeta.DEVTYPE
			+ " integer" 
			+ ")";

	String bindTableCreateSQL = "create table if not exists "
			+ DBMeta.BIND_TABLE
			+ "("
			+ DBMeta.ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ DBMeta.SN
			+ " text(20),"
			+ DBMeta.BWDSN
			+ " text(20)"
			+ ")";

	
	
	public DBOpenHelper(Context context, int version) {
		super(context, DBMeta.DB_NAME, null, version);
	}

	/**
	 * This constructor fixes the version at 1, so opening through it never triggers onUpgrade.
	 */
	public DBOpenHelper(Context context, String DB_NAME) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	public static SQLiteDatabase getSQlite(Context context) {
		DBOpenHelper dbOpenHelper = new DBOpenHelper(context, DBMeta.DB_NAME);
		return dbOpenHelper.getWritableDatabase();
	}

	private void createTables(SQLiteDatabase db) {
		db.execSQL(controlTableCreateSQL);
		db.execSQL(timingTableCreateSQL);
		db.execSQL(bindTableCreateSQL);
		db.execSQL(folderTableCreateSQL);
		
	}

	// 数据库版本更新时，创建尚不存在的表
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		createTables(db);
	}
	
	public Cursor getProvinces(){
		 SQLiteDatabase db = this.getReadableDatabase();
		 SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		 String []sqlSelect = {"id","name"};
		 String sqlTables = "gb2260";
		 // Keeps ids that are multiples of 10000; for example 110000 passes, while 110100 and
		 // 110101 do not.
		 String sqlSelection = " id%10000=0";
		 String []sArgs = new String[]{  };
		 qb.setTables(sqlTables);
		 Cursor c = qb.query(db,sqlSelect,sqlSelection,sArgs,null,null,null);
		 // moveToFirst runs the query before the database is closed below, and the cursor is
		 // returned already on its first row, so callers read that row before advancing.
		 c.moveToFirst();
		 db.close();
		
		return c;
		
	}
	
	public Cursor getCities(String province){
		 SQLiteDatabase db = this.getReadableDatabase();
		 SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		 // Keeps ids that end in 00 and lie strictly between the province id and the province id
		 // plus 10000. For province 110000, 110100 passes; 110000 fails with a difference of 0,
		 // 110101 fails as not a multiple of 100, and 120000 fails with a difference of 10000.
		 String sqlSelection = " id % 100 = 0 and id-?<10000 and id-?>0 ";
		 String []sqlSelect = {"id","name"};
		 String []sArgs = new String[]{ province,province };	
		 String sqlTables = "gb2260";
		 qb.setTables(sqlTables);
		 Cursor c = qb.query(db,sqlSelect,sqlSelection,sArgs,null,null,null);
		 c.moveToFirst();
		 db.close();
		return	c;
		 
	}
	
	
	
	
	
}
