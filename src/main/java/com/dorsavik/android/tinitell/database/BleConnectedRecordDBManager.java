/*
 * Keeps a list of remembered Bluetooth devices in one SQLite table, one row per address, each with
 * a name and a product name. The constructor opens a writable database at once, and every later
 * call uses that one open handle until closeDB. Each lookup reads the whole table through
 * queryTheCursor and compares addresses in Java rather than in SQL. saveNewRtrivr runs such a
 * lookup before inserting, so it never adds a second row for an address it already finds.
 */
package com.dorsavik.android.tinitell.database;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorsavik.android.tinitell.domain.BleConnStateData;

import java.util.ArrayList;
import java.util.List;

public class BleConnectedRecordDBManager {

	//db file name, any name you want to name it
	private static final String mSQLiteName = "dev_list";
    //helper class to create and open db
    private BleConnectedDBHelper helper;
    //db
    private SQLiteDatabase db;
	
    public BleConnectedRecordDBManager(Context context){
        // The helper runs the given create statement only when the database file is first made; an
        // existing version 1 file is upgraded instead by adding the product name column.
        helper = new BleConnectedDBHelper(context, mSQLiteName, 
        		BleConnectedRecordStruct.mRecordDBStruct_v2);
        db = helper.getWritableDatabase();
    }
    
    /**
     * Returns one entry per row in table order, carrying address and name only; an empty table
     * gives an empty list, never null.
     */
    public List<BleConnStateData> getRecordList(){
    	List<BleConnStateData> list = new ArrayList<BleConnStateData>();
    	Cursor c = queryTheCursor();
    	while (c.moveToNext()) {
    		String addr = c.getString(c.getColumnIndex(BleConnectedRecordStruct.devAddress));
    		String name = c.getString(c.getColumnIndex(BleConnectedRecordStruct.devName));
    		list.add(new BleConnStateData(addr, name));
        }
    	c.close();
    	return list;
    }
    
    /**
     * Returns false without writing when a row with the same address already exists; otherwise it
     * inserts address, name and productName and returns true.
     */
    public boolean saveNewRtrivr(BleConnStateData device, String productName){
        boolean saved = false;
        if(!queryDevAddress(device)){
	        //save in db
	        ContentValues cv = new ContentValues();
	        cv.put(BleConnectedRecordStruct.devAddress, device.getAddress());
	        cv.put(BleConnectedRecordStruct.devName, device.getName());
            cv.put(BleConnectedRecordStruct.productName, productName);
	        db.insert(BleConnectedRecordStruct.mRecordTable, null, cv);
	        saved = true;
        }
        return saved;
    }
    
    /**
     * Every row is visited, so if several rows share the address, the name from the last one wins;
     * the result is null when no row matches.
     */
    public String queryDevName(BluetoothDevice device){
        Cursor c = queryTheCursor();
        String mDeviceName = null;
        while (c.moveToNext()) {
        	String address = c.getString(c.getColumnIndex(BleConnectedRecordStruct.devAddress));
        	String name = c.getString(c.getColumnIndex(BleConnectedRecordStruct.devName));

            if(address.equals(device.getAddress())){
            	mDeviceName = name;
            }
        }
        c.close();
        return mDeviceName;
    }
    
    /**
     * Returns an empty string rather than null, both when no row matches and when the matching
     * row's product name is null, as in rows kept from before the column was added.
     */
    public String queryProductName(String device){
        Cursor c = queryTheCursor();
        String productName = null;
        while (c.moveToNext()) {
            String address = c.getString(c.getColumnIndex(BleConnectedRecordStruct.devAddress));
            String name = c.getString(c.getColumnIndex(BleConnectedRecordStruct.productName));

            if(address.equals(device)){
                productName = name;
            }
        }
        c.close();
        if(productName == null){
            productName = "";
        }
        return productName;
    }
    
    public boolean queryDevAddress(BleConnStateData device){
        Cursor c = queryTheCursor();
        boolean mIsQueryOk = false;
        while (c.moveToNext()) {
        	String address = c.getString(c.getColumnIndex(BleConnectedRecordStruct.devAddress));
        	
            if(address.equals(device.getAddress())){
            	mIsQueryOk = true;
            }
        }
        c.close();
        return mIsQueryOk;
    }
    
    public void closeDB(){
        db.close();
    }
    
    /**
     * Removes every row whose address matches; the address is passed as a bound argument, not
     * spliced into the SQL.
     */
    public void deleteDevRecord(BleConnStateData device){
        db.delete(BleConnectedRecordStruct.mRecordTable, BleConnectedRecordStruct.devAddress+"=?", new String[]{device.getAddress()});
    }
    
    public void deleteDevRecord(String device){
        db.delete(BleConnectedRecordStruct.mRecordTable, BleConnectedRecordStruct.devAddress+"=?", new String[]{device});
    }
    
    /**
     * Changes only the stored name of rows matching the device's address; no row is added when
     * none matches.
     */
    public void updateDevRecord(BleConnStateData device){

    	ContentValues cv = new ContentValues();

    	cv.put(BleConnectedRecordStruct.devName, device.getName());
    	db.update(BleConnectedRecordStruct.mRecordTable, cv, BleConnectedRecordStruct.devAddress+"=?",
        		new String[]{device.getAddress()});
    }
    
    public void updateProductName(BleConnStateData device, String productName){

        ContentValues cv = new ContentValues();

        cv.put(BleConnectedRecordStruct.productName, productName);
        db.update(BleConnectedRecordStruct.mRecordTable, cv, BleConnectedRecordStruct.devAddress+"=?",
                new String[]{device.getAddress()});
    }

    /**
     * Selects all columns of all rows; every caller closes the returned cursor itself.
     */
    private Cursor queryTheCursor(){
        return db.rawQuery("SELECT * FROM " + BleConnectedRecordStruct.mRecordTable, null);
    }
}
