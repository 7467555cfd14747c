/*
 * Opens or creates a database whose one table is created by a statement the caller supplies.
 */
package com.dorsavik.android.tinitell.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorsavik.android.tinitell.utility.DebugLogger;

/**
 * Opens a single-table database at schema version 1. The CREATE statement comes from the caller.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String TAG = "DBHelper";
	private static final int VERSION = 1;
	private final String mTableStruct;

	public DBHelper(Context context, String name, String tabName) {
		super(context, name, null, VERSION);
		// Despite its name, this argument is the whole SQL statement that onCreate runs.
		mTableStruct = tabName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate only when the database file does not exist yet, so a
		// different statement has no effect on an existing database.
		db.execSQL(mTableStruct);
		DebugLogger.i(TAG, " onCreate db");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
