/* Stand-in for the Google Maps Marker: it keeps what it is given and leaves its map when removed. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> map;
	private LatLng position;
	private String title, snippet;
	private boolean draggable;
	private BitmapDescriptor icon;

	public Marker(List<Marker> map, MarkerOptions o) {
		this.map = map;
		position = o.position;
		title = o.title;
		snippet = o.snippet;
		draggable = o.draggable;
		icon = o.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	/** Where the map puts a marker that the user drags. */
	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void remove() {
		map.remove(this);
	}
}
