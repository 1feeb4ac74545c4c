package com.sylatia.respeed.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sylatia.respeed.MyApplication;

/**
 * One database for the whole app, opened through SqliteHelper with the application's context.
 * Values always go as bound arguments.
 */
public class SqliteOperation {

	private static SqliteOperation instance;
	private SQLiteDatabase db;

	private SqliteOperation() {
		db = new SqliteHelper(MyApplication.getInstance()).getWritableDatabase();
	}

	public static synchronized SqliteOperation getInstance() {
		if (instance == null) {
			instance = new SqliteOperation();
		}
		return instance;
	}

	public void execSql(String sql, String[] args) {
		db.execSQL(sql, args);
	}

	/**
	 * The caller closes the returned cursor.
	 */
	public Cursor query(String sql, String[] args) {
		return db.rawQuery(sql, args);
	}
}
