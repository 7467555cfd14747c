/*
 * Stand-in for Google Play services (com.google.android.gms): receives the fixes a LocationClient
 * passes on.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
