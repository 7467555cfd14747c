/*
 * Holds the lost-record table's name, its column names, and the CREATE statement built from them,
 * which LostRecordDBManager passes to its helper. The statement puts an autoincrement _id column
 * first, then seven TEXT columns.
 */
package com.dorsavik.android.tinitell.database;

public class LostRecordStruct {
	public static final String mLostRecordTable = "lostrecordtable";
	public static final String devAddress = "DEVADDRESS";
	public static final String devName = "DEVNAME";
	public static final String lostAddress = "LOSTADDRESS";
	public static final String subAdminArea = "SUBADMINAREA";
	public static final String lostTime = "LOSTTIME";
	public static final String lostLatitude = "LOSTLATITUDE";
	public static final String lostLongitude = "LOSTLONGITUDE";
	/**
	 * IF NOT EXISTS means running this again on an existing database leaves the table and its rows
	 * unchanged.
	 */
	public static final String mLostRecordDBStruct = "CREATE TABLE IF NOT EXISTS " +
												mLostRecordTable + "(" + 
												"_id INTEGER PRIMARY KEY AUTOINCREMENT" + 
												", " + devAddress + " TEXT" + 
												", " + devName + " TEXT" + 	
												", " + lostAddress + " TEXT" +	
												", " + subAdminArea + " TEXT" + 	
												", " + lostTime + " TEXT" +	
												", " + lostLatitude + " TEXT" +
												", " + lostLongitude + " TEXT" +
												")" ;	

}
