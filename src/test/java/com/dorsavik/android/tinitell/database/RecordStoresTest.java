/*
 * Checks two record stores directly through their managers, with no screen: the lost-record store
 * across adding, reading through a cursor, deleting and closing, and the settings returned for an
 * address with and without a saved row.
 */
package com.dorsavik.android.tinitell.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dorsavik.android.tinitell.Phone;
import com.dorsavik.android.tinitell.domain.BleConnStateData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoresTest {
    private static final String KEYS = "C0:11:22:33:44:81";
    private static final String WALLET = "C0:11:22:33:44:82";

    @Test
    public void theLostRecordStoreStaysOpenUntilItIsClosed() {
        LostRecordDBManager records = new LostRecordDBManager(Phone.app());
        LostRecordData lost = new LostRecordData();
        lost.setDevAddress(KEYS);
        lost.setLostTime("10:00:00AM 12-16-2026");
        records.addLostRecord(lost);
        Cursor rows = records.getCursor();
        assertEquals(1, rows.getCount());
        // Closing the cursor must leave the store open; the delete and lookup below still use it.
        rows.close();
        // Deletion goes by the address in the state object, so a fresh one with the same address
        // removes the record.
        records.deleteLostRecord(new BleConnStateData(KEYS, "Keys"));
        assertTrue(records.findAll(KEYS).isEmpty());
        records.closeDB();
    }

    @Test
    public void settingsReadForATagWithoutARowAreTheDefaultsForThatTag() {
        Phone.setUp();
        BleSettingsRecordDBManager settings = new BleSettingsRecordDBManager(Phone.app());
        settings.saveNewSettings(KEYS);
        // saveNewSettings stores defaults, with the quiet window starting at 22 * 60 = 1320, that
        // is 22:00.
        assertEquals(22 * 60, settings.readSettingsData(KEYS).getSafetime_start());
        // WALLET has no row; the read still returns a record carrying its address, with -1 as the
        // start.
        BleSettingsRecordData wallet = settings.readSettingsData(WALLET);
        settings.closeDB();
        assertEquals(WALLET, wallet.getAddress());
        assertEquals(-1, wallet.getSafetime_start());
    }
}
