/*
 * Stand-in for Google Play services (com.google.android.gms): a location client that hands on to
 * the phone's own LocationManager. connect() reports onConnected; requestLocationUpdates passes the
 * fixes of every location provider the phone has to the listener at the request's interval;
 * disconnect() stops them.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
	private final LocationManager mLocationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private android.location.LocationListener mUpdates;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mCallbacks = callbacks;
	}

	public void connect() {
		// Calls onConnected at once, inside connect() and with a null hint. Play services connects
		// in the background and calls back later. The failure listener is never used.
		mCallbacks.onConnected(null);
	}

	public void disconnect() {
		if (mUpdates != null) {
			mLocationManager.removeUpdates(mUpdates);
			mUpdates = null;
		}
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		disconnect();
		mUpdates = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		for (String provider : mLocationManager.getAllProviders()) {
			try {
				mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0, mUpdates,
						Looper.getMainLooper());
			} catch (SecurityException e) {
				// the user has not allowed location: no fixes
			}
		}
	}
}
