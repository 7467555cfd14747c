package com.dorsavik.android.tinitell.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorsavik.android.tinitell.utility.DebugLogger;

/**
 * Opens the settings database at schema version 4. The CREATE statement comes from the caller
 * through the three-argument constructor.
 */
public class BleSettingsDBHelper extends SQLiteOpenHelper {

	private static final String TAG = "SettingsDBHelper";
	/**
	 * Raising this needs a new ALTER constant plus a step in every case of onUpgrade. Add the
	 * column to mSettingsDBStruct_v3 as well.
	 */
	private static final int VERSION = 4;  
    /**
     * This is static, so every instance's onCreate runs the statement from the most recently
     * constructed helper.
     */
    private static String mTableStruct = null;
    
    //update db config
    
    
    /*version 2 to 3, add REMIND_WIFI column*/
	public static final String alter_settingstable2 = "alter table " + 
			BleSettingsRecordStruct.mSettingsTable + " add column " + 
			BleSettingsRecordStruct.remind_wifi + " text";
	
	/*version 3 to 4, add SAFETIME_START column*/
	public static final String alter_settingstable3 = "alter table " + 
			BleSettingsRecordStruct.mSettingsTable + " add column " + 
			BleSettingsRecordStruct.safetime_start + " integer";
	
	/*version 3 to 4, add SAFETIME_STOP column*/
	public static final String alter_settingstable4 = "alter table " + 
			BleSettingsRecordStruct.mSettingsTable + " add column " + 
			BleSettingsRecordStruct.safetime_stop + " integer";
	
	/*version 3 to 4, add SAFETIME_ENABLE column*/
	public static final String alter_settingstable5 = "alter table " + 
			BleSettingsRecordStruct.mSettingsTable + " add column " + 
			BleSettingsRecordStruct.safetime_enable + " integer";
	
	/*version 1 to 2, add SAFEZOON_WIFI column*/
	public static final String alter_settingstable = "alter table " + 
			BleSettingsRecordStruct.mSettingsTable + " add column " + 
			BleSettingsRecordStruct.safezoon_wifi + " text";
    
    /**
     * Create a helper object to create, open, and/or manage a database.
     * This method always returns very quickly.  The database is not actually
     * created or opened until one of {@link #getWritableDatabase} or
     * {@link #getReadableDatabase} is called.
     *
     * @param context to use to open or create the database
     * @param name of the database file, or null for an in-memory database
     * @param tabName SQL statement that creates the table
     */
    public BleSettingsDBHelper(Context context, String name, String tabName) {
        this(context, name, VERSION);
        // Set before the database is opened, because onCreate only runs on the first
        // getWritableDatabase or getReadableDatabase.
        mTableStruct = tabName;
    }
    
    /**
     * Create a helper object to create, open, and/or manage a database.
     * This method always returns very quickly.  The database is not actually
     * created or opened until one of {@link #getWritableDatabase} or
     * {@link #getReadableDatabase} is called.
     *
     * @param context to use to open or create the database
     * @param name of the database file, or null for an in-memory database
     * @param version number of the database
     */
    public BleSettingsDBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }
    
    /**
     * Create a helper object to create, open, and/or manage a database.
     * This method always returns very quickly.  The database is not actually
     * created or opened until one of {@link #getWritableDatabase} or
     * {@link #getReadableDatabase} is called.
     * 
     * <p>Accepts input param: a concrete instance of {@link SQLiteDatabase.CursorFactory} to be
     * used to construct new Cursor objects, or null, to use the default
     * factory.
     *
     * @param context to use to open or create the database
     * @param name of the database file, or null for an in-memory database
     * @param factory to use for creating cursor objects, or null for the default
     * @param version number of the database
     */
	public BleSettingsDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		
	}

	/**
     * Called when the database is created for the first time. This is where the
     * creation of tables and the initial population of the tables should happen.
     *
     * @param db The database.
     */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//create database if not exist
		try{
            //the word "db" is a database created by SQLiteDatabase
			db.execSQL(mTableStruct);
			DebugLogger.i(TAG, " onCreate db");
		}catch(SQLException e){
			
		}
	}

	/**
     * Called when the database needs to be upgraded. The implementation
     * should use this method to drop tables, add tables, or do anything else it
     * needs to upgrade to the new schema version.
     *
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	DebugLogger.i(TAG, " onUpgrade db 3");
    	// Each case runs every ALTER from its version up to 4 and then breaks, so the cases must
    	// not overlap. Adding the same column twice makes SQLite throw. Version 4 and above reach
    	// default and do nothing. Columns added here have no DEFAULT, so rows that existed before
    	// the upgrade hold NULL in them.
    	switch(oldVersion){
    	case 1:
    		//when version is changed, call to update.
    		DebugLogger.i(TAG, " old version 1 update version 4");
			// From version 1 the order is SAFEZOON_WIFI, then REMIND_WIFI, then SAFETIME_START,
			// SAFETIME_STOP and SAFETIME_ENABLE: five columns in all.
			db.execSQL(alter_settingstable);
			db.execSQL(alter_settingstable2);
			db.execSQL(alter_settingstable3);
			db.execSQL(alter_settingstable4);
			db.execSQL(alter_settingstable5);
			break;
    	case 2:
    		DebugLogger.i(TAG, " old version 2 update version 4");
			db.execSQL(alter_settingstable2);
			db.execSQL(alter_settingstable3);
			db.execSQL(alter_settingstable4);
			db.execSQL(alter_settingstable5);
			break;
    	case 3:
    		DebugLogger.i(TAG, " old version 3 update version 4");
			db.execSQL(alter_settingstable3);
			db.execSQL(alter_settingstable4);
			db.execSQL(alter_settingstable5);
			break;
    	default:
            break;
    	}
    }
}
