/*
 * Turns each data SMS of an incoming broadcast into a start of the ricevisms screen. The sender's
 * number and the fields of the comma-separated payload travel as extras, and payloads with fewer
 * than five fields are skipped.
 */
package lab.android.sharemylocfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.Arrays;

/**
 * Receives the data SMS that SMSSender sends to port 1234 (text padded to 30, token, lat, lng, ip;
 * comma-separated) and starts ricevisms with the friend's number and position.
 */
public class DataSmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			// The limit -1 keeps trailing empty fields, so a payload that ends in a comma still
			// counts them.
			String[] campi = new String(sms.getUserData()).split(",", -1);
			if (campi.length < 5)
				continue;
			Intent i = new Intent(context, ricevisms.class);
			// The screen is started from a receiver's context rather than from an activity, so
			// Android requires NEW_TASK here.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("friendID", sms.getOriginatingAddress());
			// For "a,b,7,45.5,9.2,h" n is 6: the title is "a,b", the token 7, the position 45.5,
			// 9.2 and the last field "h".
			int n = campi.length;
			// The text may hold commas itself: the last four fields are the others.
			i.putExtra("Title", String.join(",", Arrays.copyOf(campi, n - 4)).trim());
			// A non-numeric field throws NumberFormatException out of onReceive, which ends the
			// loop before the remaining messages.
			i.putExtra("fToken", Integer.parseInt(campi[n - 4]));
			i.putExtra("Latitude", Double.parseDouble(campi[n - 3]));
			i.putExtra("Longitude", Double.parseDouble(campi[n - 2]));
			i.putExtra("FF_IPaddress", campi[n - 1]);
			context.startActivity(i);
		}
	}
}
