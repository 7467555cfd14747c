/*
 * Asks Android for one location reading per call from both the network and GPS providers and turns
 * the results into Handler messages tagged with this manager's slot index. Each provider gets its
 * own LocationListener, and callbacks arrive on the handler's Looper, so up to two success
 * messages can follow one recordLocation call. Provider status changes may instead produce a
 * failure message.
 */
package com.dorsavik.android.tinitell.domain;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dorsavik.android.tinitell.service.BleProfileService;
import com.dorsavik.android.tinitell.utility.DebugLogger;

/**
 * Requests one location fix for a device slot and reports to the handler. On success it sends
 * REQUEST_SUCCESS, with the index in arg1 and the Location in obj; on provider trouble it sends
 * REQUEST_FAIL.
 */
public class LocationMge{
        private static final String TAG = "LocationMge";
        private Context mContext;
        public Handler mHandler;
        private int index;
        
        /**
         * Fetched lazily on the first request and reused afterwards.
         */
        private LocationManager mLocationManager;
        
        public LocationMge(Context context, int index, Handler handler) {
            mContext = context;
            this.index = index;
            mHandler = handler;
        } 

        /**
         * False does nothing; no request is made or cancelled.
         */
        public void recordLocation(boolean recordLocation) {
            if (recordLocation)
            	startReceivingLocationUpdates();
        }
        
        private void startReceivingLocationUpdates() {
            if (mLocationManager == null) {
                mLocationManager = (LocationManager)
                        mContext.getSystemService(Context.LOCATION_SERVICE);
            }
            DebugLogger.d(TAG, "startReceivingLocationUpdates");
            // Each provider is tried in its own try block, so a missing provider or denied
            // permission on one still lets the other request go out.
            try {
            	mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener(),
            			mHandler.getLooper());
            } catch (SecurityException ex) {
            	DebugLogger.i(TAG, "fail to request location update, ignore SecurityException " + ex);
            } catch (IllegalArgumentException ex) {
            	DebugLogger.d(TAG, "provider does not exist " + ex. getMessage());
            }
            
            try {
            	mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener(),
            			mHandler.getLooper());
            } catch (SecurityException ex) {
            	DebugLogger.i(TAG, "fail to request location update, ignore SecurityException " + ex);
            } catch (IllegalArgumentException ex) {
            	DebugLogger.d(TAG, "provider does not exist " + ex. getMessage());
            }
        }

     
        /**
         * Callback shape pairing a success with index and location and a failure with an error
         * code; LocationListener reports through mHandler rather than this interface.
         */
        public interface requestLocationResponse{
        	void requestSuccess(int index, Location location);	
        	void requestFail(int Errorcode);
        }
        
        private class LocationListener implements android.location.LocationListener {
            @Override
            public void onLocationChanged(Location newLocation) {
            	
            	// Null readings and the exact (0, 0) coordinate are dropped without sending a
            	// message.
            	if (newLocation == null)
            		return;
            	
            	if (newLocation.getLatitude() == 0 && newLocation.getLongitude() == 0)
            		return;
            	
            	DebugLogger.d(TAG,"onLocationChanged getLatitude: "+newLocation.getLatitude());
            	DebugLogger.d(TAG,"onLocationChanged getLongitude: "+newLocation.getLongitude());
            	// The receiver gets the Location object itself in obj and the slot index in arg1.
            	Message msg = Message.obtain();
            	msg.what = BleProfileService.REQUEST_SUCCESS;     // 定位成功
            	msg.arg1 = index;
            	msg.obj = newLocation;
            	mHandler.sendMessage(msg);
              }

            @Override
            public void onProviderEnabled(String provider) {
            	// Enabling or disabling a provider is only logged; neither sends a message.
            	DebugLogger.d(TAG,"onProviderEnabled");  	
            }

            @Override
            public void onProviderDisabled(String provider) {
            	DebugLogger.d(TAG,"onProviderDisabled");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // OUT_OF_SERVICE falls through into TEMPORARILY_UNAVAILABLE, so both statuses send
                // REQUEST_FAIL.
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        DebugLogger.d(TAG, "OUT_OF_SERVICE");
                    // REQUEST_FAIL carries only the slot index in arg1; any other status, such as
                    // AVAILABLE, takes the default branch and sends nothing.
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        DebugLogger.d(TAG, "TEMPORARILY_UNAVAILABLE");
                        Message msg = Message.obtain();
                        msg.what = BleProfileService.REQUEST_FAIL;     // 定位失败
                        msg.arg1 = index;
                        mHandler.sendMessage(msg);
                    default:
                        break;
                    }
            }
       }

    }
