/*
 * Runs one firmware upload as a chain of Bluetooth callbacks that mStep drives. onStartCommand
 * parses the HEX asset and connects. The steps then go through service discovery, enabling
 * control-point notifications, the start and size writes, the receipt-interval request, the
 * receive command, the packet loop, validate and activate. Each write completion or control-point
 * response moves mStep on, and a disconnect during STEP_RESETTING counts as success. fail and
 * finish both end the service and close the GATT connection. sendProgress both broadcasts each
 * stage and shows it in the notification.
 */
package com.dorsavik.android.tinitell.dfu;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.utility.DebugLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Uploads an application image to a tag's bootloader with the legacy DFU protocol: start DFU with
 * the image size, packet receipt notifications, the image in 20-byte packets, validate, then
 * activate and reset. The image is read from the Intel HEX file named by EXTRA_FILE_PATH. Progress
 * goes out as BROADCAST_PROGRESS (a stage code below 0, or the percent sent) and failures as
 * BROADCAST_ERROR, both through LocalBroadcastManager; a notification shows the progress.
 */
public abstract class DfuBaseService extends Service {
	private static final String TAG = "DfuBaseService";

	public static final String EXTRA_DEVICE_ADDRESS = "com.dorsavik.android.tinitell.dfu.extra.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_FILE_PATH = "com.dorsavik.android.tinitell.dfu.extra.EXTRA_FILE_PATH";
	public static final String EXTRA_DATA = "com.dorsavik.android.tinitell.dfu.extra.EXTRA_DATA";
	public static final String EXTRA_PART_CURRENT = "com.dorsavik.android.tinitell.dfu.extra.EXTRA_PART_CURRENT";
	public static final String EXTRA_PARTS_TOTAL = "com.dorsavik.android.tinitell.dfu.extra.EXTRA_PARTS_TOTAL";
	public static final String EXTRA_ERROR_TYPE = "com.dorsavik.android.tinitell.dfu.extra.EXTRA_ERROR_TYPE";
	public static final String BROADCAST_PROGRESS = "com.dorsavik.android.tinitell.dfu.broadcast.BROADCAST_PROGRESS";
	public static final String BROADCAST_ERROR = "com.dorsavik.android.tinitell.dfu.broadcast.BROADCAST_ERROR";

	/**
	 * Stage codes are negative so they can't be mistaken for a percent from 0 to 100 in the same
	 * EXTRA_DATA field.
	 */
	public static final int PROGRESS_CONNECTING = -1;
	public static final int PROGRESS_STARTING = -2;
	public static final int PROGRESS_VALIDATING = -4;
	public static final int PROGRESS_DISCONNECTING = -5;
	public static final int PROGRESS_COMPLETED = -6;
	public static final int PROGRESS_ABORTED = -7;

	/** EXTRA_ERROR_TYPE: 1 where the connection was lost, 0 for any other failure. */
	public static final int ERROR_TYPE_OTHER = 0;
	public static final int ERROR_TYPE_COMMUNICATION_STATE = 1;
	public static final int ERROR_DEVICE_DISCONNECTED = 0x1000;
	public static final int ERROR_FILE_INVALID = 0x1001;
	public static final int ERROR_SERVICE_NOT_FOUND = 0x1002;
	public static final int ERROR_WRITE_FAILED = 0x1003;
	/** Or-ed with the status the bootloader answered, for example 0x2006 for operation failed. */
	public static final int ERROR_REMOTE_MASK = 0x2000;

	/**
	 * EXTRA_FILE_PATH must begin with this prefix; the rest is opened as an asset name.
	 */
	private static final String ASSET_PREFIX = "file:///android_asset/";
	private static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
	private static final UUID DFU_CONTROL_POINT_UUID = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
	private static final UUID DFU_PACKET_UUID = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
	/**
	 * The standard Client Characteristic Configuration descriptor; writing it turns on
	 * notifications from the control point.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final int OP_START_DFU = 0x01;
	private static final int OP_RECEIVE_FIRMWARE_IMAGE = 0x03;
	private static final int OP_VALIDATE = 0x04;
	private static final int OP_ACTIVATE_AND_RESET = 0x05;
	private static final int OP_PACKET_RECEIPT_NOTIF_REQ = 0x08;
	/**
	 * A response notification holds this opcode, then the request opcode it answers, then a status
	 * byte.
	 */
	private static final int OP_RESPONSE = 0x10;
	private static final int OP_PACKET_RECEIPT_NOTIF = 0x11;
	private static final int IMAGE_TYPE_APPLICATION = 0x04;
	private static final int STATUS_SUCCESS = 0x01;
	/**
	 * 20 bytes fit in one write at Bluetooth's default ATT MTU of 23, less the 3-byte header.
	 */
	private static final int PACKET_SIZE = 20;
	/**
	 * After this many packets, sendNextPacket waits for a receipt notification before it goes on.
	 */
	private static final int PACKETS_PER_RECEIPT = DfuSettingsConstants.SETTINGS_NUMBER_OF_PACKETS_DEFAULT;
	private static final int NOTIFICATION_ID = 283;

