/*
 * Runs the main screen of a Bluetooth LE tag app. It shows the selected tag's connection state,
 * signal strength with a near/middle/far label, and battery level, along with a map of the phone's
 * position or the tag's recorded lost position, and a sliding left menu that lists the tags.
 * onResume binds BleProfileService, connects the location client and registers a local broadcast
 * receiver, and onPause undoes all three. Once the service connects, the list is rebuilt from the
 * service and a tag is selected; after that, service broadcasts and location fixes drive
 * updateCurrentDevice and small helpers that post their view changes to the UI thread.
 * selectedDevice and deviceIndex are kept in step by looking up the tag's address in the service,
 * and isBatteryFlag, markFlag and isLocation decide when the battery text shows a placeholder and
 * when the map recentres.
 */
package com.dorsavik.android.tinitell.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.dorsavik.android.tinitell.Camera.CameraActivity;
import com.dorsavik.android.tinitell.R;
import com.dorsavik.android.tinitell.adapter.DeviceListAdapter;
import com.dorsavik.android.tinitell.application.MyApplication;
import com.dorsavik.android.tinitell.database.BleConnectedRecordDBManager;
import com.dorsavik.android.tinitell.database.BleSettingsRecordDBManager;
import com.dorsavik.android.tinitell.database.LostRecordDBManager;
import com.dorsavik.android.tinitell.database.LostRecordData;
import com.dorsavik.android.tinitell.dfuactivity.DfuService;
import com.dorsavik.android.tinitell.domain.BleConnStateData;
import com.dorsavik.android.tinitell.fragment.LeftFragment;
import com.dorsavik.android.tinitell.service.BleProfileService;
import com.dorsavik.android.tinitell.utility.Constant;
import com.dorsavik.android.tinitell.utility.DebugLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own location listener and Play services connection callback, as the map's
 * my-location button listener, and as the device listener that LeftFragment reports taps, edits,
 * removals and scans to.
 */
