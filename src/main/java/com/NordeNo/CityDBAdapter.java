/*
 * Wraps a SQLite database named citydb with one table, city, whose rows hold nameid, name and py
 * texts beside an autoincrement _id. A caller builds the adapter, calls open to get a writable
 * database, then uses the insert, query, update and delete methods, all through the db field, and
 * finally close. The column index constants follow the column order the two queries return, with
 * _id at 0.
 */
package com.NordeNo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CityDBAdapter {
	/**
	 * Positions in the cursors from getAllCitys and getCity: _id is 0, nameid 1, name 2, py 3.
	 */
	public static int KEY_NAMEID_COLUMN = 1;
	public static int KEY_NAME_COLUMN = 2;
	public static int KEY_PY_COLUMN = 3;
	
	static final String TAG = "DBAdapter";
	
	static final String DATABASE_NAME = "citydb";
	static final String DATABASE_TABLE = "city";
	static final int DATABASE_VERSION = 1;
	
	static final String KEY_ROWID = "_id";
	static final String KEY_NAMEID = "nameid";
	static final String KEY_NAME = "name";
	static final String KEY_PY = "py";
	
	static final String DATABASE_CREATE =
		"create table city (_id integer primary key autoincrement, "
		+ "nameid text not null, name text not null, py text not null);";
	
	/**
	 * Creates the table on first open; a version change drops and recreates it, so stored rows are
	 * lost.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(DATABASE_CREATE);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS city");
			onCreate(db);
		}
	}

	final Context context;

	DatabaseHelper DBHelper;
	SQLiteDatabase db;

	public CityDBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	public CityDBAdapter open() throws SQLException {
		// Must run before any other method, since each uses db.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		DBHelper.close();
	}

	/**
	 * Returns the new row id, or -1 when SQLite's insert fails.
	 */
	public long insert(String nameid, String name, String py) {
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(KEY_NAMEID, nameid);
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_PY, py);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}


	/**
	 * True when at least one row with that _id was removed.
	 */
	public boolean deleteCity(long rowId) {
		return db.delete(DATABASE_TABLE, KEY_ROWID
				+ "=" + rowId, null) > 0;
	}

	public Cursor getAllCitys() {
		return db.query(DATABASE_TABLE, new String[] {
		   KEY_ROWID,
		   KEY_NAMEID,
		   KEY_NAME,
		   KEY_PY}, 
		   null, null, null, null, null);
	}


	public Cursor getCity(long rowId) throws SQLException {
		// _id is the primary key, so at most one row matches; moving to it means an unknown id
		// gives a cursor with no current row.
		Cursor mCursor =
				db.query(true, DATABASE_TABLE, new String[] {
						KEY_ROWID,
						KEY_NAMEID,
						KEY_NAME,
						KEY_PY}, 
						KEY_ROWID + "=" + rowId, 
						null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public boolean updateCity(long rowId, String nameid, String name, String py) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAMEID,nameid);
		args.put(KEY_NAME, name);
		args.put(KEY_PY, py);
		// True when any row was changed.
		return db.update(DATABASE_TABLE, args,
				KEY_ROWID + "=" + rowId, null) > 0;
	}
}
