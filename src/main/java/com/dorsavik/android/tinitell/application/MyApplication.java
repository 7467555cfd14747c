/*
 * Application-wide state for the Bluetooth LE app: on start it caches the Bluetooth adapter,
 * starts the profile service and scans the bundled assets for firmware images and their version
 * numbers. A main-thread Handler drives timed disconnect/reconnect cycles for up to four devices
 * and for firmware update. Each timed step restarts a service and/or sends a local broadcast that
 * other components listen for. Callers start a cycle with startSimpleReconnectHandler or
 * startDFUReconnectHandler and end it with the matching stop method; otherwise the cycle keeps
 * repeating.
 */
package com.dorsavik.android.tinitell.application;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.dorsavik.android.tinitell.dfuactivity.DfuService;
import com.dorsavik.android.tinitell.domain.BleDeviceManager;
import com.dorsavik.android.tinitell.service.BleProfileService;
import com.dorsavik.android.tinitell.utility.Constant;
import com.dorsavik.android.tinitell.utility.DebugLogger;

import java.io.IOException;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";

    /**
     * Set in onCreate so that static callers can reach the running application object through
     * getInstance.
     */
    private static MyApplication appImpl = null;

    private static Context context;
    private static BluetoothManager bluetoothManager;
    private static BluetoothAdapter btAdapter;

    /**
     * Local broadcast actions, one disconnect and one reconnect per device slot plus a pair for
     * firmware update; sent by broadcastUpdate from the handler below.
     */
    public static final String ACT_DEVICE1_DISCONNECT = "com.dorsavik.android.tinitell.DISCONNECT_1";
    public static final String ACT_DEVICE1_RECONNECT = "com.dorsavik.android.tinitell.RECONNECT_1";
    public static final String ACT_DEVICE2_DISCONNECT = "com.dorsavik.android.tinitell.DISCONNECT_2";
    public static final String ACT_DEVICE2_RECONNECT = "com.dorsavik.android.tinitell.RECONNECT_2";
    public static final String ACT_DEVICE3_DISCONNECT = "com.dorsavik.android.tinitell.DISCONNECT_3";
    public static final String ACT_DEVICE3_RECONNECT = "com.dorsavik.android.tinitell.RECONNECT_3";
    public static final String ACT_DEVICE4_DISCONNECT = "com.dorsavik.android.tinitell.DISCONNECT_4";
    public static final String ACT_DEVICE4_RECONNECT = "com.dorsavik.android.tinitell.RECONNECT_4";
    public static final String ACT_DFU_DISCONNECT = "com.dorsavik.android.tinitell.ACT_DFU_DISCONNECT";
    public static final String ACT_DFU_RECONNECT = "com.dorsavik.android.tinitell.ACT_DFU_RECONNECT";

    /**
     * Handler message ids. Device slot n (counting from 0) uses 2n for disconnect and 2n+1 for
     * reconnect, so dev_num 1 maps to ids 2 and 3, which are DEVICE2_DISCONNECT and
     * DEVICE2_RECONNECT.
     */
    private static final int DEVICE1_DISCONNECT = 0;
    private static final int DEVICE1_RECONNECT = 1;
    private static final int DEVICE2_DISCONNECT = 2;
    private static final int DEVICE2_RECONNECT = 3;
    private static final int DEVICE3_DISCONNECT = 4;
    private static final int DEVICE3_RECONNECT = 5;
    private static final int DEVICE4_DISCONNECT = 6;
    private static final int DEVICE4_RECONNECT = 7;
    public static final int DFU_MSG = 100;

    /**
     * Delays in milliseconds. The disconnect step fires 14 s after scheduling and the reconnect
     * step fires at 20 s, so each cycle runs the disconnect step before the reconnect step.
     */
    private static int RELEASE_GATT_DELAY = 14000;
    private static int RECONNECT_GATT_DELAY = 20000;

    private static String orbitDfuFile = null;
    private static String orbitWalletDfuFile = null;
    /**
     * Firmware versions stay at -1 when no matching asset was found; getDFUFileVersion passes that
     * value through to callers.
     */
    private static int orbitDfuFileVersion;
    private static int orbitWalletDfuFileVersion;

    @Override
    public void onCreate() {
        super.onCreate();
        appImpl = this;
        // The static context is used later by StartBLEService and StartDFUService to build their
        // intents.
        context = getBaseContext();
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = bluetoothManager.getAdapter();

        DebugLogger.i(TAG, "Application Oncreate: " + getBaseContext());

        // The versions are reset to -1 before readDFUFile runs, so a missing asset leaves the "not
        // found" value in place.
        setOrbitDfuFileVersion(-1);
        setOrbitWalletDfuFileVersion(-1);

        StartBLEService();

        readDFUFile();
    }

    public static MyApplication getInstance() {
        // If onCreate has not run yet, this returns a bare instance whose static context and
        // adapter are still unset.
        if (appImpl == null) {
            appImpl = new MyApplication();
        }

        return appImpl;
    }

    public boolean isBLEEnabled() {
        // Returns false when the device has no Bluetooth adapter.
        return (btAdapter != null) && btAdapter.isEnabled();
    }

    public BluetoothAdapter getBTAdapter() {
        return btAdapter;
    }

    public MyApplication() {
    }

    // Each device uses message ids dev_num * 2 (disconnect) and dev_num * 2 + 1 (reconnect)
    public void startSimpleReconnectHandler(int dev_num) {

        // Pending messages for this slot are removed first, so calling this again restarts the 14
        // s / 20 s timers rather than queuing a second cycle.
        mHandlerForNormal.removeMessages(dev_num * 2);
        mHandlerForNormal.removeMessages(dev_num * 2 + 1);
        mHandlerForNormal.sendEmptyMessageDelayed(dev_num * 2, RELEASE_GATT_DELAY);
        mHandlerForNormal.sendEmptyMessageDelayed((dev_num * 2 + 1), RECONNECT_GATT_DELAY);
    }

    public void stopSimpleReconnectHandler(int dev_num) {
        mHandlerForNormal.removeMessages(dev_num * 2);
        mHandlerForNormal.removeMessages(dev_num * 2 + 1);
    }

    /**
     * Works like startSimpleReconnectHandler but uses ids 100 and 101, which are kept apart from
     * the device slot ids 0 to 7.
     */
    public void startDFUReconnectHandler() {
        mHandlerForNormal.removeMessages(DFU_MSG);
        mHandlerForNormal.removeMessages(DFU_MSG + 1);
        mHandlerForNormal.sendEmptyMessageDelayed(DFU_MSG, RELEASE_GATT_DELAY);
        mHandlerForNormal.sendEmptyMessageDelayed((DFU_MSG + 1), RECONNECT_GATT_DELAY);

    }

    public void stopDFUReconnectHandler() {
        mHandlerForNormal.removeMessages(DFU_MSG);
        mHandlerForNormal.removeMessages(DFU_MSG + 1);
    }

    private void broadcastUpdate(String broadcast_id) {
        final Intent intent = new Intent(broadcast_id);
        // Sent through LocalBroadcastManager, so only receivers registered within this process get
        // the intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that constructs this object.
     */
    public Handler mHandlerForNormal = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == DEVICE1_DISCONNECT) {
                DebugLogger.i(TAG, "\u8bbe\u5907\u8fde\u63a5\u8d85\u65f6,\u65ad\u5f00\u8fde\u63a5");

                // Restarts the profile service before announcing the disconnect, so the service is
                // running when receivers react to the broadcast.
                StartBLEService();
                broadcastUpdate(ACT_DEVICE1_DISCONNECT);


            } else if (msg.what == DEVICE1_RECONNECT) {
                DebugLogger.i(TAG, "\u8bbe\u5907\u8fde\u63a5\u8d85\u65f6,\u91cd\u65b0\u8fde\u63a5");

                broadcastUpdate(ACT_DEVICE1_RECONNECT);

                // Each reconnect step schedules the next disconnect (+14 s) and reconnect (+20 s),
                // so the cycle repeats every 20 s until stopSimpleReconnectHandler removes the
                // messages.
                mHandlerForNormal.sendEmptyMessageDelayed(DEVICE1_DISCONNECT, RELEASE_GATT_DELAY);
                mHandlerForNormal.sendEmptyMessageDelayed(DEVICE1_RECONNECT, RECONNECT_GATT_DELAY);

            } else if (msg.what == DEVICE2_DISCONNECT) {
                StartBLEService();
                broadcastUpdate(ACT_DEVICE2_DISCONNECT);
            } else if (msg.what == DEVICE2_RECONNECT) {

                broadcastUpdate(ACT_DEVICE2_RECONNECT);

                mHandlerForNormal.sendEmptyMessageDelayed(DEVICE2_DISCONNECT, RELEASE_GATT_DELAY);
                mHandlerForNormal.sendEmptyMessageDelayed(DEVICE2_RECONNECT, RECONNECT_GATT_DELAY);
            } else if (msg.what == DEVICE3_DISCONNECT) {
                StartBLEService();
                broadcastUpdate(ACT_DEVICE3_DISCONNECT);
            } else if (msg.what == DEVICE3_RECONNECT) {
                broadcastUpdate(ACT_DEVICE3_RECONNECT);
                mHandlerForNormal.sendEmptyMessageDelayed(DEVICE3_DISCONNECT, RELEASE_GATT_DELAY);
                mHandlerForNormal.sendEmptyMessageDelayed(DEVICE3_RECONNECT, RECONNECT_GATT_DELAY);
            } else if (msg.what == DEVICE4_DISCONNECT) {
                StartBLEService();
                broadcastUpdate(ACT_DEVICE4_DISCONNECT);
            } else if (msg.what == DEVICE4_RECONNECT) {
                broadcastUpdate(ACT_DEVICE4_RECONNECT);
                mHandlerForNormal.sendEmptyMessageDelayed(DEVICE4_DISCONNECT, RELEASE_GATT_DELAY);
                mHandlerForNormal.sendEmptyMessageDelayed(DEVICE4_RECONNECT, RECONNECT_GATT_DELAY);

            } else if (msg.what == DFU_MSG) {
                // The firmware-update cycle restarts the DFU service instead of the profile
                // service; otherwise it follows the same timing as the device slots.
                StartDFUService();
                broadcastUpdate(ACT_DFU_DISCONNECT);
            } else if (msg.what == (DFU_MSG + 1)) {

                broadcastUpdate(ACT_DFU_RECONNECT);
                mHandlerForNormal.sendEmptyMessageDelayed(DFU_MSG, RELEASE_GATT_DELAY);
                mHandlerForNormal.sendEmptyMessageDelayed((DFU_MSG + 1), RECONNECT_GATT_DELAY);

            }
        }

    };

    void StartBLEService() {

        // run() is called directly rather than posted, so the service intent is sent at once on
        // the caller's thread.
        new Runnable() {
            public void run() {
                Intent iService = new Intent();
                // The service receives the default button type as an extra with each start
                // request.
                iService.putExtra(Constant.BUTTON_TYPE, Constant.DEFAULT_BUTTON);
                iService.setClass(context, BleProfileService.class);
                startService(iService);
            }
        }.run();

    }

    void StartDFUService() {

        new Runnable() {
            public void run() {
                Intent iService = new Intent();
                iService.putExtra(Constant.BUTTON_TYPE, Constant.DEFAULT_BUTTON);
                iService.setClass(context, DfuService.class);
                startService(iService);
            }
        }.run();

    }

    // Finds the bundled firmware files (name contains "_v<version>.hex") in the assets
    private void readDFUFile() {
        AssetManager am = getAssets();
        String files[] = null;

        try {
            files = am.list("");
        } catch (IOException e) {
            DebugLogger.e(TAG, e.getMessage());
        }

        // If several assets match the same device name, each match overwrites the previous one, so
        // the last match in list order wins.
        for (int i = 0; i < files.length; i++) {
            if (files[i].contains(BleDeviceManager.ORBIT_NAME) && files[i].contains(".hex")) {
                int dotPos = 0;
                // A name qualifies only if "_v" appears after position 0 and before ".hex". For a
                // name such as "<name>_v12.hex", the text between index+2 and ".hex" is "12",
                // which is stored as version 12. Non-numeric text in that span makes
                // Integer.valueOf throw NumberFormatException.
                int version_pos = files[i].indexOf("_v");
                int version_end = files[i].indexOf(".hex");

                if ((version_pos > dotPos) && (version_pos < version_end)) {

                    DebugLogger.i(TAG, "ORBIT DUF: " + files[i]);
                    DebugLogger.i(TAG, "ORBIT DUF version: " + files[i].substring(version_pos + 2, version_end));

                    setOrbitDfuFileVersion(Integer.valueOf(files[i].substring(version_pos + 2, version_end)));
                    setOrbitDfuFile(files[i]);

                }
            }

            // The second check is made even when the first one matched, so one file name can set
            // both the plain and the wallet firmware entries.
            if (files[i].contains(BleDeviceManager.ORBIT_WALLET_NAME) && files[i].contains(".hex")) {
                int dotPos = 0;
                int version_pos = files[i].indexOf("_v");
                int version_end = files[i].indexOf(".hex");

                if ((version_pos > dotPos) && (version_pos < version_end)) {

                    DebugLogger.i(TAG, "Orbit_Wallet DUF: " + files[i]);
                    DebugLogger.i(TAG, "Orbit_Wallet DUF version: " + files[i].substring(version_pos + 2, version_end));

                    setOrbitWalletDfuFileVersion(Integer.valueOf(files[i].substring(version_pos + 2, version_end)));
                    setOrbitWalletDfuFile(files[i]);

                }
            }
        }

    }

    /**
     * Returns -1 for a null name, an unknown name, or a device whose firmware asset was not found.
     */
    public int getDFUFileVersion(String deviceName) {
        int versionCode = -1;

        if (deviceName != null) {
            if (deviceName.equals(BleDeviceManager.ORBIT_NAME)) {

                versionCode = orbitDfuFileVersion;
            } else if (deviceName.equals(BleDeviceManager.ORBIT_WALLET_NAME)) {

                versionCode = orbitWalletDfuFileVersion;
            }
        }

        return versionCode;
    }

    public String getDFUFile(String deviceName) {

        // Unlike getDFUFileVersion, this does not check for null, so callers must pass a non-null
        // device name. An unknown name returns null.
        if (deviceName.equals(BleDeviceManager.ORBIT_NAME)) {

            return orbitDfuFile;
        } else if (deviceName.equals(BleDeviceManager.ORBIT_WALLET_NAME)) {

            return orbitWalletDfuFile;
        }

        return null;
    }

    private void setOrbitDfuFileVersion(int version) {
        orbitDfuFileVersion = version;
    }

    private void setOrbitWalletDfuFileVersion(int version) {
        orbitWalletDfuFileVersion = version;
    }

    private void setOrbitDfuFile(String name) {
        orbitDfuFile = name;
    }

    private void setOrbitWalletDfuFile(String name) {
        orbitWalletDfuFile = name;
    }

}
