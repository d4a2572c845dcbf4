/*
 * Follows positions out of and into the app: sharing a mark by data SMS, text SMS or another app,
 * receiving a data SMS as a new mark, geocoded search, loading and deleting saved files, and the
 * compass screen. Each test starts the main activity from a marks file. It then reads the next
 * started intent from the shadow and builds the launched activity with that intent. Results come
 * back through the static map state, the marks file, toasts and alert dialogs.
 */
package lab.android.sharemylocfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;

public class ShareSearchFilesTest extends AppTestBase {

	/** Plays the contacts provider: contact 7 has the mobile number 5551234. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "data1" });
			// Rows are returned for a null argument list or for id 7; any other id gives an empty
			// cursor.
			if (args == null || args[0].equals("7"))
				c.addRow(new Object[] { 7, "Anna", "5551234" });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Asserts the next launched activity has the expected class, then runs it through create,
	 * start and resume with the launching intent.
	 */
	private Activity next(Activity from, Class<? extends Activity> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** The marker dialog's share button, then one of the sharing buttons. */
	private void share(String title, int button) {
		press(click(title), R.id.share);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(button).performClick();
		idle();
	}

	private static ShadowSmsManager sms() {
		SmsManager m = SmsManager.getDefault();
		// Sets the subscription id of the default manager through reflection before its shadow is
		// used to read what was sent.
		ReflectionHelpers.setField(m, "mSubId", 1);
		return shadowOf(m);
	}

	@Test
	public void dataSmsToAContactReachesTheFriendsMap() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		writeMarks(marksFile("SMLFmarks.dat"), "here", -1, 45.5, 9.25);
		start();
		share("here", R.id.datasms);
		ActivityController<SMSSender> c = Robolectric.buildActivity(SMSSender.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		SMSSender sender = c.get();
		// fetchContact starts the contact picker. Pausing, delivering the result and resuming
		// mirror how an activity gets a result back from another one.
		sender.fetchContact(null);
		Intent pick = shadowOf(sender).getNextStartedActivity();
		c.pause();
		shadowOf(sender).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		c.resume();
		assertEquals("5551234", ((EditText) sender.findViewById(R.id.recipient)).getText().toString());
		((EditText) sender.findViewById(R.id.message)).setText("hi");
		sender.sendMessage(null);
		ShadowSmsManager.DataMessageParams sent = sms().getLastSentDataMessageParams();
		assertEquals("5551234", sent.getDestinationAddress());
		assertEquals(1234, sent.getDestinationPort());
		String payload = new String(sent.getData());
		// The payload starts with the message left-aligned in 30 characters, then the app's token,
		// the latitude and the longitude, separated by commas.
		assertTrue(payload.startsWith(String.format("%-30s,%d,45.5,9.25,", "hi", MainActivity.myToken)));

		// the phone that gets it (Robolectric registers manifest receivers without their <data>,
		// so the delivered intent carries no "sms://localhost:1234" here)
		Intent delivered = new Intent(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION);
		delivered.putExtra("pdus", new Object[] { deliverPdu(sent.getData()) });
		delivered.putExtra("format", "3gpp");
		// The broadcast carries the PDU list and its 3gpp format. The receiver starts ricevisms,
		// which in turn starts MainActivity with the position.
		RuntimeEnvironment.getApplication().sendBroadcast(delivered);
		idle();
		Intent toRicevisms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity forwarder = Robolectric.buildActivity(ricevisms.class, toRicevisms).setup().get();
		next(forwarder, MainActivity.class);
		idle();
		assertEquals(new LatLng(45.5, 9.25), marker("hi").getPosition());
		// A received position gets index -2, apart from -1 free marks and path indices, and is
		// saved with the message as its title.
		assertEquals("-2(45.5,9.25)", marker("hi").getSnippet());
		assertTrue(readMarks(marksFile("SMLFmarks.dat")).contains("hi -2(45.5,9.25)"));
	}

	/** An SMS-DELIVER from 5551234 with an 8-bit payload addressed to port 1234. */
	private static byte[] deliverPdu(byte[] data) {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.writeBytes(new byte[] { 0x00, 0x44, 0x07, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4, 0x00, 0x04,
				0x62, 0x21, 0x51, 0x00, 0x00, 0x00, 0x00, (byte) (data.length + 7), 0x06, 0x05, 0x04, 0x04,
				(byte) 0xD2, 0x04, (byte) 0xD2 });
		p.writeBytes(data);
		return p.toByteArray();
	}

	@Test
	public void textSmsOtherAppsAndInfo() throws Exception {
		writeMarks(marksFile("SMLFmarks.dat"), "here", -1, 45.5, -9.25);
		start();
		share("here", R.id.textsms);
		SMSSender sender = (SMSSender) next(activity, SMSSender.class);
		// The text SMS form hides the message field, since the text is made from the position.
		assertEquals(View.GONE, sender.findViewById(R.id.message).getVisibility());
		ShadowSmsManager phone = sms();
		// no recipient yet: nothing is sent, the user is told and can type one
		sender.sendMessage(null);
		assertEquals("The SMS could not be sent", ShadowToast.getTextOfLatestToast());
		assertFalse(sender.isFinishing());
		((EditText) sender.findViewById(R.id.recipient)).setText("5559876");
		sender.sendMessage(null);
		assertTrue(sender.isFinishing());
		ShadowSmsManager.TextMultipartParams sent = phone.getLastSentMultipartTextMessageParams();
		assertEquals("5559876", sent.getDestinationAddress());
		// A negative longitude is written as west: -9.25 becomes 9.25°W.
		assertEquals("My position ( 45.5\u00B0N, 9.25\u00B0W) - open it on a map", String.join("", sent.getParts()));

		share("here", R.id.byother);
		// Other apps are offered through a chooser that wraps a plain-text send intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("My position ( 45.5\u00B0N, 9.25\u00B0W)"));

		share("here", R.id.infodatasms);
		assertEquals("Data SMS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void searchPutsAMarkerOnce() throws Exception {
		Address a = new Address(Locale.US);
		a.setFeatureName("Colosseum");
		a.setLatitude(41.89021);
		a.setLongitude(12.492231);
		GeocodingService.places.add(a);
		start();
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Colosseum");
		// The same search runs twice. The second run finds the position already marked and adds
		// nothing, so one marker and one saved line remain.
		for (int i = 0; i < 2; i++) {
			Robolectric.buildActivity(SearchableActivity.class, search).setup();
			idle();
		}
		assertEquals(1, MainActivity.mMap.markers.size());
		assertEquals(Arrays.asList("Colosseum -1(41.89021,12.492231)"), readMarks(marksFile("SMLFmarks.dat")));

		// With no active network the search activity shows a toast and finishes.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity offline = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		assertTrue(offline.isFinishing());
	}

	@Test
	public void savedFilesLoadAndDelete() throws Exception {
		writeMarks(marksFile("SMLFmarks.dat"), "old", -1, 1.0, 1.0);
		writeMarks(marksFile("trip.dat"), "B", 1, 45.01, 9.0, "A", 0, 45.0, 9.0, "m", -1, 45.2, 9.2);
		writeMarks(marksFile("other.dat"), "o", -1, 2.0, 2.0);
		start();
		shadowOf(activity).clickMenuItem(R.id.load);
		ActivityController<loadfile> c = Robolectric.buildActivity(loadfile.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		ListView list = c.get().getListView();
		// Three files exist but the list shows two, leaving out the current marks file. The order
		// is not fixed, so the test locates trip.dat's row.
		assertEquals(2, list.getCount());
		int trip = list.getItemAtPosition(0).equals("trip.dat") ? 0 : 1;
		shadowOf(list).performItemClick(trip);
		// Loading replaces the current marks, so the old mark is gone. It rebuilds the path from
		// the vertex indices and rewrites the current marks file in path order.
		idle();
		assertTrue(c.get().isFinishing());
		assertEquals(3, MainActivity.mMap.markers.size());
		assertEquals(Arrays.asList(new LatLng(45.0, 9.0), new LatLng(45.01, 9.0)), MainActivity.polylineOptions.getPoints());
		assertEquals(Arrays.asList("A 0(45.0,9.0)", "B 1(45.01,9.0)", "m -1(45.2,9.2)"), readMarks(marksFile("SMLFmarks.dat")));

		// A long click on the other row asks before deleting. After confirming, that file is gone,
		// trip.dat is kept and the list is rebuilt with one row.
		list.getOnItemLongClickListener().onItemLongClick(list, list, 1 - trip, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(!marksFile("other.dat").exists() && marksFile("trip.dat").exists());
		assertEquals("The file \"other.dat\" was deleted", ShadowToast.getTextOfLatestToast());
		ListView again = c.get().getListView();
		assertEquals(1, again.getCount());
		assertEquals("trip.dat", again.getItemAtPosition(0));
	}

	@Test
	public void compassAveragesAcrossNorth() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		start();
		shadowOf(activity).clickMenuItem(R.id.compass);
		bussola compass = (bussola) next(activity, bussola.class);
		MyCompassView view = (MyCompassView) compass.findViewById(R.id.mycompassview);
		// Gravity straight along z keeps the phone flat, so the heading depends only on the
		// horizontal field.
		compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 0, 0, 9.81f }).build());
		// the top of the phone at 350 degrees eight times, then at 10 degrees four times
		for (int i = 0; i < 12; i++) {
			// These are field vectors for headings of -10° (350°) and +10°; x and y are the sine
			// and cosine parts scaled by 20.
			double az = Math.toRadians(i < 8 ? -10 : 10);
			compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
					.setValues(new float[] { (float) (-20 * Math.sin(az)), (float) (20 * Math.cos(az)), -40 }).build());
			if (i == 10)
				assertEquals(0f, view.direction, 0f);
		}
		// After twelve readings the heading is the signed mean (8 × -10 + 4 × 10) / 12 = -3.333°.
		// Averaging 350 and 10 as plain numbers would give about 236.7° instead.
		assertEquals(-3.333f, view.direction, 0.01f);

		ViewGroup screen = (ViewGroup) view.getParent();
		// Presses every button on the compass screen; one of them opens the calibration dialog.
		for (int i = 0; i < screen.getChildCount(); i++)
			if (screen.getChildAt(i) instanceof Button)
				screen.getChildAt(i).performClick();
		assertEquals("Calibration", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
