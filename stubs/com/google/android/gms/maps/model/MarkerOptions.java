/* Stand-in for the Google Maps MarkerOptions. */
package com.google.android.gms.maps.model;

/**
 * Settings sit in package fields that Marker reads directly.
 */
public final class MarkerOptions {
	LatLng position;
	String title, snippet;
	boolean draggable;
	BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker();

	public MarkerOptions position(LatLng p) {
		position = p;
		return this;
	}

	public MarkerOptions title(String t) {
		title = t;
		return this;
	}

	public MarkerOptions snippet(String s) {
		snippet = s;
		return this;
	}

	public MarkerOptions draggable(boolean d) {
		draggable = d;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor i) {
		icon = i;
		return this;
	}
}
