/*
 * Lets the user view and change the alert settings of one BLE device, whose address arrives as a
 * parcelable intent extra. On each resume the settings record is reloaded from the local database
 * by device address and pushed into four toggle switches and two labels. The switches' shared
 * listener edits that same in-memory record and hands it, with the device's index, to the bound
 * BleProfileService once it has connected. The service is started and bound in onCreate, and the
 * record is handed over once more before unbinding in onDestroy. A confirmed reset restores switch
 * defaults and asks the service to delete all devices.
 */
package com.dorsavik.android.tinitell.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.application.MyApplication;
import com.dorsavik.android.tinitell.database.BleSettingsRecordDBManager;
import com.dorsavik.android.tinitell.database.BleSettingsRecordData;
import com.dorsavik.android.tinitell.domain.BleConnStateData;
import com.dorsavik.android.tinitell.service.BleProfileService;
import com.dorsavik.android.tinitell.utility.Constant;
import com.dorsavik.android.tinitell.utility.DebugLogger;

public class SettingsActivity extends BaseActivity {

    private final static String TAG = "SettingsActivity";
    private ToggleButton mGenSwitch, mSafeSwitch;
    private Context mContext;
    private MyApplication appImpl;

    /**
     * Title of the ringtone last picked or loaded; while empty, onCreateSettingsUI derives the
     * title from the stored alarm URI, otherwise it writes ringtoneURI into the record.
     */
    private String ringtoneNameStr = "";

    private TextView mobileRingName, mobileWiFiName;
    private ToggleButton mSoundSwitch, mVibratorSwitch;
    private BleProfileService mService;
    /**
     * True from bindService until cancelService, even before onServiceConnected sets mService, so
     * cancelService can still unbind a connection that has not arrived yet.
     */
    private boolean isBound;
    /**
     * Record edited by every switch handler and handed to the service; each resume replaces it
     * with a fresh database read, so handlers always edit the copy loaded last.
     */
    private BleSettingsRecordData settingsValue;
    /**
     * Filled by getWiFiState; empty when Wi-Fi is disabled.
     */
    private String ssid = "";

    private static final String ORBIT_AMAZON = "http://www.vendor.example";
    private String ringtoneURI; // 铃声的URI

    /**
     * Request codes for startActivityForResult; in this class only PHONE_RINGTONE_PICKED is sent,
     * by doPickPhoneRingtone.
     */
    private static final int SMS_RINGTONE_PICKED = 1;
    private static final int PHONE_RINGTONE_PICKED = 2;
    private static final int ALARM_RINGTONE_PICKED = 3;
    private static final int SDCARD_RINGTONE_PICKED = 4;

    private BleConnStateData device;
    /**
     * Stays -1 when the launching intent has no FIRMWARE extra.
     */
    private int firmware = -1;
    private String productName;
    /**
     * Position of this device in the service, set in onServiceConnected and set to -1 on
     * disconnection or reset; it travels with every settings hand-over.
     */
    private int index;
    /**
     * Set by the reset dialog so that turning the gendis switch off during the reset skips its
     * warning dialog; the listener clears it after that case runs.
     */
    private boolean isReset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        appImpl = (MyApplication) getApplication();
        // Callers must supply this extra, because onResume and onServiceConnected call
        // device.getAddress() without a null check.
        device = getIntent().getParcelableExtra(Constant.devAddress);
        firmware = getIntent().getIntExtra("FIRMWARE", -1);
        productName = getIntent().getStringExtra("PRODUCTNAME");

        // Views are cached here because onResume, which runs after onCreate, fills them.
        onCreateView(savedInstanceState);
        setupService();

        getMapType();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reads the stored record for this device's address and closes the database helper
        // straight away.
        BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(mContext);
        settingsValue = mDBmanager.readSettingsData(device.getAddress());
        mDBmanager.closeDB();
        // A non-empty safe-zone SSID means the zone is on. On the first resume no listener is
        // attached yet, so this only sets the switch; on later resumes the listener from the
        // previous resume is still attached and reacts if the state changes.
        mSafeSwitch.setChecked(!"".equals(settingsValue.getSafezoon_wifi()));
        mobileWiFiName.setText(settingsValue.getSafezoon_wifi());

