/* Part of the Google Maps stand-in: a shape on the map, a copy of the points it was drawn with, until removed. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

abstract class Shape {
	private final List<? extends Shape> map;
	private final List<LatLng> points;

	Shape(List<? extends Shape> map, List<LatLng> points) {
		this.map = map;
		this.points = new ArrayList<LatLng>(points);
	}

	public List<LatLng> getPoints() {
		return points;
	}

	/**
	 * Does nothing; the real setVisible hides the shape.
	 */
	public void setVisible(boolean visible) {
	}

	public void remove() {
		map.remove(this);
	}
}
