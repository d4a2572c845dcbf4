/*
 * Shared Robolectric setup for the app tests. Each test starts with mounted storage and reset
 * static settings, and writes any marks file it needs before start() launches MainActivity. The
 * helpers write and read files in the record format caricaMarks reads, find markers on the map by
 * title, and drive clicks and dialogs. After each action they run the main looper, so that posted
 * work completes before the assertions.
 */
package lab.android.sharemylocfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the host: mounted storage, the app started as a user starts it, the map's listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocodingService.class)
public abstract class AppTestBase {
	protected MainActivity activity;
	protected ActivityController<MainActivity> controller;

	@Before
	public void host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity.um = 0;
		MainActivity.tipoMarker = 0;
		MainActivity.Intum = 1;
		MainActivity.rec = false;
		MainActivity.track = false;
		MainActivity.showingArrow = false;
		GeocodingService.places.clear();
	}

	protected static File marksFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), "ShareMyLocFree/" + name);
	}

	protected MainActivity start() {
		// setup() takes the screen through create, start and resume, so the location client is
		// already connecting.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected static void idle() {
		// Runs the tasks queued on the main looper, such as handler messages and posted callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work (async tasks) finish and its results reach the main thread. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Tries for up to 250 rounds of 20 ms, about five seconds. It returns quietly even if done
		// never becomes true, so the caller must assert afterwards.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** Records as saveMarks writes them: title, snippet "ord(lat,lng)", lat, lng. */
	protected static void writeMarks(File f, Object... titleOrdLatLng) throws IOException {
		f.getParentFile().mkdirs();
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < titleOrdLatLng.length; i += 4) {
				double lat = (Double) titleOrdLatLng[i + 2], lng = (Double) titleOrdLatLng[i + 3];
				dos.writeUTF((String) titleOrdLatLng[i]);
				dos.writeUTF(titleOrdLatLng[i + 1] + "(" + lat + "," + lng + ")");
				dos.writeDouble(lat);
				dos.writeDouble(lng);
			}
		}
	}

	/** Title and snippet of each record. */
	protected static List<String> readMarks(File f) throws IOException {
		List<String> out = new ArrayList<String>();
		try (DataInputStream dis = new DataInputStream(new FileInputStream(f))) {
			for (;;) {
				// Each entry is the title, a space and the snippet, so an untitled vertex reads "
				// 0(45.2,9.2)". EOFException ends the list, and other IOExceptions reach the test.
				out.add(dis.readUTF() + " " + dis.readUTF());
				dis.readDouble();
				dis.readDouble();
			}
		} catch (EOFException e) {
			return out;
		}
	}

	/**
	 * Gives the first marker with that title, or null if there is none.
	 */
	protected static Marker marker(String title) {
		for (Marker m : MainActivity.mMap.markers)
			if (m.getTitle().equals(title))
				return m;
		return null;
	}

	/** Presses a button of the dialog. */
	protected static void press(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	/** Clicks the marker as the user does and gives the dialog that opens. */
	protected static Dialog click(String title) {
		// Calls the listener that onCreate set on the map rather than simulating a touch.
		MainActivity.mMap.markerClickListener.onMarkerClick(marker(title));
		idle();
		return ShadowDialog.getLatestDialog();
	}
}
