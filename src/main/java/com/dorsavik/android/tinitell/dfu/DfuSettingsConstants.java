/*
 * Holds DFU preference keys with their defaults: the MBR size defaults to 0x1000, or 4096, and the
 * packet count to 12.
 */
package com.dorsavik.android.tinitell.dfu;

public interface DfuSettingsConstants {
	String SETTINGS_ASSUME_DFU_NODE = "settings_assume_dfu_mode";
	String SETTINGS_MBR_SIZE = "settings_mbr_size";
	int SETTINGS_DEFAULT_MBR_SIZE = 0x1000;
	String SETTINGS_NUMBER_OF_PACKETS = "settings_number_of_packets";
	int SETTINGS_NUMBER_OF_PACKETS_DEFAULT = 12;
	String SETTINGS_PACKET_RECEIPT_NOTIFICATION_ENABLED = "settings_packet_receipt_notification_enabled";

}
