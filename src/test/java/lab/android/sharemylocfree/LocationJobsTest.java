/*
 * Runs location, sensor, notification and geofence flows through the real activity and services
 * under Robolectric. fix() simulates a GPS fix and then runs by hand every service intent the
 * location client started, so LocService handles the updates and FenceTransService handles the
 * transitions. The assertions read the marks files, the map, toasts and notifications. The tests
 * rely on AppTestBase resetting MainActivity's static state, and on each test writing its marks
 * file before start().
 */
package lab.android.sharemylocfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class LocationJobsTest extends AppTestBase {
	/**
	 * Static, so fix timestamps keep rising across tests, with each fix one second after the one
	 * before.
	 */
	private static long time = 1000;

	private static File recorded() {
		return marksFile("MGTmarks.dat");
	}

	/**
	 * The device gets a fix; the service intents the client sends for it run through their
	 * services. Gives how many ran FenceTransService.
	 */
	private int fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(time += 1000);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
		Intent i;
		int fenceRuns = 0;
		// Drains every service start that the fix caused. Each service is built and its
		// onHandleIntent is called directly on this thread, and every start not meant for
		// LocService counts as a fence run.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (i.getComponent().getClassName().equals(LocService.class.getName()))
				Robolectric.buildService(LocService.class, i).create().get().onHandleIntent(i);
			else {
				Robolectric.buildService(FenceTransService.class, i).create().get().onHandleIntent(i);
				fenceRuns++;
			}
		}
		idle();
		return fenceRuns;
	}

	@Test
	public void recordingWritesEachNewFixOnceAndLoads() throws Exception {
		start();
		// A PopupMenu supplies a Menu for onCreateOptionsMenu to inflate into, so its checkable
		// items can be passed to onOptionsItemSelected.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		// Comes before recording starts, so 45.0, 9.0 is never written.
		fix(45.0, 9.0);
		activity.onOptionsItemSelected(menu.findItem(R.id.rec));
		fix(45.1, 9.1);
		// The same point again is written only once, as the single 45.1 record in the file shows.
		fix(45.1, 9.1);
		activity.onOptionsItemSelected(menu.findItem(R.id.track));
		// With tracking on, these fixes become path vertices 0 and 1.
		fix(45.2, 9.2);
		fix(45.3, 9.3);
		activity.onOptionsItemSelected(menu.findItem(R.id.rec));
		// Recording is off again, so 45.4 is not written.
		fix(45.4, 9.4);
		assertFalse(MainActivity.rec);
		// The vertices come first in the file and the plain mark with ordinal -1 comes after them,
		// all with empty titles.
		assertEquals(Arrays.asList(" 0(45.2,9.2)", " 1(45.3,9.3)", " -1(45.1,9.1)"), readMarks(recorded()));
		shadowOf(activity).clickMenuItem(R.id.load);
		ListView files = Robolectric.buildActivity(loadfile.class, shadowOf(activity).getNextStartedActivity()).setup()
				.get().getListView();
		assertEquals("MGTmarks.dat", files.getItemAtPosition(0));
		shadowOf(files).performItemClick(0);
		idle();
		// Three markers load, but only the two vertices form the path, in ordinal order.
		assertEquals(3, MainActivity.mMap.markers.size());
		assertEquals(Arrays.asList(new LatLng(45.2, 9.2), new LatLng(45.3, 9.3)), MainActivity.polylineOptions.getPoints());
	}

	@Test
	public void trackedFixIsAppendedAfterOnlyVertices() throws Exception {
		// The file already holds vertex 0, so the tracked fix is written after it as vertex 1.
		writeMarks(recorded(), "a", 0, 44.0, 8.0);
		start();
		MainActivity.rec = true;
		MainActivity.track = true;
		fix(44.1, 8.1);
		assertEquals(Arrays.asList("a 0(44.0,8.0)", " 1(44.1,8.1)"), readMarks(recorded()));
	}

	@Test
	public void recordingLeavesAFileItCannotReadAsItIs() throws Exception {
		writeMarks(recorded(), "a", 0, 44.0, 8.0);
		// then a record whose title is no valid UTF
		try (FileOutputStream out = new FileOutputStream(recorded(), true)) {
			out.write(new byte[] { 0, 1, (byte) 0xFF });
		}
		// The bytes are kept to show that recording neither appends to nor rewrites a file it
		// fails to read.
		byte[] before = Files.readAllBytes(recorded().toPath());
		start();
		MainActivity.rec = true;
		fix(44.1, 8.1);
		assertArrayEquals(before, Files.readAllBytes(recorded().toPath()));
		assertFalse(MainActivity.recordingNewLoc);
	}

	@Test
	public void arrowFollowsFixesAndSensors() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are registered so that getDefaultSensor in event() returns them.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		writeMarks(marksFile("SMLFmarks.dat"), "east", -1, 0.0, 10.01);
		start();
		// On the equator the fix lies 0.01 degrees of longitude west of the mark, about 1113 m
		// away.
		fix(0.0, 10.0);
		press(click("east"), R.id.arrow);
		Intent i = shadowOf(activity).getNextStartedActivity();
		// as the phone does: the map screen paused, the arrow screen shown, the map screen stopped
		controller.pause();
		directionArrow arrowScreen = Robolectric.buildActivity(directionArrow.class, i).setup().get();
		controller.stop();
		assertEquals("Distance: 1.113 km", text(arrowScreen, R.id.distance));
		MainActivity.um = 1;
		// Now 0.005 degrees away, about 556 m or 608 yd in imperial units. The 10 m accuracy is
		// 32.8 ft, shown as 32.
		fix(0.0, 10.005);
		assertEquals("Distance: 608 yd", text(arrowScreen, R.id.distance));
		assertEquals("Accuracy: 32 ft", text(arrowScreen, R.id.accuracy));
		// lying flat, its top pointing west
		arrowScreen.onSensorChanged(event(sm, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f));
		arrowScreen.onSensorChanged(event(sm, Sensor.TYPE_MAGNETIC_FIELD, 20, 0, -40));
		assertEquals(180f, (Float) ReflectionHelpers.getField(directionArrow.imageView, "direction"), 0.5f);
	}

	private static SensorEvent event(SensorManager sm, int type, float... values) {
		return SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(type)).setValues(values).build();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The fence button, a radius typed in, the radio button given if any, OK; gives the dialog's view. */
	private static View setFence(String title, String radius, int radio) {
		press(click(title), R.id.fence);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		View v = shadowOf(prompt).getView();
		((EditText) v.findViewById(R.id.fenceradiusvalue)).setText(radius);
		if (radio != 0)
			v.findViewById(radio).performClick();
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return v;
	}

	/** The newest notification posted, or null. */
	private Notification newestNotification() {
		List<Notification> all = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	/** Taps the newest notification: its ShowFenceTrans screen starts. */
	private void tapNotification() {
		Robolectric.buildActivity(ShowFenceTrans.class, shadowOf(newestNotification().contentIntent).getSavedIntent())
				.create();
		idle();
	}

	private CharSequence lastNotification() {
		Notification n = newestNotification();
		return n == null ? null : shadowOf(n).getContentText();
	}

	@Test
	public void geofenceAddTransitionAndRemove() throws Exception {
		writeMarks(marksFile("SMLFmarks.dat"), "F", -1, 45.0, 9.0);
		start();
		// 45.01 is about 1.1 km north of the fence centre, well outside a 100 m radius, so adding
		// the fence posts no notification.
		fix(45.01, 9.0);
		setFence("F", "100", 0);
		// The id built from the centre 45.0, 9.0.
		String id = "45.0_9.0";
		assertTrue(MainActivity.geofenceList.getItemS(id).getIsRegistered());
		// A marker with a fence cannot be dragged.
		assertFalse(marker("F").isDraggable());
		assertNull(lastNotification());

		// 0.0005 degrees of longitude at latitude 45 is about 39 m, inside the fence.
		fix(45.0, 9.0005);
		assertEquals("Entered " + id, lastNotification());
		// the tap's screen is created once the map screen is paused; the map shows the text
		controller.pause();
		tapNotification();
		assertEquals("Entered " + id, ShadowToast.getTextOfLatestToast());
		// with the map screen stopped the text is dropped
		controller.stop();
		// Back outside the fence, the left text replaces the entered notification of the same
		// fence.
		fix(45.01, 9.0);
		assertEquals("Left " + id, lastNotification());
		tapNotification();
		// The latest toast is still the entered one from the earlier tap.
		assertEquals("Entered " + id, ShadowToast.getTextOfLatestToast());
		controller.restart().resume();
		idle();

		Dialog d = click("F");
		ImageButton fence = (ImageButton) d.findViewById(R.id.fence);
		// The fence button now shows the no-fence icon; pressing it and confirming removes the
		// fence.
		assertEquals(R.drawable.nofenceicon, shadowOf(fence.getDrawable()).getCreatedFromResId());
		press(d, R.id.fence);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// After the removal, the fence record and both geofence lists are empty and the marker can
		// be dragged again.
		assertEquals(0, MainActivity.geofenceList.size());
		assertTrue(MainActivity.mCurrentGeofences.isEmpty());
		assertTrue(MainActivity.mGeofencesToDelete.isEmpty());
		assertTrue(marker("F").isDraggable());
	}

	@Test
	public void fenceRadiusRulesAndNauticalMiles() throws Exception {
		writeMarks(marksFile("SMLFmarks.dat"), "F", -1, 45.0, 9.0);
		start();
		// 0.5 m is below the 1 m minimum, so the dialog refuses it with a toast.
		setFence("F", "0.5", 0);
		assertEquals("The radius must be a number of 1 m or more", ShadowToast.getTextOfLatestToast());
		MainActivity.um = 3;
		// A non-number is refused as well, which gives the second toast, and no fence is added.
		setFence("F", "ten", R.id.nmiles);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(0, MainActivity.geofenceList.size());
		// the next dialog shows checked the unit it reads
		RadioButton nmiles = (RadioButton) setFence("F", "1", 0).findViewById(R.id.nmiles);
		assertTrue(nmiles.isChecked());
		// In nautical miles, a radius of 1 is stored as 1852 m.
		assertEquals(1852f, MainActivity.geofenceList.getItemS("45.0_9.0").getRadius(), 0.01f);
	}

	@Test
	public void serviceErrorsAndFenceReload() throws Exception {
		writeMarks(marksFile("SMLFmarks.dat"), "F", -1, 45.0, 9.0);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Location is turned off before start, which produces the disabled toast checked below.
		shadowOf(lm).setLocationEnabled(false);
		start();
		assertEquals("Location service is disabled", ShadowToast.getTextOfLatestToast());
		shadowOf(lm).setLocationEnabled(true);
		// A full stop and restart reconnects, now with location enabled.
		controller.pause().stop().restart().resume();
		idle();
		setFence("F", "100", 0);
		activity.onConnectionFailed(new ConnectionResult(42));
		assertEquals("Unknown error; geofences will be reloaded", ShadowToast.getTextOfLatestToast());
		// the map screen stopped and started again: the client reconnects and the fences are reloaded
		controller.pause().stop().restart().resume();
		idle();
		// After the reconnect the reload flag is cleared. A fix at the fence centre runs
		// FenceTransService exactly once, so the fence was registered once and not twice.
		assertFalse(MainActivity.ricaricaFences);
		assertEquals(1, fix(45.0, 9.0));
		assertEquals("Entered 45.0_9.0", lastNotification());
	}
}