        // Runs after the record is loaded, and attaches the listener again on every resume.
        onCreateSettingsUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelService();
    }

    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);

        mGenSwitch = (ToggleButton) findViewById(R.id.gendis_switcher);
        mSafeSwitch = (ToggleButton) findViewById(R.id.safezoon_switcher);
        mSoundSwitch = (ToggleButton) findViewById(R.id.sound_switcher);
        mVibratorSwitch = (ToggleButton) findViewById(R.id.vibrator_switcher);

        mobileRingName = (TextView) findViewById(R.id.mobileringtone_name);
        mobileWiFiName = (TextView) findViewById(R.id.mobile_safezoon_name);
    }

    private void saveMapType(int maptype) {
        SharedPreferences sharedPreferences = getSharedPreferences(Constant.SZEUREKA_BLEInstall, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(Constant.SZEUREKA_Mapselect, maptype);
        editor.commit();
    }

    private void getMapType() {
        SharedPreferences sharedPreferences = getSharedPreferences(Constant.SZEUREKA_BLEInstall, Context.MODE_PRIVATE);
        // Falls back to Constant.GOOGLE_MAP when no map choice has been saved.
        int maptype = sharedPreferences.getInt(Constant.SZEUREKA_Mapselect, Constant.GOOGLE_MAP);
    }

    /**
     * 配置设置选项
     */
    private void onCreateSettingsUI() {

        // The whole block is skipped when settingsValue is null.
        if (settingsValue != null) {
            mGenSwitch.setChecked(settingsValue.isRtrivrNotification());
            mSoundSwitch.setChecked(settingsValue.isMobileNotification());
            mVibratorSwitch.setChecked(settingsValue.isMobileVibrator());

            // An empty title means no ringtone was picked, so the title is looked up from the
            // stored URI. Otherwise a pick from onActivityResult, which Android delivers before
            // onResume, is shown and written into the record.
            if (ringtoneNameStr.equals("")) {
                ringtoneURI = settingsValue.getMobileAlarmSrc();
                Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(ringtoneURI));
                ringtoneNameStr = ringtone.getTitle(mContext);
                mobileRingName.setText(ringtoneNameStr);
                DebugLogger.i(TAG, "onCreateSettingsUI 1");
            } else {
                mobileRingName.setText(ringtoneNameStr);
                setMobileAlarmSrc(ringtoneURI);
                DebugLogger.i(TAG, "onCreateSettingsUI 2");
            }

            // One listener instance serves all four switches and dispatches on view id.
            SwichListener swListener = new SwichListener();
            mGenSwitch.setOnCheckedChangeListener(swListener);
            mSafeSwitch.setOnCheckedChangeListener(swListener);
            mSoundSwitch.setOnCheckedChangeListener(swListener);
            mVibratorSwitch.setOnCheckedChangeListener(swListener);
        }

    }

    /**
     * 打开手机铃声选择
     */
    public void doPickPhoneRingtone(View v) {
        // Opens the system ringtone picker without default or silent entries, with the current
        // ringtoneURI preselected. The result comes back to onActivityResult under
        // PHONE_RINGTONE_PICKED.
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneURI));
        startActivityForResult(intent, PHONE_RINGTONE_PICKED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the previous title and URI unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        } else {
            // Every case stores the picked title and URI in fields. Only the alarm case writes the
            // record at once; the others rely on onCreateSettingsUI during the resume that
            // follows.
            switch (requestCode) {
                case SMS_RINGTONE_PICKED:
                    final Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    // A null URI means nothing was selected. The title is cleared, so the next
                    // resume reloads it from the stored URI instead.
                    if (pickedUri == null) {
                        ringtoneNameStr = "";
                        DebugLogger.i(TAG, "pickedUri no select");
                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(mContext, pickedUri);
                        ringtoneNameStr = ringtone.getTitle(mContext);
                        ringtoneURI = pickedUri.toString();
                        DebugLogger.i(TAG, "pickedUri " + ringtoneURI);
                    }
                    break;
                case PHONE_RINGTONE_PICKED:
                    final Uri pickedUri2 = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (pickedUri2 == null) {
                        ringtoneNameStr = "";
                        DebugLogger.i(TAG, "pickedUri no select");
                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(mContext, pickedUri2);
                        ringtoneNameStr = ringtone.getTitle(mContext);
                        ringtoneURI = pickedUri2.toString();
                        DebugLogger.i(TAG, "pickedUri   " + ringtoneURI);
                    }
                    break;
                case ALARM_RINGTONE_PICKED:
                    final Uri pickedUri3 = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (pickedUri3 == null) {
                        ringtoneNameStr = "";
                        DebugLogger.i(TAG, "pickedUri no select");
                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(mContext, pickedUri3);
                        ringtoneNameStr = ringtone.getTitle(mContext);
                        ringtoneURI = pickedUri3.toString();
                        DebugLogger.i(TAG, "pickedUri " + ringtoneURI);
                        setMobileAlarmSrc(ringtoneURI);

                    }
                    break;
                case SDCARD_RINGTONE_PICKED:
                    // Unlike the picker cases, this one reads the URI from the intent data, not
                    // from the picked-URI extra.
                    final Uri pickedUri4 = data.getData();
                    if (pickedUri4 == null) {
                        ringtoneNameStr = "";
                        DebugLogger.i(TAG, "pickedUri no select");
                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(mContext, pickedUri4);
                        ringtoneNameStr = ringtone.getTitle(mContext);
                        ringtoneURI = pickedUri4.toString();
                        DebugLogger.i(TAG, "pickedUri " + ringtoneURI);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private class SwichListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.gendis_switcher:
                    // Both setters write the notification flag, then setReTxValue hands the record
                    // to the service. The warning dialog is shown for a user switch-off but not
                    // for one caused by a reset.
                    setRtrivrConNotification(isChecked);
                    setRtrivrDisconNotification(isChecked);
                    setReTxValue();
                    if (!isChecked && !isReset)
                        showDialogInfo(R.string.disconnecting_notification, R.string.disconnecting_notifi_context);
                    isReset = false;
                    break;
                case R.id.safezoon_switcher:
                    String safestr = getResources().getString(R.string.quiet_zone_notifi_context);
                    // Also refreshes the ssid field before it is used below.
                    boolean flag = getWiFiState();
                    if (isChecked) {
                        // When Wi-Fi is connected with a known SSID, that network becomes the zone
                        // and its name replaces the literal SSID placeholder in the dialog text.
                        // Otherwise a single space is stored, which the onResume check treats as
                        // non-empty, so the switch comes back on.
                        if (flag) {
                            setSafezoon_wifi(ssid);
                            showDialogInfo(R.string.quiet_zone_notification, safestr.replace("SSID", ssid));
                        } else {
                            setSafezoon_wifi(" ");
                            showDialogInfo(R.string.no_quiet_zone_notification, R.string.no_quiet_zone_notifi_context);
                        }

                    } else {
                        // An empty string marks the zone as off, which matches the onResume check.
                        setSafezoon_wifi("");
                    }

                    mobileWiFiName.setText(settingsValue.getSafezoon_wifi());
                    break;
                case R.id.sound_switcher:
                    setMobileFindNotification(isChecked);
                    break;
                case R.id.vibrator_switcher:
                    setMobileVibrator(isChecked);
                    break;

                default:
                    break;
            }
        }

    }

    private void setReTxValue() {
        // Hands the whole record to the service and has it check the Wi-Fi safe zone again. Until
        // the service connects, the change stays only in settingsValue.
        if (mService != null) {
            mService.setSettingsValue(index, settingsValue);
            mService.checkWiFiSafezoon(index);
        }
    }

    private void setSafezoon_wifi(String ssid) {
        // Updates the record first, so the same hand-over as setReTxValue sends the new SSID.
        settingsValue.setSafezoon_wifi(ssid);
        if (mService != null) {
            mService.setSettingsValue(index, settingsValue);
            mService.checkWiFiSafezoon(index);
        }
    }

    /**
     * 断链防丢连接通知
     */
    private void setRtrivrConNotification(boolean rtrivrConNotification) {
        settingsValue.setRtrivrNotification(rtrivrConNotification);

    }

    /**
     * 断链防丢断开通知
     */
    private void setRtrivrDisconNotification(boolean rtrivrDiscNotification) {
        settingsValue.setRtrivrNotification(rtrivrDiscNotification);
    }

    /**
     * 手机寻链
     */
    private void setMobileFindNotification(boolean mobileConNotification) {
        // The record is handed over only when the service is connected.
        settingsValue.setMobileNotification(mobileConNotification);

        if (mService != null) {
            mService.setSettingsValue(index, settingsValue);
        }
    }

    /**
     * 手机震动
     */
    private void setMobileVibrator(boolean mobileVibrator) {
        settingsValue.setMobileVibrator(mobileVibrator);
        if (mService != null) {
            mService.setSettingsValue(index, settingsValue);
        }
    }

    /**
     * 设置声音铃声
     */
    private void setMobileAlarmSrc(String mobileAlarmSrc) {
        // Only updates the record; it reaches the service with the next hand-over, such as the one
        // in cancelService.
        settingsValue.setMobileAlarmSrc(mobileAlarmSrc);
    }

    private void cancelService() {
        if (mService != null) {
            // The record is handed over one last time before unbinding, so edits not yet sent
            // still reach the service.
            mService.setSettingsValue(index, settingsValue);
            unbindService(mServiceConnection);
            mService = null;
        } else if (isBound) {
            // bound, but not connected yet or already disconnected
            unbindService(mServiceConnection);
        }
        // Cleared on both paths, so a second call does nothing.
        isBound = false;
    }

    private void setupService() {
        // When BLE is off, no service is bound and every change stays in settingsValue.
        if (appImpl.isBLEEnabled()) {
            // Any earlier binding is dropped first, so only one connection is held.
            cancelService();
            final Intent ServiceIntent = new Intent();
            ServiceIntent.putExtra(Constant.BUTTON_TYPE, Constant.DEFAULT_BUTTON);

            ServiceIntent.setClass(mContext, BleProfileService.class);
            // The service is started as well as bound, so it keeps running after this activity
            // unbinds.
            startService(ServiceIntent);
            bindService(ServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            isBound = true;
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            mService = ((BleProfileService.LocalBinder) service).getService();
            // Looks up this device's slot so that later hand-overs target it.
            index = mService.getBleDeviceIndex(device.getAddress());
            DebugLogger.i(TAG, "onServiceConnected:  " + index);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing mService makes every setter skip the hand-over until the service connects
            // again.
            mService = null;
            index = -1;
        }
    };

    public void onClick(View view) {
        // Back finishes the activity, the safe-time entries open TimeActivity for the same device,
        // and the reset entries ask for confirmation first.
        switch (view.getId()) {
            case R.id.settings_backprox_button:
                finish();
                break;
            case R.id.mobile_safetime_title:
            case R.id.mobile_safetime:
            case R.id.mobile_safetime_button:
                final Intent intent = new Intent();
                intent.putExtra(Constant.devAddress, device);
                intent.setClass(mContext, TimeActivity.class);
                startActivity(intent);
                break;
            case R.id.resettings_layout:
            case R.id.resettings_btn:
            case R.id.resettings_txt:
                showResetDialogInfo(R.string.reset_notification, R.string.reset_notification_text);
                break;
            default:
                break;
        }
    }

    private void showResetDialogInfo(int title, int text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Must be set before the gendis switch is turned off below, so that its listener
                // skips the warning dialog.
                isReset = true;
                setRtrivrConNotification(false);
                setRtrivrDisconNotification(false);
                setReTxValue();
                // The record is set directly first; changing the switches can then run the
                // listener, which calls the same setters with the same values.
                mGenSwitch.setChecked(false);
                mSafeSwitch.setChecked(false);
                setSafezoon_wifi("");

                setMobileFindNotification(true);
                setMobileVibrator(true);
                mSoundSwitch.setChecked(true);
                mVibratorSwitch.setChecked(true);
                if (mService != null) {
                    // After the settings are reset, the service is asked to delete all devices.
                    // index then gets -1, the same value used when the service disconnects.
                    mService.deleteAllDevice();
                }
                index = -1;
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void showDialogInfo(int title, int text) {
        // Resolves the string resource and passes it to the CharSequence overload.
        showDialogInfo(title, getResources().getText(text));
    }

    private void showDialogInfo(int title, CharSequence text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(text);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private String getVersionInfo(Context ctx) {
        String versionName = "";
        String packageName = ctx.getPackageName();
        PackageManager packageManager = ctx.getPackageManager();
        try {
            // Returns the package's versionName, or an empty string when the package lookup fails.
            PackageInfo pinfo = packageManager.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }

        return versionName;
    }

    /**
     * Sets ssid to the current SSID, or "" when Wi-Fi is disabled. Returns true only when Wi-Fi
     * is enabled and connected to a network whose SSID is known.
     */
    private boolean getWiFiState() {
        boolean flag = false;
        ssid = "";
        WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (mWifi.isWifiEnabled()) {
            WifiInfo wifiInfo = mWifi.getConnectionInfo();
            ssid = wifiInfo.getSSID();
            DebugLogger.d(TAG, "---ssid:" + ssid);

            // WifiManager.UNKNOWN_SSID is what the framework reports when the SSID is not
            // available.
            if (ssid != null && !WifiManager.UNKNOWN_SSID.equals(ssid))
                flag = true;
        }
        return flag;

    }

}
