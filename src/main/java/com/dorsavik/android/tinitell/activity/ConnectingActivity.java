/*
 * Runs one pairing attempt for a single BLE device and, separately, offers and tracks firmware
 * updates. On resume it binds BleProfileService, and onServiceConnected posts MESSAGE_SCANBLE,
 * which starts a scan and arms a MESSAGE_FAIL timeout. The first qualifying scan result becomes
 * candidate, posts MESSAGE_CONNECTING and swaps the timeout for a longer one. The handler then
 * registers the device with the service, and a later connection-state broadcast for the same
 * address cancels the timeout and shows success. The handler, the broadcast receiver and the scan
 * callbacks share candidate, list, mService, mScanning and timer. Firmware offers arrive as
 * broadcasts, start DfuService on a thread and drive a progress dialog from its progress and error
 * broadcasts.
 */
package com.dorsavik.android.tinitell.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.application.MyApplication;
import com.dorsavik.android.tinitell.dfu.DfuBaseService;
import com.dorsavik.android.tinitell.dfuactivity.DfuService;
import com.dorsavik.android.tinitell.domain.BleConnStateData;
import com.dorsavik.android.tinitell.domain.RtrivrClass;
import com.dorsavik.android.tinitell.service.BleProfileService;
import com.dorsavik.android.tinitell.utility.Constant;
import com.dorsavik.android.tinitell.utility.DebugLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectingActivity extends BaseActivity {
    private final static String TAG = "ConnectingActivityBLE";

    /**
     * Message codes for mHandler: MESSAGE_FAIL ends the attempt as failed, MESSAGE_SCANBLE starts
     * a scan, and MESSAGE_CONNECTING registers the candidate a scan callback just chose.
     */
    private static final int MESSAGE_FAIL = 0;
    private static final int MESSAGE_SCANBLE = 1;
    private static final int MESSAGE_CONNECTING = 2;
    private static final int MSG_READY_DFU = 3;

    /**
     * 1 * 60 * 1000 = 60000 ms: once a candidate is found, MESSAGE_FAIL waits this long for its
     * connected broadcast before the attempt is reported as failed.
     */
    private static final int CONNECTING_DELAY = 1 * 60 * 1000;
    /**
     * 15000 ms: a scan that finds no qualifying device within this time ends through MESSAGE_FAIL.
     */
    private static final long SCAN_PERIOD = 15 * 1000;

    private Context mContext;
    private Button mButton;
    private TextView mTextView;
    private TextView mWaitTextView;
    private MyApplication appImpl;
    /**
     * True while the dot animation should draw; WaiteTask checks it on each tick, and the connect
     * and fail paths clear it.
     */
    private boolean waitFlag = false;
    /**
     * Drives WaiteTask once a second; onDeviceScan replaces it, and the connect, fail and stop
     * paths cancel it and set it to null.
     */
    private Timer timer;
    /**
     * The single device chosen for this attempt; while it is non-null both scan callbacks ignore
     * every further result, so at most one device is picked per scan.
     */
    private BleConnStateData candidate;
    /**
     * Index of candidate in the service's device manager, or -1 when it is unknown or the service
     * has disconnected.
     */
    private int deviceIndex = -1;
    // DFU related parts
    private BleProfileService mService;
    /**
     * The DFU fields are filled from a BROADCAST_DFU_DIALOG intent and read when the user accepts
     * the update dialog; dismissing the dialog clears them.
     */
    private String dfuDeviceName;
    private String dfuDeviceAddress;
    private String firmwareFileName;
    private String firmwareFilePath;
    private int dfuDeviceIndex;

    /**
     * True from a successful scan start until scanLeDevice(false); callers check it before
     * stopping so a stop is only requested for a running scan.
     */
    private boolean mScanning;
    /**
     * Name the scan reported for candidate, passed to saveDevice.
     */
    private String productName;
    /**
     * Addresses already registered: scan results with an address in it are skipped, and its size
     * is compared with LINK_DEVICE_MAX before a scan starts.
     */
    private List<String> list;
    /**
     * Created lazily on the first filtered scan and then reused, so stopScan receives the same
     * callback object that startScan was given.
     */
    private BluetoothLeScanner scanner;
    private leScancallback Scancallback;

    void initView() {
        mButton = (Button) findViewById(R.id.bleconnect_done);
        mTextView = (TextView) findViewById(R.id.bleconnect_state);
        mWaitTextView = (TextView) findViewById(R.id.bleconnect_waite);

        // Starts empty; onServiceConnected replaces it with the service's address list.
        list = new ArrayList<String>();
        candidate = null;
    }

    /**
     * Covers the four actions mCommonBroadcastReceiver handles: connection state and the DFU offer
     * from the app, and progress and error from the DFU service.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.BROADCAST_CONNECTION_STATE);
        intentFilter.addAction(Constant.BROADCAST_DFU_DIALOG);
        intentFilter.addAction(DfuBaseService.BROADCAST_PROGRESS);
        intentFilter.addAction(DfuBaseService.BROADCAST_ERROR);
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        appImpl = (MyApplication) getApplication();
        setContentView(R.layout.activity_bleconnecting);
        initView();
        // Registered here and unregistered in onDestroy, so broadcasts also arrive while the
        // activity is paused, when mService is null.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // delete dev and ButtonType
        if (candidate != null) {
            // A candidate that never reached STATE_CONNECTED is removed from both the service and
            // the local list; this runs before cancelService, so mService is still set here.
            if (candidate.getConnState() != Constant.STATE_CONNECTED) {
                mService.deleteDevice(candidate.getAddress());
                list.remove(candidate.getAddress());
            }
        }
        cancelService();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appImpl.isBLEEnabled() == false) {
            Toast.makeText(mContext, "Please Open Bluetooth...."  , Toast.LENGTH_SHORT).show();
        }

        // Each resume rebinds, and that bind's onServiceConnected starts a new scan.
        setupService();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Pending timeouts and the dot animation are stopped before finishing, so neither can act on
     * a finished screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeMessages(MESSAGE_FAIL);
        mHandler.removeMessages(MESSAGE_SCANBLE);
        mHandler.removeMessages(MESSAGE_CONNECTING);
        // Stopping the scan here keeps the scan callbacks from setting candidate or posting
        // messages after the screen is gone.
        if (mScanning) {
            scanLeDevice(false);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Leaving the screen finishes it, so an unfinished attempt ends rather than resuming on
        // return.
        finish();
    }


    /**
     * The button label picks the action: with the done label the registered device is kept; with
     * any other label, as after a failure, the candidate is deleted from the service before
     * finishing.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bleconnect_done:
                String txt = mButton.getText().toString();
                if (txt.equals(this.getResources().getString(R.string.done))) {
                    finish();
                } else {
                    // delete dev and ButtonType
                    if (candidate != null) {
                        mService.deleteDevice(candidate.getAddress());
                        list.remove(candidate.getAddress());
                        candidate = null;
                    }
                    finish();

                }

                break;


            default:
                break;

        }

    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            DebugLogger.d(TAG, "onServiceConnected");
            // The service's address list replaces the local one, so later adds and removes go
            // through the reference the service returned.
            mService = ((BleProfileService.LocalBinder) rawBinder).getService();
            list = mService.getAddresslist();

            if (candidate != null) {
                // Re-reads candidate from the service by address so that, after a rebind, the
                // local object matches the stored one.
                deviceIndex = mService.getBleDeviceIndex(candidate.getAddress());
                candidate = mService.getDeviceManager(deviceIndex);
            }

            Message msg = Message.obtain();
            msg.what = MESSAGE_SCANBLE;
            // The scan starts 10 ms later from the handler, not inside this callback.
            mHandler.sendMessageDelayed(msg, 10);

        }

        public void onServiceDisconnected(ComponentName classname) {
            DebugLogger.d(TAG, "onServiceDisconnected");
            // With the index at -1 and mService null, the receiver's candidate block is skipped
            // until the next bind.
            deviceIndex = -1;
            mService = null;
        }
    };

    /**
     * Created on the main thread during construction, so every scan, connect and fail step posted
     * to it runs in order on the main thread.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Arrives either SCAN_PERIOD after a scan began with no match, or CONNECTING_DELAY
                // after a match with no connected broadcast.
                case MESSAGE_FAIL:
                    // no one connect dev.
                    if (mScanning) {
                        scanLeDevice(false);
                    }
                    onDeviceConnectFail();
                    // While paused the service is unbound; onPause has already removed the
                    // candidate then.
                    if (candidate != null && mService != null) {
                        mService.deleteDevice(candidate.getAddress());
                        list.remove(candidate.getAddress());
                    }
                    break;
                case MESSAGE_SCANBLE:
                    DebugLogger.i(TAG, "MESSAGE_SCANBLE");
                    // scanLeDevice may return without scanning (BLE off, no bound service, or the
                    // device limit reached), so the animation starts only when mScanning is true
                    // afterward.
                    scanLeDevice(true);
                    if (mScanning == true)  // 扫描SCAN_PERIOD动画
                    {
                        onDeviceScan();
                    }
                    break;
                // Precondition: candidate was set by a scan callback just before this message was
                // sent.
                case MESSAGE_CONNECTING:
                    if (mScanning) {
                        scanLeDevice(false);
                    }
                    // Recording the address keeps later results for this device out of both scan
                    // callbacks.
                    list.add(candidate.getAddress());
                    // The service then stores the device under the scanned name, creates its
                    // button and sets its default ringtone; the wait ends only when the connected
                    // broadcast arrives.
                    mService.saveDevice(candidate, productName);

                    mService.createButton(candidate);
                    mService.saveDefaultRingtone(candidate);

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Feeds DFU progress and errors to the progress dialog, raises the update offer, and tracks
     * the connection state of the candidate for any intent carrying a device index.
     */
    private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            if (DfuBaseService.BROADCAST_PROGRESS.equals(action)) {
                // EXTRA_DATA holds either a percentage or one of the negative status codes that
                // updateProgressBar switches on; part defaults of 1 of 1 select the single-part
                // title.
                final int progress = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);

                final int currentPart = intent.getIntExtra(DfuBaseService.EXTRA_PART_CURRENT, 1);
                final int totalParts = intent.getIntExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1);
                updateProgressBar(progress, currentPart, totalParts, false, false);
            } else if (DfuBaseService.BROADCAST_ERROR.equals(action)) {
                final int error = intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0);
                final boolean connectionError = intent.getIntExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER) ==
                        DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE;
                // The error code travels as progress: a listed negative code still sets its title,
                // and any other value only clears indeterminate mode because error is true.
                updateProgressBar(error, 0, 0, true, connectionError);
            }

            if (action.equals(Constant.BROADCAST_DFU_DIALOG)) {
                // A negative index ends handling for the offer and returns before the candidate
                // block below.
                int deviceObjIndex = intent.getIntExtra(Constant.EXTRA_DEVICE_OBJECT, -1);
                if (deviceObjIndex < 0)
                    return;
                // 读到新的版本
                String prodName = intent.getStringExtra(Constant.EXTRA_DFU_PRODUCTNAME);
                dfuDeviceAddress = intent.getStringExtra(Constant.EXTRA_DFU_ADDRESS);
                dfuDeviceName = prodName;
                dfuDeviceIndex = deviceObjIndex;
                firmwareFileName = MyApplication.getInstance().getDFUFile(prodName);
                firmwareFilePath = "file:///android_asset/" + firmwareFileName;
                showDialogInfo(R.string.dfu_service_title, R.string.update_newversion);
            }


            // Runs for every action, including the DFU offer, and acts only when an index, a
            // candidate and a bound service are all present.
            int deviceObjIndex = intent.getIntExtra(Constant.EXTRA_DEVICE_OBJECT, -1);
            if (deviceObjIndex != -1 && candidate != null && mService != null) {
                // 过滤设备
                BleConnStateData readDev = mService.getDeviceManager(deviceObjIndex);
                // Broadcasts for other devices are ignored; a match refreshes candidate and
                // deviceIndex from the service.
                if (!readDev.getAddress().equals(candidate.getAddress()))
                    return;
                deviceIndex = deviceObjIndex;
                candidate = readDev;

                if (Constant.BROADCAST_CONNECTION_STATE.equals(action)) {// 设备连接状态变化
                    switch (candidate.getConnState()) {
                        case Constant.STATE_CONNECTED:
                            // Removing MESSAGE_FAIL stops the CONNECTING_DELAY timeout from
                            // reporting failure after the device has connected.
                            mHandler.removeMessages(MESSAGE_FAIL);
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                                timer = null;
                            }
                            onDeviceConnected();

                            break;
                        default:
                            break;
                    }

                } else if (action.equals(Constant.BROADCAST_DFU_DIALOG)) {

                }
            }
        }
    };

    private void onDeviceConnected() {
        // Going through runOnUiThread lets callers on any thread use it; clearing waitFlag stops
        // later WaiteTask ticks from updating the wait text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                waitFlag = false;
                mButton.setVisibility(View.VISIBLE);
                mButton.setText(R.string.done);
                mTextView.setText(R.string.bleconnect_connected);
                mWaitTextView.setText("");

            }
        });
    }

    private void onDeviceConnectFail() {
        // Sets the back label, so a tap on the button takes onClick's removal branch and deletes
        // the candidate.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                waitFlag = false;
                mButton.setVisibility(View.VISIBLE);
                mButton.setText(R.string.back);
                mTextView.setText(R.string.connect_fail);
                mWaitTextView.setText(R.string.please_try_again);

            }
        });
    }

    private void onDeviceScan() {
        // Hides the button while scanning and restarts the animation: any old timer is cancelled
        // first so only one WaiteTask ticks, then the new one fires at once and every 1000 ms.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mButton.setVisibility(View.INVISIBLE);
                mButton.setText("Scan");
                mTextView.setText(R.string.please_wait);
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                waitFlag = true;
                timer = new Timer();
                WaiteTask stask = new WaiteTask();
                timer.schedule(stask, 0, 1 * 1000);

            }
        });
    }

    private void setupService() {
        // Only with BLE on: any existing binding is dropped, then the service is started with
        // DEFAULT_BUTTON as its button type and bound; starting it keeps it running after this
        // activity unbinds.
        if (appImpl.isBLEEnabled() == true) {
            DebugLogger.d(TAG, "setupService");
            cancelService();
            Intent ServiceIntent = new Intent();
            ServiceIntent.putExtra(Constant.BUTTON_TYPE, Constant.DEFAULT_BUTTON);
            ServiceIntent.setClass(mContext, BleProfileService.class);
            startService(ServiceIntent);
            bindService(ServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void cancelService() {
        // Unbinds only while a service reference is held and then clears it, so a second call does
        // nothing.
        if (mService != null) {
            DebugLogger.i(TAG, "cancelService");
            unbindService(mServiceConnection);
            mService = null;
        }
    }

    /**
     * Callback for scans below SDK_6_0; this scan has no filter, so fromNameScanData decides from
     * the device, RSSI and scan record, and a null result means the device is skipped.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = device.getName();
            // A known address or an already chosen candidate ends handling, so only the first new
            // qualifying device is taken.
            if ((list != null  && list.contains(device.getAddress()))
                    || candidate != null){
                return;
            }

            candidate = RtrivrClass.fromNameScanData(device, rssi, scanRecord);

            if (candidate == null) {
                return;
            }
            productName = deviceName;
            // The scan timeout is swapped for the connect timeout: e.g. a match 5 s into the scan
            // cancels the failure due at 15 s and sets a new one 60 s from now.
            mHandler.removeMessages(MESSAGE_FAIL);
            Message msg2 = Message.obtain();
            msg2.what = MESSAGE_CONNECTING;
            mHandler.sendMessage(msg2);

            Message msg = Message.obtain();
            msg.what = MESSAGE_FAIL;
            mHandler.sendMessageDelayed(msg, CONNECTING_DELAY);
        }
    };

    /**
     * Callback for the filtered scan used from SDK_6_0 up; its logic matches the older callback,
     * but the candidate is built from the device and RSSI only.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class leScancallback extends ScanCallback {

        @Override
        public void onScanFailed(int errorCode) {
            // Scan failures get no handling here; the SCAN_PERIOD timeout armed before the scan
            // still ends the attempt.
            super.onScanFailed(errorCode);

        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            String deviceName = result.getDevice().getName();
            final BluetoothDevice device = result.getDevice();

            if ((list != null  && list.contains(device.getAddress()))
                    || candidate != null){
                return;
            }
            int rssi = result.getRssi();
            candidate = RtrivrClass.fromUUIDScanData(device, rssi);

            if (candidate == null) {
                return;
            }
            productName = deviceName;
            mHandler.removeMessages(MESSAGE_FAIL);
            Message msg2 = Message.obtain();
            msg2.what = MESSAGE_CONNECTING;
            mHandler.sendMessage(msg2);

            Message msg = Message.obtain();
            msg.what = MESSAGE_FAIL;
            mHandler.sendMessageDelayed(msg, CONNECTING_DELAY);


        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are not used; the settings in scanLeDevice set no report delay, so
            // results arrive one at a time through onScanResult.
            super.onBatchScanResults(results);
        }
    }


    /**
     * Starting needs a bound service and free capacity: e.g. with LINK_DEVICE_MAX addresses
     * already in list it only shows a toast and arms no timeout. Otherwise it arms MESSAGE_FAIL
     * for SCAN_PERIOD, sets mScanning and starts the scan type the SDK level selects; stopping
     * clears mScanning and stops that same type.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scanLeDevice(final boolean enable) {
        // Make sure the application is initialized
        if (appImpl == null) appImpl = (MyApplication) getApplication();

        // With BLE off nothing is started or stopped, and mScanning is just cleared.
        if (appImpl.isBLEEnabled() == false) {
            mScanning = false;
            return;
        }
        if(enable) {
            if (mService != null) {

                if (list.size() >= BleProfileService.LINK_DEVICE_MAX) {
                    Toast.makeText(mContext, R.string.had_max_device, Toast.LENGTH_SHORT).show();
                    return;
                }
                DebugLogger.i(TAG, "scanLeDevice");
                Message msg = Message.obtain();
                msg.what = MESSAGE_FAIL;
                mHandler.sendMessageDelayed(msg, SCAN_PERIOD);
                mScanning = true;
                // Below SDK_6_0 the adapter's unfiltered scan is used; from it up, the LE scanner
                // scans only for the advertised service UUID in balanced mode.
                if (android.os.Build.VERSION.SDK_INT < Constant.SDK_6_0) {
                    appImpl.getBTAdapter().startLeScan(mLeScanCallback);

                } else {
                    if (scanner == null)
                        scanner = appImpl.getBTAdapter().getBluetoothLeScanner();

                    if (Scancallback == null) {
                        Scancallback = new leScancallback();

                    }
                    List<ScanFilter> filters = new ArrayList<ScanFilter>();
                    filters.add(new ScanFilter.Builder().setServiceUuid(Constant.TINITELL_ADV_SERVICE_UUID).build());
                    ScanSettings setting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
                    scanner.startScan(filters, setting, Scancallback);
                }
            }
        } else {
            DebugLogger.i(TAG, "stopLeScan");
            mScanning = false;
            // The same SDK test as in the start branch, so the stop matches the call that started
            // the scan.
            if (android.os.Build.VERSION.SDK_INT < Constant.SDK_6_0) {
                appImpl.getBTAdapter().stopLeScan(mLeScanCallback);
            } else {
                if (scanner != null) {
                    scanner.stopScan(Scancallback);
                }
            }
        }
    }

    /**
     * Runs on the Timer's background thread: cnt cycles 1, 2, 3, 4, 0, and the text is that many
     * ".." pairs, so it grows from 2 to 8 dots and then blanks.
     */
    class WaiteTask extends TimerTask {
        int cnt;
        final int cntSum = 5;

        public WaiteTask() {
            cnt = 0;
        }

        @Override
        public void run() {
            cnt++;
            if (cnt >= cntSum) cnt = 0;
            StringBuilder appsb = new StringBuilder("");
            for (int i = 0; i < cnt; i++) {
                appsb.append("..");
            }
            if (waitFlag) WaitUi(appsb.toString());
        }
    }

    /**
     * Posts the text to the main thread, because WaiteTask runs off it.
     */
    private void WaitUi(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWaitTextView.setText(text);
            }
        });
    }

