/*
 * Creates the app's SQLite file at version 1 with three tables: saved lights keyed by a unique
 * address, terminal information keyed by a unique uuid, and user accounts.
 */
package com.sylatia.respeed.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteHelper extends SQLiteOpenHelper {

	private final static String DATABASE_NAME = "sylatia_smartbulb.db";
	private final static int DATABASE_VERSION = 1;

	private static String ble_device_tb = "create table ble_device_tb(id integer primary key autoincrement," +
			"address varchar unique," +
			"name varchar," +
			"iconPath varchar" + ")";

	private static String terminal_info_tb = "create table terminal_info_tb("
			+ "uuid varchar unique," +
			"brand varchar," +
			"model varchar," +
			"os varchar," +
			"first_run_date varchar," +
			"is_sync varchar" + ")";
			
	//存储用户信息            用户id,   用户名,  密码
	private static String user_tb = "create table user_tb(user_id integer, account varchar, password varchar)"; 
	
	public SqliteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file does not exist yet. Editing these
	 * statements therefore does not change the tables on a device that already has the file.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL(ble_device_tb);
		sqLiteDatabase.execSQL(terminal_info_tb);
		sqLiteDatabase.execSQL(user_tb);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		
	}

}
