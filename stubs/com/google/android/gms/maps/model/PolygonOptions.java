/* Stand-in for the Google Maps PolygonOptions: it keeps the points; stroke and fill draw nothing here. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();

	public PolygonOptions addAll(Iterable<LatLng> more) {
		for (LatLng p : more)
			points.add(p);
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		return this;
	}

	public PolygonOptions fillColor(int color) {
		return this;
	}

	public PolygonOptions visible(boolean visible) {
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
