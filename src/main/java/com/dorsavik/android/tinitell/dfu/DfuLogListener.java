package com.dorsavik.android.tinitell.dfu;

/**
 * Receives log entries produced during DFU, tagged with the address of the device they came from.
 */
public interface DfuLogListener {
	/**
	 * A callback method used to receive log entries from the connected device
	 * @param address the unique device identifier
	 * @param level the level of the log entry
	 * @param message the log message
	 */
	void onLogEvent(final String address, final int level, final String message);
}
