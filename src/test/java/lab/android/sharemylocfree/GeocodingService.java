/*
 * Replaces Geocoder in the tests. isPresent always reports true, and both lookups answer only from
 * the static places list, which AppTestBase clears before each test.
 */
package lab.android.sharemylocfree;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Plays the geocoding service (the host's part): it knows the places a test gives it. */
@Implements(Geocoder.class)
public class GeocodingService {
	static final List<Address> places = new ArrayList<Address>();

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lng, int max) {
		List<Address> out = new ArrayList<Address>();
		for (Address a : places)
			if (Math.abs(a.getLatitude() - lat) < 0.001 && Math.abs(a.getLongitude() - lng) < 0.001)
				out.add(a);
		return out;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) {
		List<Address> out = new ArrayList<Address>();
		// Names are compared with the feature name, ignoring case.
		for (Address a : places)
			if (name.equalsIgnoreCase(a.getFeatureName()))
				out.add(a);
		return out;
	}
}
