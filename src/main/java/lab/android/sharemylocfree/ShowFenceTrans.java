package lab.android.sharemylocfree;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

/**
 * Utility Activity
 * 
 * forwards a geo-fence notification received through the intent
 * to the main activity, if it is not paused.
 */

public class ShowFenceTrans extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	
		
		Bundle extras = getIntent().getExtras();
		// Forwards only when "fencenotif" is present, the main activity is not paused and its
		// handler exists. Otherwise the notification is dropped.
		if (extras != null){
			String m = extras.getString("fencenotif");
			if (m !=null)
				if (!MainActivity.paused){
					Message msg = null;
					if (MainActivity.drawPolylineHandler != null){
						msg = MainActivity.drawPolylineHandler.obtainMessage();
					}
					if (msg != null){
						Bundle b = new Bundle();
						b.putString("fencenotif", m);
						// Copied as-is; it may be null.
						b.putString("fencenotifid", extras.getString("fencenotifid"));
						msg.setData(b);
						MainActivity.drawPolylineHandler.sendMessage(msg);
					}
				}

			
		}

		// Finishes immediately in every case.
		finish();
	}

}
