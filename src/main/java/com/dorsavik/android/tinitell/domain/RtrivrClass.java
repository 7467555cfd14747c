/*
 * Checks scan results for pairing candidates. One method is for a scan already filtered by service
 * UUID and checks only the signal strength; the other first looks through the raw advertising
 * record for the service's 16-bit id.
 */
package com.dorsavik.android.tinitell.domain;

import android.bluetooth.BluetoothDevice;

import com.dorsavik.android.tinitell.utility.Constant;

/**
 * Decides from a scan result whether a tag may be paired. Both methods give a new, unsaved
 * BleConnStateData for a tag near enough (rssi at least Constant.RSSI_SCAN_VALID), or null.
 */
public class RtrivrClass {

	/** Advertising data types that list 16-bit service UUIDs: incomplete and complete. */
	private static final int AD_UUID16_INCOMPLETE = 0x02;
	private static final int AD_UUID16_COMPLETE = 0x03;

	/**
	 * For the scan filtered by Constant.TINITELL_ADV_SERVICE_UUID, which already matched the
	 * service.
	 */
	public static BleConnStateData fromUUIDScanData(BluetoothDevice device, int rssi) {
		if (rssi < Constant.RSSI_SCAN_VALID) {
			return null;
		}
		// The record takes the tag's address and the name it reports, which may be null.
		return new BleConnStateData(device.getAddress(), device.getName());
	}

	/**
	 * For the unfiltered scan: the scan record must also advertise the 16-bit id of
	 * Constant.TINITELL_ADV_SERVICE_UUID.
	 */
	public static BleConnStateData fromNameScanData(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (!advertisesService(scanRecord)) {
			return null;
		}
		return fromUUIDScanData(device, rssi);
	}

	/**
	 * The record is a list of structures: a length byte, then a type byte and length - 1 bytes of
	 * data. 16-bit UUIDs are listed least significant byte first.
	 */
	private static boolean advertisesService(byte[] scanRecord) {
		// For a UUID in the Bluetooth base form 0000XXXX-0000-1000-8000-00805F9B34FB, bits 32 to
		// 47 of the most significant half hold XXXX; for example 0000ABCD gives 0xABCD.
		int uuid16 = (int) (Constant.TINITELL_ADV_SERVICE_UUID.getUuid().getMostSignificantBits() >>> 32) & 0xFFFF;
		int pos = 0;
		// A null record, or fewer than two bytes left for a length and a type, ends the search
		// with false.
		while (scanRecord != null && pos + 1 < scanRecord.length) {
			int length = scanRecord[pos] & 0xFF;
			// A zero length marks the end of the significant data; the bytes after it are padding.
			if (length == 0) {
				break;
			}
			int type = scanRecord[pos + 1] & 0xFF;
			// The end is clamped to the array so a truncated last structure can't be read past.
			int end = Math.min(pos + 1 + length, scanRecord.length);
			if (type == AD_UUID16_INCOMPLETE || type == AD_UUID16_COMPLETE) {
				for (int i = pos + 2; i + 1 < end; i += 2) {
					// Example: the bytes CD and AB form 0xABCD.
					if (((scanRecord[i] & 0xFF) | (scanRecord[i + 1] & 0xFF) << 8) == uuid16) {
						return true;
					}
				}
			}
			// This skips the length byte and the length bytes that follow it, to the next
			// structure.
			pos += 1 + length;
		}
		return false;
	}
}