	/** What the upload waits for; each write or answer moves it on. */
	private static final int STEP_ENABLE_NOTIFICATIONS = 0;
	private static final int STEP_START_DFU = 1;
	private static final int STEP_IMAGE_SIZE = 2;
	private static final int STEP_RECEIPT_REQUEST = 3;
	private static final int STEP_RECEIVE_IMAGE = 4;
	private static final int STEP_UPLOADING = 5;
	private static final int STEP_VALIDATE = 6;
	private static final int STEP_ACTIVATE = 7;
	private static final int STEP_RESETTING = 8;
	private static final int STEP_FINISHED = 9;

	/** Notification text for each stage code, by its negated value; index 0 is uploading. */
	private static final int[] STAGE_TEXT = { R.string.dfu_status_uploading, R.string.dfu_status_connecting,
			R.string.dfu_status_starting, R.string.dfu_status_switching_to_dfu, R.string.dfu_status_validating,
			R.string.dfu_status_disconnecting, R.string.dfu_status_completed, R.string.dfu_status_aborted };

	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mControlPoint;
	private BluetoothGattCharacteristic mPacket;
	private byte[] mImage;
	/**
	 * Offset of the next packet in mImage; equal to mImage.length once every packet has been
	 * written.
	 */
	private int mBytesSent;
	/**
	 * Packets written since the last receipt notification, which resets it to 0.
	 */
	private int mPacketsSinceReceipt;
	/**
	 * Starts at -1 so the first percent, even 0, is always broadcast.
	 */
	private int mLastPercent;
	private int mStep;

