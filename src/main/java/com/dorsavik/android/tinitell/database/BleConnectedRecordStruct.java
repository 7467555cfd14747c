package com.dorsavik.android.tinitell.database;

/**
 * Table and column names for the device list. These strings are stored on disk, so renaming one
 * leaves existing databases without that column. The CREATE statement already includes
 * PRODUCTNAME, which BleConnectedDBHelper also adds by ALTER for version 1 files.
 */
public class BleConnectedRecordStruct {

    /*current SQLite table name*/
	public static final String mRecordTable = "connected_record";
    public static final String devAddress = "DEVADDRESS";
    public static final String devName = "DEVNAME";
    public static final String productName = "PRODUCTNAME";
    
    //current SQLite struct
	//use these to create database
	public static final String mRecordDBStruct_v2 = "CREATE TABLE IF NOT EXISTS "+
			mRecordTable+
			//use AUTOINCREMENT to automatically increment this field by one for a row when data is save
            "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
            devAddress + " TEXT, "+
            devName + " TEXT, "+
            productName     + " TEXT)";
}
