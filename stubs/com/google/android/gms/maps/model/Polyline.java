/* Stand-in for the Google Maps Polyline. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline extends Shape {
	public Polyline(List<Polyline> map, List<LatLng> points) {
		super(map, points);
	}
}
