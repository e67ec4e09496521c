// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.GoogleMap): keeps the
// markers, the camera position and the listeners; draws no map, only the info window a tap opens.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	private final FrameLayout frame;
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private View infoWindow;

	GoogleMap(FrameLayout frame) {
		this.frame = frame;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
		hideInfoWindow();
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	// For tests: the markers now on the map, in the order they were added.
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/**
	 * The test's hand: a user's tap on the marker, then on the info window it opens. As on the
	 * real map, a marker click listener returning true keeps the window closed, so there is nothing
	 * to tap; otherwise the adapter's view (getInfoWindow, else getInfoContents) is shown in the
	 * map's frame and the info window click listener is called.
	 */
	public void clickInfoWindow(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
			return;
		// Nothing moves the camera here, unlike the library, which by default also centres the
		// marker when the marker click listener is unset or returns false.
		hideInfoWindow();
		// With no adapter, or with both adapter views null, no window is shown, unlike the
		// library, which then shows its default window with the title and snippet.
		if (infoWindowAdapter != null) {
			infoWindow = infoWindowAdapter.getInfoWindow(marker);
			if (infoWindow == null)
				infoWindow = infoWindowAdapter.getInfoContents(marker);
			if (infoWindow != null) {
				if (infoWindow.getParent() != null)
					((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
				frame.addView(infoWindow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}

	private void hideInfoWindow() {
		if (infoWindow != null && infoWindow.getParent() == frame)
			frame.removeView(infoWindow);
		infoWindow = null;
	}
}
