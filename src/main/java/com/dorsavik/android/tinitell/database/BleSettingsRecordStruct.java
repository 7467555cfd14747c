/*
 * Names of the settings table and its columns, shared by the schema text, the upgrade statements
 * in BleSettingsDBHelper and every query in BleSettingsRecordDBManager. Renaming a column here
 * changes it in all of that SQL, but not in tables already created on devices.
 */
package com.dorsavik.android.tinitell.database;

public class BleSettingsRecordStruct {

    /*current SQLite table name*/
	public static final String mSettingsTable = "settingstable";
    /**
     * The address column here is DEVADDRESSAB, distinct from DEVADDRESS in the connected-device
     * table, which lives in the other database.
     */
    public static final String devAddress = "DEVADDRESSAB";
    public static final String rtrivrDisconEnable = "ANTILOSTENABLE";
    public static final String mobileDisconEnable = "MOBILELOSTENABLE";
    public static final String mobileVibrator = "MOBILEVIBRATOR";
    public static final String mobileLight = "MOBLIELIGHT";
    public static final String antilostZoonEnable = "ANTILOSTZOONENABLE";
    public static final String antilostLevel = "ANTILOSTLEVEL";    
    public static final String mobileAlarmSrc = "MOBILEALARMSRC";  
    public static final String safezoon_wifi = "SAFEZOON_WIFI";  
    public static final String remind_wifi = "REMIND_WIFI";
    /**
     * Both quiet-time columns hold minutes after midnight. These two, safetime_enable, remind_wifi
     * and safezoon_wifi are added by upgrades to older databases, so rows made before an upgrade
     * may hold null in them.
     */
    public static final String safetime_start = "SAFETIME_START";
    public static final String safetime_stop = "SAFETIME_STOP";
    public static final String safetime_enable = "SAFETIME_ENABLE";
    
    //current SQLite struct
	//use these to create database
	public static final String mSettingsDBStruct_v3 = "CREATE TABLE IF NOT EXISTS "+
			mSettingsTable+
			//use AUTOINCREMENT to automatically increment this field by one for a row when data is save
            "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
            devAddress + " TEXT, "+
            rtrivrDisconEnable  + " INTEGER, "+
            mobileDisconEnable  + " INTEGER, "+
            mobileVibrator      + " INTEGER, "+
            mobileLight + " INTEGER, "+
            antilostZoonEnable  + " INTEGER, "+
            antilostLevel       + " INTEGER, "+  
            mobileAlarmSrc        + " TEXT, "+
            safezoon_wifi        + " TEXT, "+
            remind_wifi        + " TEXT, "+
            safetime_enable + " INTEGER, "+
            safetime_start + " INTEGER, "+
            safetime_stop + " INTEGER)";
}
