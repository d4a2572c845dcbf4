/*
 * Replacement for the Play services LocationRequest: the settings of a request for location
 * updates, which the replacement LocationClient hands on to android.location.LocationManager.
 */
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	/**
	 * Never read by LocationClient, so these don't shape the updates.
	 */
	int priority;
	long interval, fastestInterval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}
}
