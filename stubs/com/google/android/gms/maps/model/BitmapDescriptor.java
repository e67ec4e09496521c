// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.BitmapDescriptor): names a marker icon's drawable.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
