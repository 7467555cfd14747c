/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps): a marker's image.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	private final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}
}
