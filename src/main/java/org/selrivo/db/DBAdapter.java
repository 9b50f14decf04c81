/*
 * Opens the app's SQLite database through an SQLiteOpenHelper. open() must be called before db is
 * used; the helper creates no tables and has no upgrade steps.
 */
package org.selrivo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {
	static final String DB_NAME = "xuanshang.db";
	static final int DB_VERSION = 1;

	DBHelper helper;
	SQLiteDatabase db;

	public DBAdapter(Context ctx) {
		helper = new DBHelper(ctx);
	}

	public DBAdapter open() {
		// getWritableDatabase creates the file on first call and throws if the database cannot be
		// opened.
		db = helper.getWritableDatabase();
		return this;
	}

	static class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context ctx) {
			super(ctx, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
