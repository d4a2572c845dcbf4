/* Stand-in for the Google Maps Polyline: a copy of the points it was drawn with, until removed. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<Polyline> map;
	private final List<LatLng> points;

	public Polyline(List<Polyline> map, List<LatLng> points) {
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