// dfu related parts

    private void showDialogInfo(int title, int info) {
        // Dismiss forgets the stored target; OK starts the update only when the stored index is
        // valid and the service reports that device as connected, and otherwise just closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(info);
        builder.setNegativeButton(R.string.dfu_dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                dfuDeviceAddress = null;
                dfuDeviceIndex = -1;
                dfuDeviceName = null;
                firmwareFileName = null;
                firmwareFilePath = null;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 上传File

                if (mService != null && dfuDeviceIndex >= 0
                        && mService.getConnState(dfuDeviceIndex) == Constant.STATE_CONNECTED) {// 判断该设备的状态是否是已连接
                    // Showing the dialog first creates progressDialog through onCreateDialog;
                    // updateProgressBar ignores broadcasts while it is null. The app is then told
                    // to enter DFU mode for the device, and a thread starts DfuService.
                    showDialog(DIALOG_DFU_PROCESS);

                    // send broadcast: ready to enter DFU
                    final Intent service1 = new Intent(Constant.BROADCAST_EnterDFUMode);

                    service1.putExtra(Constant.EXTRA_DEVICE_OBJECT, dfuDeviceIndex);
                    service1.putExtra(Constant.EXTRA_DFU_PRODUCTNAME, dfuDeviceName);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(service1);

                    UpdateFirmwareThread upFirmware = new UpdateFirmwareThread(dfuDeviceIndex, mContext);
                    upFirmware.start();
                }

            }
        });
        final AlertDialog dlg = builder.create();

        dlg.show();
    }

    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private final int DIALOG_DFU_PROCESS = 1;

    /**
     * Set on the first showDialog; the platform keeps managed dialogs by id, so later shows reuse
     * this instance.
     */
    private ProgressDialog progressDialog = null;

    @Override
    protected Dialog onCreateDialog(int id, Bundle b) {
        switch (id) {
            case DIALOG_DFU_PROCESS:
                // A 0 to 100 horizontal bar, matching the percentages that updateProgressBar
                // passes to setProgress.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle(R.string.title_activity_dfu);
                break;

            default:
                break;
        }
        return progressDialog;
    }

    /**
     * Does nothing until the progress dialog exists. Codes -1 to -5 are phases shown as an
     * indeterminate bar with a title, and -6 and -7 set a final title and dismiss 200 ms later.
     * Any other value is a percentage: e.g. 42 with part 2 of 3 sets the bar to 42 and the title
     * to part 2 of 3.
     */
    private void updateProgressBar(int progress, int currentPart, int totalParts, boolean error, boolean onConnenction) {
        if (progressDialog != null) {
            switch (progress) {
                case -1: // connecting
                    progressDialog.setIndeterminate(true);
                    progressDialog.setTitle(R.string.dfu_status_connecting);
                    break;
                case -2: // starting
                    progressDialog.setIndeterminate(true);
                    progressDialog.setTitle(R.string.dfu_status_starting);
                    break;
                case -3: // switching to DFU mode
                    progressDialog.setIndeterminate(true);
                    progressDialog.setTitle(R.string.dfu_status_switching_to_dfu);
                    break;
                case -4: // validating
                    progressDialog.setIndeterminate(true);
                    progressDialog.setTitle(R.string.dfu_status_validating);
                    break;
                case -5: // disconnecting
                    progressDialog.setIndeterminate(true);
                    progressDialog.setTitle(R.string.dfu_status_disconnecting);
                    break;
                case -6: // completed
                    progressDialog.setTitle(R.string.dfu_status_completed);
                    // The Handler uses the calling thread's looper; local broadcasts are delivered
                    // on the main thread, so the dismissal runs there.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    }, 200);
                    break;
                case -7: // aborted
                    progressDialog.setTitle(R.string.dfu_status_aborted);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            progressDialog.dismiss();
                        }
                    }, 200);
                    break;
                default:
                    progressDialog.setIndeterminate(false);
                    if (!error) {
                        progressDialog.setProgress(progress);
                        if (totalParts > 1) {
                            progressDialog.setTitle(getString(R.string.dfu_status_uploading_part, currentPart, totalParts));
                        } else {
                            progressDialog.setTitle(R.string.dfu_status_uploading);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds the DfuService intent from the activity's DFU fields as they are when run executes,
     * not when the thread is created.
     */
    protected final class UpdateFirmwareThread extends Thread {
        int dfuIndex;
        Context context;

        public UpdateFirmwareThread(int dfuIndex, Context context) {
            this.dfuIndex = dfuIndex;
            this.context = context;
        }

        public void run() {

            final Intent service1 = new Intent(context, DfuService.class);
            service1.putExtra("com.dorsavik.android.tinitell.dfu.extra.EXTRA_DEVICE_ADDRESS", dfuDeviceAddress);
            service1.putExtra("com.dorsavik.android.tinitell.dfu.extra.EXTRA_DEVICE_NAME", dfuDeviceName);
            service1.putExtra("com.dorsavik.android.tinitell.dfu.extra.EXTRA_FILE_NAME", firmwareFileName);
            service1.putExtra("com.dorsavik.android.tinitell.dfu.extra.EXTRA_FILE_PATH", firmwareFilePath);
            try {
                // A failure to start the service is caught and printed, not shown to the user.
                ConnectingActivity.this.startService(service1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }
}
