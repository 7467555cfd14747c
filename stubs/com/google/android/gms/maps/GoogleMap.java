/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps). A map is a renderer, which
 * is not rebuilt: this one draws no tiles and keeps what is put on it (markers, the camera's target
 * and zoom, the map type) so that a run can read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private CameraUpdate mCamera;
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private OnMyLocationButtonClickListener mMyLocationListener;

	GoogleMap() {
	}

	public void clear() {
		mMarkers.clear();
	}

	/**
	 * Returns nothing here, whereas Play services returns a Marker for the new marker.
	 */
	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		mMyLocationListener = listener;
	}

	public List<MarkerOptions> getMarkers() {
		return new ArrayList<MarkerOptions>(mMarkers);
	}

	public LatLng getCameraTarget() {
		return mCamera == null ? null : mCamera.target;
	}

	public float getCameraZoom() {
		return mCamera == null ? 0 : mCamera.zoom;
	}

	public int getMapType() {
		return mMapType;
	}
}
