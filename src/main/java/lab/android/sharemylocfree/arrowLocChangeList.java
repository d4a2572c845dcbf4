package lab.android.sharemylocfree;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;

/**
 * Location listener for the directionArrow class.
 */
public class arrowLocChangeList implements LocationListener{

	/**
	 * Stays null until the first location arrives.
	 */
	private LatLng point = null;

	
	//pick the best enabled provider supporting bearing and use its last known location
	public arrowLocChangeList() {
    	super();
    	Criteria c = new Criteria();
    	c.setBearingRequired(true);
    	// The second argument true limits the choice to enabled providers.
    	Location loc = directionArrow.locManager.getLastKnownLocation(directionArrow.locManager.getBestProvider(c,
    			true));
    	// No cached fix means no initial update; point stays null.
    	if (loc != null) {
    		onLocationChanged(loc);
    	}
    }

	//store the new position and prepare a message with fixed coordinates
	@Override
	public void onLocationChanged(Location location) {

		double latitude = location.getLatitude();
		double longitude = location.getLongitude();

		// point always holds the most recently received position.
		point = new LatLng(latitude, longitude);

		Message msg = directionArrow.locUpdateHandler_arrow.obtainMessage();
		Bundle b = new Bundle();
		if(msg != null){
			b.putDouble("Lat", 41.799204);
			b.putDouble("Longit", 12.301315);
			msg.setData(b);		
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		
	}


	@Override
	public void onProviderEnabled(String provider) {
		
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}




}
