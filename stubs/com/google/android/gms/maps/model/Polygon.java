/* Stand-in for the Google Maps Polygon. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon extends Shape {
	public Polygon(List<Polygon> map, List<LatLng> points) {
		super(map, points);
	}
}
