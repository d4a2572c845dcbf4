/*
 * Geocodes a search query and passes the place found to MainActivity. onCreate and onNewIntent
 * first check for an active connected network and, if there is none, show a toast and close.
 * handleIntent acts only on ACTION_SEARCH: it asks Geocoder for up to 5 matches, uses the first
 * one, posts it to MainActivity.drawPolylineHandler and then finishes.
 */
package lab.android.sharemylocfree;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Search activity, sending the located place to the main activity.
 */
public class SearchableActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if ((netInfo != null) && netInfo.isConnected()){
			handleIntent(getIntent());
		}else{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.noOnline), Toast.LENGTH_LONG).show();
			finish();
		}
	}



	protected void onNewIntent(Intent intent) {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if ((netInfo != null) && netInfo.isConnected())
			handleIntent(intent);
		else{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.noOnline), Toast.LENGTH_LONG).show();
			finish();
		}
	}



	private void handleIntent(Intent intent) {

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);



			// -999 is outside any valid latitude (-90..90), so it marks "no result" whether the
			// list was empty or the lookup threw.
			Double lat= -999.0;
			Double lon = -999.0;
			Geocoder geocoder = new Geocoder(this, Locale.getDefault());
			try {
				List<Address> addresses = geocoder.getFromLocationName(
						query, 5);
				// Only the first of the up to 5 addresses is used.
				if (addresses.size() > 0) {
					lat= addresses.get(0).getLatitude();
					lon = addresses.get(0).getLongitude();
				}

			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.nosearch), Toast.LENGTH_LONG).show();
			}

			if (lat != -999){
				// The handler receives searchLat, searchLng and the query text as searchTit in one
				// Bundle.
				Message msg = MainActivity.drawPolylineHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putDouble("searchLat", lat);
				b.putDouble("searchLng", lon);
				b.putString("searchTit", query);
				msg.setData(b);
				MainActivity.drawPolylineHandler.sendMessage(msg);
			}
			finish();
		}
	}




}
