/* Replacement for the Play services Geofence: a circle watched for entering and leaving. */
package com.google.android.gms.location;

public interface Geofence {
	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	long NEVER_EXPIRE = -1L;

	String getRequestId();

	final class Builder {
		private final Circle circle = new Circle();

		public Builder setRequestId(String id) {
			circle.id = id;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			circle.latitude = latitude;
			circle.longitude = longitude;
			circle.radius = radius;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			circle.transitions = transitionTypes;
			return this;
		}

		/**
		 * Ignores the duration, so fences never expire; Play services drops a fence once its
		 * duration ends.
		 */
		public Builder setExpirationDuration(long millis) {
			return this;
		}

		public Geofence build() {
			return circle;
		}
	}

	final class Circle implements Geofence {
		String id;
		double latitude, longitude;
		float radius;
		int transitions;
		/** Whether the last fix was inside; null before the first fix. */
		Boolean inside;

		public String getRequestId() {
			return id;
		}
	}
}
