/*
 * Stores per-device alarm settings, one row per device address, in its own SQLite database and
 * maps them to and from BleSettingsRecordData. saveNewSettings inserts a row of defaults,
 * readSettingsData loads a row and writeSettingsData updates it, so a row must exist before a
 * write has any effect. Loading goes through queryDevAddress, which scans the whole table and
 * fills a single settings object held by the manager. readSettingsData hands out that same object,
 * so a later read can overwrite what an earlier caller holds.
 */
package com.dorsavik.android.tinitell.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;

import com.dorsavik.android.tinitell.domain.BleConnStateData;
import com.dorsavik.android.tinitell.utility.DebugLogger;

public class BleSettingsRecordDBManager {

	private static final String TAG = "BleSettingsRecordDBManager";

    /*db name*/
	private static final String mSQLiteName = "dev_settings";
    /*db helper*/
    private BleSettingsDBHelper helper;
    /*db object*/
    private SQLiteDatabase db;
    /*db context*/
    private Context mContext;
   
    /**
     * Shared object, filled in place by queryDevAddress and returned by readSettingsData; it is
     * replaced by a new object only when a read finds no row.
     */
    private BleSettingsRecordData mSettingsRecordData;
    
    /**
     * this is a constructor method
     * @param context
     */
    public BleSettingsRecordDBManager(Context context){
    	/* new a db helper, create a base name is like table through the SQL */
        helper = new BleSettingsDBHelper(context, mSQLiteName, 
        		BleSettingsRecordStruct.mSettingsDBStruct_v3);
        /* open the base */
        db = helper.getWritableDatabase();
        DebugLogger.d(TAG, "SettingsInfoDBManager Create");
        // mContext is set only after the database is open; getDefaultRingtoneUri needs it later,
        // when a new row is saved.
        mContext = context;
        mSettingsRecordData = new BleSettingsRecordData();
    }
    
    /**
     * this is a close db method
     */
    public void closeDB(){    	
        db.close();
        DebugLogger.d(TAG, "closeDB");
        // The context reference is released together with the database handle, and saveNewSettings
        // needs both.
        mContext = null;
    }

