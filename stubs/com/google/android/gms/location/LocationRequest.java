/*
 * Stand-in for Google Play services (com.google.android.gms): how often a LocationClient passes on
 * fixes.
 */
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long mInterval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	/** The phone's LocationManager takes only the interval. */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		// Ignored here; Play services keeps the priority.
		return this;
	}

	long getInterval() {
		return mInterval;
	}
}