	/**
	 * @return the activity the progress notification opens
	 */
	protected abstract Class<? extends Activity> getNotificationTarget();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
		String path = intent.getStringExtra(EXTRA_FILE_PATH);
		DebugLogger.i(TAG, "DFU of " + address + " with " + path);
		// The state is reset at every start, because one instance of the service may run more than
		// one upload.
		mStep = STEP_ENABLE_NOTIFICATIONS;
		mBytesSent = 0;
		mPacketsSinceReceipt = 0;
		mLastPercent = -1;
		try {
			// Example: a path of the prefix followed by app.hex opens the asset app.hex.
			InputStream in = getAssets().open(path.substring(ASSET_PREFIX.length()));
			try {
				mImage = readHex(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			DebugLogger.e(TAG, "firmware file", e);
			// No connection is made when the file can't be read or parsed; fail finishes the
			// service, and START_NOT_STICKY keeps it from restarting.
			fail(ERROR_FILE_INVALID, ERROR_TYPE_OTHER);
			return START_NOT_STICKY;
		}
		sendProgress(PROGRESS_CONNECTING);
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		// autoConnect is false, so the connection is tried directly instead of waiting in the
		// background.
		mGatt = manager.getAdapter().getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return START_NOT_STICKY;
	}

	/**
	 * Reads the data records of an Intel HEX file into one image, in file order. Data below the
	 * master boot record's end (DfuSettingsConstants.SETTINGS_DEFAULT_MBR_SIZE) is not part of the
	 * application and is left out.
	 */
	static byte[] readHex(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		int base = 0;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.charAt(0) != ':' || line.length() % 2 == 0) {
				throw new IOException("not an Intel HEX record: " + line);
			}
			// Each record has a byte count, a 2-byte address, a type, the data and a checksum, so
			// a valid record is count + 5 bytes. Example: a colon and 12 digits give 6 bytes,
			// which fits a count of 1.
			byte[] record = new byte[(line.length() - 1) / 2];
			int sum = 0;
			for (int i = 0; i < record.length; i++) {
				int high = Character.digit(line.charAt(1 + 2 * i), 16);
				int low = Character.digit(line.charAt(2 + 2 * i), 16);
				if (high < 0 || low < 0) {
					throw new IOException("not a hex digit: " + line);
				}
				record[i] = (byte) (high << 4 | low);
				// The bytes are added as signed values, but the low 8 bits of the sum are the same
				// either way; a valid record, checksum included, sums to 0 in those bits.
				sum += record[i];
			}
			// A line with only the colon gives -1 here, which fails the length check below.
			int count = record.length > 0 ? record[0] & 0xFF : -1;
			if (record.length != count + 5 || (sum & 0xFF) != 0) {
				throw new IOException("bad length or checksum: " + line);
			}
			int type = record[3] & 0xFF;
			// The first two data bytes, most significant first; only the extended-address types
			// 0x02 and 0x04 use them.
			int value = count >= 2 ? (record[4] & 0xFF) << 8 | (record[5] & 0xFF) : 0;
			if (type == 0x00) {
				// Example: after a type 0x04 record with value 0x0001 the base is 0x10000, and a
				// data record at 0x2000 then lies at 0x12000.
				int address = base + ((record[1] & 0xFF) << 8 | (record[2] & 0xFF));
				if (address >= DfuSettingsConstants.SETTINGS_DEFAULT_MBR_SIZE) {
					// Records are appended one after another; an address only decides whether a
					// record is skipped, and gaps between addresses are not filled.
					image.write(record, 4, count);
				}
			} else if (type == 0x01) {
				// The end-of-file record stops reading, so any lines after it are ignored; other
				// record types pass without effect.
				break;
			} else if (type == 0x02) {
				base = value << 4;
			} else if (type == 0x04) {
				base = value << 16;
			}
		}
		return image.toByteArray();
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Only the first connection of an upload starts discovery; a reconnect at any later
			// step does not start the sequence again.
			if (newState == BluetoothProfile.STATE_CONNECTED && mStep == STEP_ENABLE_NOTIFICATIONS) {
				sendProgress(PROGRESS_STARTING);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// After OP_ACTIVATE_AND_RESET the tag resets and drops the link, which is the
				// successful end. Because fail sets STEP_FINISHED first, the disconnect that fail
				// itself asks for reports nothing more.
				if (mStep == STEP_RESETTING) {
					mStep = STEP_FINISHED;
					sendProgress(PROGRESS_COMPLETED);
					finish();
				} else if (mStep != STEP_FINISHED) {
					fail(ERROR_DEVICE_DISCONNECTED, ERROR_TYPE_COMMUNICATION_STATE);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService dfu = gatt.getService(DFU_SERVICE_UUID);
			if (status != BluetoothGatt.GATT_SUCCESS || dfu == null) {
				fail(ERROR_SERVICE_NOT_FOUND, ERROR_TYPE_OTHER);
				return;
			}
			mControlPoint = dfu.getCharacteristic(DFU_CONTROL_POINT_UUID);
			mPacket = dfu.getCharacteristic(DFU_PACKET_UUID);
			gatt.setCharacteristicNotification(mControlPoint, true);
			BluetoothGattDescriptor descriptor = mControlPoint.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			// The upload continues only when onDescriptorWrite reports that this write has
			// finished.
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				fail(ERROR_WRITE_FAILED, ERROR_TYPE_COMMUNICATION_STATE);
				return;
			}
			mStep = STEP_START_DFU;
			// This write's completion, handled in onCharacteristicWrite under STEP_START_DFU,
			// sends the size packet. The bootloader answers OP_START_DFU only after it has the
			// sizes.
			writeControlPoint(new byte[] { OP_START_DFU, IMAGE_TYPE_APPLICATION });
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				fail(ERROR_WRITE_FAILED, ERROR_TYPE_COMMUNICATION_STATE);
				return;
			}
			switch (mStep) {
			case STEP_START_DFU:
				// the sizes of softdevice, bootloader and application, as 32-bit little-endian
				mStep = STEP_IMAGE_SIZE;
				byte[] sizes = new byte[12];
				// Only the application size is set; the other two stay 0. Example: a 30000-byte
				// image puts 30, 75, 0, 0 (hex) at bytes 8 to 11.
				putUint32(sizes, 8, mImage.length);
				// STEP_IMAGE_SIZE has no case below, so nothing happens when this write completes;
				// the next step waits for the response notification.
				writePacket(sizes);
				break;
			case STEP_RECEIPT_REQUEST:
				mStep = STEP_RECEIVE_IMAGE;
				writeControlPoint(new byte[] { OP_RECEIVE_FIRMWARE_IMAGE });
				break;
			case STEP_RECEIVE_IMAGE:
				mStep = STEP_UPLOADING;
				sendNextPacket();
				break;
			// Android also reports completion of writes without response, so each packet's
			// completion sends the next one, one packet at a time.
			case STEP_UPLOADING:
				sendNextPacket();
				break;
			case STEP_ACTIVATE:
				// STEP_RESETTING makes the coming disconnect count as success in
				// onConnectionStateChange.
				mStep = STEP_RESETTING;
				sendProgress(PROGRESS_DISCONNECTING);
				gatt.disconnect();
				break;
			default:
				break;
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			if ((value[0] & 0xFF) == OP_PACKET_RECEIPT_NOTIF) {
				mPacketsSinceReceipt = 0;
				// The count is reset before sending, so the check in sendNextPacket lets the next
				// batch of packets go out.
				sendNextPacket();
				return;
			}
			if ((value[0] & 0xFF) != OP_RESPONSE) {
				return;
			}
			if ((value[2] & 0xFF) != STATUS_SUCCESS) {
				// The bootloader's status goes into the low bits, so a receiver can tell which
				// status failed.
				fail(ERROR_REMOTE_MASK | (value[2] & 0xFF), ERROR_TYPE_OTHER);
				return;
			}
			switch (value[1]) {
			case OP_START_DFU:
				mStep = STEP_RECEIPT_REQUEST;
				// The receipt interval goes as a 16-bit value, least significant byte first.
				writeControlPoint(new byte[] { OP_PACKET_RECEIPT_NOTIF_REQ, (byte) PACKETS_PER_RECEIPT,
						(byte) (PACKETS_PER_RECEIPT >> 8) });
				break;
			// The bootloader answers the receive command only after it has the whole image.
			case OP_RECEIVE_FIRMWARE_IMAGE:
				mStep = STEP_VALIDATE;
				sendProgress(PROGRESS_VALIDATING);
				writeControlPoint(new byte[] { OP_VALIDATE });
				break;
			case OP_VALIDATE:
				mStep = STEP_ACTIVATE;
				writeControlPoint(new byte[] { OP_ACTIVATE_AND_RESET });
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends the next packet unless the image is all sent or a packet receipt is due; the
	 * bootloader's answer moves the upload on from there.
	 */
	private void sendNextPacket() {
		// With an empty image this returns at once, before the division below can divide by zero.
		if (mBytesSent == mImage.length || mPacketsSinceReceipt == PACKETS_PER_RECEIPT) {
			return;
		}
		int length = Math.min(PACKET_SIZE, mImage.length - mBytesSent);
		byte[] packet = new byte[length];
		System.arraycopy(mImage, mBytesSent, packet, 0, length);
		mBytesSent += length;
		mPacketsSinceReceipt++;
		// The product is taken as a long so 100 times a large byte count can't overflow. Example:
		// 600 of 1000 bytes gives 60, and a 1010-byte image ends with a 10-byte packet.
		int percent = (int) (100L * mBytesSent / mImage.length);
		if (percent != mLastPercent) {
			mLastPercent = percent;
			sendProgress(percent);
		}
		writePacket(packet);
	}

	private static void putUint32(byte[] buffer, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			// Least significant byte first: 0x7530 gives 30, 75, 0, 0 in hex.
			buffer[offset + i] = (byte) (value >> (8 * i));
		}
	}

	private void writeControlPoint(byte[] value) {
		// Control-point writes wait for an acknowledgement, while packet writes below do not,
		// which keeps the image transfer fast.
		mControlPoint.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		write(mControlPoint, value);
	}

	private void writePacket(byte[] value) {
		mPacket.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		write(mPacket, value);
	}

	private void write(BluetoothGattCharacteristic characteristic, byte[] value) {
		characteristic.setValue(value);
		// writeCharacteristic returns false when the write can't be started, for example while
		// another operation is pending, and that ends the upload.
		if (!mGatt.writeCharacteristic(characteristic)) {
			fail(ERROR_WRITE_FAILED, ERROR_TYPE_COMMUNICATION_STATE);
		}
	}

	private void fail(int error, int errorType) {
		// STEP_FINISHED is set first, so callbacks that still arrive, such as the disconnect
		// below, do not report a second error.
		mStep = STEP_FINISHED;
		Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_DATA, error);
		broadcast.putExtra(EXTRA_ERROR_TYPE, errorType);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		sendProgress(PROGRESS_ABORTED);
		if (mGatt != null) {
			mGatt.disconnect();
		}
		finish();
	}

	private void finish() {
		if (mGatt != null) {
			// close frees the connection, and setting mGatt to null keeps a later fail from using
			// it.
			mGatt.close();
			mGatt = null;
		}
		stopSelf();
	}

	private void sendProgress(int progress) {
		Intent broadcast = new Intent(BROADCAST_PROGRESS);
		broadcast.putExtra(EXTRA_DATA, progress);
		broadcast.putExtra(EXTRA_PART_CURRENT, 1);
		broadcast.putExtra(EXTRA_PARTS_TOTAL, 1);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

		// Percents and the stages from connecting to disconnecting keep the notification ongoing.
		// Completed (-6) and aborted (-7) make it dismissable and show no progress bar.
		boolean working = progress > PROGRESS_COMPLETED;
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(getString(R.string.title_activity_dfu))
				.setContentText(getString(STAGE_TEXT[progress >= 0 ? 0 : -progress]))
				.setOngoing(working)
				.setAutoCancel(!working)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, getNotificationTarget()), 0));
		if (working) {
			// A stage code shows an indeterminate bar at 0, and a percent shows a determinate bar.
			builder.setProgress(100, Math.max(progress, 0), progress < 0);
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
	}
}
