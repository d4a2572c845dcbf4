/*
 * Forwards a received friend location to MainActivity: when the extras hold a friendID, its id,
 * title, token, coordinates and FF_IPaddress value are copied into a new intent that starts
 * MainActivity. It finishes in every case, so it never shows a screen of its own.
 */
package lab.android.sharemylocfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ricevisms extends Activity{
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        
	    if (extras != null) {
	        if(extras.getString("friendID") != null)
	        {
	        	Intent intent = new Intent();
	    		intent.setClass(this, MainActivity.class);
	    		intent.putExtra("friendID", extras.getString("friendID"));
	    		intent.putExtra("Title", extras.getString("Title"));
	    		intent.putExtra("fToken", extras.getInt("fToken"));
	    		intent.putExtra("Latitude", extras.getDouble("Latitude"));
	    		intent.putExtra("Longitude", extras.getDouble("Longitude"));
	    		intent.putExtra("FF_IPaddress", extras.getString("FF_IPaddress"));
	    		
	    		startActivityForResult(intent, 0);
	        }
		}
		finish();
    }
	
}
