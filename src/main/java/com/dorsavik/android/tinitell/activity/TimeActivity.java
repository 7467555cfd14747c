/*
 * Lets the user turn a per-device daily time window on or off and pick its start and stop times,
 * each stored as minutes since midnight in a settings record. onCreate reads the record from the
 * settings database for the device passed in the launching intent, onResume shows it, and onPause
 * writes it back to the database. While Bluetooth is enabled, onResume starts and binds
 * BleProfileService, and once connected the service supplies the device index used by later calls.
 * Each toggle or time change is saved and the service asked to recheck that index only while the
 * service is connected; on pause the record is also handed to the service before unbinding.
 */
package com.dorsavik.android.tinitell.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.application.MyApplication;
import com.dorsavik.android.tinitell.database.BleSettingsRecordDBManager;
import com.dorsavik.android.tinitell.database.BleSettingsRecordData;
import com.dorsavik.android.tinitell.domain.BleConnStateData;
import com.dorsavik.android.tinitell.service.BleProfileService;
import com.dorsavik.android.tinitell.utility.Constant;
import com.dorsavik.android.tinitell.utility.DebugLogger;

public class TimeActivity extends Activity {

    private static final String TAG = "TimeActivity";

    private MyApplication appImpl;
    private BleSettingsRecordData mRecordData;
    private BleConnStateData device;

    private BleProfileService mService;
    /**
     * Set true straight after bindService, before onServiceConnected has run, so cancelService can
     * still unbind when mService is null.
     */
    private boolean isBound;
    private Context mContext;
    /**
     * Device index returned by the service for device's address; -1 after a disconnect and the int
     * default 0 before the first connection.
     */
    private int index;

    /**
     * SHOW_* are message codes for timePickHandler, and *_DIALOG_ID are showDialog ids of the
     * start and stop time pickers. SHOW_START_TIME_PICK equals the default what of a new Message.
     */
    private static final int SHOW_START_TIME_PICK = 0;
    private static final int START_TIME_DIALOG_ID = 1;
    private static final int SHOW_STOP_TIME_PICK = 2;
    private static final int STOP_TIME_DIALOG_ID = 3;

