// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.SupportMapFragment):
// a support fragment showing an empty frame in place of map tiles, holding one GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(getActivity());
		map = new GoogleMap(frame);
		return frame;
	}

	// Like the original, null until the fragment's view exists.
	public GoogleMap getMap() {
		return map;
	}
}
