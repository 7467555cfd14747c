/*
 * Collects the app-wide codes and names: connection state numbers, service command numbers sent
 * under the BUTTON_TYPE extra, zone codes, RSSI thresholds, broadcast action and extra strings,
 * key strings and GATT UUIDs. Values repeat across groups (ZOON_OUT and ZOON_MIDDLE are both 1,
 * STATE_DFU and AUTOCONNECT_BUTTON both 1), so a number only means something next to the group it
 * was read as. SelectMap is the one non-final field and acts as a process-wide mutable setting.
 */
package com.dorsavik.android.tinitell.utility;

import android.os.ParcelUuid;

import java.util.UUID;

public class Constant {
    public static final int RSSI_MIDDLE = 30;
    public static final int RSSI_NEAR = 60;
    /**
     * 22 and 23 are the Android API levels of 5.1 and 6.0, for comparison with
     * Build.VERSION.SDK_INT.
     */
    public static final int SDK_5_1 = 22;
    public static final int SDK_6_0 = 23;
    /**
     * The connection states use distinct codes 0 to 6, so a switch can tell them apart; source
     * order differs from numeric order for SEARCHING and DISCONNECTING.
     */
    public static final int STATE_REMOVE = 0x00;
    public static final int STATE_DFU = 0x01;
    public static final int STATE_DISCONNECTED = 2;
    public static final int STATE_CONNECTING = 3;
    public static final int STATE_CONNECTED = 4;
    public static final int STATE_SEARCHING = 6;
    public static final int STATE_DISCONNECTING = 5;
    /**
     * Command codes 0 to 5 travel in an Intent extra under BUTTON_TYPE; DEFAULT_BUTTON is -1,
     * outside that range, so it equals none of the commands.
     */
    public static final int  CREATE_BUTTON= 0;
    public static final int AUTOCONNECT_BUTTON= 1;
    public static final int CLOSECAMERA_BUTTON= 2;
    public static final int CLOSEALARM_BUTTON= 3;
    public static final int CLOSESAFEZOON_BUTTON= 4;
    public static final int OPENSAFEZOON_BUTTON= 5;
    public static final String  BUTTON_TYPE="buttonType";
    public static final String  devAddress="devAddress";
    /**
     * ZOON_IDLE, ZOON_IN and ZOON_OUT are a transition group and NEAR, MIDDLE, FAR and DISABLE a
     * level group; both use 0 to 2, so compare only within one group.
     */
    public static final int ZOON_IDLE = 0;
    public static final int ZOON_IN   = 2;
    public static final int ZOON_OUT  = 1;
    public static final int ZOON_NEAR = 0;
    public static final int ZOON_MIDDLE=1;
    public static final int ZOON_FAR= 2;
    public static final int ZOON_DISABLE= 4;
    /**
     * Starts as GOOGLE_MAP (1); assigning it changes the choice for the whole process, and nothing
     * here stores it.
     */
    public static int SelectMap=0x01;
    public static final int BAIDU_MAP = 0x00;
    public static final int GOOGLE_MAP = 0X01;
    /**
     * RSSI is a negative dBm figure where closer to zero is stronger, so -75 is the stricter bar:
     * a reading of -80 reaches -85 but not -75.
     */
    public static final int RSSI_SCAN_VALID = -75;
    public static final int RSSI_VALID = -85;
    public static final int DEFAULT_BUTTON=-1;

    /*bluetooth adapter state changed*/
    public static final String BROADCAST_BLUETOOTH_STATE = "android.bluetooth.adapter.action.STATE_CHANGED";
    public static final String BROADCAST_CAMERA_STATE ="com.dorsavik.android.tinitell.Camera";
    public static final String BROADCAST_CAMERA = "BRAODCAST_CAMERA";
    /**
     * Broadcast forwarded when a GATT Error occurs.
     */
    public  static final String BROADCAST_ERROR = "com.dorsavik.android.tinitell.proximity.BROADCAST_ERROR";

    /**
     * Broadcast forwarded gatt fail
     */
    public static final String  BROADCAST_GATT_FAIL="com.dorsavik.android.tinitell.gatt_fail";
    /**
     * Broadcast forwarded lost address
     */
    public static final String  BROADCAST_LOST_ADDR="com.dorsavik.android.tinitell.lost_addr";
    /**
     * Broadcast forwarded when the device enters the device firmware upgrade more.
     */
    public  static final String BROADCAST_EnterDFUMode = "com.dorsavik.android.tinitell.proximity.BROADCAST_DFU_READY";

