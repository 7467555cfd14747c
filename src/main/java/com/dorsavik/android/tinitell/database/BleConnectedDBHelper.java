package com.dorsavik.android.tinitell.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorsavik.android.tinitell.utility.DebugLogger;

/**
 * Opens the device list database at schema version 2. The CREATE statement comes from the caller
 * through the three-argument constructor.
 */
public class BleConnectedDBHelper extends SQLiteOpenHelper {

	private static final String TAG = "BleConnectedDBHelper";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. Add the matching
	 * ALTER step there, and put the new column in the CREATE statement so fresh installs get it
	 * too.
	 */
	private static final int VERSION = 2;  
    /**
     * This is static, so every instance's onCreate runs the statement from the most recently
     * constructed helper.
     */
    private static String mTableStruct = null;
    
    //update db config
    
    
    /*version 1 to 2, add ProductName column*/
	public static final String alter_connectedstable = "alter table " + 
			BleConnectedRecordStruct.mRecordTable + " add column " + 
			BleConnectedRecordStruct.productName + " text";
    
    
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
    public BleConnectedDBHelper(Context context, String name, String tabName) {
        this(context, name, VERSION);
        // Assigning after the chained constructor is still in time. SQLiteOpenHelper only calls
        // onCreate on the first getWritableDatabase or getReadableDatabase, not in its
        // constructor.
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
    public BleConnectedDBHelper(Context context, String name, int version) {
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
	public BleConnectedDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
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
    	DebugLogger.i(TAG, " onUpgrade db 2");
    	// This runs only when the stored version is below VERSION, and a fresh database created
    	// from mRecordDBStruct_v2 already has PRODUCTNAME. Case 1 has no break and falls into case
    	// 2, so steps for later versions added below run in order for every older starting
    	// version.
    	switch(oldVersion){
    	case 1:
			//when version is changed, call to update.
			db.execSQL(alter_connectedstable);
        case 2:
            break;
		default:
    		break;
    	}
    }
}