public class MainActivity extends SlidingFragmentActivity implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
												GoogleMap.OnMyLocationButtonClickListener, LeftFragment.OnDeviceListener
{
	protected static final String TAG = "MainActivity";
	/**
	 * A value below this shows the placeholder text only while isBatteryFlag is false; for
	 * example, 39 right after a disconnect shows the placeholder, but the same 39 on the next
	 * update is printed.
	 */
	protected static final int BATTERY_MIN_LEVEL = 40;	//电量最低值
	protected static final int LOCAL_DELAY = 10*1000;	//10 seconds
	protected static final int REQUEST_ENABLE_BT = 2;	// request code for enabling Bluetooth
	/**
	 * Fixes are requested every LOCAL_DELAY ms, but the fastest interval of 16 ms lets fixes that
	 * other requesters trigger arrive almost at once; balanced power priority favours Wi-Fi and
	 * cell location over GPS.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(LOCAL_DELAY).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);	// update every 10 seconds

	private Typeface mTypeface, mTypeface2;
	private AssetManager mAssetManager;
	private TextView mRSSITitleTextView;	//distance
	private TextView mRSSIValueTextView;	//distance value
	private TextView mRSSIPercentTextView;	//distance value %
	private TextView mConnectionStateTextView;
	private TextView mConnectiondescriptTextView;
	private TextView mDistanceTextView;
	private TextView mDistancedescriptTextView;
	private TextView mBattaryTextView;
	private TextView mBattarydescriptTextView;
	private ProgressBar mProgressBar;			//progress
	private RelativeLayout mFindButton;			//find button
	private Animation mAnimation;

	//for map
	private GoogleMap mMap;
	private LocationClient mLocationClient;

	private MyApplication appImpl;				//application layer
	private Context mContext;
	/**
	 * Set when a lost-location marker is drawn; the next fix for a connected tag then clears the
	 * marker and recentres on the phone.
	 */
	private boolean markFlag;
	private LeftFragment leftFragment;			//设备列表
	/**
	 * Set on resume and on service connect so that the first fix for a connected tag recentres the
	 * map once.
	 */
	private boolean isLocation;					//请求自动定位
	/**
	 * When set, the next tap on a list row opens the rename dialog instead of selecting the tag;
	 * opening or closing the menu, a removal or a rename clears it.
	 */
	private boolean isEdit;						//编辑状态

	/*Ble Tinitell services*/
	private BleProfileService mService;
	private boolean isBound;					// bindService was called and not yet undone

	/**
	 * Holds the last lost-location record fetched from the service for deviceIndex, used to place
	 * the map marker.
	 */
	private LostRecordData lostRecord;			//record
	private BleConnStateData selectedDevice = null;	//selected device
	/**
	 * The service's index for selectedDevice's address, or -1 when nothing is selected; it is
	 * looked up again on each service connect because the index can change between bindings.
	 */
	private int deviceIndex = -1;				//device index
	private boolean isFirstStart;
	/**
	 * Tells whether a battery value has been shown since the last reset; the disconnected,
	 * connecting and searching views and the Bluetooth-off broadcast clear it.
	 */
	private boolean isBatteryFlag;
	private SlidingMenu sm;						//slidingmenu

	/**
	 * UpdateFirmwareThread reads these five fields when it runs, not when it is built, so they
	 * must be set before the thread starts.
	 */
	protected String dfuDeviceAddress;
	protected int dfuDeviceIndex;
	protected String dfuDeviceName;
	protected String firmwareFileName;
	protected String firmwareFilePath;
	
	/**
	 * 处理蓝牙服务发出的设备状态广播
	 */
	private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Bluetooth off: stop the find animation, refresh the selected row, blank the battery
			// and signal views, and redraw the map.
			if (Constant.BROADCAST_BLUETOOTH_OFF.equals(action)) {
				int index = intent.getIntExtra(Constant.EXTRA_DEVICE_OBJECT, -1);
				DebugLogger.i(TAG, "BROADCAST_FINDBUTTON_STATE: "+index);
				showFindButtonView(0);
				if(selectedDevice != null){
					onDeviceState(selectedDevice);
				}
				isBatteryFlag = false;
				// With isBatteryFlag just cleared, 39 is below 40, so the placeholder is shown
				// instead of a number and the flag is then set again.
				onBatteryValueReceived(BATTERY_MIN_LEVEL-1);
				// The sentinel onRSSIValueReceived treats as "no value"; it blanks both the value
				// and the distance text.
				onRSSIValueReceived(BleProfileService.RSSI_DEFAULT_VALUE);
				// Shows the selected tag's lost position if one is recorded, otherwise the phone's
				// position.
				overlayLostLocationAddItem();
			} else if (Constant.BROADCAST_FINDBUTTON_STATE.equals(action)) {
				int index = intent.getIntExtra(Constant.EXTRA_DEVICE_OBJECT, -1);
				
				DebugLogger.i(TAG, "BROADCAST_FINDBUTTON_STATE: "+index);
				
				// An index of -1 means the extra was missing; the row is still refreshed for any
				// tag, but the find animation only follows the tag whose address matches the
				// selection.
				if(index != -1 && mService != null){
					onDeviceState(mService.getDeviceManager(index));
					BleConnStateData dev = mService.getDeviceManager(index);
					if(dev != null && dev.getAddress() != null && selectedDevice != null &&
							selectedDevice.getAddress() != null){
						DebugLogger.i(TAG, "dev.getAddress: "+dev.getAddress());

						if(dev.getAddress().equals(selectedDevice.getAddress())){
							// A state above zero makes the find button blink, and zero stops it.
							showFindButtonView(mService.getFindLogoState(index));
						}
					}
				}
				
			} else if (Constant.BROADCAST_LOST_ADDR.equals(action)) {
				int index = intent.getIntExtra(Constant.EXTRA_DEVICE_OBJECT, -1);
				
				DebugLogger.i(TAG, "BROADCAST_LOCAL_ADDR: "+index);
				
				// Redraws the map only when the tag that got a lost address is the one on screen.
				if(index > -1 && mService != null){
					if(deviceIndex == index){
						overlayLostLocationAddItem();
					}
				}
			}else {
				// The connection-state and RSSI broadcasts share this path: refresh the tag's row,
				// then update the main panel only if it is the selected tag.
				DebugLogger.i(TAG, "mCommonBroadcastReceiver else : "+action);
				int index = intent.getIntExtra(Constant.EXTRA_DEVICE_OBJECT, -1);
				
				if(index != -1 && mService != null){
					
					onDeviceState(mService.getDeviceManager(index));
					BleConnStateData dev = mService.getDeviceManager(index);
					if(selectedDevice != null && dev.getAddress().equals(selectedDevice.getAddress())){
						// Swaps in the service's current object so later reads such as
						// getConnState on selectedDevice see fresh state.
						selectedDevice = dev;
						if (Constant.BROADCAST_CONNECTION_STATE.equals(action)) {
							updateCurrentDevice(index);
						} else if (Constant.BROADCAST_BATTERY_LEVEL.equals(action)) {
							// battery level broadcasts are ignored here
						} else if (Constant.BROADCAST_RSSI_VALUE.equals(action)) {
							
							// Falls back to -1 when the extra is absent, and that value is shown
							// as a number because it is compared only with RSSI_DEFAULT_VALUE.
							int value = intent.getIntExtra(Constant.EXTRA_RSSI_VALUE, -1);
							
							onRSSIValueReceived(value);
						}
					}
				}
			}
		}
	};

	/**
	 * Receives the bound BleProfileService, rebuilds the device list from it and picks the tag to
	 * show.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			DebugLogger.d(TAG, "onServiceConnected");
			final BleProfileService.LocalBinder binder = (BleProfileService.LocalBinder) service;
			mService = binder.getService();
			// The same -2 is set by the back key; it stays in effect only if the list is empty,
			// because a chosen tag's index replaces it below.
			mService.setSelectIndex(-2);
			// cancelService undoes this with false before unbinding.
			mService.setCurrActivity(true);
			isLocation = true;
			// The list must be rebuilt first so that getItem(0) and getObjectItem below see the
			// service's devices.
			allRecordsDeviceState();
			if(leftFragment.getlist().getCount() > 0){
				
				// No device selected yet: take the first one
				if(selectedDevice == null){
					selectedDevice = (BleConnStateData) leftFragment.getlist().getItem(0);
					// The selection is kept by address across bindings, and the index is always
					// looked up again from the service.
					deviceIndex = mService.getBleDeviceIndex(selectedDevice.getAddress());
				}else{
					deviceIndex = mService.getBleDeviceIndex(selectedDevice.getAddress());
					// A tag that is selected but no longer in range of the service's list falls
					// back to the first row.
					if(deviceIndex >= 0 && deviceIndex < mService.bleMangerLength()){
						
						//Selected a device
						selectedDevice = mService.getDeviceManager(deviceIndex);
					}else{
						
						// Otherwise select the first device
						selectedDevice = (BleConnStateData) leftFragment.getlist().getItem(0);
						deviceIndex = mService.getBleDeviceIndex(selectedDevice.getAddress());
					}
				}
				
				// Highlights the row holding the selected tag so the menu matches the main panel.
				int position = leftFragment.getlist().getObjectItem(selectedDevice);
				leftFragment.setClickPosition(position);
				mService.setSelectIndex(deviceIndex);
				updateCurrentDevice(deviceIndex);
			}else{
				selectedDevice = null;
				deviceIndex = -1;
				updateCurrentDevice(deviceIndex);
			}
			// With no tag or a connected tag, the map centres on the phone; for a disconnected tag
			// it keeps the lost-location view that updateCurrentDevice drew.
			if(deviceIndex == -1 || mService.getConnState(deviceIndex) == Constant.STATE_CONNECTED){
				if(mMap != null && mService.getCurrLocation() != null){
					mMap.clear();
					double mLat = mService.getCurrLocation().getLatitude();
					double mLon = mService.getCurrLocation().getLongitude();
					LatLng mLatLng = new LatLng(mLat, mLon);
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16));
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			DebugLogger.d(TAG, "onServiceDisconnected");
			// isBound stays true here, so cancelService still unbinds after an unexpected
			// disconnect.
			mService = null;
		}
	};
	
	/* initial view */
	private void initialView(){
		mRSSITitleTextView = (TextView)findViewById(R.id.prox_rssititle_textview);
		mRSSITitleTextView.setTypeface(mTypeface2);
		mRSSIValueTextView = (TextView) findViewById(R.id.prox_rssivalue_textview);
		mRSSIValueTextView.setTypeface(mTypeface);
		mRSSIPercentTextView = (TextView) findViewById(R.id.prox_rssi_percent);
		mRSSIPercentTextView.setTypeface(mTypeface);
		mConnectionStateTextView = (TextView) findViewById(R.id.prox_connectionstate_textview);
		mConnectionStateTextView.setTypeface(mTypeface2);
		mConnectiondescriptTextView = (TextView) findViewById(R.id.prox_connectiondescript_textview);
		mConnectiondescriptTextView.setTypeface(mTypeface);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mDistanceTextView = (TextView) findViewById(R.id.prox_distance_textview);
		mDistanceTextView.setTypeface(mTypeface2);
		mDistancedescriptTextView = (TextView) findViewById(R.id.prox_distancedescript_textview);
		mDistancedescriptTextView.setTypeface(mTypeface);
		
		mBattaryTextView = (TextView) findViewById(R.id.prox_battary_textview);
		mBattaryTextView.setTypeface(mTypeface2);
		mBattarydescriptTextView = (TextView) findViewById(R.id.prox_battery_textview);
		
		// Initial find button
		mFindButton = (RelativeLayout) findViewById(R.id.prox_find_layout);
		// Fades from opaque to clear over 500 ms and back, forever; showFindButtonView starts and
		// clears this blink.
		mAnimation = new AlphaAnimation(1.0f, 0.0f);
		mAnimation.setDuration(500);
		mAnimation.setInterpolator(new LinearInterpolator());
		mAnimation.setRepeatCount(Animation.INFINITE);
		mAnimation.setRepeatMode(Animation.REVERSE);
	}
	
	/*on view created*/
	protected final void onViewCreated(){
		mAssetManager = this.getAssets();
		mTypeface = Typeface.createFromAsset(mAssetManager,"fonts/Knockout-47.otf");
		mTypeface2 = Typeface.createFromAsset(mAssetManager,"fonts/DIN-Bold.TTF");
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The title must be removed before any content is set, which setContentView below does.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// mContext must be set before initSlidingMenu, which hands it to DeviceListAdapter.
		this.mContext = this;
		setContentView(R.layout.activity_main);
		
		/*slidingmenu*/
		initSlidingMenu(savedInstanceState);
		appImpl = (MyApplication) getApplication();
		selectedDevice = null;
		deviceIndex = -1;
		
		/*initialize the view*/
		onViewCreated();
		initialView();
		/*check BluetoothAdapter*/
		if(appImpl.isBLEEnabled() == false){
			showBTEnableDialog();
		}

		// The alert appears only when both the GPS and the network provider are off.
		if(!isCanLocation()){
			showSettingsGPSAlert();
		}
		DebugLogger.i(TAG, "onCreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Location updates stop and the receiver is removed before unbinding, so broadcasts can't
		// arrive against a service that is being released.
		setUpLocationClientDisable();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
		cancelService();
		DebugLogger.i(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		isLocation = true;
		isEdit = false;
		// The map and the location client are created at most once, then connected on each resume;
		// the location request is sent from onConnected.
		setUpMapIfNeeded();
		setUpLocationClientEnable();
		mLocationClient.connect();
		setupService();
		// Broadcasts that come in before onServiceConnected are skipped by the mService null
		// checks in the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
		DebugLogger.i(TAG, "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugLogger.i(TAG, "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugLogger.i(TAG, "onStop");
	}

	/** slidingmenu */
	private void initSlidingMenu(Bundle savedInstanceState) {
		// Restores the menu fragment that onSaveInstanceState stored under the same "mContent"
		// key.
		if (savedInstanceState != null)
			leftFragment = (LeftFragment)getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		if (leftFragment == null)
			leftFragment = new LeftFragment();
		
		// Starts with an empty adapter; allRecordsDeviceState fills it when the service connects.
		DeviceListAdapter mDeviceListAdapter = new DeviceListAdapter(mContext, new ArrayList<BleConnStateData>());
		leftFragment.setListAdapter(mDeviceListAdapter);
		// set the menu Fragment
		setBehindContentView(R.layout.menu_frame_left);
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, leftFragment).commit();

		// customize the SlidingMenu
		sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(null);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setBehindScrollScale(0.0f);
		
		// Closing or opening the menu both leave edit mode and refresh the main panel for the
		// current tag.
		sm.setOnCloseListener(new  SlidingMenu.OnCloseListener(){
			@Override
			public void onClose() {
				leftFragment.dismiss();
				isEdit = false;
				updateCurrentDevice(deviceIndex);
			}
		});
		sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener(){
			@Override
			public void onOpened() {
				leftFragment.refreshFragment();
				isEdit = false;
				updateCurrentDevice(deviceIndex);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "mContent", leftFragment);
	}
	
	/**
	 * Dispatches by view id; the settings and find actions need a bound service and a selected
	 * tag.
	 */
	public void onClick(View v) {
		Intent intent = new Intent();

		DebugLogger.i(TAG, "onClick");
		switch(v.getId()){
		case R.id.prox_backdevicelist_button:
			isEdit = false;
			//管理设备
			toggle();
			
			break;
		case R.id.prox_settings_button:
			// Passes the selected tag and its firmware version, and marks it as the selected tag
			// in the service first.
			if(mService != null && deviceIndex >= 0){
				mService.setSelectIndex(deviceIndex);
				intent.putExtra(Constant.devAddress, selectedDevice);
				//FIRMWARE
				intent.putExtra("FIRMWARE", (mService.getFirmwareVersion(deviceIndex)));
				intent.setClass(mContext, SettingsActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.prox_camera_button:
			intent.setClass(mContext, CameraActivity.class);
			startActivity(intent);
			break;
		case R.id.prox_find_button:	
			// a ringing alarm can be stopped whatever the connection state
			if(mService != null && deviceIndex >= 0){
				// A ringing alarm is toggled off whatever the state; a silent tag is only made to
				// ring when connected.
				if(mService.isAlarmFlag(selectedDevice.getAddress())){
					mService.targetAlarmButton(selectedDevice.getAddress());
				} else {
					if(selectedDevice.getConnState() == Constant.STATE_CONNECTED) {
						mService.targetAlarmButton(selectedDevice.getAddress());
					}
				}
			}
			break;
		}
	}

	/**
	 * 建立服务，监听GPS改变事件
	 */
	private void setUpLocationClientEnable(){
		// The client is created once and reused; onResume connects it and onPause disconnects it.
		if (mLocationClient == null){
			mLocationClient = new LocationClient(getApplicationContext(), this, this);
		}
	}

	/**
	 * 销毁服务，不再监听GPS改变事件
	 */
	private void setUpLocationClientDisable(){
		if(mLocationClient != null){
			mLocationClient.disconnect();
		}
	}

	/**
	 * 初始化地图
	 */
	private void setUpMapIfNeeded(){
		if (mMap == null) {
			// getMap can return null, so every later use of mMap checks it first.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		}
		if (mMap != null) {
			// Reapplied on every resume, so the my-location layer, listener and map type are set
			// each time the screen returns.
			mMap.setMyLocationEnabled(true);
			mMap.setOnMyLocationButtonClickListener(this);
			mMap.setMapType(getMapType());
		}
	}

	/**
	 * 在Map上绘制图层
	 */
	private void overlayLostLocationAddItem(){
		// Posted to the UI thread because broadcast and location paths call it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String title = null;
				if(mMap != null && selectedDevice !=null && mService != null){
					// With no service index for the tag, the map just centres on the phone's
					// current position.
					if(deviceIndex < 0){
						Location mLocation = mService.getCurrLocation();
						if(mLocation != null){
							mMap.clear();
							LatLng mLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16));
						}
					}else{
						lostRecord = mService.getLostAddr(deviceIndex);
						// A record at latitude 0 and longitude 0 counts as no lost position, so
						// the phone's position is shown instead of a marker.
						if(lostRecord.getLatitude() == 0 && lostRecord.getLongitude() == 0){
							Location mLocation = mService.getCurrLocation();
							if(mLocation != null){
								mMap.clear();
								LatLng mLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
								mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16));
							}
						}else{
							mMap.clear();
							LatLng mLatLng = new LatLng(lostRecord.getLatitude(), lostRecord.getLongitude());
							
							// The marker title joins the tag name, sub-admin area and lost time
							// with spaces.
							title = lostRecord.getName() + " " + lostRecord.getSubAdminArea() +
									" " +lostRecord.getLostTime();
							
							// Tells the next location fix for a connected tag to clear this marker
							// and recentre.
							markFlag = true;
							mMap.addMarker(new MarkerOptions().
									position(mLatLng).
									title(title).
									icon(BitmapDescriptorFactory.fromResource(R.drawable.annimation)));
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16));
						}
					}
				}
			}
		});
	}

	/**
	 * Button the Positioning
	 */
	@Override
	public boolean onMyLocationButtonClick() {
		// Returning false keeps the map's default action of moving the camera to the user's
		// location.
		return false;
	}

	/**
	 * 已连接上GPS服务
	 */
	@Override
	public void onConnected(Bundle bundle) {
		// Updates can only be requested once the client is connected, so this happens here and not
		// in onResume.
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	/**
	 * 连接GPS服务失败
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	/**
	 * 断开GPS服务
	 */
	@Override
	public void onDisconnected() {
	}

	/**
	 * 定位改变
	 */
	@Override
	public void onLocationChanged(Location mLocation) {
		// With an empty device list every fix recentres the map on the phone.
		// Without a map yet only the battery text below is refreshed.
		if(mMap != null && leftFragment != null && leftFragment.getlist().getCount() <= 0){
			markFlag = false;
			mMap.clear();
			LatLng mLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16));
		}else if(mMap != null){
			// For a connected tag the map recentres only once after a marker or after resume or
			// connect; later fixes leave it alone.
			if(mService != null && deviceIndex >= 0){
				if(mService.getConnState(deviceIndex) == Constant.STATE_CONNECTED){
					if(markFlag || isLocation){
						markFlag = false;
						isLocation = false;
						mMap.clear();
						LatLng mLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16));
					}
				}
			}else if(mService !=null && deviceIndex < 0){
				markFlag = false;
				mMap.clear();
				LatLng mLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16));
			}
		}
		// Runs on every fix, so battery text is refreshed about every LOCAL_DELAY ms even when the
		// map isn't touched.
		updateBattery(deviceIndex);
	}

	/**
	 * 点击设备：编辑名称或选中设备
	 */
	@Override
	public void onDeviceSelected(final int position) {
		// Taps are ignored until the service is bound.
		if(mService != null){
			// Edit mode covers a single tap; the flag is cleared before the dialog opens.
			if(isEdit){
				isEdit = false;
				final BleConnStateData data = (BleConnStateData)leftFragment.getlist().getItem(position);
				View textEntryView = LayoutInflater.from(mContext).inflate(R.layout.editedev, null);
				final EditText nameEdit = (EditText) textEntryView.findViewById(R.id.devname_edit);
				nameEdit.setHint(data.getName());
				AlertDialog dlg = new AlertDialog.Builder(mContext).
						setTitle(R.string.edit_devicename).
						setView(textEntryView).
						setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
								String inputName = nameEdit.getText().toString();
								// An empty name keeps the old one, which is shown as the hint;
								// otherwise the service, the object, the stored record and the row
								// are all updated.
								if(!inputName.equalsIgnoreCase("")){
									if(mService != null){
										mService.setName(data, inputName);
									}
									data.setName(inputName);
									BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(mContext);
									mDBManger.updateDevRecord(data);
									mDBManger.closeDB();
									leftFragment.updateItem(data);
								}
							}
						}).
						setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
							}
						}).
						create();
				dlg.show();
			}else{
				// toggle() closes the menu, and its close listener then calls updateCurrentDevice
				// with the new deviceIndex.
				leftFragment.setClickPosition(position);
				//Selected the specified device
				selectedDevice = (BleConnStateData) leftFragment.getlist().getItem(position);
				deviceIndex = mService.getBleDeviceIndex(selectedDevice.getAddress());
				mService.setSelectIndex(deviceIndex);

				//选择设备
				toggle();
			}
		}
	}
	
	/*remove all records of the devices*/
	  private void removeRecordedDevices(BleConnStateData bleConnStateData){ 
		  	BleSettingsRecordDBManager dbManager = new BleSettingsRecordDBManager(this.mContext);
			dbManager.deleteDevRecord(bleConnStateData);
			dbManager.closeDB();
			
			LostRecordDBManager lostDBManager = new LostRecordDBManager(this.mContext);
			lostDBManager.deleteLostRecord(bleConnStateData);
			lostDBManager.closeDB();
	  }
	  
	  @Override
	  public void onDeviceConnectStateChanged(final int position, BleConnStateData data){
		  // Marks the row connected from the listener's data alone, without asking the service.
		  data.setConnState(Constant.STATE_CONNECTED);
		  leftFragment.updateItem(data);
	  }


	@Override
	public void onRemoveItem(final int position) {
		DebugLogger.i(TAG, "onRemoveItem");
		isEdit = false;
		// The item is read before removeItem because the position no longer points to it
		// afterwards.
		final BleConnStateData data = (BleConnStateData)leftFragment.getlist().getItem(position);
		
		removeRecordedDevices(data);
		leftFragment.removeItem(position);
		if(mService != null){
			mService.deleteDevice(data.getAddress());
		}
		int count = leftFragment.getlist().getCount();

		//如果列表不为空
		if(count > 0){
			//如果删除的是当前选中的设备，则改为选中第一个设备
			if(selectedDevice != null && selectedDevice.getAddress().equals(data.getAddress())){
				selectedDevice = (BleConnStateData) leftFragment.getlist().getItem(0);
				// While unbound the index is looked up again when the service connects.
				if(mService != null){
					deviceIndex = mService.getBleDeviceIndex(selectedDevice.getAddress());
					mService.setSelectIndex(deviceIndex);
				}
			}
		}else{
			deviceIndex = -1;
			selectedDevice = null;
			if(mService != null){
				mService.setSelectIndex(deviceIndex);
			}
		}
	}

	@Override
	public void onEditeDevice() {
		DebugLogger.i(TAG, "onEditeDevice");
		// Each call flips edit mode, and a toast is shown only when entering it.
		if(isEdit){
			isEdit = false;
		}else{
			Toast.makeText(mContext, R.string.enter_editmode, Toast.LENGTH_LONG).show();
			isEdit = true;
		}
	}
	
	@Override
	public void onScanDevice() {
		DebugLogger.i(TAG, "onScanDevice");
		Intent intent = new Intent();
		// No scan screen opens once the list holds LINK_DEVICE_MAX tags.
		if(leftFragment.getlist().getCount() >= BleProfileService.LINK_DEVICE_MAX){
			Toast.makeText(mContext, R.string.had_max_device, Toast.LENGTH_SHORT).show();
		}else{
			intent.setClass(mContext, ReadyScanActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public void onAboutAPP() {
		Intent intent = new Intent();
		intent.setClass(mContext, AboutActivity.class);
		startActivity(intent);
	}
    
	/**
	 * 重新彻底显示一遍数据
	 */
    private void allRecordsDeviceState(){
    	// Needs a bound service; clears the list, then adds each tag the service tracks and has
    	// the service create its button.
    	List<BleConnStateData> list = mService.getConnStateList();
    	leftFragment.getlist().clear();
    	for(int i =0 ; i < list.size(); i++){
    		BleConnStateData data = list.get(i);
    		leftFragment.addItem(data);
    		mService.createButton(data);
    	}
    }
    
    /**
     * 更新电量
     */
    private void updateBattery(int index){
		// Does nothing with no index or no service; a tag that isn't connected shows the
		// placeholder.
		if(index >= 0 && mService != null){
			if(mService.getConnState(index) == Constant.STATE_CONNECTED){
				onBatteryValueReceived(mService.getBattaryPercent(index));
			}else{
				runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mBattarydescriptTextView.setText(getResources().
							getString(R.string.prox_rssivalue_txt));
				}
			});
			}
		}
    }

	/**
	 * 更新当前设备的显示状态
	 */
	private void updateCurrentDevice(int index){
		// Maps the service's state to the panel: connected shows live battery and RSSI, connecting
		// and searching show a spinner, and the other cases show disconnected.
		if(mService != null){
			if(mService.getConnState(index) == Constant.STATE_CONNECTED){
				onDeviceConnected();
				onBatteryValueReceived(mService.getBattaryPercent(index));
				onRSSIValueReceived(mService.getRSSIValue(index));
			}else{
				// Only indexes from 0 to LINK_DEVICE_MAX inclusive are looked up further; -1 shows
				// disconnected.
				if(index >= 0 && index <= BleProfileService.LINK_DEVICE_MAX){
					if(mService.getConnState(index) == Constant.STATE_CONNECTING){
						onDeviceConnecting();
					} else if(appImpl.isBLEEnabled() == false ||
							mService.getConnState(index) == Constant.STATE_REMOVE || 
							(mService.getConnState(index) == Constant.STATE_DISCONNECTED &&
							mService.getAutoConnect(index))){
						onDeviceDisconnected();
					}else{
						onDeviceSearching();
					}
				}else{
					onDeviceDisconnected();
				}
				// Whenever the tag isn't connected, the map is redrawn to show its lost position
				// or the phone's.
				overlayLostLocationAddItem();
			}
			showFindButtonView(mService.getFindLogoState(deviceIndex));
		}
	}
    
	/** 停止蓝牙服务 */
	private void cancelService(){
		// Both branches unbind only while a binding exists, so calling this twice or before any
		// bind does nothing.
		if (mService != null){
			DebugLogger.i(TAG, "cancelService");
			mService.setCurrActivity(false);
			this.unbindService(mServiceConnection);
			mService = null;
		}else if(isBound){
			// bound, but not connected yet or already disconnected
			this.unbindService(mServiceConnection);
		}
		isBound = false;
	}
	
	/** 开启蓝牙服务 */
	private void setupService(){
		if (appImpl.isBLEEnabled()){
			DebugLogger.d(TAG, "setupService");
			// Any earlier binding is released first so that repeated resumes never hold two
			// bindings.
			cancelService();
			// 后台服务
			final Intent ServiceIntent = new Intent();
			ServiceIntent.putExtra(Constant.BUTTON_TYPE, Constant.DEFAULT_BUTTON);
			ServiceIntent.setClass(mContext, BleProfileService.class);
			// Starting the service before binding keeps it running after onPause unbinds.
			startService(ServiceIntent);
			// 绑定服务
			this.bindService(ServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			isBound = true;
		}
	}
	
	/**
	 * 电量
	 */
	public void onBatteryValueReceived(int value){
		final int battery = value;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//电量低于40且尚未显示过电量时，显示占位符
				if(battery < BATTERY_MIN_LEVEL && !isBatteryFlag){
					mBattarydescriptTextView.setText(getResources().
							getString(R.string.prox_rssivalue_txt));
				}else{
					mBattarydescriptTextView.setText(battery+"");
				}
				isBatteryFlag = true;
			}
		});
	}
	
	/*distance, rssi*/
	private void onRSSIValueReceived(final int value){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The default value blanks both texts; any other value is printed and labelled
				// near, middle or far.
				if(value == BleProfileService.RSSI_DEFAULT_VALUE){
					mRSSIValueTextView.setText(R.string.prox_rssivalue_txt);
					mDistancedescriptTextView.setText(R.string.prox_rssivalue_txt);
				}else{
					mRSSIValueTextView.setText(value+"");
					
					// Tested in this order, so a value that meets both thresholds is labelled
					// near.
					if(value >= Constant.RSSI_NEAR){
						mDistancedescriptTextView.setText(R.string.near);
					}else if(value >= Constant.RSSI_MIDDLE){
						mDistancedescriptTextView.setText(R.string.middle);
					}else{
						mDistancedescriptTextView.setText(R.string.far);
					}
				}
			}
		});
	}
	
	/*connected ble dev*/
	private void onDeviceConnected(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Hides the spinner and recentres on the phone position the service holds.
				mConnectiondescriptTextView.setText(R.string.prox_connectstate);
				mProgressBar.setVisibility(View.GONE);
				
				if(mMap != null && mService.getCurrLocation() != null){
					mMap.clear();
					double mLat = mService.getCurrLocation().getLatitude();
					double mLon = mService.getCurrLocation().getLongitude();
					LatLng mLatLng = new LatLng(mLat, mLon);
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16));
				}
			}
		});
	}
	
	/*disconnected*/
	private void onDeviceDisconnected(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cleared so that the next low battery reading shows the placeholder once.
				isBatteryFlag = false;
				mConnectiondescriptTextView.setText(R.string.prox_disconnectstate);
				mRSSIValueTextView.setText(R.string.prox_rssivalue_txt);
				mDistancedescriptTextView.setText(R.string.prox_rssivalue_txt);
				mProgressBar.setVisibility(View.GONE);
				mBattarydescriptTextView.setText(getResources().
						getString(R.string.prox_rssivalue_txt));
			}
		});
	}
	
	/*connting*/
	private void onDeviceConnecting(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isBatteryFlag = false;
				mConnectiondescriptTextView.setText(R.string.prox_connectingstate);
				mBattarydescriptTextView.setText(getResources().
						getString(R.string.prox_rssivalue_txt));
				mRSSIValueTextView.setText(R.string.prox_rssivalue_txt);
				mDistancedescriptTextView.setText(R.string.prox_rssivalue_txt);
				mProgressBar.setVisibility(View.VISIBLE);
		}});
	}
	
	/*searching*/
	private void onDeviceSearching(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isBatteryFlag = false;
				mConnectiondescriptTextView.setText(R.string.prox_searchingstate);
				mBattarydescriptTextView.setText(getResources().
						getString(R.string.prox_rssivalue_txt));
				mRSSIValueTextView.setText(R.string.prox_rssivalue_txt);
				mDistancedescriptTextView.setText(R.string.prox_rssivalue_txt);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * A flag above zero starts the blink, and zero or below stops it.
	 */
	private void showFindButtonView(final int flag){
		runOnUiThread(new Runnable() {
		@Override
		public void run() {
			if(flag > 0){
				mFindButton.startAnimation(mAnimation);
			}else{
				mFindButton.clearAnimation();
			}
		}
	});
		
	}
	
	/**
	 * Posted to the UI thread because the list adapter is changed from the receiver.
	 */
	private void onDeviceState(final BleConnStateData device){
		runOnUiThread(new Runnable() {
		@Override
		public void run() {
			// Only listed devices are refreshed, so a removed slot's broadcast adds nothing back.
			leftFragment.getlist().updateSignalList(device);
		}
	});
	}
	
	/*enable BluetoothAdapter*/
	private void showBTEnableDialog(){
		// The result comes back with request code REQUEST_ENABLE_BT.
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);  
		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);  
	}
	
	/**
	 * Check the gps if open
	 * */
	private void showSettingsGPSAlert(){
		 
        // The Settings button opens the system location settings, and Cancel just dismisses the
        // dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(R.string.gps_settings);
        alertDialog.setMessage(R.string.gps_settings_info);
        
        alertDialog.setPositiveButton("Settings",
        	new DialogInterface.OnClickListener() {
	        	@Override
	            public void onClick(DialogInterface exitServicedialog, int which){
	                
	        		//Go to the settings option
	                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
            		mContext.startActivity(intent);
	        	}
	        }
        );
 
        alertDialog.setNegativeButton("Cancel",
        	new DialogInterface.OnClickListener() {
        		@Override
	            public void onClick(DialogInterface exitServicedialog, int which) {
	                exitServicedialog.cancel();
	            }
	        }
        );
        
        alertDialog.show();
	}
	
    /*registed receiver message*/
    private static IntentFilter makeIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Constant.BROADCAST_BLUETOOTH_OFF);  
        intentFilter.addAction(Constant.BROADCAST_CONNECTION_STATE);
        intentFilter.addAction(Constant.BROADCAST_FINDBUTTON_STATE);
        intentFilter.addAction(Constant.BROADCAST_RSSI_VALUE);
        intentFilter.addAction(Constant.BROADCAST_LOST_ADDR);
        
		return intentFilter;
    }
    
    private boolean isCanLocation(){
		LocationManager mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// The non-short-circuit OR still checks both providers, and either one being on is enough.
		return isGPSEnabled | isNetworkEnabled;
    }
	
	/**
	 * Map mode
	 */
	private int getMapType() {
		return GoogleMap.MAP_TYPE_NORMAL;
	}
	
	/**
	 * 按键监听控制
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		DebugLogger.i(TAG, "onKeyUp");
        // Back with the menu closed sets the service's selection to -2, the same value set on
        // bind, before the default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !sm.isMenuShowing()) {
        	if(mService != null){
        		mService.setSelectIndex(-2);
        	}
        }
		return super.onKeyUp(keyCode, event);
	}
	
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics()); 
        return res;
    }

	@Override
	public void onEditeDevice(int position) {
		isEdit = false;
		final BleConnStateData data = (BleConnStateData)leftFragment.getlist().getItem(position);
		View textEntryView = LayoutInflater.from(mContext).inflate(R.layout.editedev, null);
		final EditText nameEdit = (EditText) textEntryView.findViewById(R.id.devname_edit);
		nameEdit.setHint(data.getName());
		AlertDialog dlg = new AlertDialog.Builder(mContext).
				setTitle(R.string.edit_devicename).
				setView(textEntryView).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						String inputName = nameEdit.getText().toString();
						if(!inputName.equalsIgnoreCase("")){
							if(mService != null){
								mService.setName(data, inputName);
							}
							data.setName(inputName);
							BleConnectedRecordDBManager mDBManger = new BleConnectedRecordDBManager(mContext);
							mDBManger.updateDevRecord(data);
							mDBManger.closeDB();
							leftFragment.updateItem(data);
						}
					}
				}).
				setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
					}
				}).
				create();
		dlg.show();
	}
	
	/**
	 * Thread for updating firmware
	 */
	protected final class UpdateFirmwareThread extends Thread {
		int i;
		Context context;

		public UpdateFirmwareThread(final int i, final Context context) {
			this.i = i;
			this.context = context;
		}

		@Override
		public void run() {
			final Intent service = new Intent(context, DfuService.class);
			service.putExtra("com.dorsavik.android.tinitell.dfu.extra.EXTRA_DEVICE_ADDRESS", dfuDeviceAddress);
			service.putExtra("com.dorsavik.android.tinitell.dfu.extra.EXTRA_DEVICE_INDEX", dfuDeviceIndex);
			service.putExtra("com.dorsavik.android.tinitell.dfu.extra.EXTRA_DEVICE_NAME", dfuDeviceName);
			service.putExtra("com.dorsavik.android.tinitell.dfu.extra.EXTRA_FILE_NAME", firmwareFileName);
			service.putExtra("com.dorsavik.android.tinitell.dfu.extra.EXTRA_FILE_PATH", firmwareFilePath);
			// The file type is 0 and the MIME type is zip, so the firmware is handed over as a zip
			// archive.
			service.putExtra("com.dorsavik.android.tinitell.dfu.extra.EXTRA_FILE_TYPE", 0);
			service.putExtra("com.dorsavik.android.tinitell.dfu.extra.EXTRA_MIME_TYPE", "application/zip");
			// Any exception from startService is printed and swallowed, so a failed start leaves
			// no sign on screen.
			try{
				startService(service);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