    public  static final String BROADCAST_DISCONNECT = "com.dorsavik.android.tinitell.proximity.BROADCAST_DISCONNECT";
    /**
     *  Broadcast use to scan bleDevice
     */
    public static final String BROADCAST_SCAN_BLE_DEVICE = "com.dorsavik.android.tinitell.scanbledevice";
    /**
     *  Broadcast send after finished scan
     */
    public static final String BROADCAST_SCAN_BLE_DEVICE_OVER = "com.dorsavik.android.tinitell.scanbledevice_over";

    /**
     * Indicates the current connection state of the device.
     */
    public  static final String BROADCAST_CONNECTION_STATE = "com.dorsavik.android.tinitell.proximity.BROADCAST_CONNECTION_STATE";


    /**
     * Connection state extra used in {@link #BROADCAST_CONNECTION_STATE} broadcast.
     */
    public static final String EXTRA_CONNECTION_STATE = "com.dorsavik.android.tinitell.proximity.EXTRA_CONNECTION_STATE";


    public static final String BROADCAST_RTRIVRSETTINGS_STATE = "com.dorsavik.android.tinitell.proximity.BROADCAST_RTRIVRSETTINGS_STATE";

    /**
     * Broadcast forwarded when the alert button has been enabled.
     */
    public static final String BROADCAST_FINDBUTTON_STATE = "com.dorsavik.android.tinitell.proximity.BROADCAST_FINBUTTON_STATE";

    /**
     * Indicates the broadcast has battery value.
     */

    public static final String BROADCAST_BATTERY_LEVEL = "com.dorsavik.android.tinitell.proximity.BROADCAST_BATTERY_LEVEL";

    /**
     * Indicates the broadcast has lost alert.
     */
    public static final String  EXTRA_LOST_ADDR= "com.dorsavik.android.tinitell.proximity.EXTRA_LOST";
    /**
     * Indicates the broadcast won`t lost  alert.
     */
    public static final String  EXTRA_MOBILE_ENABLE= "com.dorsavik.android.tinitell.proximity.EXTRA_EXTRA_MOBILE_ENABLE";

    /**
     * Extra keys share the package prefix so they cannot collide with extras from other apps in
     * the same Intent.
     */
    public static final String EXTRA_DFU_PRODUCTNAME = "com.dorsavik.android.tinitell.DFU_PRODUCTNAME";
    public static final String EXTRA_DFU_ADDRESS = "com.dorsavik.android.tinitell.DFU_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "com.dorsavik.android.tinitell.proximity.EXTRA_DEVICE_NAME";
    public static final String EXTRA_RSSI_VALUE  ="com.dorsavik.android.tinitell.proximity.EXTRA_RSSI_VALUE";
    public static final String EXTRA_DEVICE_OBJECT ="com.dorsavik.android.tinitell.proximity.EXTRA_DEVICE_OBJECT";

    /**
     * Key strings; imagebackground_path ends in a slash so a file name can be appended directly.
     */
    public static final String SZEUREKA_DFUselect="szeureka_dfu_select";
    public static final String SZEUREKA_Mapselect="szeureka_map_select";
    public static final String SZEUREKA_NOTIFI="szeureka_notifi";
    public static final String SZEUREKA_BLEInstall="szeureka_bleinstall";
    public static final String SZEUREKA_BLEFirstStart="szeureka_blefirst_start";
    public static final String image_rorate_settings="RORATE_SETTINGS";
    public static final String imagebackground_path="IMAGEBACKGROUND_PATH/";

    /**
     * Broadcast forwarded when the remote device rssi value.
     */
    public static final String BROADCAST_RSSI_VALUE = "com.dorsavik.android.tinitell.proximity.BROADCAST_RSSI_VALUE";
    /**
     * Broadcast forwarded when the phone is shutting down.
     */
    public static final String BROADCAST_ACTION_SHUTDOWN="com.dorsavik.android.tinitell.proximity.BROADCAST_ACTION_SHUTDOWN";

    public static final String BROADCAST_SERVICE_BONDED="com.dorsavik.android.tinitell.service_bonded";
    //Release DFU Service
    public static final String BROADCAST_DESTROY_DFU = "com.dorsavik.android.tinitell.BROADCAST_DESTROY_DFU";

