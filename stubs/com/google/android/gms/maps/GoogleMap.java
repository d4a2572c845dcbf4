/*
 * Stand-in for the Google Maps GoogleMap (a renderer that can't be had here): it keeps the markers,
 * shapes and listeners it is given so that the app's own logic runs; it draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	/** What is on the map now; shapes and markers leave these lists when removed. */
	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<Polyline> polylines = new ArrayList<Polyline>();
	public final List<Polygon> polygons = new ArrayList<Polygon>();
	/** The listeners the app set, where the one playing the user reaches them. */
	public OnMarkerClickListener markerClickListener;
	public OnMarkerDragListener markerDragListener;
	private final UiSettings uiSettings = new UiSettings();

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(markers, options);
		markers.add(m);
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(polylines, options.getPoints());
		polylines.add(p);
		return p;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon p = new Polygon(polygons, options.getPoints());
		polygons.add(p);
		return p;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		polygons.clear();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Only stored: nothing here takes taps, so the listener runs only when a caller invokes
	 * markerClickListener, where the real map calls it on a marker tap.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}
}
