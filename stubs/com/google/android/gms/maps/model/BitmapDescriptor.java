/* Stand-in for the Google Maps BitmapDescriptor: a drawable resource id, or a default marker's hue. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final int resourceId;
	public final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}
}
