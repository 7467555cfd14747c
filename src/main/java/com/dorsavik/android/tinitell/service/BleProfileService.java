/*
 * Runs as a sticky Android service that owns up to four BLE tag slots, each a set of parallel
 * array entries (device record, GATT client, RSSI state, alarm manager, location helper, lost
 * record) addressed by the same slot index. A connection goes from openGatt through service
 * discovery to a product-id write; that write's success marks the slot connected and starts a
 * chain of descriptor writes that enables battery, settings and version notifications. A drop
 * arrives as MSG_GATT_ERROR, and onError then records a lost location, may raise the disconnect
 * alarm and, while auto-connect is set, restarts the application's reconnect handler. Timers, GATT
 * callbacks and broadcasts post their work to mHandler, while location requests and geocoding run
 * on a separate looper thread. Tag notifications are decoded into battery, button and charge
 * state, and safe zones chosen by Wi-Fi name or a daily time window switch the tag's alert writes
 * off.
 */
package com.dorsavik.android.tinitell.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.activity.MainActivity;
import com.dorsavik.android.tinitell.application.MyApplication;
import com.dorsavik.android.tinitell.database.BleConnectedRecordDBManager;
import com.dorsavik.android.tinitell.database.BleSettingsRecordDBManager;
import com.dorsavik.android.tinitell.database.BleSettingsRecordData;
import com.dorsavik.android.tinitell.database.LostRecordDBManager;
import com.dorsavik.android.tinitell.database.LostRecordData;
import com.dorsavik.android.tinitell.dfu.DfuBaseService;
import com.dorsavik.android.tinitell.domain.AddrHolder;
import com.dorsavik.android.tinitell.domain.BleConnStateData;
import com.dorsavik.android.tinitell.domain.BleDeviceManager;
import com.dorsavik.android.tinitell.domain.LocalAlarmManager;
import com.dorsavik.android.tinitell.domain.LocationMge;
import com.dorsavik.android.tinitell.utility.Constant;
import com.dorsavik.android.tinitell.utility.DebugLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * BleProfileService keeps the connections to up to four BLE trackers, handles
 * their alarms, safe zones and lost-location records.
 */

public class BleProfileService extends Service {

	@SuppressWarnings("unused")
	private static final String TAG = "BleProfileService";

	/**
	 * Message codes handled by the location looper thread's handler; requestSuccess and
	 * requestFail read the slot from arg1, and on success the Location from obj. They are public
	 * so that code outside this class can post them.
	 */
	public final static int REQUEST_SUCCESS = 102;
	public final static int REQUEST_FAIL = 103;
	private static final int NOTIFICATION_ID = 0x0a;
	private static final int REQUEST_LOSTLOCATION = 100;
	private static final int REQUEST_CURRLOCATION = 101;
	/**
	 * Per-slot message codes come in blocks of four, and each code is the slot index plus the
	 * block's DEV1 value: slot 2 uses 2 to re-notify, 6 to write disconnect notification, and 10
	 * and 14 for the safe-zone writes. The handler subtracts the DEV1 base to get the slot back,
	 * so every block must stay contiguous and ordered by slot.
	 */
	private static final int MSG_RESETTINGS_DEV1_RENOTI = 0;
	private static final int MSG_RESETTINGS_DEV2_RENOTI = 1;
	private static final int MSG_RESETTINGS_DEV3_RENOTI = 2;
	private static final int MSG_RESETTINGS_DEV4_RENOTI = 3;
	private static final int MSG_RESETTINGS_DEV1_DIS = 4;
	private static final int MSG_RESETTINGS_DEV2_DIS = 5;
	private static final int MSG_RESETTINGS_DEV3_DIS = 6;
	private static final int MSG_RESETTINGS_DEV4_DIS = 7;
	private static final int MSG_SAFEZOON_DEV1 = 8;
	private static final int MSG_SAFEZOON_DEV2 = 9;
	private static final int MSG_SAFEZOON_DEV3 = 10;
	private static final int MSG_SAFEZOON_DEV4 = 11;
	private static final int MSG_SAFEZOON2_DEV1 = 12;
	private static final int MSG_SAFEZOON2_DEV2 = 13;
	private static final int MSG_SAFEZOON2_DEV3 = 14;
	private static final int MSG_SAFEZOON2_DEV4 = 15;
	private static final int MSG_WRITE_PRODUCT_ID = 16;
	private static final int MSG_READ_DEV_VERSION = 17;
	private static final int MSG_SAVE_PRODUCT_NAME = 18;
	private static final int MSG_READ_RECHARGE = 19;
	private static final int MSG_RECONNECT_DEVICE = 20;
	private static final int MSG_START_BLESCAN = 21;
	private static final int MSG_STOP_BLESCAN = 22;
	private static final int MSG_GATT_ERROR = 23;
	private static final int MSG_TIME_OUT = 24;
	private static final int MSG_READ_RSSI = 90;
	/**
	 * Delay in ms before the first of the two alert-level writes queued by openSafezoon and
	 * closeSafezoon. The second write follows 500 ms later, which spaces the two writes to the
	 * same characteristic apart.
	 */
	private static final int RESETTING2_DELAY = 2000;
	/**
	 * Marker for "no reading": getRSSIValue returns it for an invalid slot, DecodeConnectedDevRSSI
	 * treats a lastRssi equal to it as unseeded, and getMaxRssiValue starts its search from it.
	 */
	public final static int RSSI_DEFAULT_VALUE = -200;
	/**
	 * Number of RSSI readings buffered before the smoothed value is updated once.
	 */
	public final static int RSSI_AVERAGE_MAX = 3;
	/**
	 * Period in ms of the RSSI timer. Each tick reads RSSI for the selected slot only, and only
	 * while mCurrActivity is true.
	 */
	private static final int READRSSIDELAY = 3000;
	public static final int LINK_DEVICE_NUM1 = 0x0;
	public static int LINK_DEVICE_MAX = 0x4;
	public static final int LINK_DEVICES_MAX_NUMBER = 0x4;
	/**
	 * Bit OR-ed into the alert-level byte when the slot's settings ask for tag notification. With
	 * ANTILOST_ID this gives 0x81 to open the remote alarm and 0x80 to close it, or 0x01 and 0x00
	 * without notification.
	 */
	private static final int ALERT_ENABLE = 0x80;
	private static final int DISCONNOTICIFICATION_OFF = 0x00;
	private static final int DISCONNOTICIFICATION_ON = 0x80;
	private static final int FIND_RTRIVR = 1;
	private static final int OFF_RTRIVR = 0;
	private static final int BOOTLOADER_DFU_START = 0xAA;
	private static final int ANTILOST_ID = 1;
	/**
	 * Bytes written to the alert characteristic by setRtrivrConNotification: DISCON_RECONNECT when
	 * notification is on and DISCON_NORECONNECT when it is off, for example inside a safe zone.
	 */
	private static final int DISCON_NORECONNECT = 0x20;
	private static final int DISCON_RECONNECT = 0x21;
	/**
	 * Direct connect attempts per slot before openGatt stops and asks for a scan instead. A scan
	 * result for that slot with the count at this value resets the count to 0 and posts a
	 * reconnect.
	 */
	private static final int RECONNECT_MAX = 2;
	public static boolean isRequestSingleUpdate;
	
	/**
	 * Posts only MSG_TIME_OUT, so the time-window check runs on mHandler's thread and not on the
	 * Timer thread. onCreate schedules it every 50 s.
	 */
	private class MyTask extends TimerTask {

		@Override
		public void run() {
			Message message = new Message();

			message.what = MSG_TIME_OUT;

			mHandler.sendMessage(message);

		}

	}
	/**
	 * Runs on the RSSI Timer thread and only posts a message, so the actual read and the slot
	 * checks happen on mHandler's thread.
	 */
	private class MyReadRssiTask extends TimerTask {

		@Override
		public void run() {

			/* 请求读取RRSSI值 */
			mHandler.sendEmptyMessage(MSG_READ_RSSI);
		}

	}
	/**
	 * Collects the addresses of occupied slots in slot order and skips empty ones, so once a gap
	 * exists a list position is no longer a slot index.
	 */
	public ArrayList<String> getAddresslist() {

		ArrayList<String> addrList = new ArrayList<String>();
		for (int idx = 0; idx < bleMangerLength(); idx++) {
			if (getBleDeviceExist(idx)) {
				addrList.add(bleDeviceManager[idx].getAddress());
			}
		}
		return addrList;

	}

	/**
	 * Adds the live slot objects themselves, so callers see later changes made to them.
	 * Disconnected tags are included because their stored data stays valid.
	 */
	public ArrayList<BleConnStateData> getConnStateList() {

		ArrayList<BleConnStateData> bleList = new ArrayList<BleConnStateData>();
		for (int idx = 0; idx < bleMangerLength(); idx++) {
			if (getBleDeviceExist(idx)) {
				// 在断开连接下，数据也是可用的
				bleList.add(bleDeviceManager[idx]);
			}
		}
		return bleList;

	}

	/**
	 * Writes a new connected-device record with the given product name; a null info is ignored.
	 * Each call opens and closes its own database helper.
	 */
	public void saveDevice(BleConnStateData bleDeviceInfo, String productName) {

		if (bleDeviceInfo != null) {
			BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(
					mContext);
			mDBManger.saveNewRtrivr(bleDeviceInfo, productName);
			mDBManger.closeDB();
		}
	}

	/**
	 * Creates a default settings row for a stored slot, reads it back, and caches it on the slot.
	 * It returns before touching the database for -1 or for an index past the array, which is what
	 * getBleDeviceIndex gives for an unknown address.
	 */
	public void saveDefaultRingtone(BleConnStateData deviceInfo) {
		// keyword表存放断开提示音
		int idx = getBleDeviceIndex(deviceInfo.getAddress());
		if (idx >= bleMangerLength() || idx < 0) {
			return;
		}
		BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(
				mContext);

		mDBmanager.saveNewSettings(deviceInfo.getAddress());

		BleSettingsRecordData settingsRecordData = mDBmanager
				.readSettingsData(deviceInfo.getAddress());

		mDBmanager.closeDB();

		bleDeviceManager[idx].setSettingsValue(settingsRecordData);
	}

	/**
	 * Despite the parameter name, this takes a slot index; values outside 0..length-1 return null.
	 */
	public BleDeviceManager getDeviceManager(int address) {

		if (address >= bleMangerLength() || address < 0) {
			return null;
		}
		return bleDeviceManager[address];
	}

	/**
	 * getBleDeviceIndex description: get devices' list index
	 * 
	 * @param device
	 *            someone ble device info.
	 */

	public int getBleDeviceIndex(String device) {
		// Gives one of three results: the slot of a stored address; the first free slot plus the
		// array length for an unknown address; or -1 for a null or empty address, or when every
		// slot is full. Example with four slots and slots 0 and 1 in use: an unknown address
		// returns 2 + 4 = 6, and callers subtract 4 to fill slot 2. Callers must therefore compare
		// against bleMangerLength() and not only test for -1.
		int deviceIndex = -1;

		if (device == null || device.equals("")) {
			return deviceIndex;
		}
		for (int idx = 0; idx < bleMangerLength(); idx++) {
			if (bleDeviceManager[idx].getBleDeviceExist()) {
				if (device.equals(bleDeviceManager[idx].getAddress())) {
					return idx;
				}
			}
		}

		// 未记录的设备返回第一个空位加上列表长度
		for (int idx = 0; idx < bleMangerLength(); idx++) {
			if (bleDeviceManager[idx].getBleDeviceExist() == false) {
				return idx + bleMangerLength();
			}
		}

		return deviceIndex;
	}

	/**
	 * addRecordedDevices description:save valid devices address to list.
	 */

	private void addRecordedDevices() {

		// Called from onCreate once the slot arrays exist. Each stored record goes to the next
		// free slot, and any record beyond the fourth gets -1 and is skipped.
		DebugLogger.d(TAG, "addRecordedDevices");
		int idx;
		BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(
				mContext);

		List<BleConnStateData> bleDeviceInfoList = mDBManger.getRecordList();

		for (BleConnStateData bleDeviceInfo : bleDeviceInfoList) {
			// An address that already occupies a slot, for example a duplicate row, returns an
			// index below the length and is not added again.
			idx = getBleDeviceIndex(bleDeviceInfo.getAddress());
			// 追加新设备
			if (idx >= bleMangerLength()) {
				idx = idx - bleMangerLength();
				BluetoothDevice bluetoothDevice = mBluetoothAdapter
						.getRemoteDevice(bleDeviceInfo.getAddress());
				// record ble devices' address to list.
				bleDeviceManager[idx].setBleDevice(bluetoothDevice);
				bleDeviceManager[idx].setName(bleDeviceInfo.getName());

				/* 记录遗失地址 */
				LostRecordDBManager mLostRecordDB = new LostRecordDBManager(
						this);
				List<LostRecordData> list = mLostRecordDB.findAll(bleDeviceInfo.getAddress());
				mLostRecordDB.closeDB();
				// Only the latest stored lost record is loaded into the slot.
				if (list != null && list.size() > 0) {
					lostAddr[idx] = list.get(list.size() - 1);
				}
				/*****/

				// 获取用户定义的声音文件，用于查找手机提示声音
				BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(
						mContext);

				// The settings are cached on the slot so that alarm and notification code can read
				// them later without the database.
				BleSettingsRecordData settingsRecordData = mDBmanager
						.readSettingsData(bluetoothDevice.getAddress());

				mDBmanager.closeDB();

				bleDeviceManager[idx].setSettingsValue(settingsRecordData);
			}

		}

		// Product names are loaded in a second pass over every occupied slot while the
		// connected-record helper is still open; that helper is closed only after this loop.
		for (idx = 0; idx < bleDeviceManager.length; idx++) {
			if (bleDeviceManager[idx].getBleDeviceExist()) {
				bleDeviceManager[idx].setProductName(mDBManger
						.queryProductName(bleDeviceManager[idx].getAddress()));
			}
		}

		mDBManger.closeDB();
	}

	public void setLocalAlarmDialogFlag(boolean flag) {
		mLocalAlarmDialog = flag;
	}

	public boolean getLocalAlarmDialogFlag() {
		return mLocalAlarmDialog;
	}

	/**
	 * Package-private lookup of a slot's alarm manager by address. Unknown addresses and
	 * out-of-range indices give null.
	 */
	LocalAlarmManager getAlarmManager(String device) {
		int idx = getBleDeviceIndex(device);
		if (idx >= bleMangerLength() || idx < 0) {
			return null;
		}
		return localAlarmManager[idx];
	}

	/**
	 * Both screen actions only silence every local alarm in systemBroadcastReceive.
	 */
	private static IntentFilter systemIntentFilter() {

		// 注册系统广播接收者
		final IntentFilter systemIntentFilter = new IntentFilter();
		systemIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		systemIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		return systemIntentFilter;
	}

	/**
	 * These actions are registered through LocalBroadcastManager, so only in-process broadcasts
	 * sent through that manager reach mInternalBroadcastReceiver. There is one
	 * disconnect/reconnect pair for each of slots 0 to 3.
	 */
	private static IntentFilter internalIntentFilter() {

		// 注册内部广播接收者
		final IntentFilter internalIntentFilter = new IntentFilter();
		internalIntentFilter.addAction(Constant.BROADCAST_CAMERA);
				
		internalIntentFilter
				.addAction(Constant.BROADCAST_ACTION_SHUTDOWN);
		internalIntentFilter
				.addAction(Constant.BROADCAST_BLUETOOTH_ON);
		internalIntentFilter
				.addAction(Constant.BROADCAST_BLUETOOTH_OFF);

		internalIntentFilter
				.addAction(MyApplication.ACT_DEVICE1_DISCONNECT);
		internalIntentFilter
				.addAction(MyApplication.ACT_DEVICE1_RECONNECT);
		internalIntentFilter
				.addAction(MyApplication.ACT_DEVICE2_DISCONNECT);
		internalIntentFilter
				.addAction(MyApplication.ACT_DEVICE2_RECONNECT);
		internalIntentFilter
				.addAction(MyApplication.ACT_DEVICE3_DISCONNECT);
		internalIntentFilter
				.addAction(MyApplication.ACT_DEVICE3_RECONNECT);
		internalIntentFilter
				.addAction(MyApplication.ACT_DEVICE4_DISCONNECT);
		internalIntentFilter
				.addAction(MyApplication.ACT_DEVICE4_RECONNECT);

		internalIntentFilter
				.addAction(Constant.BROADCAST_EnterDFUMode);

		return internalIntentFilter;

	}

