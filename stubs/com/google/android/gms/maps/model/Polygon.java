/* Stand-in for the Google Maps Polygon: a copy of the points it was drawn with, until removed. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
	private final List<Polygon> map;
	private final List<LatLng> points;

	public Polygon(List<Polygon> map, List<LatLng> points) {
		this.map = map;
		this.points = new ArrayList<LatLng>(points);
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void setVisible(boolean visible) {
	}

	public void remove() {
		map.remove(this);
	}
}
