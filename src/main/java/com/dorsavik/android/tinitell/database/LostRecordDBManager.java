/*
 * Stores and reads loss records for Bluetooth devices in one SQLite table whose name, columns and
 * CREATE statement come from LostRecordStruct. Writes turn a LostRecordData into ContentValues,
 * and reads turn each matching row back into a LostRecordData. Coordinates go in as text and are
 * parsed back into doubles on read. The helper and the shared db handle are set in the
 * constructor, so every method except the constructor needs it to have run, and closeDB should
 * come last.
 */
package com.dorsavik.android.tinitell.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorsavik.android.tinitell.domain.BleConnStateData;
import com.dorsavik.android.tinitell.utility.DebugLogger;

import java.util.ArrayList;

public class LostRecordDBManager {

	private static final String TAG = "LostRecordDBManager";
	/**
	 * Database name handed to DBHelper together with the table's CREATE statement.
	 */
	private static final String mSQLiteName = "lostrecord";

	private DBHelper helper;
	private SQLiteDatabase db;

	/**
	 * The writable handle opened here is kept in the field; closeDB and
	 * deleteLostRecord(BleConnStateData) use it, while the other methods get it again from helper,
	 * which hands out the same open handle. Only closeDB closes it.
	 */
	public LostRecordDBManager(Context context) {
		helper = new DBHelper(context, mSQLiteName, LostRecordStruct.mLostRecordDBStruct);
		db = helper.getWritableDatabase();
		DebugLogger.d(TAG, "LostRecordDBManager Create");
	}

	public void closeDB() {
		db.close();
		DebugLogger.d(TAG, "closeDB");
	}

	public boolean addLostRecord(LostRecordData lostrecord) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(LostRecordStruct.devAddress, lostrecord.getDevAddress());
		cv.put(LostRecordStruct.devName, lostrecord.getName());
		cv.put(LostRecordStruct.lostAddress, lostrecord.getLostAddress());
		cv.put(LostRecordStruct.subAdminArea, lostrecord.getSubAdminArea());
		cv.put(LostRecordStruct.lostTime, lostrecord.getLostTime());
		// The coordinate columns are TEXT, so 22.5 is stored as "22.5" and parsed back with
		// Double.valueOf in findAll.
		cv.put(LostRecordStruct.lostLatitude, Double.toString(lostrecord.getLatitude()));
		cv.put(LostRecordStruct.lostLongitude, Double.toString(lostrecord.getLongitude()));

		// After the insert, the rows of the same loss (same DEVADDRESS and LOSTTIME) are
		// overwritten with these values; earlier losses stay. The method returns true whatever
		// either call does.
		db.insert(LostRecordStruct.mLostRecordTable, null, cv);

		// 根据devAddress更新数据
		db.update(LostRecordStruct.mLostRecordTable, cv, LostRecordStruct.devAddress + "=? AND "
				+ LostRecordStruct.lostTime + "=?",
				new String[] {lostrecord.getDevAddress(), lostrecord.getLostTime()});

		return true;
	}
	
	/**
	 * Matches on LOSTTIME alone, so every row with that time string is removed, whatever its
	 * device address.
	 */
	public void deleteLostRecord(LostRecordData lostRecordData) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(LostRecordStruct.mLostRecordTable, LostRecordStruct.lostTime + "=?",
				new String[] {lostRecordData.getLostTime()});
	}

	/**
	 * Removes every loss record of one device by its address, using the handle opened in the
	 * constructor rather than asking the helper again.
	 */
	public void deleteLostRecord(BleConnStateData device) {
		db.delete(LostRecordStruct.mLostRecordTable, LostRecordStruct.devAddress + "=?",
				new String[] {device.getAddress()});
	}

	
	public boolean findLostRecord(LostRecordData lostrecord) {
		
		return true;
	}
	
	/**
	 * Reads all rows and filters them in Java by exact address match, so devAddress must not be
	 * null. It returns an empty list when nothing matches, and null only if the query gives no
	 * cursor.
	 */
	public ArrayList<LostRecordData> findAll(String devAddress) {
		ArrayList<LostRecordData> lostrecords = null;
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM " + LostRecordStruct.mLostRecordTable, null);
		if (cursor != null) {
			lostrecords = new ArrayList<LostRecordData>();
		    while (cursor.moveToNext()) {
		    	LostRecordData lostrecord = new LostRecordData();
				String address = cursor.getString(cursor.getColumnIndex(LostRecordStruct.devAddress));
				// Rows of other devices are skipped, though a LostRecordData object is still
				// created for them.
				if (devAddress.equals(address)) {
					String name = cursor.getString(cursor.getColumnIndex(LostRecordStruct.devName));
					String lostAddress = cursor.getString(cursor.getColumnIndex(LostRecordStruct.lostAddress));
					String subAdminArea = cursor.getString((cursor.getColumnIndex(LostRecordStruct.subAdminArea)));
					String time = cursor.getString(cursor.getColumnIndex(LostRecordStruct.lostTime));
					String latitude = cursor.getString(cursor.getColumnIndex(LostRecordStruct.lostLatitude));
					String longitude = cursor.getString(cursor.getColumnIndex(LostRecordStruct.lostLongitude));

					lostrecord.setDevAddress(address);
					lostrecord.setName(name);
					lostrecord.setLostAddress(lostAddress);
					lostrecord.setSubAdminArea(subAdminArea);
					lostrecord.setLostTime(time);
					lostrecord.setLatitude(Double.valueOf(latitude));
					lostrecord.setLongitude(Double.valueOf(longitude));

					
					lostrecords.add(lostrecord);
					// Column 0 is _id, because SELECT * follows the CREATE statement's column
					// order and _id comes first.
					DebugLogger.d(TAG, "lostrecord: " + cursor.getInt(0) + lostrecord.toString());
				}
		    }  
			cursor.close();
		}

		return lostrecords;
	}

	/**
	 * Returns an open cursor over the rows of all devices. The caller must close it, since nothing
	 * here does.
	 */
	public Cursor getCursor() {
		DebugLogger.d(TAG, "lostrecord: findAll");

		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM " + LostRecordStruct.mLostRecordTable, null);

	    return cursor;  
	}

}