	/**
	 * Fetches the manager and adapter lazily and keeps any already set. It returns false when the
	 * device has no Bluetooth service or adapter; onCreate does not check the result.
	 */
	public final boolean initialize() {

		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Parameter signatures for the reflective lookups: setForeground(boolean),
	 * startForeground(int, Notification) and stopForeground(boolean).
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Chooses between the reflected methods and the SDK-version branch in both foreground helpers;
	 * with its initial value false, the SDK-version branch runs.
	 */
	private boolean mReflectFlg = false;

	/**
	 * Argument arrays that are reused on every reflective call and filled just before each invoke.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Calls a reflected method on this service and only logs access or invocation failures. If the
	 * call fails, the service stays in whatever foreground state it had.
	 */
	private void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			// Should not happen.
			DebugLogger.i(TAG, "Unable to invoke method: " + e);
		} catch (IllegalAccessException e) {
			// Should not happen.
			DebugLogger.i(TAG, "Unable to invoke method: " + e);
		}
	}

	/**
	 * Repeats the reflective lookups on every call, builds an ongoing notification whose tap opens
	 * MainActivity, and then enters the foreground state.
	 */
	private void startForegroundCompat(int id) {
		// If we have the new startForeground API, then use it.
		try {
			mStartForeground = BleProfileService.class.getMethod("startForeground",
					mStartForegroundSignature);
			// We have the new API to stop foreground
			mStopForeground = BleProfileService.class.getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStopForeground = mStartForeground = null;
		}

		try {
			mSetForeground = getClass().getMethod("setForeground",
					mSetForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Newer platforms have no setForeground; startForeground below is used there.
			mSetForeground = null;
		}

		// The id used for this notification is NOTIFICATION_ID (10), which stays apart from the
		// per-slot alarm notifications that use slot ids 0 to 3, so cancelling an alarm never
		// removes it.
		Notification.Builder builder = new Notification.Builder(this);
		// 声明intent类的实例
		Intent intent = new Intent(this, MainActivity.class);

		// 通过PendingIntent类的getActivity方法获取PendingIntent类的实例。
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		builder.setContentIntent(contentIntent);

		builder.setSmallIcon(R.drawable.ic_notification);

		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher));

		// title
		builder.setContentTitle(getResources().getString(R.string.app_name));
		String text = getResources().getString(R.string.notification_taptitle);
		builder.setContentText(text);

		Notification notification = builder.build();

		if (mReflectFlg) {
			if (mStartForeground != null) {
				mStartForegroundArgs[0] = Integer.valueOf(id);
				mStartForegroundArgs[1] = notification;
				invokeMethod(mStartForeground, mStartForegroundArgs);
				return;
			} else {
				// Fall back on the old API.
				mSetForegroundArgs[0] = Boolean.TRUE;
				invokeMethod(mSetForeground, mSetForegroundArgs);
				mNM.notify(id, notification);
			}
		} else {
			// From ECLAIR on, startForeground both posts the notification and marks the service
			// foreground; the older branch needs the separate notify call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				startForeground(id, notification);
			} else {
				// Fall back on the old API.
				mSetForegroundArgs[0] = Boolean.TRUE;
				invokeMethod(mSetForeground, mSetForegroundArgs);
				mNM.notify(id, notification);
			}
		}

	}

	/**
	 * Mirror of startForegroundCompat. stopForeground(true) also removes the ongoing notification.
	 */
	private void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (mReflectFlg) {
			if (mStopForeground != null) {
				mStopForegroundArgs[0] = Boolean.TRUE;
				invokeMethod(mStopForeground, mStopForegroundArgs);
				return;
			} else {
				// Fall back on the old API. Note to cancel BEFORE changing the
				// foreground state, since we could be killed at that point.
				mNM.cancel(id);
				mSetForegroundArgs[0] = Boolean.FALSE;
				invokeMethod(mSetForeground, mSetForegroundArgs);
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				stopForeground(true);
				return;
			} else {
				// Fall back on the old API. Note to cancel BEFORE changing the
				// foreground state, since we could be killed at that point.
				mNM.cancel(id);
				mSetForegroundArgs[0] = Boolean.FALSE;
				invokeMethod(mSetForeground, mSetForegroundArgs);
			}
		}
	}

	/**
	 * The order matters here: the slot arrays and their managers must exist before
	 * addRecordedDevices fills them, and before the RSSI timer, the receivers and the sensor can
	 * deliver work that indexes them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		DebugLogger.i(TAG, "BleProfileService onCreate service");
		initialize();

		// initialize the manager
		mDeviceSelected = -2;
		// A value of -2 means no slot is selected; the searching, connecting, battery and RSSI
		// broadcasts go out only for the selected slot, so none are sent until setSelectIndex
		// runs.
		mContext = this;
		// The static is reset before the per-slot arrays are sized, so all arrays have the same
		// length.
		LINK_DEVICE_MAX = LINK_DEVICES_MAX_NUMBER;

		/* 创建管理对象 */
		bleDeviceManager = new BleDeviceManager[LINK_DEVICE_MAX];
		rssiManager = new RssiManager[LINK_DEVICE_MAX];
		bluetoothGatt = new BluetoothGatt[LINK_DEVICE_MAX];
		localAlarmManager = new LocalAlarmManager[LINK_DEVICE_MAX];
		locationMge = new LocationMge[LINK_DEVICE_MAX];
		lostAddr = new LostRecordData[LINK_DEVICE_MAX];
		// location loop thread
		locationThread = new LocationLooperThread();
		locationThread.start();

		for (int num = 0; num < LINK_DEVICE_MAX; num++) {
			bleDeviceManager[num] = new BleDeviceManager(mContext);
			rssiManager[num] = new RssiManager();
			bluetoothGatt[num] = null;
			rssiManager[num].clearRssiValue();
			// Each alarm manager receives its slot number and a close listener; when that slot's
			// alarm closes, the listener rebroadcasts the find-button state for the slot.
			localAlarmManager[num] = new LocalAlarmManager(mContext, num,
					new LocalAlarmManager.OnAlarmCloseListener() {

						@Override
						public void onListener(int index) {
							onFindButtonBroadCast(index);
						}
					});
			lostAddr[num] = new LostRecordData();

		}

		// 通话状态
		mTelePhoneState = TelephonyManager.CALL_STATE_IDLE;
		//
		setLocalAlarmDialogFlag(false);
		// 加载已保存的设备
		addRecordedDevices();

		// schedule rssi value refresh
		readRssiTimer = new Timer();
		// First tick immediately, then every 3 s.
		readRssiTimer.schedule(new MyReadRssiTask(), 0, READRSSIDELAY);

		TelephonyManager tmgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tmgr != null) {
			// 打开电话状态监听
			tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		// 注册内部广播接收者
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mInternalBroadcastReceiver, internalIntentFilter());

		registerReceiver(systemBroadcastReceive, systemIntentFilter());
		// intall 侦听器
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = new sensorListener();
		// 注册侦听器
		mSensorManager.registerListener(sensor,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); // 获得通知管理器

		// The ongoing notification is shown only when the stored preference is on; that preference
		// defaults to off.
		if (getNotifiEnable()) {
			startForegroundCompat(NOTIFICATION_ID);
		}
		
		safeTimetimer = new Timer();

		// First check after 3 s, then every 50 s. Because the period is under a minute, every
		// minute of the day gets at least one MSG_TIME_OUT, which checkTimeOpen and checkTimeClose
		// need because they match one exact minute.
		safeTimetimer.schedule(new MyTask(), 3000, 5 * 10000);
	}

	/**
	 * Reverse-geocodes one coordinate pair into addrHolder and returns true when the lookup threw
	 * IOException or NullPointerException. The Geocoder call blocks, which is why requestSuccess
	 * calls it on the location thread.
	 */
	private boolean decodeAddrHolder(Double lat, Double lon, AddrHolder addrHolder) {

		boolean isCrash = false;
		StringBuilder str = new StringBuilder("");
		try {
			Geocoder gc = new Geocoder(this, Locale.getDefault());
			List<Address> locationList = gc.getFromLocation(lat, lon, 1);
			if ((locationList != null) && (locationList.size() > 0)) {
				Address address = locationList.get(0);
				int iadd = 0;

				if (address.getFeatureName() != null) {
					++iadd;
					str.append(address.getFeatureName() + " ");
				}
				if (address.getThoroughfare() != null) {
					++iadd;
					str.append(address.getThoroughfare() + " ");
				}
				if (address.getSubLocality() != null) {
					++iadd;
					str.append(address.getSubLocality() + " ");
				}
				if (iadd < 2) {
					for (int i = 0; address.getAddressLine(i) != null; ++i) {
						str.append(address.getAddressLine(i));
					}
				}
			}
		} catch (NullPointerException e2) {
			e2.printStackTrace();
			isCrash = true;
		} catch (IOException e) {
			e.printStackTrace();
			isCrash = true;
		} finally {
			// Set in finally, so addr and subAddr get the same text, whether partial or empty,
			// even when the lookup threw.
			addrHolder.setAddr(new String(str));
			addrHolder.setSubAddr(new String(str));
		}
		return isCrash;

	}

	/**
	 * onDestroy description: free some resources.
	 * 
	 */
	@Override
	public void onDestroy() {

		// Undoes onCreate: foreground state, scan, both timers, the location looper, then each
		// slot's GATT, and finally the receivers, sensor listener, call listener and alarms.
		DebugLogger.i(TAG, "onDestroy");
		super.onDestroy();
		// 停止后台运行Service
		stopForegroundCompat(NOTIFICATION_ID);
		// 停止搜索
		scanLeDevice(false);
		if (readRssiTimer != null) {
			readRssiTimer.cancel();
			readRssiTimer = null;
		}
		if (safeTimetimer != null) {
			safeTimetimer.cancel();
			safeTimetimer = null;
		}
		if (locationThread.getLooperHandler() != null) {
			locationThread.getLooperHandler().getLooper().quit();
		}

		for (int i = 0; i < bleMangerLength(); i++) {
			// Auto-connect is cleared before the disconnect, so if onError runs for it, onError
			// does not restart the reconnect handler.
			setAutoConnect(i, false);
			Disconnect(i);
			CloseGatt(i);
		}

		// The adapter is dropped only after the loop, because Disconnect returns early when it is
		// null.
		mBluetoothAdapter = null;

		// 注销内部广播接收者
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mInternalBroadcastReceiver);
		// 注销系统广播接收者
		unregisterReceiver(systemBroadcastReceive);
		// 注销陀螺仪
		mSensorManager.unregisterListener(sensor);
		// 注销手机状态监听
		TelephonyManager tmgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (tmgr != null) {
			tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		closeAllLocalAlarm();
	}

	/**
	 * Used after a sticky restart: each stored slot gets its attempt count reset and goes through
	 * createButton, which opens GATT for slots still marked disconnected.
	 */
	private void onRestartService() {
		DebugLogger.i(TAG, "onRestartService");
		int idx;
		for (idx = 0; idx < bleMangerLength(); idx++) {
			if (getBleDeviceExist(idx)) {
				DebugLogger.i(TAG, "onRestartService reconnect");
				// ble device auto connect
				setConnectCount(idx, 0);
				createButton(bleDeviceManager[idx]);

			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The system redelivers a START_STICKY service with a null intent after killing it; any
		// other intent carries a button code. The button checks below are independent ifs, and an
		// optional device address is then passed to RevButtonStartService.
		if (intent == null) {
			/*
			 * 断定是服务被系统杀掉时，所做的服务重新启动
			 */
			onRestartService();
		} else {
			/* 硬件按键动作 */
			int param = intent.getIntExtra(Constant.BUTTON_TYPE, Constant.DEFAULT_BUTTON);
			if (param != Constant.DEFAULT_BUTTON) {
				int idx;
				if (param == Constant.AUTOCONNECT_BUTTON) {
					// 刷新设备列表，并连接各个设备
					DebugLogger.i(TAG, "auto connect button");
					// schedule rssi value refresh
					if (readRssiTimer == null) {
						readRssiTimer = new Timer();
						readRssiTimer
								.schedule(new MyReadRssiTask(), 0, READRSSIDELAY);
					}
					for (idx = 0; idx < bleMangerLength(); idx++) {
						if (bleDeviceManager[idx].getBleDeviceExist()
								&& (bleDeviceManager[idx].isConnected() == false)) {
							// Setting the count to RECONNECT_MAX sends these slots through
							// scanning: openGatt refuses them, and a scan result for their address
							// resets the count and posts MSG_RECONNECT_DEVICE.
							setConnectCount(idx, RECONNECT_MAX);

						}
					}

					Message msg = Message.obtain();
					msg.what = MSG_START_BLESCAN;
					mHandler.sendMessage(msg);

				}
				if (param == Constant.CLOSEALARM_BUTTON) {
					// 关闭所有相关提示
					closeAllLocalAlarm();
				}
				if (param == Constant.CLOSESAFEZOON_BUTTON) {
					// 关闭安全区
					for (int i = 0; i < bleDeviceManager.length; i++) {
						closeSafezoon(i);
					}
				}
				
				if (param == Constant.OPENSAFEZOON_BUTTON) {
					// 按当前WiFi和时间设置刷新安全区
					for (int i = 0; i < bleDeviceManager.length; i++) {
						// A Wi-Fi safe zone wins, then the time window; only when neither applies
						// are the normal alert writes queued.
						if (getWiFiSafezoon(i)) {
							openSafezoon(i);
						} else if (!getTimeSafezoon(i)) {
							closeSafezoon(i);
						} else {
							openSafezoon(i);
						}
					}}

				String deviceAddress = intent.getStringExtra(Constant.devAddress);
				if (deviceAddress != null) {
					// 对不同设备，关闭相应的提醒和防狼
					RevButtonStartService(deviceAddress, param);
				}
			}
		}

		// START_STICKY asks the system to restart the service after it is killed, with a null
		// intent, which leads to onRestartService.
		return START_STICKY;
	}

	/**
	 * mPhoneStateListener description:listen call state.
	 * 
	 */

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		// mTelePhoneState gates openLocalNotice, openLocalAlarm and requestLocation, which act
		// only while it is IDLE; a ringing call also silences every alarm.
		public void onCallStateChanged(int state, String incomingNumber) {

			DebugLogger.d(TAG, "onCallStateChanged: State - " + state);
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				// 在电话状态下，系统取消提醒。
				closeAllLocalAlarm();
				mTelePhoneState = TelephonyManager.CALL_STATE_RINGING;
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				mTelePhoneState = TelephonyManager.CALL_STATE_OFFHOOK;
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				mTelePhoneState = TelephonyManager.CALL_STATE_IDLE;
			}
		}
	};

	// interface for client to interact with the service.
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Bound in-process clients get the service object itself and call its public methods directly.
	 */
	public class LocalBinder extends Binder {
		public BleProfileService getService() {
			return BleProfileService.this;
		}
	}

	/**
	 * onBind description: One client bound to the service.
	 * 
	 * @param intent
	 */
	@Override
	public IBinder onBind(Intent intent) {

		DebugLogger.i(TAG, "onBind");

		return mBinder;
	}

	/**
	 * onUnbind description: All clients have unbound with unbindService()
	 * 
	 * @param intent
	 * @return true -- onRebind can be called next. false -- onRebind never be
	 *         called.
	 */

	@Override
	public boolean onUnbind(Intent intent) {

		DebugLogger.i(TAG, "onUnbind");

		return true; // Allows onRebind()
	}

	/**
	 * onRebind description: New clients bind to a service, when onBind() has
	 * previously been called.
	 * 
	 * @param intent
	 */

	@Override
	public void onRebind(Intent intent) {

		DebugLogger.i(TAG, "onRebind");
	}

	/**
	 * RevButtonStartService description: 响应按键类型对指定设备的操作。
	 * 
	 * @param deviceAddr
	 *            要操作的设备
	 * @param command
	 *            按键类型
	 * 
	 */
	private void RevButtonStartService(String deviceAddr, int command) {

		// Only CLOSECAMERA_BUTTON has an effect here. The two index checks drop unknown addresses,
		// whether the index is -1 or past the array.
		int i = getBleDeviceIndex(deviceAddr);
		if(i==-1)
		{
			return;
		}
		if (i >= bleMangerLength()) {
			return;
		}
		switch (command) {

		case Constant.CLOSECAMERA_BUTTON:
			// Turns camera mode off for this device.
			setCameraOpen(i, false);
			break;
		default:
			break;
		}
	}

	public void createButton(BleConnStateData mBleConnStateData) {

		// Adds an unknown tag to the first free slot (the index minus the array length) and
		// persists it with the product name read from the database; a stored tag skips that step.
		// Either way GATT is then opened if the slot is disconnected. With every slot full the
		// index is -1 and nothing happens.
		int i = getBleDeviceIndex(mBleConnStateData.getAddress());
		if(i==-1)
		{
			return;
		}
		BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(
				mContext);
		String productName = mDBManger.queryProductName(mBleConnStateData
				.getAddress());
		mDBManger.closeDB();
		if (i >= bleMangerLength()) {
			i = i - bleMangerLength();
			BluetoothDevice bluetoothDevice = mBluetoothAdapter
					.getRemoteDevice(mBleConnStateData.getAddress());
			// record ble devices' address to list.
			bleDeviceManager[i].setBleDevice(bluetoothDevice);
			bleDeviceManager[i].setName(mBleConnStateData.getName());
			bleDeviceManager[i].setProductName(productName);
			saveDevice(mBleConnStateData, productName);
		}

		DebugLogger.d(TAG, "onStartCommand CREATE_BUTTON");
		if (getConnState(i) == Constant.STATE_DISCONNECTED) {
			DebugLogger.d(TAG, "onStartCommand CREATE_BUTTON openGatt(i)");
			openGatt(i);
		}
	}

	public void connectAddr(int idx) {
		// Takes a slot index; openGatt's own guards (auto-connect flag, Bluetooth off, attempt
		// count) may still refuse the request.
		if (getConnState(idx) == Constant.STATE_DISCONNECTED) {
			openGatt(idx);
		}
	}

	/*
	 * 长按开关机按钮
	 */
	private void powerButton(String deviceAddr) {
		// Toggles the link of a stored tag. A disconnected slot is connected; any other state is
		// torn down with auto-connect cleared first so no reconnect follows, and the UI is told
		// the tag is disconnected.
		int i = getBleDeviceIndex(deviceAddr);
		if(i==-1)
		{
			return;
		}
		if (i >= bleMangerLength()) {
			return;
		}
		if ((i < bleMangerLength()) && (i != -1)) {
			closeLocalAlarm(i);
			if (getConnState(i) == Constant.STATE_DISCONNECTED) {
				openGatt(i);
			} else {
				setAutoConnect(i, false);
				onDoDisconnected(i);
				onDeviceDisconnected(i);
			}
		}

	}

	/*
	 * 判断设备是否在提示状态
	 */
	public boolean isAlarmFlag(String deviceAddr) {
		// True only while this phone is ringing for a stored tag; the tag's remote alarm state is
		// not considered.
		int i = getBleDeviceIndex(deviceAddr);
		if(i==-1)
		{
			return false;
		}
		boolean flag = false;
		if ((i < bleMangerLength()) && (i != -1)) {
			flag = getLocalAlarm(i);
		}
		return flag;
	}

	/*
	 * 响应查找按钮长按操作
	 */

	public void targetAlarmButton(String deviceAddr) {

		// A ringing phone alarm is silenced first. Otherwise setRemoteAlarm(CONVERT_SETFLAG)
		// toggles the remote flag, and its return value decides whether the open or the close byte
		// is written to the tag.
		int i = getBleDeviceIndex(deviceAddr);
		if(i==-1)
		{
			return;
		}
		if (i >= bleMangerLength()) {
			return;
		}
		if ((i < bleMangerLength()) && (i != -1)) {
			if (getLocalAlarm(i)) {
				closeLocalAlarm(i);
			} else {
				if (setRemoteAlarm(i, LocalAlarmManager.CONVERT_SETFLAG)) {
					// 开启远程
					openRtrivrAlarm(i);
				} else {
					// 关闭远程
					closeRtrivrAlarm(i);
				}
			}
			onFindButtonBroadCast(i);
		}
	}

	/**
	 * bleMangerLength description: check capability list.
	 * 
	 */
	public int bleMangerLength() {
		// Returns -1 before onCreate sizes the arrays, so loops bounded by it run zero times and
		// index checks against it reject every slot.
		if (bleDeviceManager == null) {
			return -1;
		}
		return this.bleDeviceManager.length;
	}

	/**
	 * setName description: set name for ble device by user.
	 * 
	 */
	public void setName(BleConnStateData mBleConnStateData, String name) {

		// Renames stored tags only; an unknown address's index lies past the array and fails the
		// check. The whole slot record is written back.
		int i = getBleDeviceIndex(mBleConnStateData.getAddress());
		if ((i < bleMangerLength()) && (i != -1)) {
			bleDeviceManager[i].setName(name);
			BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(
					mContext);
			mDBManger.updateDevRecord(bleDeviceManager[i]);
			mDBManger.closeDB();
		}
	}
	
	public void setName(int index, String name) {

		
		if ((index < bleMangerLength()) && (index != -1)) {
			bleDeviceManager[index].setName(name);
			BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(
					mContext);
			mDBManger.updateDevRecord(bleDeviceManager[index]);
			mDBManger.closeDB();
		}
	}

	private boolean getNotifiEnable() {
		// 定义SharedPreferences对象
		SharedPreferences sharedPreferences = getSharedPreferences(Constant.SZEUREKA_BLEInstall, 0);
		// 获取数据
		return sharedPreferences.getBoolean(Constant.SZEUREKA_NOTIFI, false);
	}
	
	/**
	 * setSettingsValue description: set rtrivr settings for ble device by
	 * user.
	 * 
	 */
	public void setSettingsValue(int index,
			BleSettingsRecordData bleSettingsRecordData) {

		// Caches the settings on the slot and writes them to the database. Their tag-notification
		// flag is also copied into the shared preference that controls the ongoing notification,
		// so one tag's setting turns the foreground notification on or off for the whole service.
		if (index >= bleMangerLength() || index < 0) {
			return;
		}
		bleDeviceManager[index].setSettingsValue(bleSettingsRecordData);
		BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(
				mContext);

		mDBmanager.writeSettingsData(bleSettingsRecordData);

		mDBmanager.closeDB();

		// 设置是否显示notifi
		boolean isPromptOpen = bleSettingsRecordData.getRtrivrNotification();
		SharedPreferences sharedPreferences = getSharedPreferences(Constant.SZEUREKA_BLEInstall, 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(Constant.SZEUREKA_NOTIFI, isPromptOpen);
		//提交修改
		editor.commit();
		
		if (!isPromptOpen) {
			stopForegroundCompat(NOTIFICATION_ID);
		} else {
			startForegroundCompat(NOTIFICATION_ID);
		}
	}
	
	/**
	 * Set by the UI. RSSI reads and RSSI broadcasts happen only while it is true.
	 */
	public void setCurrActivity(boolean flag)
	{
		mCurrActivity = flag;
	}

	// /CHECK TARGET DEVICE INDEX
	public void setSelectIndex(int index) {
		// Selecting a slot also starts connecting it if it is disconnected.
		if (index >= bleMangerLength() || index == -1) {
			return;
		}
		mDeviceSelected = index;
		if (getConnState(index) == Constant.STATE_DISCONNECTED) {
			openGatt(index);
	
		}
	}

	/**
	 * getFirmwareVersion description: get firmware version number.
	 * 
	 * @param index
	 *            index of ble devices
	 * 
	 */
	public int getFirmwareVersion(int index) {

		if (index >= bleMangerLength() || index < 0) {
			return -1;
		}
		return bleDeviceManager[index].getVersionInfo();
	}

	public void setLostAddr(int index, LostRecordData lostAddress) {
		if (index >= bleMangerLength() || index < 0) {
			return;
		}
		lostAddr[index] = lostAddress;
	}

	public LostRecordData getLostAddr(int index) {
		if (index >= bleMangerLength() || index == -1) {
			return null;
		}
		return lostAddr[index];
	}

	/**
	 * Returns 1 when either the tag's remote alarm or the phone's local alarm is active, otherwise
	 * 0; onFindButtonBroadCast stores this on the slot.
	 */
	public int getFindLogoState(int index) {
		if (index >= bleMangerLength() || index == -1) {
			return 0;
		}
		if (getRemoteAlarm(index) || getLocalAlarm(index)) {
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * setConnectedTime description:set timestamp into bleDeviceManager.
	 * 
	 * @param index
	 *            里面设备id
	 * 
	 */
	private void setConnectedTime(int index) {
		if (index >= bleMangerLength() || index < 0) {
			return;
		}
		// Timestamps are stored in whole seconds since the epoch.
		bleDeviceManager[index].setTimeStamp(System.currentTimeMillis() / 1000);
	}

	private long getConnectedTime(int index) {
		if (index >= bleMangerLength() || index < 0) {
			return 0;
		}
		return bleDeviceManager[index].getTimeStamp();
	}

	private void setDisconnecttimeStamp(int index) {
		if (index >= bleMangerLength() || index < 0) {
			return;
		}
		bleDeviceManager[index].setDisconnecttimeStamp(System
				.currentTimeMillis() / 1000);
	}

	private long getDisconnecttimeStamp(int index) {
		if (index >= bleMangerLength() || index < 0) {
			return 0;
		}
		return bleDeviceManager[index].getDisconnecttimeStamp();
	}

	private void setConnectCount(int index, int value) {
		bleDeviceManager[index].setConnectCount(value);
	}

	private int getConnectCount(int index) {
		if (index >= bleMangerLength() || index < 0) {
			return -1;
		}
		return bleDeviceManager[index].getConnectCount();

	}

	private void incConnectCount(int index) {
		if (index >= bleMangerLength() || index < 0) {
			return;
		}
		bleDeviceManager[index].incConnectCount();

	}

	private void setRecharge(int index, boolean flag) {
		bleDeviceManager[index].setRecharge(flag);
	}

	public boolean isRecharge(int index) {

		if (index >= bleMangerLength() || index < 0) {
			return false;
		}
		return bleDeviceManager[index].isRecharge();
	}

	public boolean isRechargeNotifi(int index) {
		if (index >= bleMangerLength() || index < 0) {
			return false;
		}
		return bleDeviceManager[index].isRechargeNotifi();
	}

	private void setBattaryValue(int index, int value) {
		bleDeviceManager[index].setBatteryPercent(value);
	}

	/**
	 * getBattaryPercent description: get ble battary value by some device
	 * index.
	 * 
	 * @param index
	 *            id of ble devices
	 * 
	 */
	public int getBattaryPercent(int index) {
		if (index >= bleMangerLength() || index == -1) {
			return 0;
		}
		return bleDeviceManager[index].getBatteryPercent();
	}

	public int getBatteryType(int index) {
		if (index >= bleMangerLength() || index == -1) {
			return 0;
		}
		// Returns 1 only when the stored product name equals ORBIT_WALLET_NAME exactly, otherwise
		// 0.
		if (bleDeviceManager[index].getProductName().equals(BleDeviceManager.ORBIT_WALLET_NAME))
			return 1;
		else
			return 0;
	}

	public int getRSSIValue(int index) {
		if (index >= bleMangerLength() || index == -1) {
			return RSSI_DEFAULT_VALUE;
		}
		// Returns the mapped display value produced by getNewRSSIValue, not raw dBm.
		return rssiManager[index].newRSSIBack;
	}

	private void setDFUing(int index, boolean flag) {

		bleDeviceManager[index].setDFUing(flag);
	}

	private boolean isDFUing(int index) {

		return bleDeviceManager[index].isDFUing();
	}

	public boolean isCandfu(int index) {

		if (index >= bleMangerLength() || index < 0) {
			return false;
		}
		return bleDeviceManager[index].isCandfu();
	}

	public void setCandfu(int index, boolean flag) {
		if (index >= bleMangerLength() || index < 0) {
			return;
		}
		bleDeviceManager[index].setCandfu(flag);
	}

	public void setRtrivrSettingsEnable(int index, boolean enable) {

		if ((index < bleMangerLength()) && (index != -1)) {
			bleDeviceManager[index].setSettingsEnable(enable);
		}
	}

	public boolean getRtrivrSettingsEnable(int index) {

		if (index >= bleMangerLength() || index == -1) {
			return false;
		}
		return bleDeviceManager[index].getSettingsEnable();
	}

	public int getRtrivrSettingsValue(int index) {

		if (index >= bleMangerLength() || index == -1) {
			return 0;
		}
		return bleDeviceManager[index].getRtrivrSettings();
	}

	private void setCameraOpen(int index, boolean value) {

		if (index < 0 || index >= bleDeviceManager.length) {
			return;
		}
		bleDeviceManager[index].setCameraOpen(value);
	}

	/**
	 * onDeviceConnected description:interface of display ble connection state.
	 * send broadcast message.
	 * 
	 * @param index
	 *            id of ble devices
	 * 
	 */
	private void onDeviceConnected(int index) {
		// Unlike the searching and connecting broadcasts, this one is sent for every slot whether
		// or not it is selected.
		setConnState(index, Constant.STATE_CONNECTED);
		final Intent broadcast = new Intent(
				Constant.BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);

	}

	/**
	 * onDeviceSearching description:interface of display ble connection state.
	 * send broadcast message.
	 * 
	 * @param index
	 *            id of ble devices
	 */

	private void onDeviceSearching(int index) {
		setConnState(index, Constant.STATE_SEARCHING);
		if (mDeviceSelected != -2) {
			if (index == mDeviceSelected)
			{
				
				final Intent broadcast = new Intent(
						Constant.BROADCAST_CONNECTION_STATE);
				broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(
						broadcast);
			}
		}
	}

	/**
	 * onDeviceConnecting description:interface of display ble connection state.
	 * send broadcast message.
	 * 
	 * @param index
	 *            id of ble devices
	 */
	private void onDeviceConnecting(int index) {
		setConnState(index, Constant.STATE_CONNECTING);
		//
		if (mDeviceSelected != -2) {
			if (index == mDeviceSelected) {
				final Intent broadcast = new Intent(
						Constant.BROADCAST_CONNECTION_STATE);
				broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(
						broadcast);
			}
		}
	}

	/**
	 * onDeviceDisconnected description:interface of display ble disconnection
	 * state. send broadcast message.
	 * 
	 * @param index
	 *            id of ble devices
	 * 
	 */
	private void onDeviceDisconnected(int index) {

		setConnState(index, Constant.STATE_DISCONNECTED);
		final Intent broadcast = new Intent(
				Constant.BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		
	}

	/**
	 * onDoConnected description:interface of do something after ble connected.
	 * 
	 * @param index
	 *            id of ble devices
	 * 
	 */
	private void onDoConnected(int index) {
		// Runs once the product-id write succeeds. It clears the lost record so the next drop
		// records a fresh one, stamps the connect time, may start the connection notice, applies
		// the distance level, and enables battery notifications; the descriptor write for those
		// starts the settings and version chain in onDescriptorWrite. The scan request at the end
		// keeps searching while any other stored tag is still disconnected.
		lostAddr[index].clear();
		setConnectedTime(index);

		// 开启通知
		openLocalNotice(index);

		upDateZoonLevel(index);
		 battaryNotificationEnable(index);
		//
		bleDeviceManager[index].setReadBattery(0);
		// 复位重连次数
		setConnectCount(index, 0);

		Message msg = Message.obtain();
		msg.what = MSG_START_BLESCAN;
		mHandler.sendMessage(msg);
	}

	/**
	 * onDoDisconnected description:interface of do something after ble
	 * disconnected.
	 * 
	 * @param index
	 *            id of ble devices
	 * 
	 */
	private void onDoDisconnected(int index) {

		DebugLogger.i(TAG,"onDoDisconnected");
		// Local teardown only: it sends no broadcast and saves no lost record, so callers that
		// need the UI updated call onDeviceDisconnected themselves.
		setRtrivrSettingsEnable(index, false);
		Disconnect(index);

		CloseGatt(index);
		// 清楚接收到的RSSI值
		rssiManager[index].clearRssiValue();

		// battery 初始化
		resetReadBattery(index);
		removeRxValue(index);

	}

	/**
	 * onFindButtonBroadCast description:send find button state broadcast.
	 */
	private void onFindButtonBroadCast(int index) {
		// The flag is refreshed on the slot before the broadcast, so receivers that read the slot
		// see the new state.
		bleDeviceManager[index].setAlarmFlag(getFindLogoState(index));
		final Intent broadcast = new Intent(
				Constant.BROADCAST_FINDBUTTON_STATE);
		broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		
	}

	private void onCameraButtonBroadCast() {
		// Sent with sendBroadcast, so it reaches receivers outside the local broadcast manager,
		// unlike the other notifications here.
		DebugLogger.d(TAG, "onCameraButtonBroadCast");
		Intent broad = new Intent();
		broad.setAction(Constant.BROADCAST_RTRIVR_CAMERA_CAPTURE);
		sendBroadcast(broad);

	}

	/**
	 * setAutoConnect description: enable auto connectting. 对需要自动连接设置此值为true，
	 * 如果需要释放资源，则应当设置为false，以免频繁扫描设备
	 * 
	 * @param index
	 *            id of ble devices
	 * @param enable
	 *            true and false
	 */
	private void setAutoConnect(int index, boolean enable) {

		bleDeviceManager[index].setAutoConnect(enable);
	}

	/**
	 * getAutoConnect description: get auto state.
	 * 
	 * @param index
	 *            id of ble devices
	 * 
	 */
	public boolean getAutoConnect(int index) {

		if (index >= bleMangerLength() || index < 0) {
			return false;
		}
		return bleDeviceManager[index].getAutoConnect();
	}

	private boolean getBleDeviceExist(int index) {
		return bleDeviceManager[index].getBleDeviceExist();
	}

	private boolean getRemoteAlarm(int index) {
		return localAlarmManager[index].getRemoteAlarm();
	}

	private boolean setRemoteAlarm(int index, int flag) {
		return localAlarmManager[index].setRemoteAlarm(flag);
	}

	private boolean getLocalAlarm(int index) {
		return localAlarmManager[index].getLocalAlarm();
	}

	/* wifi提醒区 */
	private boolean getRemindWiFi(int index) {
		// Compares the current SSID with the stored remind SSID exactly; an empty stored value
		// means the feature is off. WifiInfo.getSSID returns the name in double quotes when it is
		// valid UTF-8, so a stored value only matches if it has the same form.
		boolean ret = false;

		BleSettingsRecordData settingsRecordData = bleDeviceManager[index]
				.getSettingsValue();
		DebugLogger.d("getRemind", "remind zoon: "
				+ settingsRecordData.getRemind_wifi());
		if (!"".equals(settingsRecordData.getRemind_wifi())) {
			WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (mWifi.isWifiEnabled()) {
				final WifiInfo wifiInfo = mWifi.getConnectionInfo();
				String ssid = wifiInfo.getSSID();
				DebugLogger.d("getRemind_wifi", "ssid: " + ssid);
				if (null != ssid) {
					if (ssid.equals(settingsRecordData.getRemind_wifi())) {
						ret = true;
					}
				}
			}
		}

		return ret;
	}

	/* WiFi防狼区 */
	private boolean getWiFiSafezoon(int index) {
		// Same exact-match test as getRemindWiFi, but against the stored safe-zone SSID; Wi-Fi
		// switched off counts as outside the zone.
		boolean ret = false;
		BleSettingsRecordData settingsRecordData = bleDeviceManager[index]
				.getSettingsValue();
		DebugLogger.d("getSafezoon", "safe zoon: "
				+ settingsRecordData.getSafezoon_wifi());
		if (!"".equals(settingsRecordData.getSafezoon_wifi())) {
			WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (mWifi.isWifiEnabled()) {
				final WifiInfo wifiInfo = mWifi.getConnectionInfo();
				String ssid = wifiInfo.getSSID();
				DebugLogger.d("getSafezoon", "ssid: " + ssid);
				if (null != ssid) {
					if (ssid.equals(settingsRecordData.getSafezoon_wifi())) {
						ret = true;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * openLocalNotice description: start the connection notice when outside
	 * the safe zones.
	 */
	private void openLocalNotice(int index) {
		// Nothing happens during a call or inside either safe zone. Otherwise the notice is played
		// on a new thread.
		if (mTelePhoneState == TelephonyManager.CALL_STATE_IDLE) {
			// 离开wifi区，打开提醒
			if (getWiFiSafezoon(index) || getTimeSafezoon(index)) {
				// Do NOTHING
			} else {
				Thread openLocalNoticeThread = new Thread(
						new LocalNotificationThread(index));
				openLocalNoticeThread.start();
			}
		}
	}

	class LocalNotificationThread implements Runnable {

		/**
		 * Captures the slot's settings when it is constructed, on the caller's thread. run then
		 * closes any running alarm before playing the notice.
		 */
		public LocalNotificationThread(int index) {
			this.index = index;
			mRecordData = bleDeviceManager[index].getSettingsValue();
		}

		@Override
		public void run() {
			// close existed alarm
			closeLocalAlarm(index);

			// start new alarm
			localAlarmManager[index].onNotiAlarm(mRecordData
					.isRtrivrNotification());

			onFindButtonBroadCast(index);
		}

		private BleSettingsRecordData mRecordData;
		private int index;

	}

	/**
	 * openLocalAlarm description: open local alarm.
	 * 
	 * @param type
	 *            alarm type
	 */
	private void openLocalAlarm(int index, int type) {
		// FIND_ALARM uses the mobile sound, notification and vibration settings; every other type
		// plays the disconnect alarm. Both post a notification with the slot index as its id and
		// rebroadcast the button state. Nothing happens during a call.
		if (mTelePhoneState == TelephonyManager.CALL_STATE_IDLE) {
			BleSettingsRecordData mRecordData = bleDeviceManager[index]
					.getSettingsValue();
			if (type == LocalAlarmManager.FIND_ALARM) {
				localAlarmManager[index].openAlarm(
						mRecordData.getMobileAlarmSrc(),
						mRecordData.isMobileNotification(),
						mRecordData.isMobileVibrator());
			} else {
				DebugLogger.i(TAG, "onDisconnectAlarm");
				localAlarmManager[index].onDisconnectAlarm(
						mRecordData.getMobileAlarmSrc(),
						mRecordData.isRtrivrNotification());
			}
			// notifi
			createNotifi(index, type, bleDeviceManager[index]);
			onFindButtonBroadCast(index);
		}
	}

	/**
	 * closeLocalAlarm description: close local alarm.
	 * 
	 * @param index
	 *            id of ble devices
	 */
	private void closeLocalAlarm(int index) {

		// Cancels the notification whose id is the slot index; the ongoing notification uses
		// another id and stays.
		localAlarmManager[index].closeLocalAlarm();
		onFindButtonBroadCast(index);
		if (mNM != null) {
			mNM.cancel(index);
		}
	}

	/**
	 * closeAllLocalAlarm description: close local alarm all.
	 */
	public void closeAllLocalAlarm() {
		int idx;

		for (idx = 0; idx < localAlarmManager.length; idx++) {
			closeLocalAlarm(idx);
		}
	}

	/**
	 * onDecodeRXValue description: decode ble battary value.
	 * 
	 * @param index
	 *            the device id
	 * @param uuid
	 *            notify UUID
	 * @param value
	 *            notify value.
	 */
	private void onDecodeRXValue(int index, UUID uuid, int value) {

		// The checks below run in order and the first match wins, so exact 0x80 and 0x40 are taken
		// before the bit tests that would also match them.
		if (uuid.equals(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {

			if (value == 0xFF) {
				// do nothing
				DebugLogger.i("onDecodeRXValue", "no read battary");
			} else if (value == 0x80) {
				DebugLogger.i("onDecodeRXValue",
						"new profile localAlarm open/close");
				// With camera mode on, a tag press requests a photo capture instead of raising the
				// phone alarm.
				if (getLocalAlarm(index)) {
					closeLocalAlarm(index);
				} else {
					if (bleDeviceManager[index].isCameraOpen() == false) {
						if (getLocalAlarm(index)) {
							closeLocalAlarm(index);
						} else {
							// 找手机响应操作
							openLocalAlarm(index, LocalAlarmManager.FIND_ALARM);
						}
					} else {
						onCameraButtonBroadCast();
					}
				}
			} else if (value == 0x40) {
				DebugLogger.i("onDecodeRXValue",
						"new profile RtrivrAlarm close state");
				setRemoteAlarm(index, LocalAlarmManager.CLEAR_SETFLAG);
				onFindButtonBroadCast(index);
			} else if ((value < 37) && ((value & 0xC0) == 0)) {
				// Battary 大于等于37%
				DebugLogger.i("onDecodeRXValue",
						"new profile Battary value >= 37%");
				// Example: 20 (0x14) has both top bits clear and is under 37, so the stored
				// percent is 20 + 37 = 57.
				setBattaryValue(index, value + 37);

				onBatteryValueReceived(index);
			} else if ((value >= 0xC0) && (value <= 0xE4)) {
				// Battary 小于37%
				DebugLogger.i("onDecodeRXValue",
						"new profile Battary value < 37%");
				// Example: 0xC5 lies in 0xC0..0xE4, so the percent is 0xC5 & 0x3F = 5; the top of
				// the range, 0xE4, gives 36.
				setBattaryValue(index, value & 0x3F);
				onBatteryValueReceived(index);
			} else if ((value & 0x80) == 0x80) {
				DebugLogger.i("onDecodeRXValue",
						"old profile localalarm open/close");
				// Any other value with bit 0x80 set, such as 0x90, toggles the local alarm in the
				// same way as an exact 0x80.
				if (getLocalAlarm(index)) {
					closeLocalAlarm(index);
				} else {
					if (bleDeviceManager[index].isCameraOpen() == false) {
						if (getLocalAlarm(index)) {
							closeLocalAlarm(index);
						} else {
							// 找手机响应操作
							openLocalAlarm(index, LocalAlarmManager.FIND_ALARM);
						}
					} else {
						onCameraButtonBroadCast();
					}
				}
			} else if ((value & 0x40) == 0x40) {
				DebugLogger.i("onDecodeRXValue",
						"old profile Rtrivralarm close state");
				// Values with bit 0x40 set but not 0x80, such as 0x50, clear the remote alarm
				// flag.
				setRemoteAlarm(index, LocalAlarmManager.CLEAR_SETFLAG);
				onFindButtonBroadCast(index);
			} else {
				// Battary
				DebugLogger.i("onDecodeRXValue", "old profile Rtrivralarm");
				// Only values 37 to 63 get this far (top bits clear and at least 37); for example,
				// 50 gives (50 & 0x3F) + 37 = 87.
				setBattaryValue(index, (value & 0x3F) + 37);
				onBatteryValueReceived(index);
			}
		} else if (uuid.equals(Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID)) {
			DebugLogger.i(TAG, "battery recharge flag");
			// Only bit 0x04 of the settings byte is used here, as the charging flag.
			setRecharge(index, (value & 0x04) == 0x04);

			onBatteryValueReceived(index);
		}
	}

	/**
	 * DecodeRSSI description: decode RSSI value for ble device.
	 * 
	 * @param index
	 *            the device id
	 * @param value
	 *            rssi value
	 */
	private void DecodeRSSI(int index, int value) {
		// Readings that arrive while the slot is not fully connected are dropped.
		if (getConnState(index) == Constant.STATE_CONNECTED) {
			DecodeConnectedDevRSSI(index, value);
		}
	}

	private void DecodeConnectedDevRSSI(int index, int value) {
		/* 计算过程（返回值去掉小数点，采用四舍五入方法处理） */
		if (rssiManager[index].lastRssi == RSSI_DEFAULT_VALUE) { // 起步值，给一初始值
			rssiManager[index].lastRssi = value;
		} else {
			// After the first reading seeds lastRssi, readings fill a three-place buffer. When the
			// third arrives the index wraps, and lastRssi becomes the rounded mean of itself and
			// the strongest buffered value. Example: lastRssi -70 and buffer -72, -65, -80 give
			// (-70 + -65 + 1) / 2 = -67.
			rssiManager[index].rssiBuffer[rssiManager[index].rssiindex++] = value;
			if (rssiManager[index].rssiindex >= RSSI_AVERAGE_MAX) {
				rssiManager[index].rssiindex = 0;
				rssiManager[index].lastRssi = (rssiManager[index].lastRssi + getMaxRssiValue(rssiManager[index].rssiBuffer,
						RSSI_AVERAGE_MAX) + 1) / 2;
			}
		}
		// The mapped value is recomputed and broadcast on every reading, but it only changes when
		// lastRssi does: at seeding and then on every third reading.
		rssiManager[index].newRSSIBack = getNewRSSIValue(rssiManager[index].lastRssi);
		onRSSIValueReceived(index, rssiManager[index].newRSSIBack);
	}

	private void onBatteryValueReceived(int index) {
		if (mDeviceSelected != -2) {
			if (index == mDeviceSelected) {
				final Intent broadcast = new Intent(
						Constant.BROADCAST_BATTERY_LEVEL);
				broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT,
						bleDeviceManager[index]);
				LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
			}
		}
	}

	// 原始返回值，判断RSSI
	@SuppressWarnings("unused")
	private int getNewRSSIValue(int value) {
		// Maps dBm onto a display scale in 5 dB bands, two points per dB below -60. Examples: -50
		// or stronger gives 99, -55 gives 95, -62 gives (3) * 2 + 80 = 86, and -72 gives (3) * 2 +
		// 60 = 66.
		int newValue;
		if (value >= -50) {
			newValue = 99;
		} else if (value > -60) {
			newValue = value + 150;
		} else if (value > -65) {
			newValue = (value + 65) * 2 + 80;
		} else if (value > -70) {
			newValue = (value + 70) * 2 + 70;
		} else if (value > -75) {
			newValue = (value + 75) * 2 + 60;
		} else if (value > -80) {
			newValue = (value + 80) * 2 + 50;
		} else if (value > -85) {
			newValue = (value + 85) * 2 + 40;
		} else if (value > -90) {
			newValue = (value + 90) * 2 + 30;
		} else if (value > -95) {
			newValue = (value + 95) * 2 + 20;
		} else if (value > -100) {
			newValue = (value + 100) * 2 + 0;
		} else {
			newValue = value + 110;
		}
		return newValue;
	}

	public void upDateZoonLevel(int index) {
		BleSettingsRecordData mRecordData = bleDeviceManager[index]
				.getSettingsValue();
		// Takes the level from the slot's cached settings and stores it on the slot's RSSI
		// manager.
		upDateZoonLevel(index, mRecordData.getAntilostLevel());

	}

	public void upDateZoonLevel(int index, int zoonLevel) {
		rssiManager[index].setZoonLevel = zoonLevel; // 用于标记距离提示的范围

	}

	public void upDateZoonLevel(String deviceAddr, int zoonLevel) {
		int idx = getBleDeviceIndex(deviceAddr);
		if (idx >= bleMangerLength() || idx < 0) {
			return;
		}
		rssiManager[idx].setZoonLevel = zoonLevel;
	}

	private void onRSSIValueReceived(int index, int value) {
		// RSSI updates reach the UI only for the selected slot and only while mCurrActivity is
		// true.
		if (mDeviceSelected != -2 && mCurrActivity) {
			if (index == mDeviceSelected) {
				final Intent broadcast = new Intent(
						Constant.BROADCAST_RSSI_VALUE);
				broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
				broadcast.putExtra(Constant.EXTRA_RSSI_VALUE, value);
				LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
			}
		}
	}

	public int getBleDeviceIndex(BluetoothDevice device) {

		return getBleDeviceIndex(device.getAddress());
	}

	private int getGattDeviceIndex(BluetoothDevice device) {
		// Maps unknown devices, whose index is -1 or past the array, to -1.
		int idx = getBleDeviceIndex(device.getAddress());
		if ((idx < 0) || (idx >= bleMangerLength())) {
			return -1;
		}
		return idx;
	}

	private void setReadyDFU(int index) {

		// Writes BOOTLOADER_DFU_START to the product characteristic without response.
		// writeCharaValue returns false and writes nothing when the slot has no GATT or no such
		// characteristic.
		writeCharaValue(index, bleDeviceManager[index].getProductChara(),
				BOOTLOADER_DFU_START);

	}

	public int getConnState(int index) {

		if (index >= bleMangerLength() || index < 0) {
			return 0;
		}
		return bleDeviceManager[index].getConnState();
	}

	private void setConnState(int index, int state) {
		// Any state other than CONNECTED drops the discovered characteristics and the
		// per-connection flags (DFU offer, recharge), so they have to be rediscovered after each
		// reconnect; until then, writes that check for a null characteristic do nothing.
		bleDeviceManager[index].setConnState(state);
		if (state != Constant.STATE_CONNECTED) {
			bleDeviceManager[index].setversionChara(null);
			bleDeviceManager[index].setCandfu(false);
			bleDeviceManager[index].setRecharge(false);
			bleDeviceManager[index].setRechargeNotifi(false);
			bleDeviceManager[index].resetChara();
		}
	}

	/**
	 * openGatt description: get ble devices and call back function,connect it
	 * and discover profile.
	 * 
	 * @param index
	 *            id of ble devices
	 * 
	 */
	private boolean openGatt(int index) {
		// Worked example with RECONNECT_MAX 2: each attempt that passes the guards raises the
		// count before connecting, so after two attempts from 0 the next call stops the reconnect
		// handler and requests a scan instead. The count therefore counts attempts started, not
		// failures.
		if (index >= bleMangerLength() || index < 0) {
			return false;
		}
		// An auto-connect flag that is already set is treated as an attempt in progress, and no
		// second GATT connection is started. onError keeps it so that the reconnect handler runs
		// again; deleteDevice and the DISCONNECT broadcasts that handler sends clear it.
		if (getAutoConnect(index) == true) {
			return false;
		}
		if (isBleEnabled()  == false) {
			return false;
		}
		if (getConnectCount(index) >= RECONNECT_MAX) {
			MyApplication.getInstance().stopSimpleReconnectHandler(index);
			
			Message msg = Message.obtain();
			msg.what = MSG_START_BLESCAN;
			mHandler.sendMessage(msg);
			
			return false;
		}
		String deviceAddr = bleDeviceManager[index].getAddress();
		if (deviceAddr != null) {
			BluetoothDevice btdevice = mBluetoothAdapter
					.getRemoteDevice(deviceAddr);
			if (btdevice == null) {
				DebugLogger.w(TAG, "找不到设备，无法连接.");
				return false;
			}
			// 增加重连次数
			incConnectCount(index);
			setAutoConnect(index, true);
			return openBleGatt(index, btdevice);
		}
		return false;
	}

	private boolean openBleGatt(int index, BluetoothDevice btdevice) {

		// Restarts the slot's reconnect handler first. An existing GATT object is reused;
		// otherwise one is created with autoConnect false, and connect() is called in both cases.
		// The result of connect() is only logged: true means the request was issued, and the
		// outcome arrives in mGattCallback.
		DebugLogger.d(TAG, "openGatt timeCount 尝试新的连接.: ");
		MyApplication.getInstance().stopSimpleReconnectHandler(index);
		MyApplication.getInstance().startSimpleReconnectHandler(index);
		
		/* 不再断开重连 */
		if (bluetoothGatt[index] == null) {
			DebugLogger.d(TAG, "openGatt timeCount 尝试新的连接.: " + index + " Address: " + btdevice.getAddress());
			DebugLogger.d(TAG, "openGatt timeCount 尝试新的连接.: " + index + " ConnectCount: " + getConnectCount(index));
			bluetoothGatt[index] = btdevice.connectGatt(mContext, false, mGattCallback);
		}
		onDeviceSearching(index);
		boolean flag = bluetoothGatt[index].connect();
		DebugLogger.d(TAG, "openGatt timeCount 尝试新的连接.: " + index + " flag: " + flag);

		return true;

	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	private void Disconnect(int index) {

		// Requires both the adapter and the slot's GATT object; otherwise it only logs. The GATT
		// object is closed and nulled right after disconnect, so a later openBleGatt creates a new
		// one.
		if (mBluetoothAdapter == null || bluetoothGatt[index] == null) {
			DebugLogger.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
			bluetoothGatt[index].disconnect();
			bluetoothGatt[index].close();
			bluetoothGatt[index] = null;
			// This slot's pending reset writes go with the connection.
			removeRxValue(index);
	}

	private void CloseGatt(int index) {
		// Closes and forgets the GATT object without disconnecting; after Disconnect it finds null
		// and does nothing.
		if (bluetoothGatt[index] != null) {
			bluetoothGatt[index].close();
			bluetoothGatt[index] = null;
		}
	}

	private void onError(int index, int status) {
		// Runs on mHandler's thread from MSG_GATT_ERROR. An unknown device's index (-1 or past the
		// array) is ignored.
		if (index < 0 || index >= LINK_DEVICES_MAX_NUMBER) {
			return;
		}
		DebugLogger.i(TAG, "DISCONNECTED");
		DebugLogger.d(TAG, "openGatt onError.: " + index + " status: " + status);
		MyApplication.getInstance().stopSimpleReconnectHandler(index);
		// The state is read before onDeviceDisconnected overwrites it, because only a tag that was
		// fully connected gets a lost record and a disconnect alarm.
		int mState = getConnState(index);
		DebugLogger.i(TAG,"onDoDisconnected");
		setRtrivrSettingsEnable(index, false);
		// 清楚接收到的RSSI值
		rssiManager[index].clearRssiValue();
		// battery 初始化
		resetReadBattery(index);
		removeRxValue(index);
		onDeviceDisconnected(index);
		if (mState == Constant.STATE_CONNECTED) {
			// 断开连接动作
			saveLostRecord(index);
			if (getLocalAlarm(index)
					|| getWiFiSafezoon(index)
					||getTimeSafezoon(index)) {
				// Do NOTHING
			} else {
				// 对于未提示状态，给出提示
				openLocalAlarm(index, LocalAlarmManager.DISCONNECT_ALARM);
			}
		}
		// After an unwanted drop auto-connect is still set, so the reconnect handler restarts.
		// User disconnects, deletion, DFU entry and Bluetooth off clear the flag first, which ends
		// the retries.
		if (getAutoConnect(index)) {
			DebugLogger.d(TAG, "openGatt onError.: " + index + " startSimpleReconnect: " + status);
			MyApplication.getInstance().stopSimpleReconnectHandler(index);
			MyApplication.getInstance().startSimpleReconnectHandler(index);
		}
	}

	/**
	 * deleteDevice description: from devices list delete the specified address.
	 * 
	 * @param deviceAddr
	 *            ble address
	 * 
	 */

	public void deleteDevice(String deviceAddr) {
		// Database rows for the address are deleted even when no slot holds it. Slot cleanup runs
		// only for a stored address, and auto-connect is cleared before the GATT teardown so that
		// no reconnect follows.
		if (deviceAddr != null) {

			BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(
					mContext);
			mDBManger.deleteDevRecord(deviceAddr);
			mDBManger.closeDB();

			BleSettingsRecordDBManager mDBmanager2 = new BleSettingsRecordDBManager(
					mContext);

			mDBmanager2.deleteDevRecord(deviceAddr);

			mDBmanager2.closeDB();

			int index = getBleDeviceIndex(deviceAddr);
			if (index >= bleMangerLength() || index < 0) {
				return;
			}

			bleDeviceManager[index].removeBleDevice();
			DebugLogger.d(TAG, "deleteDevice: " + index);
			setAutoConnect(index, false);
			closeLocalAlarm(index);
			onDoDisconnected(index);
			bleDeviceManager[index].removeBleDevice();
			lostAddr[index].clear();
			MyApplication.getInstance().stopSimpleReconnectHandler(index);
		}
	}

	public void deleteAllDevice() {

		int idx = 0;

		// Passes every slot's address to deleteDevice, including null ones from empty slots, which
		// deleteDevice ignores.
		for (idx = 0; idx < bleDeviceManager.length; idx++) {
			String deviceAddr = bleDeviceManager[idx].getAddress();
			if (deviceAddr != null) {
				DebugLogger.i(TAG, "reocrds deleteAllDevice: " + idx);

			}
			deleteDevice(deviceAddr);
		}
	}

	boolean writeCharaValue(int index,
			BluetoothGattCharacteristic mCharacteristic, int values) {

		// Writes one unsigned byte at offset 0 without response. It returns false when the slot
		// has no GATT object or the characteristic is missing, when the stack refuses the write,
		// or when an exception is thrown.
		boolean flag = false;
		if (bluetoothGatt[index] == null || mCharacteristic == null) {
			// bluetoothGatt未连接，数据写操作，暂时先提示。
			return flag;
		}

		try {
			mCharacteristic
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

			mCharacteristic.setValue(values,
					BluetoothGattCharacteristic.FORMAT_UINT8, 0);

			flag = bluetoothGatt[index].writeCharacteristic(mCharacteristic);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * openRtrivrAlarm description: set unantilost_key level to open remote
	 * alarm.
	 * 
	 * @param index
	 *            ble devices id
	 * 
	 * @return true and false
	 */

	private boolean openRtrivrAlarm(int index) {

		// The written byte is ANTILOST_ID, plus ALERT_ENABLE when tag notification is on.
		int values = ANTILOST_ID;
		DebugLogger.i(TAG, "openRtrivrAlarm");
		BleSettingsRecordData mRecordData = bleDeviceManager[index]
				.getSettingsValue();

		if (mRecordData.isRtrivrNotification()) {
			values |= ALERT_ENABLE;
		}

		// 复位 电池电量
		if (bleDeviceManager[index].getReadBattery() != -1) {
			bleDeviceManager[index].setReadBattery(0);
		}
		return writeCharaValue(index, bleDeviceManager[index]
				.getImmediateChara(), values);
	}

	/**
	 * closeRtrivrAlarm description: set unantilost_key level to close remote
	 * alarm.
	 * 
	 * @param index
	 *            ble devices id
	 * 
	 * @return true and false
	 */

	private boolean closeRtrivrAlarm(int index) {

		int values = 0;
		DebugLogger.i(TAG, "closeRtrivrAlarm");
		BleSettingsRecordData mRecordData = bleDeviceManager[index]
				.getSettingsValue();

		if (mRecordData.isRtrivrNotification()) {
			values |= ALERT_ENABLE;
		}

		return writeCharaValue(index, bleDeviceManager[index]
				.getImmediateChara(), values);

	}

	public boolean setRtrivrConNotification(int index, boolean flag) {

		// Returns false without writing for an invalid slot, a missing GATT object or a missing
		// alert characteristic.
		if (index >= bleMangerLength() || index == -1) {
			return false;
		}
		DebugLogger.i(TAG, "setRtrivrConNotification");
		if (bluetoothGatt[index] == null
				|| bleDeviceManager[index].getImmediateChara() == null) {
			return false;
		}
		// 记录提醒状态

		int value = DISCON_NORECONNECT;
		if (flag) {
			value = DISCON_RECONNECT;
		}
		DebugLogger.i(TAG, "setRtrivrConNotification: " + flag);
		return writeCharaValue(index, bleDeviceManager[index]
				.getImmediateChara(), value);
	}

	/**
	 * Has the same outcome as checkWiFiSafezoon: the zone opens if either the time window or the
	 * Wi-Fi rule holds. Only the order of the two checks differs, and therefore which one reads
	 * first.
	 */
	public void checkTimeSafezoon(int index) {
		if (index < 0 || index >= bleMangerLength()) {
			return;
		}
		if (getTimeSafezoon(index)) {
			openSafezoon(index);
		} else if (getWiFiSafezoon(index)) {
			openSafezoon(index);
		} else {
			closeSafezoon(index);
		}
	}
	
	public void checkWiFiSafezoon(int index) {
		if (index < 0 || index >= bleMangerLength()) {
			return;
		}
		if (getWiFiSafezoon(index)) {
			openSafezoon(index);
		} else if (!getTimeSafezoon(index)) {
			closeSafezoon(index);
		} else {
			openSafezoon(index);
		}
	}

	private void removeRxValue(int index) {
		// 移除RX复位值
		mHandler.removeMessages(index + MSG_RESETTINGS_DEV1_RENOTI);
		mHandler.removeMessages(index + MSG_RESETTINGS_DEV1_DIS);
	}
	
	private void removeSafezoonValue(int index) {
		mHandler.removeMessages(index + MSG_SAFEZOON_DEV1);
		mHandler.removeMessages(index + MSG_SAFEZOON2_DEV1);
	}
 
	/**
	 * For a slot outside any safe zone: it cancels everything pending for the slot, then queues
	 * the two writes that restore the stored notification flags, at 2000 and 2500 ms. Calling it
	 * again within the delay restarts the timing instead of adding writes.
	 */
	private void closeSafezoon(int index) {

		if (index < 0 || index >= bleMangerLength()) {
			return;
		}
		// /////普通通知
		removeRxValue(index);
		removeSafezoonValue(index);
		mHandler.sendEmptyMessageDelayed(index + MSG_RESETTINGS_DEV1_RENOTI,
						RESETTING2_DELAY);
		mHandler.sendEmptyMessageDelayed(index + MSG_RESETTINGS_DEV1_DIS,
						RESETTING2_DELAY + 500);
	}

	/**
	 * For a slot inside a safe zone: the same cancel-and-queue pattern, but the queued writes
	 * switch both tag notifications off.
	 */
	private void openSafezoon(int index) {

		if (index < 0 || index >= bleMangerLength()) {
			return;
		}
		// /////安全区回路
		removeRxValue(index);
		removeSafezoonValue(index);
		mHandler.sendEmptyMessageDelayed(index + MSG_SAFEZOON_DEV1,
				RESETTING2_DELAY);
		mHandler.sendEmptyMessageDelayed(index + MSG_SAFEZOON2_DEV1,
				RESETTING2_DELAY + 500);

	}

	public boolean setRtrivrDisconNotification(int index, boolean flag) {

		// Writes DISCONNOTICIFICATION_ON or OFF to the alert characteristic; it returns false
		// without writing when the slot or its GATT object or characteristic is missing.
		if (index >= bleMangerLength() || index < 0) {
			return false;
		}
		DebugLogger.i(TAG, "setRtrivrDisconNotification");
		if (bluetoothGatt[index] == null
				|| bleDeviceManager[index].getImmediateChara() == null) {
			return false;
		}
		int value = DISCONNOTICIFICATION_OFF;
		if (flag) {
			value = DISCONNOTICIFICATION_ON;
		}
		DebugLogger.i(TAG, "setRtrivrDisconNotification: " + flag);
		return writeCharaValue(index, bleDeviceManager[index]
				.getImmediateChara(), value);
	}

	private boolean readRtrivrSettingsState(int index) {
		// Enables notifications on the settings characteristic by writing its client config
		// descriptor. The write completes in onDescriptorWrite, which then requests version
		// notifications.
		boolean flag = false;
		if (bluetoothGatt[index] == null
				|| bleDeviceManager[index].getSettingChara() == null) {
			return false;
		}
		try {
			bluetoothGatt[index].setCharacteristicNotification(
					bleDeviceManager[index].getSettingChara(), true);
			BluetoothGattDescriptor descriptor = bleDeviceManager[index]
					.getSettingChara()
					.getDescriptor(
							Constant.RTRIVR_SETTINGS_CHARACTERISTIC_CONFIG);
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			flag = bluetoothGatt[index].writeDescriptor(descriptor);

		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	private boolean writeProductTypeID(int index) {
		return writeCharaValue(index, bleDeviceManager[index].getProductChara(),
				ANTILOST_ID);
	}

	private boolean readSettings(int index) {
		// Does the same descriptor write as readRtrivrSettingsState; it is reached through
		// MSG_READ_RECHARGE once battery notifications are on.
		boolean flag = false;

		if (bluetoothGatt[index] == null
				|| bleDeviceManager[index].getSettingChara() == null) {
			return false;
		}
		DebugLogger.i(TAG, "readSettings() " + index + "function");
		try {
			bluetoothGatt[index].setCharacteristicNotification(
					bleDeviceManager[index].getSettingChara(), true);
			BluetoothGattDescriptor descriptor = bleDeviceManager[index]
					.getSettingChara()
					.getDescriptor(
							Constant.RTRIVR_SETTINGS_CHARACTERISTIC_CONFIG);
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			flag = bluetoothGatt[index].writeDescriptor(descriptor);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
	}

	private boolean readVersion(int index) {
		// Last step of the setup chain. The first version notification arrives in
		// onCharacteristicChanged, which checks for a firmware update and applies the safe zones.
		boolean flag = false;
		if (bluetoothGatt[index] == null
				|| bleDeviceManager[index].getversionChara() == null) {
			return false;
		}
		DebugLogger.i(TAG, "readVersion() " + index + "function");
		try {
			bluetoothGatt[index].setCharacteristicNotification(
					bleDeviceManager[index].getversionChara(), true);
			BluetoothGattDescriptor descriptor = bleDeviceManager[index]
					.getversionChara().getDescriptor(
							Constant.VERSION_CLIENT_CHARACTERISTIC_CONFIG);
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			flag = bluetoothGatt[index].writeDescriptor(descriptor);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	private boolean battaryNotificationEnable(int index) {
		// First descriptor write after connecting. Its completion in onDescriptorWrite starts the
		// settings step.
		boolean flag = false;
		if (bluetoothGatt[index] == null
				|| bleDeviceManager[index].getBattaryChara() == null) {
			return false;
		}
		try {

			bluetoothGatt[index].setCharacteristicNotification(
					bleDeviceManager[index].getBattaryChara(), true);
			BluetoothGattDescriptor descriptor = bleDeviceManager[index]
					.getBattaryChara().getDescriptor(
							Constant.BATTERY_CLIENT_CHARACTERISTIC_CONFIG);
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			flag = bluetoothGatt[index].writeDescriptor(descriptor);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
	}

	private void resetReadBattery(int index) {
		bleDeviceManager[index].setReadBattery(-1);
	}

	private int getMaxRssiValue(int[] arrays, int length) {

		// Returns the largest of the first length entries, or RSSI_DEFAULT_VALUE when none is
		// above it.
		int rssiMax = RSSI_DEFAULT_VALUE;
		for (int i = 0; i < length; i++) {
			if (rssiMax <= arrays[i]) {
				rssiMax = arrays[i];
			}
		}
		return rssiMax;
	}

	/**
	 * requestLocation description: create instance of LocationMge and get
	 * Location information.
	 * 
	 */
	public void requestLocation() {
		// Slot 0's location helper also serves as the current-location source:
		// REQUEST_CURRLOCATION always uses index 0.
		if (locationMge[0] == null) {
			locationMge[0] = new LocationMge(mContext, 0,
					locationThread.getLooperHandler());
		}
		//
		if (mTelePhoneState == TelephonyManager.CALL_STATE_IDLE) {
			Message msg = Message.obtain();
			msg.what = REQUEST_CURRLOCATION;
			msg.obj = 0;
			locationThread.getLooperHandler().sendMessage(msg);
		}
	}

	/**
	 * getCurrLocation description: get latest location information.
	 * 
	 */
	public Location getCurrLocation() {
		return currLocation;
	}

	/**
	 * saveLostRecord description: record lost location for the specified devive
	 * function.
	 * 
	 * @param index
	 *            id of ble devices.
	 * 
	 */

	private void saveLostRecord(int index) {
		// An empty lost time means no drop is being recorded for the slot; once it is set, later
		// drops are ignored until onDoConnected or the Bluetooth-off path clears the record. Time,
		// name and address are filled in here, and the coordinates arrive later through
		// REQUEST_SUCCESS.
		if (locationMge[index] == null) {
			locationMge[index] = new LocationMge(mContext, index,
					locationThread.getLooperHandler());
		}
		if ("".equals(lostAddr[index].getLostTime()) && checkLocationOpen()) {
			// 可以定位
			BleConnStateData mBleConnStateData = bleDeviceManager[index];
			// Pattern: hour-minute-second followed by the AM/PM marker, then month-day-year.
			SimpleDateFormat formatter = new SimpleDateFormat(
					"HH:mm:ssaaa MM-dd-yyyy");
			Date curDate = new Date(System.currentTimeMillis());
			// 获取当前时间
			String lostTime = formatter.format(curDate);
			lostAddr[index].clear();
			lostAddr[index].setDevAddress(mBleConnStateData.getAddress());
			lostAddr[index].setName(mBleConnStateData.getName());
			lostAddr[index].setLostTime(lostTime);
			Message msg = Message.obtain();
			msg.what = REQUEST_LOSTLOCATION;
			msg.obj = index;
			locationThread.getLooperHandler().sendMessage(msg);
		}
	}

	private boolean checkLocationOpen() {

		// BAIDU_MAP requires an available network; otherwise GPS or the network provider must be
		// enabled.
		if (Constant.SelectMap == Constant.BAIDU_MAP) {
			return isOpenNetwork();
		} else {
			return isCanLocation();
		}
	}

	/**
	 * 检查网络是否可用
	 * 
	 * 
	 * @return
	 */
	private boolean isOpenNetwork() {
		// True only when there is an active network that reports itself available.
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager.getActiveNetworkInfo() != null) {
			return connManager.getActiveNetworkInfo().isAvailable();
		}

		return false;
	}
	
	
	private boolean isBleEnabled() {

		if (mBluetoothAdapter != null) {
			return mBluetoothAdapter.isEnabled();
		}

		return false;
	}

	boolean isCanLocation() {
		/**
		 * 显示手机默认选择定位服务 - Google 定位	
		设置 - 位置 - Google 定位
		显示手机定位服务可复选的模式
		设置 - 位置 - 模式
		 */
		LocationManager mLocationManager =
				(LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		// Besides returning the result, this caches both provider flags and the result in fields.
		// True when either GPS or the network provider is enabled.
		isGPSEnabled =
				mLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		isNetworkEnabled =
				mLocationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!isGPSEnabled && !isNetworkEnabled) {
			// no network provider is enabled
			canGetLocation = false;
		} else {
			canGetLocation = true;
		}
		return canGetLocation;
	}

	private void createNotifi(int index, int Type,
			BleConnStateData mBleConnStateData) {

		// Unlike the lost record, this stamp has no year.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ssaaa MM-dd");
		Date curDate = new Date(System.currentTimeMillis());
		// 获取当前时间
		String lostTime = formatter.format(curDate);
		
		Notification.Builder builder = null;
		
			
		// Both branches post a notification with the slot index as its id that opens MainActivity
		// with the slot object as an extra. Both PendingIntents use request code 0 and the same
		// component, so with FLAG_UPDATE_CURRENT the latest call's extra replaces the one in any
		// earlier notification still shown.
		if (Type == LocalAlarmManager.FIND_ALARM) {
			builder = new Notification.Builder(mContext);
			
			// 设置一个图标
			builder.setSmallIcon(R.drawable.ic_launcher);

			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_launcher));

			// title
			builder.setContentTitle(getResources().getString(R.string.app_name));
			// message
			String text = new StringBuilder().append(mBleConnStateData.getName())
					.append(" ")
					.append(getResources().getString(R.string.notification_finding))
					.append(getResources().getString(R.string.notification_dismiss))
					.toString();
			builder.setContentText(text);
			
			builder.setAutoCancel(true);
			
			// 声明intent类的实例
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.putExtra(Constant.devAddress, mBleConnStateData);

			// 通过PendingIntent类的getActivity方法获取PendingIntent类的实例。
			PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pi);
			
			mNM.notify(index, builder.build());	
		}

		else {
			builder = new Notification.Builder(mContext);
			// 设置一个图标
			builder.setSmallIcon(R.drawable.ic_launcher);

			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_launcher));

			// title
			builder.setContentTitle(getResources().getString(R.string.app_name));
			// message
			String text = new StringBuilder().append(mBleConnStateData.getName())
					.append(getResources().getString(R.string.notification_losting))
					.append(lostTime)
					.append(getResources().getString(R.string.notification_losting2))
					.append(getResources().getString(R.string.notification_dismiss))
					.toString();
			builder.setContentText(text);
			
			builder.setAutoCancel(true);
			
			// 声明intent类的实例
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.putExtra(Constant.devAddress, mBleConnStateData);
			// 通过PendingIntent类的getActivity方法获取PendingIntent类的实例。
			PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pi);
			
			mNM.notify(index, builder.build());
		}
	}

	public String getProductName(int index) {
		if (index >= bleMangerLength() || index < 0) {
			return null;
		}
		return bleDeviceManager[index].getProductName();
	}

	/**
	 * Returns the address derived by getDFUAddr(String) for the slot, or null for an invalid slot.
	 */
	public String getDFUAddr(int index) {
		if (index >= bleMangerLength() || index < 0) {
			return null;
		}
		return getDFUAddr(bleDeviceManager[index].getAddress());
	}

	private String getDFUAddr(String address) {

		// 结尾自增1
		String adr;
		String dev;
		// Assumes the usual 17-character colon-separated form, in which characters 15 and 16 are
		// the last byte in hex. That byte is increased by one and cut to two upper-case digits, so
		// 3A becomes 3B and FF becomes 00 (the three-digit 100 keeps its last two). The first 15
		// characters are kept unchanged, so nothing carries into earlier bytes.
		int i = Integer.parseInt(address.substring(15, 17), 16);
		dev = Integer.toHexString(i + 1).toUpperCase(Locale.getDefault());
		if (dev.length() < 2) {
			adr = "0" + dev;
		} else if (dev.length() > 2) {
			adr = dev.substring(dev.length() - 2);
		} else {
			adr = dev;
		}
		adr = address.substring(0, 15) + adr;
		return adr;
	}
	
	private String getNormalAddress(String address) {

		// 结尾自减1
		String adr;
		String dev;
		// Inverse of getDFUAddr: the last byte is decreased by one, and 00 becomes FF.
		int i = Integer.parseInt(address.substring(15, 17), 16);
		if (i == 0) {
			i = 0xff;
			dev = Integer.toHexString(i)
					.toUpperCase(Locale.getDefault());
		} else {
			dev = Integer.toHexString(i - 1)
					.toUpperCase(Locale.getDefault());
		}
		
		if (dev.length() < 2) {
			adr = "0" + dev;
		} else if (dev.length() > 2) {
			adr = dev.substring(dev.length() - 2);
		} else {
			adr = dev;
		}
		adr = address.substring(0, 15) + adr;
		return adr;
	}

	@SuppressWarnings("unused")
	private boolean isNetworkAvailable() {
		// True as soon as any network reports the CONNECTED state.
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		} else {
			// 获取所有网络连接的信息
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				// 通过循环将网络信息逐个取出来
				for (int i = 0; i < info.length; i++) {
					DebugLogger.i(TAG, i + "===状态===" + info[i].getState());
					DebugLogger.i(TAG, i + "===类型===" + info[i].getTypeName());
					// 判断当前网络状态是否为连接状态
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void requestSuccess(int index, Location location) {

		/* 已经获取丢失地址，更新丢失地址*/
		currLocation = location;
		if (!lostAddr[index].getDevAddress().equals("")) {
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			AddrHolder addrHolder = new AddrHolder();
			boolean isCrash = decodeAddrHolder(lat, lon, addrHolder);
			DebugLogger.i(TAG,"LocationMge requestSuccess");
			DebugLogger.i(TAG,"LocationMge requestSuccess mDeviceSelected: "
					+ mDeviceSelected);

			// Both coordinates at 0 are treated as "no fix yet".
			if ((lostAddr[index].getLatitude() == 0)
					&& (lostAddr[index].getLongitude() == 0)) {
				// 初始化
				lostAddr[index].setLatitude(lat);
				lostAddr[index].setLongitude(lon);

				if (isCrash == false) {
					lostAddr[index].setSubAdminArea(addrHolder.getSubAddr());
					lostAddr[index].setLostAddress(addrHolder.getAddr());
				}
				/* 写入丢失记录 */
				LostRecordDBManager mLostRecordDB = new LostRecordDBManager(
						mContext);
				mLostRecordDB.addLostRecord(lostAddr[index]);
				mLostRecordDB.closeDB();
				// /刷新丢失地址
				if ((mDeviceSelected >= 0) && (mDeviceSelected == index)) {
					final Intent broadcast = new Intent(
							Constant.BROADCAST_LOST_ADDR);
					broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
					broadcast.putExtra(Constant.EXTRA_LOST_ADDR,
							lostAddr[index]);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(
							broadcast);
				}

			} else {
				if (lostAddr[index].getSubAdminArea().equals("")
						|| lostAddr[index].getLostAddress().equals("")) {

					lat = lostAddr[index].getLatitude();
					lon = lostAddr[index].getLongitude();

					addrHolder.setSubAddr("");
					addrHolder.setAddr("");
					isCrash = decodeAddrHolder(lat, lon, addrHolder);

					if (isCrash == false) {
						lostAddr[index].setSubAdminArea(addrHolder
								.getSubAddr());
						lostAddr[index].setLostAddress(addrHolder.getAddr());
					}
					LostRecordDBManager mLostRecordDB = new LostRecordDBManager(
							mContext);
					mLostRecordDB.addLostRecord(lostAddr[index]);
					mLostRecordDB.closeDB();

					if ((mDeviceSelected >= 0) && (mDeviceSelected == index)) {
						final Intent broadcast = new Intent(
								Constant.BROADCAST_LOST_ADDR);
						broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
						broadcast.putExtra(Constant.EXTRA_LOST_ADDR,
								lostAddr[index]);
						LocalBroadcastManager.getInstance(mContext)
								.sendBroadcast(broadcast);
					}
				}
			}
		}
	}

	private void requestFail(int index) {

		// Requests another fix for as long as the record is waiting for coordinates, so failures
		// repeat until a fix arrives or the record is cleared; a record that already has
		// coordinates is left alone.
		if (lostAddr[index].getDevAddress().equals(""))
			return;

		// 尚未得到丢失位置时重新请求定位
		if (lostAddr[index].getLatitude() == 0
				&& lostAddr[index].getLongitude() == 0) {

			Message msg = Message.obtain();
			msg.what = REQUEST_LOSTLOCATION;
			msg.obj = index;
			locationThread.getLooperHandler().sendMessage(msg);
		}

	}

	/**
	 * Treats a change greater than 8 on at least two accelerometer axes between consecutive events
	 * as a shake, which silences every ringing alarm and clears the slot notifications.
	 */
	private class sensorListener implements SensorEventListener {

		private static final int VIBRATOR_THEAD = 8;

		public sensorListener() {

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			DebugLogger.i("onSensorChanged", "onSensorChanged onAccuracyChanged");
		}

		private float xValues = 0;
		private float yValues = 0;
		private float zValues = 0;

		// 用于重力感应
		@Override
		public void onSensorChanged(SensorEvent event) {
			int sensorType = event.sensor.getType();
			// 填入数据
			float[] values = event.values;
			float xResult, yResult, zResult;
			if (sensorType == Sensor.TYPE_ACCELEROMETER) {
				// 重力感应
				xResult = xValues - values[0];
				yResult = yValues - values[1];
				zResult = zValues - values[2];
				xValues = values[0];
				yValues = values[1];
				zValues = values[2];
				// 简单的判断， 如果新传过来的值与原先的不在一个数量级上，则视为晃动。
				boolean isMove = (Math.abs(xResult) > VIBRATOR_THEAD
						&& Math.abs(yResult) > VIBRATOR_THEAD)
						|| (Math.abs(xResult) > VIBRATOR_THEAD && Math.abs(zResult) > VIBRATOR_THEAD)
						|| (Math.abs(yResult) > VIBRATOR_THEAD && Math.abs(zResult) > VIBRATOR_THEAD);
				if (isMove) {
					DebugLogger.i("onSensorChanged", "onSensorChanged close alarm");
					// 暂时全部取消所有
					for (int i = 0; i < bleMangerLength(); i++) {
						if (getLocalAlarm(i))
							closeLocalAlarm(i);
						// Each slot's notification is cancelled even when its alarm was not
						// ringing.
						mNM.cancel(i);
					}
				}
			}
		}
	}

	/**
	 * Serialises location requests and their results on a looper of its own. mLoopHandler stays
	 * null until run has prepared the looper, and it is public so other threads can post to it.
	 */
	private class LocationLooperThread extends Thread {
		public Handler getLooperHandler() {
			return mLoopHandler;
		}

		public Handler mLoopHandler;

		public void run() {
			Looper.prepare();

			mLoopHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case REQUEST_LOSTLOCATION:
						// obj carries the slot as a boxed Integer. The slot's location helper must
						// already exist, which saveLostRecord ensures before posting.
						int i = (Integer) msg.obj;
						locationMge[i].recordLocation(true);
						break;
					case REQUEST_CURRLOCATION:
						locationMge[0].recordLocation(true);
						break;
					case REQUEST_SUCCESS:
						i = msg.arg1;
						Location location = (Location) msg.obj;
						requestSuccess(i, location);
						break;
					case REQUEST_FAIL:
						i = msg.arg1;
						requestFail(i);
						break;
					default:
						break;
					}
				}
			};
			// 开始循环处理消息队列
			Looper.loop();
		}
	}

	private void updateProgressBar(int index, @SuppressWarnings("unused") final int progress,
			@SuppressWarnings("unused") final int currentPart, @SuppressWarnings("unused") final int totalParts,
			@SuppressWarnings("unused") final boolean error,
			@SuppressWarnings("unused") final boolean connectionError) {

		// Only the completed state is logged; every other progress value is ignored.
		switch (progress) {
		case DfuBaseService.PROGRESS_COMPLETED:
			// 升级完成
			DebugLogger.i(TAG,"DfuService.PROGRESS_COMPLETED: " + index);
			break;
		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {

		// isScanBle keeps starts and stops paired. Below Constant.SDK_6_0 the legacy adapter scan
		// with mLeScanCallback is used; otherwise the LE scanner filters for
		// RTRIVR_ADV_SERVICE_UUID in balanced mode. With Bluetooth disabled, only the flag is
		// cleared.
		if (appImpl == null) {
			appImpl = (MyApplication) getApplication();
		}
		if (!appImpl.isBLEEnabled()) {
			isScanBle = false;
		} else {
			if (enable) {
				if (isScanBle == false) {
					// 如果没有扫描
					isScanBle = true;
					if (Build.VERSION.SDK_INT < Constant.SDK_6_0) {
						appImpl.getBTAdapter().startLeScan(mLeScanCallback);
					} else {
						if (scanner == null) {
							scanner = appImpl.getBTAdapter().getBluetoothLeScanner();
						}

						if (Scancallback == null) {
							Scancallback = new leScancallback();
						}

						List<ScanFilter> filters = new ArrayList<ScanFilter>();
						ScanFilter filter = new ScanFilter.Builder().setServiceUuid(
								Constant.RTRIVR_ADV_SERVICE_UUID).build();
						filters.add(filter);

						ScanSettings settings = new ScanSettings.Builder().setScanMode(
								ScanSettings.SCAN_MODE_BALANCED).build();
						scanner.startScan(filters, settings, Scancallback);
					}
				}

			} else {
				if (isScanBle) {
					// 如果正在扫描
					isScanBle = false;

					if (Build.VERSION.SDK_INT < Constant.SDK_6_0) {
						appImpl.getBTAdapter().stopLeScan(mLeScanCallback);
					} else {
						if (scanner != null) {
							scanner.stopScan(Scancallback);
						}
					}
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private class leScancallback extends ScanCallback {

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// A result for a stored slot whose attempts have reached RECONNECT_MAX resets the
			// count and posts a reconnect; stored slots still below the limit are ignored. Any
			// other device (index -1 or past the array) only triggers a check whether the scan can
			// stop.
			super.onScanResult(callbackType, result);

			DebugLogger.i(TAG, "onLeScan: " + result.getDevice().getName()
					+ " rssi:  " + result.getRssi());
			int i;
			String addr = result.getDevice().getAddress();
			i = getBleDeviceIndex(addr);

			if (i >= 0 && i < bleMangerLength()) {

				DebugLogger.i(TAG, "onLeScan: " + result.getDevice().getName()
						+ " reconnect:  " + getConnectCount(i));
				if (getConnectCount(i) >= RECONNECT_MAX) {
					DebugLogger.i(TAG, "onLeScan: "
							+ result.getDevice().getName() + " reconnect:  "
							+ i);
					setConnectCount(i, 0);
					// ble device auto connect
					Message msg = Message.obtain();
					msg.what = MSG_RECONNECT_DEVICE;
					msg.arg1 = i;
					mHandler.sendMessage(msg);
				}

			} else {
				Message msg = Message.obtain();
				msg.what = MSG_STOP_BLESCAN;
				msg.arg1 = i;
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
		}

	}

	// /Scaning all
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		// Legacy-API counterpart of leScancallback.onScanResult, with the same slot and retry
		// handling.
		@Override
		public void onLeScan(BluetoothDevice bluetoothDevice, int rssi,
				byte[] scanRecord) {

			DebugLogger.i(TAG, "onLeScan: " + bluetoothDevice.getName()
					+ " rssi:  " + rssi);
			int i;
			String addr = bluetoothDevice.getAddress();
			i = getBleDeviceIndex(addr);

			if (i >= 0 && i < bleMangerLength()) {

				DebugLogger.i(TAG, "onLeScan: " + bluetoothDevice.getName()
						+ " reconnect:  " + getConnectCount(i));
				if (getConnectCount(i) >= RECONNECT_MAX) {
					DebugLogger.i(TAG, "onLeScan: "
							+ bluetoothDevice.getName() + " reconnect:  " + rssi);
					setConnectCount(i, 0);
					// ble device auto connect
					Message msg = Message.obtain();
					msg.what = MSG_RECONNECT_DEVICE;
					msg.arg1 = i;
					mHandler.sendMessage(msg);
				}

			} else {
				Message msg = Message.obtain();
				msg.what = MSG_STOP_BLESCAN;
				msg.arg1 = i;
				mHandler.sendMessage(msg);
			}
		}
	};

	// 远程提醒时间判断
	private boolean getTimeSafezoon(int index) {
		// Reads the settings row from the database on every call rather than using the cached
		// settings. True means the window is switched on and the current time is inside it.
		boolean isRemind = true;
		Calendar c = Calendar.getInstance();
		int Hour, Min;
		Hour = c.get(Calendar.HOUR_OF_DAY);
		Min = c.get(Calendar.MINUTE);
		BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(
				mContext);

		BleSettingsRecordData mRecordData = mDBmanager
				.readSettingsData(bleDeviceManager[index].getAddress());

		mDBmanager.closeDB();

		if (bleDeviceManager[index] != null
				&& bleDeviceManager[index].getBleDeviceExist()
				&& mRecordData.getSafetime_enable() > 0) {
			// 23：59
			int currenttime = Hour * 60 + Min;
			int startime = mRecordData.getSafetime_start();
			int stoptime = mRecordData.getSafetime_stop();
			DebugLogger.i(TAG, "getTimeSafezoon currenttime: " + currenttime);
			DebugLogger.i(TAG, "getTimeSafezoon startime: " + startime);
			DebugLogger.i(TAG, "getTimeSafezoon stoptime: " + stoptime);
			
			// Times are minutes since midnight and both ends are excluded. Example window 1320 to
			// 420 (22:00 to 07:00) wraps: 23:30 = 1410 is after the start and 06:00 = 360 is
			// before the stop, so both count, while 12:00 = 720 does not. When start equals stop
			// the wrap branch is taken, and every minute except that one counts as inside.
			if(startime<stoptime)
			{
				if (currenttime > startime && currenttime < stoptime) {
					DebugLogger.i(TAG, "getTimeSafezoon currenttime: " + 1);
					return isRemind;
				}
			}else
			{
				if (currenttime < stoptime)
				{
					DebugLogger.i(TAG, "getTimeSafezoon currenttime: " + 2);
					return isRemind;
				}else if(currenttime > startime)
				{
					DebugLogger.i(TAG, "getTimeSafezoon currenttime: " + 3);
					return isRemind;
				}
				
			}	
			isRemind = false;
		} else {
			isRemind = false;
		}
		return isRemind;
	}

	/**
	 * True only during the exact minute equal to the stored stop time, for a stored, connected
	 * slot whose window is enabled. MSG_TIME_OUT treats it as the end of the window.
	 */
	private boolean checkTimeOpen(int index, int Hour, int Min) {

		boolean isOpen = false;

		BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(
				mContext);

		BleSettingsRecordData mRecordData = mDBmanager
				.readSettingsData(bleDeviceManager[index].getAddress());

		mDBmanager.closeDB();
		// 23：59
		int currenttime = Hour * 60 + Min;
		if (bleDeviceManager[index] != null
				&& bleDeviceManager[index].getBleDeviceExist()
				&& bleDeviceManager[index].isConnected()
				&& mRecordData.getSafetime_enable() > 0) {

			if (currenttime == mRecordData.getSafetime_stop()) {
				isOpen = true;
			}
		}
		return isOpen;
	}

	/**
	 * True only during the exact minute equal to the stored start time, under the same conditions
	 * as checkTimeOpen. MSG_TIME_OUT then opens the safe zone.
	 */
	private boolean checkTimeClose(int index, int Hour, int Min) {
		boolean isClose = false;
		BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(
				mContext);

		BleSettingsRecordData mRecordData = mDBmanager
				.readSettingsData(bleDeviceManager[index].getAddress());

		mDBmanager.closeDB();
		// 23：59
		int currenttime = Hour * 60 + Min;
		if (bleDeviceManager[index] != null
				&& bleDeviceManager[index].getBleDeviceExist()
				&& bleDeviceManager[index].isConnected()
				&& mRecordData.getSafetime_enable() > 0) {

			if (currenttime == mRecordData.getSafetime_start()) {
				isClose = true;
			}
		}

		return isClose;
	}

	/**
	 * Set to null in onDestroy; Disconnect and the RSSI read loop check it before use.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;

	private LocationLooperThread locationThread;
	private Location currLocation;
	private boolean canGetLocation = false;

	// flag for GPS status
	private boolean isGPSEnabled = false;

	// flag for network status
	private boolean isNetworkEnabled = false;

	private sensorListener sensor;

	/**
	 * Last call state from mPhoneStateListener; it starts as IDLE in onCreate.
	 */
	private int mTelePhoneState;

	private Timer safeTimetimer;

	private NotificationManager mNM;
	/**
	 * Created lazily per slot by saveLostRecord, and for slot 0 also by requestLocation.
	 */
	private LocationMge[] locationMge;
	private BleDeviceManager[] bleDeviceManager;
	private RssiManager[] rssiManager;
	private LocalAlarmManager[] localAlarmManager;
	/**
	 * Each slot's lost record: where and when its tag was last lost.
	 */
	private LostRecordData[] lostAddr;
	/**
	 * One GATT client per slot, null when no connection object exists. Disconnect and CloseGatt
	 * set it to null, and openBleGatt reuses a non-null one.
	 */
	private BluetoothGatt[] bluetoothGatt;
	private MyApplication appImpl;
	private BluetoothLeScanner scanner;
	private leScancallback Scancallback;
	/**
	 * True between a scan start and its stop in scanLeDevice; shutdown and Bluetooth off also
	 * clear it.
	 */
	private boolean isScanBle;

	// button当前选中设备id
	private int mDeviceSelected;
	// 提示对话框标志
	private boolean mLocalAlarmDialog = false;

	private Context mContext;
	private boolean mCurrActivity;
	// service循环定时器
	private Timer readRssiTimer;

	private SensorManager mSensorManager;

	/**
	 * systemBroadcastReceive description: 屏幕开关时关闭所有提示.
	 */
	private BroadcastReceiver systemBroadcastReceive = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			DebugLogger.i("systemBroadcastReceive", "systemBroadcastReceive: " + action);
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				closeAllLocalAlarm();
			}
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				closeAllLocalAlarm();
			}
		}
	};

	/**
	 * mInternalBroadcastReceiver description: 处理应用内部广播.
	 */
	private BroadcastReceiver mInternalBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			DebugLogger.i("mInternalBroadcastReceiver", "mInternalBroadcastReceiver: " + action);
			if (Constant.BROADCAST_EnterDFUMode.equals(action)) {
				int index = intent.getIntExtra(
						Constant.EXTRA_DEVICE_OBJECT, -1);
				// Auto-connect is cleared before the bootloader command, so onError does not treat
				// the disconnect that follows as a drop to reconnect from.
				if (getConnState(index) == Constant.STATE_CONNECTED) {
					setAutoConnect(index, false);
					DebugLogger.i(TAG, "BROADCAST_DFU_READY: " + index);
					setReadyDFU(index);
				}
			} else if (action.equals(Constant.BROADCAST_CAMERA)) {
				boolean isOpenCamera = intent.getBooleanExtra(
						Constant.BROADCAST_CAMERA_STATE, false);
				// Camera mode applies to the selected slot; with no selection (-2),
				// setCameraOpen's bounds check ignores it.
				setCameraOpen(mDeviceSelected, isOpenCamera);
			} else if (action.equals(Constant.BROADCAST_ACTION_SHUTDOWN)) {
				// Stops RSSI polling and tears down every stored slot with auto-connect cleared,
				// telling the UI each one is disconnected.
				isScanBle = false;
				if (readRssiTimer != null) {
					readRssiTimer.purge();
					readRssiTimer.cancel();
					readRssiTimer = null;
				}
				for (int index = 0; index < bleMangerLength(); index++) {
					if (bleDeviceManager[index].getBleDeviceExist()) {
						setAutoConnect(index, false);
						Disconnect(index);
						CloseGatt(index);
						onDeviceDisconnected(index);
					}
				}
			} else if (action.equals(Constant.BROADCAST_BLUETOOTH_ON)) {
				// 蓝牙打开时不做处理
			} else if (action.equals(Constant.BROADCAST_BLUETOOTH_OFF)) {
				// Slots that were connected get a fresh lost record, cleared first so that
				// saveLostRecord accepts it. Every slot loses auto-connect, its attempt count and
				// its reconnect handler. The RSSI timer is cancelled on the first pass.
				isScanBle = false;
				for (int index = 0; index < bleMangerLength(); index++) {
					if (readRssiTimer != null) {
						readRssiTimer.purge();
						readRssiTimer.cancel();
						readRssiTimer = null;
					}
					if (getConnState(index) == Constant.STATE_CONNECTED) {
						lostAddr[index].clear();
						saveLostRecord(index);
					}
					if (bleDeviceManager[index].getBleDeviceExist()) {
						setAutoConnect(index, false);
					}
					setConnectCount(index, 0);
					MyApplication.getInstance().stopSimpleReconnectHandler(index);
				}
			} else if (action.equals(MyApplication.ACT_DEVICE1_DISCONNECT)) {
				// Slot 0 pair; slots 1 to 3 below repeat it. DISCONNECT clears auto-connect and
				// tears down GATT. RECONNECT opens GATT for a stored slot that is not connected,
				// and otherwise stops the slot's reconnect handler because there is nothing to
				// retry.
				setAutoConnect(0, false);
				Disconnect(0);
				CloseGatt(0);
				onDeviceDisconnected(0);
			} else if (action.equals(MyApplication.ACT_DEVICE1_RECONNECT)) {
				if (bleDeviceManager[0].getBleDeviceExist()) {
					if (!bleDeviceManager[0].isConnected()) {
						openGatt(0);
					} else {
						MyApplication.getInstance().stopSimpleReconnectHandler(0);
					}
				} else {
					MyApplication.getInstance().stopSimpleReconnectHandler(0);
				}
			} else if (action.equals(MyApplication.ACT_DEVICE2_DISCONNECT)) {
				setAutoConnect(1, false);
				Disconnect(1);
				CloseGatt(1);
				onDeviceDisconnected(1);
			} else if (action.equals(MyApplication.ACT_DEVICE2_RECONNECT)) {
				if (bleDeviceManager[1].getBleDeviceExist()) {
					if (!bleDeviceManager[1].isConnected()) {
						openGatt(1);
					} else {
						MyApplication.getInstance().stopSimpleReconnectHandler(1);
					}
				} else {
					MyApplication.getInstance().stopSimpleReconnectHandler(1);
				}
			} else if (action.equals(MyApplication.ACT_DEVICE3_DISCONNECT)) {
				setAutoConnect(2, false);
				Disconnect(2);
				CloseGatt(2);
				onDeviceDisconnected(2);
			} else if (action.equals(MyApplication.ACT_DEVICE3_RECONNECT)) {
				if (bleDeviceManager[2].getBleDeviceExist()) {
					if (!bleDeviceManager[2].isConnected()) {
						openGatt(2);
					} else {
						MyApplication.getInstance().stopSimpleReconnectHandler(2);
					}
				} else {
					MyApplication.getInstance().stopSimpleReconnectHandler(2);
				}
			} else if (action.equals(MyApplication.ACT_DEVICE4_DISCONNECT)) {
				setAutoConnect(3, false);
				Disconnect(3);
				CloseGatt(3);
				onDeviceDisconnected(3);
			} else if (action.equals(MyApplication.ACT_DEVICE4_RECONNECT)) {
				if (bleDeviceManager[3].getBleDeviceExist()) {
					if (!bleDeviceManager[3].isConnected()) {
						openGatt(3);
					} else {
						MyApplication.getInstance().stopSimpleReconnectHandler(3);
					}
				} else {
					MyApplication.getInstance().stopSimpleReconnectHandler(3);
				}
			}
		}
	};

	/**
	 * mHandler description:处理线程handler.
	 * 
	 */
	private Handler mHandler = new Handler() {
		// Created during service construction without a looper argument, so it runs on the main
		// thread. Timers, scan results and the GATT disconnect callback post here, so that work
		// runs on one thread.
		public void handleMessage(Message msg) {

			int index;
			switch (msg.what) {

			case MSG_START_BLESCAN:
				// Counts stored slots and how many of them are connected. A scan starts only while
				// at least one stored tag is disconnected, for example three stored and two
				// connected.
				int devTotal = 0;
				int devExist = 0;
				for (index = 0; index < bleDeviceManager.length; index++) {
					if (bleDeviceManager[index].getBleDeviceExist()) {
						devTotal++;
						if (bleDeviceManager[index].isConnected()) {
							devExist++;
						}
					}
				}
				if (devExist < devTotal) {
					// 重新扫描并连接低功耗蓝牙设备
					scanLeDevice(true);
				}
				break;
			case MSG_STOP_BLESCAN:
				// 如果满足则停止扫描
				devTotal = 0;
				devExist = 0;
				for (index = 0; index < bleDeviceManager.length; index++) {
					if (bleDeviceManager[index].getBleDeviceExist()) {
						devTotal++;
						if (bleDeviceManager[index].isConnected()) {
							devExist++;
						}
					}
				}
				if (devExist == devTotal) {
					// 结束扫描
					scanLeDevice(false);
				}
				break;
				
			case MSG_RECONNECT_DEVICE:
				DebugLogger.i(TAG, "reconnect device: " + msg.arg1);
				// 停止扫面
				scanLeDevice(false);
				openGatt(msg.arg1);
				break;
			case MSG_TIME_OUT:
				// At the window's start the tag is told the quiet zone is open; at its end the
				// Wi-Fi rule decides.
				Calendar now = Calendar.getInstance();
				int hour = now.get(Calendar.HOUR_OF_DAY);
				int minute = now.get(Calendar.MINUTE);
				for (index = 0; index < bleMangerLength(); index++) {
					if (checkTimeClose(index, hour, minute)) {
						openSafezoon(index);
					} else if (checkTimeOpen(index, hour, minute)) {
						checkWiFiSafezoon(index);
					}
				}
				break;
			case MSG_GATT_ERROR:
				index = msg.arg1;
				onError(index, msg.arg2);

				break;
			case MSG_RESETTINGS_DEV1_RENOTI:
			case MSG_RESETTINGS_DEV2_RENOTI:
			case MSG_RESETTINGS_DEV3_RENOTI:
			case MSG_RESETTINGS_DEV4_RENOTI:
				// MSG_RESETTINGS_DEV1_RENOTI is 0, so msg.what is already the slot index 0 to 3.
				index = msg.what;
				BleSettingsRecordData mRecordData = bleDeviceManager[index]
						.getSettingsValue();
				DebugLogger.i("setRtrivrConNotification", "flag: "
						+ mRecordData.isRtrivrNotification());
				setRtrivrConNotification(index, mRecordData
						.isRtrivrNotification());

				break;
			case MSG_RESETTINGS_DEV1_DIS:
			case MSG_RESETTINGS_DEV2_DIS:
			case MSG_RESETTINGS_DEV3_DIS:
			case MSG_RESETTINGS_DEV4_DIS:
				index = msg.what - MSG_RESETTINGS_DEV1_DIS;

				mRecordData = bleDeviceManager[index].getSettingsValue();
				DebugLogger.i("setRtrivrConNotification", "flag: "
						+ mRecordData.isRtrivrNotification());
				setRtrivrDisconNotification(index, mRecordData
						.isRtrivrNotification());
				break;

			case MSG_SAFEZOON_DEV1:
			case MSG_SAFEZOON_DEV2:
			case MSG_SAFEZOON_DEV3:
			case MSG_SAFEZOON_DEV4:
				index = msg.what - MSG_SAFEZOON_DEV1;
				DebugLogger.i(TAG,"setRtrivrConNotification settings safe zoon");
				setRtrivrConNotification(index, false);
				break;

			case MSG_SAFEZOON2_DEV1:
			case MSG_SAFEZOON2_DEV2:
			case MSG_SAFEZOON2_DEV3:
			case MSG_SAFEZOON2_DEV4:
				index = msg.what - MSG_SAFEZOON2_DEV1;
				DebugLogger.i(TAG, "settings safe zoon");
				setRtrivrDisconNotification(index, false);

				break;
			case MSG_WRITE_PRODUCT_ID:
				// The success callback for this write in onCharacteristicWrite is what marks the
				// slot connected.
				writeProductTypeID(msg.arg1);
				break;

			case MSG_READ_DEV_VERSION:
				DebugLogger.i(TAG,"read version(i) " + msg.arg1);
				readVersion(msg.arg1);
				break;
			case MSG_SAVE_PRODUCT_NAME:

				// The database update runs here instead of on the GATT callback thread that posted
				// it.
				BleDeviceManager mDeviceManager = (BleDeviceManager) msg.obj;
				BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(
						mContext);
				mDBManger.updateProductName(mDeviceManager, mDeviceManager
						.getProductName());
				mDBManger.closeDB();
				break;
			case MSG_READ_RECHARGE:
				// 读取报警设定值
				DebugLogger.i(TAG,"read settings(i) " + msg.arg1);
				readSettings(msg.arg1);
				break;
			/* 尝试获取RSSI值 */
			case MSG_READ_RSSI:

				// Only the selected, connected slot is read, and only while mCurrActivity is true;
				// the result arrives in onReadRemoteRssi.
				for (index = 0; index < bleMangerLength(); index++) {
					if (mBluetoothAdapter == null) {
						break;
					}
					if (bleDeviceManager[index].getBleDeviceExist() == false) {
						continue;
					}
					if (getConnState(index) != Constant.STATE_CONNECTED) {
						continue;
					}
					if (bluetoothGatt[index] == null) {
						continue;
					}
					if (index == mDeviceSelected) {
						if(mCurrActivity)
						{
							bluetoothGatt[index].readRemoteRssi();
						}
						
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * mGattCallback description: oprerate ble data.
	 * 
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		public void onConnectionStateChange(final BluetoothGatt gatt,
				int status, final int newState) {
			// Runs on a Bluetooth binder thread. On connect, service discovery starts and the slot
			// shows as connecting; it is marked connected only after the product-id write
			// succeeds. A disconnect is posted as MSG_GATT_ERROR with its status, so onError runs
			// on mHandler's thread.
			int index = getBleDeviceIndex(gatt.getDevice());

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				DebugLogger.i(TAG, "timeCount Start DISCOVERY SERVICE: "
						+ gatt.getDevice().getAddress());
				boolean success = gatt.discoverServices();
				if (success == false) {
					DebugLogger.i(TAG, "DISCOVERY SERVICE onError");
				} else {
					onDeviceConnecting(index);
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Message msg = Message.obtain();
				msg.what = MSG_GATT_ERROR;
				msg.arg1 = index;
				msg.arg2 = status;
				mHandler.sendMessage(msg);

			}
		}

		public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi,
				int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			// Only successful reads are decoded; DecodeRSSI also ignores slots not fully
			// connected.
			int index = getBleDeviceIndex(gatt.getDevice());
			if (status == BluetoothGatt.GATT_SUCCESS) {
				DecodeRSSI(index, rssi);
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {

			// Stores the characteristics of recognised services on the slot and sleeps 200 ms
			// after each service, on the callback thread. The product, battery, alert and settings
			// characteristics must all be present before the product-id write is posted with a 100
			// ms delay; version is optional here. If any of the four is missing, the slot stays in
			// the connecting state.
			int index = getBleDeviceIndex(gatt.getDevice());
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}

			UUID uuid;
			for (BluetoothGattService service : gatt.getServices()) {
				uuid = service.getUuid();
				DebugLogger.i(TAG,"timeCount device name: "
						+ gatt.getDevice().getName());
				DebugLogger.i(TAG,"timeCount device name: "
						+ gatt.getDevice().getName() + " index: " + index
						+ " service: " + service.getUuid().toString());
				if (uuid.equals(Constant.PRODUCT_TYPE_SERVICE_UUID)) {
					bleDeviceManager[index].setProductChara(service
							.getCharacteristic(Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID));
				} else if (uuid.equals(Constant.ORBIT_SERVICE_UUID)) {
					bleDeviceManager[index].setProductChara(service
							.getCharacteristic(Constant.ORBIT_CHARACTERISTIC_UUID));
				} else if (uuid.equals(Constant.BATTERY_SERVICE_UUID)) {
					bleDeviceManager[index].setBattaryChara(service
							.getCharacteristic(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID));
				} else if (uuid.equals(Constant.IMMEDIATE_ALERT_SERVICE_UUID)) {

					bleDeviceManager[index].setImmediateChara(service
							.getCharacteristic(Constant.ALERT_LEVEL_CHARACTERISTIC_UUID));
				} else if (uuid.equals(Constant.RTRIVR_SETTINGS_SERVICE_UUID)) {
					bleDeviceManager[index].setSettingChara(service
							.getCharacteristic(Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID));
				} else if (uuid.equals(Constant.VERSION_SERVICE_UUID)) {
					bleDeviceManager[index].setversionChara(service
							.getCharacteristic(Constant.VERSION_CHARACTERISTIC_UUID));
				}

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

			if (bleDeviceManager[index].getProductChara() != null
					&& bleDeviceManager[index].getBattaryChara() != null
					&& bleDeviceManager[index].getImmediateChara() != null
					&& bleDeviceManager[index].getSettingChara() != null) {
				DebugLogger.i(TAG,"timeCount DISCOVERY SERVICE OK");
				Message msg = Message.obtain();
				msg.what = MSG_WRITE_PRODUCT_ID;
				msg.arg1 = index;
				mHandler.sendMessageDelayed(msg, 100);
			}
		}

		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
		}

		public void onCharacteristicChanged(
				final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {
			// Each characteristic UUID is tested separately; a notification matches at most one of
			// them.
			int index = getBleDeviceIndex(gatt.getDevice());

			if (characteristic.getUuid().equals(
					Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
				onDecodeRXValue(index,
						Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID,
						characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8, 0));
				// The first battery notification also enables settings notifications. This happens
				// once per connection, because the enable flag is cleared on disconnect.
				if (getRtrivrSettingsEnable(index) == false) {
					setRtrivrSettingsEnable(index, readRtrivrSettingsState(index));
				}
			}
			if (characteristic.getUuid().equals(
					Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID)) {

				onDecodeRXValue(index,
						Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID,
						characteristic.getIntValue(
								BluetoothGattCharacteristic.FORMAT_UINT8, 0));
			}

			if (characteristic.getUuid().equals(
					Constant.VERSION_CHARACTERISTIC_UUID)) {

				// The device name is compared by substring against ORBIT_NAME and
				// ORBIT_WALLET_NAME, and the product name is saved only when none is stored yet.
				String name = gatt.getDevice().getName();
				int versionInfo = characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				bleDeviceManager[index].setVersionInfo(versionInfo);
				DebugLogger.i(TAG,"getVersionInfo: " + versionInfo);

				if (name != null
						&& (name.contains(BleDeviceManager.ORBIT_NAME) || name
								.contains(BleDeviceManager.ORBIT_WALLET_NAME))) {
					if ("".equals(bleDeviceManager[index].getProductName())) {
						DebugLogger.i(TAG,"update product name: " + name);
						bleDeviceManager[index].setProductName(name);
						Message msg = Message.obtain();
						msg.what = MSG_SAVE_PRODUCT_NAME;
						msg.obj = bleDeviceManager[index];
						mHandler.sendMessage(msg);
					}
				}

				// A newer bundled firmware for this product is offered to the pairing screen.
				if (MyApplication.getInstance().getDFUFileVersion(getProductName(index)) > versionInfo) {
					// The slot keeps the DFU offer until setConnState clears it on the next
					// non-connected state.
					setCandfu(index, true);
					final Intent broadcast = new Intent(Constant.BROADCAST_DFU_DIALOG);
					broadcast.putExtra(Constant.EXTRA_DEVICE_OBJECT, index);
					broadcast.putExtra(Constant.EXTRA_DFU_PRODUCTNAME, getProductName(index));
					broadcast.putExtra(Constant.EXTRA_DFU_ADDRESS, getDFUAddr(index));
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
				}

				// The version notification ends the setup chain, so the safe-zone decision is
				// applied again with the slot fully set up.
				if (getWiFiSafezoon(index)) {
					openSafezoon(index);
				} else {
					if (!getTimeSafezoon(index)) {
						closeSafezoon(index);
					} else {
						openSafezoon(index);
					}
				}
			}
		}

		// 开机复位获取电池电量值
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// Chains the notification setup one descriptor at a time with 100 ms gaps: when the
			// battery descriptor is done the settings step follows (MSG_READ_RECHARGE), and when
			// the settings descriptor is done the version step follows. A failed write ends the
			// chain.
			int index = getBleDeviceIndex(gatt.getDevice());
			if (status == BluetoothGatt.GATT_SUCCESS) {
				DebugLogger.i(TAG, "onDescriptorWrite "
						+ descriptor.getUuid().toString());
				DebugLogger.i(TAG, "onDescriptorWrite "
						+ descriptor.getCharacteristic());
				if (descriptor.getCharacteristic().getUuid()
						.equals(Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
					DebugLogger.i(TAG, "onDescriptorWrite "
							+ Constant.BATTERY_LEVEL_CHARACTERISTIC_UUID
									.toString());
					Message msg = Message.obtain();
					msg.what = MSG_READ_RECHARGE;
					msg.arg1 = index;
					mHandler.sendMessageDelayed(msg, 100);
				} else if (descriptor.getCharacteristic().getUuid()
						.equals(Constant.RTRIVR_SETTINGS_CHARACTERISTIC_UUID)) {
					// Version notifications follow in the same way, one descriptor write at a
					// time.
					Message msg = Message.obtain();
					msg.what = MSG_READ_DEV_VERSION;
					msg.arg1 = index;
					mHandler.sendMessageDelayed(msg, 100);
				}
			}
		}

		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
		}

		public void onCharacteristicWrite(final BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Any successful write whose UUID matches the product characteristic completes the
			// connection: the reconnect handler stops, the connected broadcast goes out,
			// onDoConnected runs, and the safe-zone writes are queued.
			int index = getBleDeviceIndex(gatt.getDevice());

			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (characteristic.getUuid().equals(
						bleDeviceManager[index].getProductChara().getUuid())) {
					DebugLogger.i(TAG, "Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID");
					MyApplication.getInstance().stopSimpleReconnectHandler(
							index);
					onDeviceConnected(index);
					onDoConnected(index);

					DebugLogger.i(TAG, "no versionChara");
					if (getWiFiSafezoon(index)) {
						openSafezoon(index);
					} else if (getTimeSafezoon(index)) {
						openSafezoon(index);
					} else {
						closeSafezoon(index);
					}
				}
			}
		}

		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}
	};

}
