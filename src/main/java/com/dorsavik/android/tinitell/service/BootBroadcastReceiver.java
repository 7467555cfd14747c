/*
 * Turns system broadcasts into app actions: a shutdown, or a Bluetooth adapter turning off or on,
 * becomes a LocalBroadcastManager broadcast, while screen unlock, Wi-Fi changes and Bluetooth
 * turning on start BleProfileService with a BUTTON_TYPE extra naming the command. Each action is
 * checked by its own if, except that the Wi-Fi network-state and Wi-Fi radio-state checks form one
 * if/else-if pair.
 */
package com.dorsavik.android.tinitell.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dorsavik.android.tinitell.utility.Constant;
import com.dorsavik.android.tinitell.utility.DebugLogger;

/**
 * 开机广播类
 * 
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
	private String TAG = "BootBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 String intentAction = intent.getAction();
         DebugLogger.i(TAG, intentAction);
		 if (Intent.ACTION_SHUTDOWN.equals(intentAction)) {
			 
			 // Relayed locally, so only receivers registered inside this process get the shutdown
			 // notice.
			 Intent shutdownIntent = new Intent(Constant.BROADCAST_ACTION_SHUTDOWN);
			 LocalBroadcastManager.getInstance(context).sendBroadcast(shutdownIntent);
	     }

		// Unlocking the screen sends the CLOSEALARM_BUTTON command to the service.
		if (Intent.ACTION_USER_PRESENT.equals(intentAction)) {
			Intent mIntent = new Intent(context, BleProfileService.class);
			// screen unlocked
			mIntent.putExtra(Constant.BUTTON_TYPE, Constant.CLOSEALARM_BUTTON);
			context.startService(mIntent);
		}
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intentAction)){
			DebugLogger.i(TAG, intentAction);
			// Only DISCONNECTED (close safe zone) and CONNECTED (open safe zone) act; intermediate
			// states such as connecting are ignored.
			NetworkInfo mNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO); 
			if(mNetworkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)){
				DebugLogger.i(TAG, "wifi网络连接断开");  
				Intent mIntent = new Intent(context, BleProfileService.class);
				mIntent.putExtra(Constant.BUTTON_TYPE, Constant.CLOSESAFEZOON_BUTTON);
				context.startService(mIntent);
			}else if(mNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)){
				DebugLogger.i(TAG, "wifi网络连接");  
				Intent mIntent = new Intent(context, BleProfileService.class);
				mIntent.putExtra(Constant.BUTTON_TYPE, Constant.OPENSAFEZOON_BUTTON);
				context.startService(mIntent);
			}
		}else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intentAction)){
			// A missing extra defaults to WIFI_STATE_DISABLED and so also closes the safe zone;
			// enabling the radio only logs, and opening waits for the CONNECTED network state
			// above.
			int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
			if (wifistate==WifiManager.WIFI_STATE_DISABLED){
				DebugLogger.i(TAG, "系统关闭wifi");
				Intent mIntent = new Intent(context, BleProfileService.class);
				mIntent.putExtra(Constant.BUTTON_TYPE, Constant.CLOSESAFEZOON_BUTTON);
				context.startService(mIntent);
			}else if (wifistate ==WifiManager.WIFI_STATE_ENABLED){
				DebugLogger.i(TAG, "系统开启wifi");	
			}
		}
		
		if(Constant.BROADCAST_BLUETOOTH_STATE.equals(intentAction)){
			// A missing extra defaults to STATE_OFF. STATE_ON starts auto-connect and announces
			// BROADCAST_BLUETOOTH_ON; both TURNING_OFF and OFF send BROADCAST_BLUETOOTH_OFF, so
			// listeners hear it before the adapter is fully down, and TURNING_ON is ignored.
			int BtState =intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.STATE_OFF);

            if(BtState ==BluetoothAdapter.STATE_ON){
				DebugLogger.i(TAG, "bluetooth on");
				Intent mIntent = new Intent(context, BleProfileService.class);
				mIntent.putExtra(Constant.BUTTON_TYPE, Constant.AUTOCONNECT_BUTTON);
				context.startService(mIntent);
				Intent bleoffIntent = new Intent(Constant.BROADCAST_BLUETOOTH_ON);
				LocalBroadcastManager.getInstance(context).sendBroadcast(bleoffIntent);
			}else if(BtState ==BluetoothAdapter.STATE_TURNING_OFF){
				Intent bleoffIntent = new Intent(Constant.BROADCAST_BLUETOOTH_OFF);
				LocalBroadcastManager.getInstance(context).sendBroadcast(bleoffIntent);
				DebugLogger.i(TAG, "bluetooth turning off");
			}else if(BtState ==BluetoothAdapter.STATE_OFF){
				Intent bleoffIntent = new Intent(Constant.BROADCAST_BLUETOOTH_OFF);
				LocalBroadcastManager.getInstance(context).sendBroadcast(bleoffIntent);
				DebugLogger.i(TAG, "bluetooth turn off");
			}
		}
	}
}
