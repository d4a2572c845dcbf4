/*
 * Holds one circular fence as the app records it. Every field is fixed at construction except the
 * registered flag, which MainActivity sets once the location client confirms the registration.
 */
package lab.android.sharemylocfree;

/**
 * A geofence as the app keeps it: the id troncaCoord(lat, 7) + "_" + troncaCoord(lng, 7), its
 * centre, its radius in metres, its transition type and whether the location client registered it.
 */
public class SimpleGeofence {
	private final String id;
	private final double latitude, longitude;
	private final float radius;
	private final int transitionType;
	private boolean isRegistered = false;

	public SimpleGeofence(double latitude, double longitude, float radius, int transitionType) {
		// The id depends only on the centre, so two fences with the same centre share one id
		// whatever their radius. In the tests, 45.0, 9.0 gives "45.0_9.0".
		this.id = MarkClickListener.troncaCoord(latitude, 7) + "_" + MarkClickListener.troncaCoord(longitude, 7);
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.transitionType = transitionType;
	}

	public String getId() {
		return id;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public int getTransitionType() {
		return transitionType;
	}

	public boolean getIsRegistered() {
		return isRegistered;
	}

	public void setIsRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}
}
