/*
 * Handles each geofence-transition intent from the location client on the IntentService worker
 * thread. It posts one auto-cancelling notification per triggering fence, with the enter-or-leave
 * verb and the fence id as its text. Tapping the notification starts ShowFenceTrans with that text
 * and id.
 */
package lab.android.sharemylocfree;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

/**
 * Posts a notification for each geofence transition the location client sends; tapping it opens
 * ShowFenceTrans, which forwards the text to the map screen.
 */
public class FenceTransService extends IntentService {

	public FenceTransService() {
		super("Fence transitions");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int transition = LocationClient.getGeofenceTransition(intent);
		// Only an enter transition gets the entered text; exit and any other value get the left
		// text.
		String verb = getString(transition == Geofence.GEOFENCE_TRANSITION_ENTER ? R.string.fenceentered : R.string.fenceleft);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		for (Geofence g : LocationClient.getTriggeringGeofences(intent)) {
			String id = g.getRequestId();
			String text = verb + " " + id;
			Intent show = new Intent(this, ShowFenceTrans.class);
			show.putExtra("fencenotif", text);
			show.putExtra("fencenotifid", id);
			show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The id's hash code is both the notification id and the pending intent's request
			// code. A later transition of the same fence therefore replaces that fence's
			// notification and, through FLAG_UPDATE_CURRENT, the extras a tap delivers, while
			// other fences keep their own notifications.
			Notification n = new Notification.Builder(this).setSmallIcon(R.drawable.nofenceicon)
					.setContentTitle(getString(R.string.fence)).setContentText(text)
					.setContentIntent(PendingIntent.getActivity(this, id.hashCode(), show, PendingIntent.FLAG_UPDATE_CURRENT))
					.setAutoCancel(true).build();
			nm.notify(id.hashCode(), n);
		}
	}
}