    public static final String BROADCAST_DFU_DIALOG = "com.dorsavik.android.tinitell.dufdialog";

    /**
     * Broadcast forwarded when Bluetooth has been switched on.
     */
    public static final String BROADCAST_BLUETOOTH_ON = "com.dorsavik.android.tinitell.proximity.BROADCAST_BLUETOOTH_ON";
    /**
     * Broadcast forwarded when Bluetooth is turning off or has been turned off. This broadcast has no extras.
     */
    public static final String BROADCAST_BLUETOOTH_OFF = "com.dorsavik.android.tinitell.proximity.BROADCAST_BLUETOOTH_OFF";


    public static final String BROADCAST_CONNECT_TIME = "com.dorsavik.android.tinitell.proximity.BROADCAST_CONNECT_TIME";

    public static final String BROADCAST_SERVICES_DISCOVERED = "com.dorsavik.android.tinitell.proximity.BROADCAST_SERVICES_DISCOVERED";

    /**
     * Broadcast forwarded when a remote control from tinitell
     */
    public static final String  BROADCAST_RTRIVR_CAMERA_CAPTURE ="com.dorsavik.android.tinitell.photomsg";

    /**
     * Fixed messages paired with GATT failures.
     */
    public static final String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
    public static final String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
    public static final String ERROR_AUTH_ERROR_WHILE_BONDED = "Phone has lost bonding information";
    public static final String ERROR_WRITE_CHARACTERISTIC = "Error on writing characteristic";
    public static final String ERROR_READ_CHARACTERISTIC = "Error on reading characteristic";


    /** The Constant RTRIVR_ADV_SERVICE_UUID. */
    public static final ParcelUuid RTRIVR_ADV_SERVICE_UUID = ParcelUuid.fromString("0000F000-0000-1000-8000-00805f9b34fb");

    /**
     * Same value as RTRIVR_SETTINGS_SERVICE_UUID (F002), kept in the ParcelUuid form used for
     * scanning.
     */
    public static final ParcelUuid TINITELL_ADV_SERVICE_UUID= ParcelUuid.fromString("0000F002-0000-1000-8000-00805f9b34fb");

    /**
     * 1802, 1803, 2A06, 180F and 2A19 are the standard Immediate Alert, Link Loss, Alert Level,
     * Battery Service and Battery Level assignments.
     */
    public static final java.util.UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");

    public static final java.util.UUID LINKLOSS_SERVICE_UUID = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");


    public static final java.util.UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");

    public static final java.util.UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");

    public static final java.util.UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * 2902 is the standard Client Characteristic Configuration descriptor, which is why three
     * constants with different names share it; writing it enables notifications on the owning
     * characteristic.
     */
    public static final java.util.UUID BATTERY_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Custom services pair a F0xx service with a F8xx characteristic: F002/F802, F00A/F80A,
     * F003/F803 and F004/F804.
     */
    public static final java.util.UUID RTRIVR_SETTINGS_SERVICE_UUID = UUID.fromString("0000F002-0000-1000-8000-00805f9b34fb");

    public static final UUID RTRIVR_SETTINGS_CHARACTERISTIC_UUID = UUID.fromString("0000F802-0000-1000-8000-00805f9b34fb");

    public static final UUID RTRIVR_SETTINGS_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID VERSION_SERVICE_UUID = UUID.fromString("0000F00A-0000-1000-8000-00805f9b34fb");

    public static final UUID VERSION_CHARACTERISTIC_UUID = UUID.fromString("0000F80A-0000-1000-8000-00805f9b34fb");

    public static final UUID VERSION_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID PRODUCT_TYPE_SERVICE_UUID = UUID.fromString("0000F003-0000-1000-8000-00805f9b34fb");

    public static final UUID PRODUCT_TYPE_CHARACTERISTIC_UUID = UUID.fromString("0000F803-0000-1000-8000-00805f9b34fb");

    // ORBIT
    public static final UUID ORBIT_SERVICE_UUID = UUID.fromString("0000F004-0000-1000-8000-00805f9b34fb");

    public static final UUID ORBIT_CHARACTERISTIC_UUID = UUID.fromString("0000F804-0000-1000-8000-00805f9b34fb");

}
