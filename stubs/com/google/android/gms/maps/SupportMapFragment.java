/*
 * Stand-in for Google Play services' maps (com.google.android.gms.maps): the fragment that holds a
 * map. Its view is a plain area; the map draws no tiles.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap mMap = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xCF, 0xD8, 0xDC));
		return view;
	}

	/**
	 * Never null here; Play services gives null until the view exists.
	 */
	public GoogleMap getMap() {
		return mMap;
	}
}
