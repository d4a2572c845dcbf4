/* Stand-in for the Google Maps UiSettings: it keeps whether the map's gestures are enabled. */
package com.google.android.gms.maps;

public class UiSettings {
	private boolean gestures = true;

	public void setAllGesturesEnabled(boolean enabled) {
		gestures = enabled;
	}

	/**
	 * One flag serves all gestures.
	 */
	public boolean isScrollGesturesEnabled() {
		return gestures;
	}
}