    /***
     * 表的一些操作
     * @param deviceAddress
     * @return
     */
    public boolean saveNewSettings(String deviceAddress){
        boolean saved = false;
        // The lookup also loads an existing row into the shared settings object as a side effect;
        // when the address is found, nothing is inserted and false is returned.
        if(!queryDevAddress(deviceAddress)){            
        	String mDefaultRingtone = getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE);
	        //save in db
	        ContentValues cv = new ContentValues();
	        cv.put(BleSettingsRecordStruct.devAddress, deviceAddress);
	        cv.put(BleSettingsRecordStruct.rtrivrDisconEnable, 0);
	        cv.put(BleSettingsRecordStruct.mobileDisconEnable, 1);
	        cv.put(BleSettingsRecordStruct.mobileVibrator, 1);
	        cv.put(BleSettingsRecordStruct.mobileLight, 0);
	        cv.put(BleSettingsRecordStruct.antilostZoonEnable, 0);
	        cv.put(BleSettingsRecordStruct.antilostLevel, 6);	    
	        // The alarm sound defaults to the phone's current ringtone, or an empty string when
	        // the phone has none.
	        cv.put(BleSettingsRecordStruct.mobileAlarmSrc, mDefaultRingtone);
	        cv.put(BleSettingsRecordStruct.safezoon_wifi, "");
	        // Quiet-time bounds are stored as minutes after midnight: 22 * 60 = 1320 is 22:00 and
	        // 8 * 60 = 480 is 08:00.
	        cv.put(BleSettingsRecordStruct.safetime_start, 22 * 60);
	        cv.put(BleSettingsRecordStruct.safetime_stop, 8 * 60);
	        cv.put(BleSettingsRecordStruct.safetime_enable, 0);
	        cv.put(BleSettingsRecordStruct.remind_wifi, "");
	        db.insert(BleSettingsRecordStruct.mSettingsTable, null, cv);
	        saved = true;
        }
        return saved;
    }

    /**
     * get default ringtone uri
     * @param type
     * @return the uri, or "" when the phone's default is none
     */
    private String getDefaultRingtoneUri(int type){
    	//type is one of the RingtoneManager TYPE_ constants
    	Uri uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, type);
    	return uri == null ? "" : uri.toString();
    }
    
    private boolean queryDevAddress(String device){
       Cursor c = queryTheCursor();
       boolean mIsQueryOk = false;
       // All columns are read and cleaned for every row before the address is compared, even for
       // rows that do not match.
       while (c.moveToNext()) {
           String address = c.getString(c.getColumnIndex(BleSettingsRecordStruct.devAddress));
           int rtrivrDisconEnable = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.rtrivrDisconEnable));
           int mobileDisconEnable = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.mobileDisconEnable));
           int mobileVibrator = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.mobileVibrator));
           String mobileAlarmSrc = c.getString(c.getColumnIndex(BleSettingsRecordStruct.mobileAlarmSrc));
           int mobileLight = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.mobileLight));
           int antilostZoonEnable = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.antilostZoonEnable));
           int antilostLevel = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.antilostLevel));
           String safezoon_wifi = c.getString(c.getColumnIndex(BleSettingsRecordStruct.safezoon_wifi));     
           if(safezoon_wifi == null){
        	   safezoon_wifi = "";
           }
           //safetime_start is minute offset
           int safetime_start = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.safetime_start));     
           // Negative stored times fall back to the same values used when a row is created, 1320
           // and 480 minutes.
           if(safetime_start < 0){
        	   safetime_start = 22 * 60;
           }
           //safetime_stop is minute offset
           int safetime_stop  = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.safetime_stop));  
           if(safetime_stop < 0){
        	   safetime_stop = 8 * 60;
           }
           //safetime_enable is 0 or 1
           int safetime_enable  = c.getInt(c.getColumnIndex(BleSettingsRecordStruct.safetime_enable));  
           // Any value other than 0 or 1, for example 2 or -1, is treated as disabled.
           if(safetime_enable < 0 || safetime_enable > 1){
        	   safetime_enable = 0;
           }
           
           String remind_wifi = c.getString(c.getColumnIndex(BleSettingsRecordStruct.remind_wifi));     
           if(remind_wifi == null){
        	   remind_wifi = "";
           }

           // The first matching row is copied into the shared object and the scan stops. Integer
           // flags become true when greater than 0, so a stored 1 reads as true and 0 as false.
           if(address.equals(device)){
           	mIsQueryOk = true;
			mSettingsRecordData.setAddress(address);
			mSettingsRecordData.setRtrivrNotification(rtrivrDisconEnable > 0);
			mSettingsRecordData.setMobileNotification(mobileDisconEnable > 0);
			mSettingsRecordData.setMobileVibrator(mobileVibrator > 0);
			mSettingsRecordData.setMobileLight(mobileLight > 0);
			mSettingsRecordData.setAntilostZoonEnable(antilostZoonEnable > 0);
			mSettingsRecordData.setAntilostLevel(antilostLevel);
			mSettingsRecordData.setMobileAlarmSrc(mobileAlarmSrc);
			mSettingsRecordData.setSafezoon_wifi(safezoon_wifi);
			mSettingsRecordData.setSafetime_start(safetime_start);
			mSettingsRecordData.setSafetime_stop(safetime_stop);
			mSettingsRecordData.setSafetime_enable(safetime_enable);
			mSettingsRecordData.setRemind_wifi(remind_wifi);
			break;
           }
       }
       c.close();
       return mIsQueryOk;
    }
    
    /**
     * Removes every row with that address through a bound argument, so a device saved twice loses
     * both rows.
     */
    public void deleteDevRecord(BleConnStateData device){
        db.delete(BleSettingsRecordStruct.mSettingsTable, BleSettingsRecordStruct.devAddress+"=?", new String[]{device.getAddress()});
    }
    
    public void deleteDevRecord(String device){
        db.delete(BleSettingsRecordStruct.mSettingsTable, BleSettingsRecordStruct.devAddress+"=?", new String[]{device});
    }

    private Cursor queryTheCursor(){
        return db.rawQuery("SELECT * FROM " + BleSettingsRecordStruct.mSettingsTable, null);
    }
    
	/**
	 * When a row is found, the returned object is the manager's shared instance, already filled by
	 * queryDevAddress.
	 */
	public BleSettingsRecordData readSettingsData(String deviceAddress) {
		// When no row matches, a new object with the constructor defaults (-1 times) is returned
		// for this address, so nothing read for another device is handed on.
		if (!queryDevAddress(deviceAddress)) {
			mSettingsRecordData = new BleSettingsRecordData();
			mSettingsRecordData.setAddress(deviceAddress);
		}
		return mSettingsRecordData;
	}

	/**
	 * Writes the given object, not the shared one, since the parameter hides the field. It only
	 * updates an existing row matched by address, so an address never saved by saveNewSettings
	 * gets no row.
	 */
	public void writeSettingsData(BleSettingsRecordData mSettingsRecordData) {
		ContentValues values = new ContentValues();
		values.put(BleSettingsRecordStruct.devAddress, mSettingsRecordData.getAddress());
		// Booleans are put as Boolean values, which SQLite stores as the integers 1 or 0;
		// queryDevAddress reads them back with its greater-than-zero test.
		values.put(BleSettingsRecordStruct.rtrivrDisconEnable, mSettingsRecordData.isRtrivrNotification());
		values.put(BleSettingsRecordStruct.mobileDisconEnable, mSettingsRecordData.isMobileNotification());
		values.put(BleSettingsRecordStruct.mobileVibrator, mSettingsRecordData.isMobileVibrator());
		values.put(BleSettingsRecordStruct.mobileLight, mSettingsRecordData.isMobileLight());
		values.put(BleSettingsRecordStruct.antilostZoonEnable, mSettingsRecordData.isAntilostZoonEnable());
		values.put(BleSettingsRecordStruct.antilostLevel, mSettingsRecordData.getAntilostLevel());
		values.put(BleSettingsRecordStruct.mobileAlarmSrc, mSettingsRecordData.getMobileAlarmSrc());
		values.put(BleSettingsRecordStruct.safezoon_wifi, mSettingsRecordData.getSafezoon_wifi());
		values.put(BleSettingsRecordStruct.remind_wifi, mSettingsRecordData.getRemind_wifi());
		values.put(BleSettingsRecordStruct.safetime_start, mSettingsRecordData.getSafetime_start());
		values.put(BleSettingsRecordStruct.safetime_stop, mSettingsRecordData.getSafetime_stop());
		values.put(BleSettingsRecordStruct.safetime_enable, mSettingsRecordData.getSafetime_enable());
		db.update(BleSettingsRecordStruct.mSettingsTable, values, BleSettingsRecordStruct.devAddress+"=?",
        		new String[]{mSettingsRecordData.getAddress()});
	}
}
