package com.dorsavik.android.tinitell.dfu;

/**
 * Progress and state callbacks for a DFU run. Each one carries the device address, so a single
 * listener can tell several devices apart. There are no default methods, so an implementation must
 * provide every callback.
 */
public interface DfuProgressListener {
	/**
	 * A callback called when the Bluetooth devices has successfully connected.
	 * @param address the device address
	 */
	void onDeviceConnected(final String address);

	/**
	 * A callback called when the Bluetooth devices is being connected.
	 * @param address the device address
	 */
	void onDeviceConnecting(final String address);

	/**
	 * A callback called when the Bluetooth devices has disconnected.
	 * @param address the device address
	 */
	void onDeviceDisconnected(final String address);

	/**
	 * A callback called when the Bluetooth devices is being disconnected.
	 * @param address the device address
	 */
	void onDeviceDisconnecting(final String address);

	/**
	 * A callback called when the DFU process was completed.
	 * @param address the device address
	 */
	void onDfuCompleted(final String address);

	/**
	 * A callback called when the DFU process was aborted.
	 * @param address the device address
	 */
	void onDfuAborted(final String address);

	/**
	 * A callback called to notify that the progress of DFU changed.
	 * @param address
	 *            the Bluetooth device address
	 * @param percent
	 *            the current status of the process
	 * @param speed
	 *            the current speed of uploading
	 * @param avgSpeed
	 *            the average speed of uploading
	 * @param currentPart
	 *            the number of part that is being send
	 * @param partsTotal
	 *            total number of parts
	 */
	void onProgressChanged(final String address, final int percent, final float speed,
						   final float avgSpeed, final int currentPart, final int partsTotal);

	/**
	 * A callback called when an error occurred during the DFU operations
	 * @param address the device address
	 * @param error the error number
	 * @param errorType the type of error
	 * @param message the error message
	 */
	void onError(final String address, final int error, final int errorType, final String message);

	/**
	 * A callback called when uploading (sending firmware to the target device) is starting.
	 * @param address the device address
	 */
	void onDfuProcessStarting(final String address);

	/**
	 * A callback called when uploading (sending firmware to the target device) has started.
	 * @param address the device address
	 */
	void onDfuProcessStarted(final String address);

	/**
	 * A callback called when the DFU mode is being enabled on the target device.
	 * @param address the device address
	 */
	void onEnablingDfuMode(final String address);

	/**
	 * A callback called when the new firmware is being validated on the target device.
	 * @param address the device address
	 */
	void onFirmwareValidating(final String address);

}
