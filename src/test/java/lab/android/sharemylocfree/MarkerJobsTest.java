/*
 * Drives the marker dialog and the map listeners through their jobs: coordinates, address and
 * distance of a mark; adding, dragging, removing and renaming vertices; elevation; measures;
 * polygon mode, units and pin style. Each test writes a marks file, starts the activity, clicks a
 * marker to get its dialog and then checks the static map state, the dialog texts and the saved
 * file. In snippets, a number of 0 or more is the path position and -1 is a mark off the path. The
 * saved file lists vertices in path order before free marks.
 */
package lab.android.sharemylocfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Locale;

import elevation.ElevationServer;

public class MarkerJobsTest extends AppTestBase {

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a button of the most recent alert dialog, then lets queued work run so the result is
	 * visible to the next assertion.
	 */
	private static void confirm(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/**
	 * A right angle at B near the equator: A to B is 0.01° north (1.105 km) and B to C is 0.01°
	 * east (1.113 km).
	 */
	private void threeVertices() throws Exception {
		writeMarks(marksFile("SMLFmarks.dat"), "A", 0, 0.0, 10.0, "B", 1, 0.01, 10.0, "C", 2, 0.01, 10.01);
		start();
	}

	/** No text of the view wraps onto a second line. */
	private static void assertNoWrap(View v) {
		if (v instanceof TextView)
			assertTrue(((TextView) v).getText() + " wraps", ((TextView) v).getLineCount() <= 1);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				assertNoWrap(((ViewGroup) v).getChildAt(i));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void markerInfo() throws Exception {
		writeMarks(marksFile("SMLFmarks.dat"), "Opera", -1, -33.8568, 151.2153);
		Address a = new Address(Locale.US);
		a.setLatitude(-33.8568);
		a.setLongitude(151.2153);
		a.setAddressLine(0, "Bennelong Point");
		a.setAddressLine(1, "NSW 2000");
		a.setLocality("Sydney");
		a.setCountryName("Australia");
		GeocodingService.places.add(a);
		start();
		Dialog d = click("Opera");
		// at the default 320 dp width each button's word stays whole
		assertNoWrap((View) d.findViewById(R.id.markerMeasures).getParent());
		assertEquals(" \"Opera\"", text(d, R.id.textView1));
		assertEquals("Lat: 33.8568\u00B0S", text(d, R.id.coordLat));
		assertEquals("Lng: 151.2153\u00B0E", text(d, R.id.coordLong));
		assertFalse(d.findViewById(R.id.distance).isEnabled());
		// The title comes from the geocoder asynchronously, so the test polls for it; it joins the
		// first address line, the locality and the country, leaving out the second line.
		waitFor(() -> "Bennelong Point, Sydney, Australia".equals(shadowOf(d).getTitle()));
		assertEquals("Bennelong Point, Sydney, Australia", shadowOf(d).getTitle());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-33.8568);
		here.setLongitude(151.2053);
		here.setTime(System.currentTimeMillis());
		// A simulated fix 0.01° of longitude west of the mark enables the distance row; at this
		// latitude that is shown as 925 m.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Dialog d2 = click("Opera");
		assertTrue(d2.findViewById(R.id.distance).isEnabled());
		assertEquals("Distance from you: 925 m", text(d2, R.id.distance));
	}

	@Test
	public void addToAndRemoveFromPath() throws Exception {
		writeMarks(marksFile("SMLFmarks.dat"), "A", -1, 0.0, 10.0, "B", -1, 0.01, 10.0);
		start();
		// The first mark added to an empty path becomes vertex 0 and turns green.
		press(click("A"), R.id.rimAgg);
		assertEquals("0(0.0,10.0)", marker("A").getSnippet());
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, marker("A").getIcon().hue, 0);
		press(click("B"), R.id.rimAgg);
		assertEquals(2, MainActivity.numVertici);
		assertEquals(Arrays.asList(new LatLng(0.0, 10.0), new LatLng(0.01, 10.0)),
				MainActivity.mMap.polylines.get(MainActivity.mMap.polylines.size() - 1).getPoints());
		// 0.01° of latitude at the equator is about 1105 m, shown truncated to three decimals.
		assertEquals("Length: 1.105 km", MainActivity.lunghLabel.getText().toString());
		assertEquals(Arrays.asList("A 0(0.0,10.0)", "B 1(0.01,10.0)"), readMarks(marksFile("SMLFmarks.dat")));

		// The same button on a vertex takes it off the path: B shifts to index 0 and turns green,
		// and A is saved as a free mark after the vertices.
		press(click("A"), R.id.rimAgg);
		assertEquals(1, MainActivity.numVertici);
		assertEquals("0(0.01,10.0)", marker("B").getSnippet());
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, marker("B").getIcon().hue, 0);
		assertEquals(Arrays.asList("B 0(0.01,10.0)", "A -1(0.0,10.0)"), readMarks(marksFile("SMLFmarks.dat")));
	}

	@Test
	public void dragMovesTheVertexInPlace() throws Exception {
		threeVertices();
		GoogleMap.OnMarkerDragListener drag = MainActivity.mMap.markerDragListener;
		Marker b = marker("B");
		// Map scrolling is off while a marker is dragged and comes back on once the drag ends.
		drag.onMarkerDragStart(b);
		assertFalse(MainActivity.mMap.getUiSettings().isScrollGesturesEnabled());
		b.setPosition(new LatLng(0.015, 10.0));
		drag.onMarkerDrag(b);
		b.setPosition(new LatLng(0.02, 10.0));
		// Only the end position counts: B keeps index 1 in the path, the snippet and the saved
		// line, now at 0.02°.
		drag.onMarkerDragEnd(b);
		idle();
		assertEquals(Arrays.asList(new LatLng(0.0, 10.0), new LatLng(0.02, 10.0), new LatLng(0.01, 10.01)),
				MainActivity.polylineOptions.getPoints());
		assertEquals("1(0.02,10.0)", b.getSnippet());
		assertEquals("B 1(0.02,10.0)", readMarks(marksFile("SMLFmarks.dat")).get(1));
		assertTrue(MainActivity.mMap.getUiSettings().isScrollGesturesEnabled());
	}

	@Test
	public void removeMarker() throws Exception {
		threeVertices();
		// Removal asks for confirmation; the negative button leaves all three markers.
		press(click("A"), R.id.rimuoviPosizione);
		confirm(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, MainActivity.mMap.markers.size());

		press(click("A"), R.id.rimuoviPosizione);
		// After removal the remaining vertices are renumbered from 0, so B becomes the green
		// start.
		confirm(AlertDialog.BUTTON_POSITIVE);
		assertNull(marker("A"));
		assertEquals(2, MainActivity.numVertici);
		assertEquals(Arrays.asList("B 0(0.01,10.0)", "C 1(0.01,10.01)"), readMarks(marksFile("SMLFmarks.dat")));
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, marker("B").getIcon().hue, 0);
		assertEquals(Arrays.asList(new LatLng(0.01, 10.0), new LatLng(0.01, 10.01)), MainActivity.polylineOptions.getPoints());
	}

	@Test
	public void titleIsSetAndSaved() throws Exception {
		writeMarks(marksFile("SMLFmarks.dat"), "", -1, 45.0, 9.0);
		start();
		Dialog d = click("");
		press(d, R.id.title);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText("Home");
		confirm(AlertDialog.BUTTON_POSITIVE);
		assertEquals("\"Home\"", text(d, R.id.textView1));
		assertEquals(Arrays.asList("Home -1(45.0,9.0)"), readMarks(marksFile("SMLFmarks.dat")));
	}

	@Test
	public void elevationFromTheService() throws Exception {
		// A local elevation server runs on a free port. The JVM's HTTP proxy properties send the
		// app's plain HTTP requests to it, and they are cleared in finally so later tests connect
		// directly.
		HttpServer server = ElevationServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			writeMarks(marksFile("SMLFmarks.dat"), "top", -1, 45.832622, 6.865175, "sea", -1, 40.0, 20.0);
			start();
			Dialog d = click("top");
			press(d, R.id.getElv);
			// The elevation row becomes visible only once the answer arrives, so the test waits
			// for that.
			waitFor(() -> d.findViewById(R.id.elevation).getVisibility() == View.VISIBLE);
			assertEquals("-->  4808.0 m", text(d, R.id.elevation));
			Dialog d2 = click("sea");
			press(d2, R.id.getElv);
			waitFor(() -> d2.findViewById(R.id.elevation).getVisibility() == View.VISIBLE);
			// A point the service has no value for shows a not-available text instead of a number.
			assertEquals("-->  not available", text(d2, R.id.elevation));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	@Test
	public void measuresOfMiddleAndEndVertex() throws Exception {
		threeVertices();
		Dialog d = click("B");
		press(d, R.id.moreInfo);
		assertEquals("1.113 km", text(d, R.id.succ));
		assertEquals("1.105 km", text(d, R.id.prev));
		// The angle at B is about a right angle, 89.9…° or 90.0°, followed by the same angle in
		// radians, about 1.57.
		assertTrue(text(d, R.id.angle).matches("(89\\.9\\d*|90\\.0)\u00B0 / 1\\.57\\d* rad"));
		MarkerMeasuresView mm = (MarkerMeasuresView) d.findViewById(R.id.markerMeasures);
		assertEquals(View.VISIBLE, mm.getVisibility());
		assertEquals(90f, mm.alpha, 0.01f);
		assertEquals(180f, mm.beta, 0.01f);
		// a label lies beyond its segment's end: one pointing west ends left of it
		float[] ends = new float[2];
		mm.drawMarker(270, 0, 580, -1, 999, -1);
		// The overridden canvas keeps the end x of the last line and the right edge of the last
		// text. Right-aligned text is anchored at its right edge, centred text adds half its width
		// and left-aligned text adds its full width.
		mm.onDraw(new Canvas() {
			@Override
			public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
				ends[0] = x1;
			}

			@Override
			public void drawText(String t, float x, float y, Paint p) {
				Paint.Align a = p.getTextAlign();
				ends[1] = x + p.measureText(t) * (a == Paint.Align.RIGHT ? 0 : a == Paint.Align.CENTER ? 0.5f : 1);
			}
		});
		assertTrue(ends[1] <= ends[0]);

		// At the start vertex there is no previous segment, so the previous length and the angle
		// are empty and betaDist is -1.
		Dialog end = click("A");
		press(end, R.id.moreInfo);
		assertEquals("1.105 km", text(end, R.id.succ));
		assertEquals("", text(end, R.id.prev));
		assertEquals("", text(end, R.id.angle));
		assertEquals(-1f, ((MarkerMeasuresView) end.findViewById(R.id.markerMeasures)).betaDist, 0);
	}

	@Test
	public void polygonShowsPerimeterAndAreaAndFollowsADrag() throws Exception {
		threeVertices();
		// Polygon mode closes the path: the perimeter is 1.105 + 1.113 + 1.569 km = 3.787 km, and
		// the area is about half of 1105 m × 1113 m, 61.5 ha.
		shadowOf(activity).clickMenuItem(R.id.polygon);
		assertTrue(MainActivity.togglePoly);
		assertEquals(1, MainActivity.mMap.polygons.size());
		assertEquals("Perimeter: 3.787 km\nArea: 61.545 ha", MainActivity.lunghLabel.getText().toString());

		Marker c = marker("C");
		MainActivity.mMap.markerDragListener.onMarkerDragStart(c);
		c.setPosition(new LatLng(0.01, 10.02));
		// Dragging C to 10.02° doubles the eastern side, so the area passes 1 km² and its unit
		// changes from ha to km².
		MainActivity.mMap.markerDragListener.onMarkerDragEnd(c);
		idle();
		assertEquals("Perimeter: 5.817 km\nArea: 1.230 km\u00B2", MainActivity.lunghLabel.getText().toString());

		shadowOf(activity).clickMenuItem(R.id.polygon);
		assertFalse(MainActivity.togglePoly);
		assertTrue(MainActivity.mMap.polygons.isEmpty());
		assertTrue(MainActivity.lunghLabel.getText().toString().startsWith("Length: "));
	}

	@Test
	public void unitsAndMarkerStyle() throws Exception {
		threeVertices();
		shadowOf(activity).clickMenuItem(R.id.units);
		// Item 1 picks miles and yards: the 2218 m path is 1.378 mi, and B's next segment of 1113
		// m is 1217 yd.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, MainActivity.um);
		assertEquals("Length: 1.378 mi", MainActivity.lunghLabel.getText().toString());
		Dialog d = click("B");
		press(d, R.id.moreInfo);
		assertEquals("1217 yd", text(d, R.id.succ).substring(0, 7));

		shadowOf(activity).clickMenuItem(R.id.markerstyle);
		// Item 2 picks a pin style. The loop empties the path, so B added alone becomes the start
		// vertex with the green pin.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		for (String t : new String[] { "A", "B", "C" }) {
			press(click(t), R.id.rimAgg);
		}
		assertEquals(0, MainActivity.numVertici);
		press(click("B"), R.id.rimAgg);
		assertEquals(R.drawable.spillo_green, marker("B").getIcon().resourceId);
	}
}