    private ToggleButton mOnTimeSwitch;
    private TextView showOnTime;
    private TextView showOffTime;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BleProfileService.LocalBinder)rawBinder).getService();
            // This index is what setSettingsValue and checkTimeSafezoon take later, so both depend
            // on device being set before binding.
            index = mService.getBleDeviceIndex(device.getAddress());
            DebugLogger.i(TAG, "onServiceConnected:  "+index);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            index = -1;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = this;
        appImpl = (MyApplication)getApplication();
        super.onCreate(savedInstanceState);

        // requestWindowFeature inside onCreateView must come before setContentView, and the views
        // it finds are used by onResume.
        onCreateView(savedInstanceState);
        // initial() and setupService() both read device's address, so it must be set before either
        // runs.
        device = getIntent().getParcelableExtra(Constant.devAddress);

        initial();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The database write happens whether or not the service is connected; cancelService then
        // pushes the same record to the service.
        saveSettings();
        cancelService();
    }
    @Override
    protected void onResume() {
        super.onResume();
        boolean enable = false;

        // setChecked still fires SwichListener if the state changes; mService is null at this
        // point, after onPause or before the first bind, so that call only updates the record and
        // the time labels.
        mOnTimeSwitch.setEnabled(false);
        // Any stored value above 0 counts as on.
        if(mRecordData.getSafetime_enable() > 0 ) {
            enable = true;
        }
        mOnTimeSwitch.setChecked(enable);
        updateTimeDisplay();
        mOnTimeSwitch.setEnabled(true);
        // Bound on every resume, since onPause unbinds.
        setupService();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    private void cancelService() {
        // The record is pushed only while connected; a binding is released in any case.
        if(mService != null) {
            // Hands the current record to the service for this device index before the connection
            // is dropped.
            mService.setSettingsValue(index, mRecordData);
            unbindService(mServiceConnection);
            mService = null;
        } else if(isBound) {
            unbindService(mServiceConnection);
        }
        isBound = false;
    }

    private void setupService() {
        // With Bluetooth off nothing is bound, so edits reach only the database, on pause.
        if (appImpl.isBLEEnabled()) {
            // Releases any earlier binding first, so repeated calls do not stack bindings.
            cancelService();
            Intent ServiceIntent = new Intent();
            ServiceIntent.putExtra(Constant.BUTTON_TYPE, Constant.DEFAULT_BUTTON);
            ServiceIntent.setClass(mContext, BleProfileService.class);
            // A started service keeps running after this activity unbinds; BIND_AUTO_CREATE
            // creates it if it is not already running.
            startService(ServiceIntent);
            bindService(ServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            isBound = true;
        }
    }

    private void initial() {
        if(mRecordData != null) {
            mRecordData = null;
        }
        // A fresh database manager is opened for each read or write and closed right after.
        BleSettingsRecordDBManager mDBmanager = new BleSettingsRecordDBManager(mContext);
        mRecordData = mDBmanager.readSettingsData(device.getAddress());
        mDBmanager.closeDB();
        DebugLogger.d(TAG, "saveSettings readDeviceData "+mRecordData.toString());
    }

    /**
     * Writes the whole record; called on pause and after each change made while connected.
     */
    private void saveSettings() {
        BleSettingsRecordDBManager mDBManger = new BleSettingsRecordDBManager(mContext);
        DebugLogger.d(TAG, "saveSettings writeDeviceData");
        mDBManger.writeSettingsData(mRecordData);
        mDBManger.closeDB();
        DebugLogger.d(TAG, "saveSettings saveSettings "+mRecordData.toString());
    }

    private void onCreateView(Bundle savedInstanceState){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_time);

        showOnTime = (TextView)findViewById(R.id.safetime_starttime);
        showOffTime = (TextView)findViewById(R.id.safetime_stoptime);
        mOnTimeSwitch = (ToggleButton) findViewById(R.id.safetime_switcher);
        SwichListener swListener = new SwichListener();
        mOnTimeSwitch.setOnCheckedChangeListener(swListener);
        showOnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                if(showOnTime.equals(v)) {
                    msg.what = SHOW_START_TIME_PICK;
                }
                // The handler was created on the main thread, so the dialog is opened there
                // through showDialog.
                timePickHandler.sendMessage(msg);
            }
        });
        showOffTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                if(showOffTime.equals(v)) {
                    msg.what = SHOW_STOP_TIME_PICK;
                }
                timePickHandler.sendMessage(msg);
            }
        });
    }

    private void updateTimeDisplay() {
        // The stored value is minutes since midnight, e.g. 545 gives hour 9 and minute 5, shown as
        // "9:05"; the hour is not padded.
        final int StartHour = mRecordData.getSafetime_start()/60;
        final int StartMin = mRecordData.getSafetime_start()%60;
        final int StopHour = mRecordData.getSafetime_stop()/60;
        final int StopMin = mRecordData.getSafetime_stop()%60;

        // runOnUiThread runs the block at once when already on the main thread, as from onResume
        // and the time listeners.
        runOnUiThread(new Runnable() {
            public void run() {
                showOnTime.setText(new StringBuilder().append(StartHour).append(":").append(StartMin < 10 ? "0" + StartMin : StartMin));
                // The time labels are clickable only while the window is switched on.
                showOnTime.setEnabled(mRecordData.getSafetime_enable() > 0 );
                showOffTime.setText(new StringBuilder().append(StopHour).append(":").append(StopMin < 10 ? "0" + StopMin : StopMin));
                showOffTime.setEnabled(mRecordData.getSafetime_enable() > 0 );
            }
        });
    }

    private TimePickerDialog.OnTimeSetListener mTimeOnSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // For example, 21:30 is stored as 21*60+30 = 1290.
            int timeOn = hourOfDay*60+minute;
            mRecordData.setSafetime_start(timeOn);
            // Without a connection the new start time is written to the database only on pause.
            if(mService != null) {
                saveSettings();
                mService.checkTimeSafezoon(index);
            }
            updateTimeDisplay();
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeOffSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            int timeOff = hourOfDay*60+minute;
            mRecordData.setSafetime_stop(timeOff);
            if(mService != null) {
                saveSettings();
                mService.checkTimeSafezoon(index);
            }
            updateTimeDisplay();
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case START_TIME_DIALOG_ID:
                int hour = mRecordData.getSafetime_start()/60;
                int min = mRecordData.getSafetime_start()%60;
                dialog = new TimePickerDialog(this, mTimeOnSetListener, hour, min, true);

                break;
            case STOP_TIME_DIALOG_ID:
                hour = mRecordData.getSafetime_stop()/60;
                min = mRecordData.getSafetime_stop()%60;
                dialog = new TimePickerDialog(this, mTimeOffSetListener, hour, min, true);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show of a cached dialog, resetting it to the stored time so a
        // cancelled earlier pick is not shown.
        switch(id) {
            case START_TIME_DIALOG_ID:
                ((TimePickerDialog)dialog).updateTime(mRecordData.getSafetime_start()/60, mRecordData.getSafetime_start()%60);
                break;
            case STOP_TIME_DIALOG_ID:
                ((TimePickerDialog)dialog).updateTime(mRecordData.getSafetime_stop()/60, mRecordData.getSafetime_stop()%60);
                break;
        }
    }

    public void onClick(View view) {
        switch (view.getId()){
            case R.id.safetime_backprox_button:
                // finish leads to onPause, which saves the record and unbinds.
                this.finish();
                break;
        }
    }

    Handler timePickHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what){
                case SHOW_START_TIME_PICK:
                    showDialog(START_TIME_DIALOG_ID);
                    break;
                case SHOW_STOP_TIME_PICK:
                    showDialog(STOP_TIME_DIALOG_ID);
                    break;
            }
        }
    };

    /**
     * Keeps the time labels' enabled state and the stored flag in step with the toggle.
     */
    private class SwichListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.safetime_switcher:
                    showOnTime.setEnabled(isChecked);
                    showOffTime.setEnabled(isChecked);
                    // Stores exactly 1 or 0, though any value above 0 is read as on.
                    if (isChecked) {
                        mRecordData.setSafetime_enable(1);
                    } else {
                        mRecordData.setSafetime_enable(0);
                    }
                    if(mService != null){
                        saveSettings();
                        mService.checkTimeSafezoon(index);
                    }
                    break;
            }
        }
    }
}
