/*
 * Tests the static helpers behind the dialogs and the path: unit texts, coordinate truncation,
 * perimeter and area, the inside angle at a vertex, and marker lookups. Unit choice and path state
 * live in static fields of MainActivity that the helpers read, so the after-method puts them back
 * along with the default locale.
 */
package lab.android.sharemylocfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The rules the path and dialog jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MeasuresTest {

	@After
	public void reset() {
		// Static values set by one test would otherwise leak into the next; setting the US locale
		// undoes the Italian one set in truncation.
		MainActivity.um = 0;
		MainActivity.numVertici = 0;
		MainActivity.polylineOptions = null;
		Locale.setDefault(Locale.US);
	}

	private static float d(LatLng a, LatLng b) {
		float[] r = new float[1];
		Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, r);
		return r[0];
	}

	@Test
	public void distancesInEachUnit() {
		// Metric distances are whole metres below 1000 and kilometres truncated to three decimals
		// from 1000 on, so 1234.5 m gives 1.234 km, not 1.235.
		assertEquals("523 m", MarkClickListener.formDistance(523.7f));
		assertEquals("999 m", MarkClickListener.formDistance(999.9f));
		assertEquals("1.0 km", MarkClickListener.formDistance(1000f));
		assertEquals("1.234 km", MarkClickListener.formDistance(1234.5f));
		// Unit 1 uses yards below a mile: 1000 m is 1093 yd and 1609 m is still 1759 yd, while
		// 1610 m passes a mile and shows as 1.000 mi.
		MainActivity.um = 1;
		assertEquals("1093 yd", MarkClickListener.formDistance(1000f));
		assertEquals("1759 yd", MarkClickListener.formDistance(1609f));
		assertEquals("1.000 mi", MarkClickListener.formDistance(1610f));
		MainActivity.um = 2;
		assertEquals("1.242 U.S. mi", MarkClickListener.formDistance(2000f));
		MainActivity.um = 3;
		assertEquals("1.0 nm", MarkClickListener.formDistance(1852f));
	}

	@Test
	public void areasAndElevationsInEachUnit() {
		assertEquals("9999 m\u00B2", MarkClickListener.formArea(9999f));
		assertEquals("2.5 ha", MarkClickListener.formArea(25000f));
		assertEquals("2.0 km\u00B2", MarkClickListener.formArea(2e6f));
		assertEquals("12.3 m", MarkClickListener.formElev(12.345f));
		MainActivity.um = 1;
		assertEquals("119 yd\u00B2", MarkClickListener.formArea(100f));
		assertEquals("1.003 mi\u00B2", MarkClickListener.formArea(2600000f));
		// Elevations keep one truncated decimal, so 100 m shows as 328.0 ft; unit 3 shows both
		// metres and feet.
		assertEquals("328.0 ft", MarkClickListener.formElev(100f));
		MainActivity.um = 2;
		assertEquals("1.003 U.S. mi\u00B2", MarkClickListener.formArea(2600000f));
		assertEquals("119.6 yd\u00B2", MarkClickListener.formArea(100f));
		MainActivity.um = 3;
		assertEquals("0.291553 nm\u00B2", MarkClickListener.formArea(1e6f));
		assertEquals("12. m / 40.5 ft", MarkClickListener.formElev(12.345f));
	}

	@Test
	public void truncation() {
		assertEquals("45.123456", MarkClickListener.troncaCoord(45.123456789, 7));
		assertEquals("-9.5", MarkClickListener.troncaCoord(-9.5, 7));
		assertEquals("0.123457", MarkClickListener.troncaCoord(0.1234567, 7));
		assertEquals("1.0E7", MarkClickListener.troncaDouble(1.0E7, 4));
		assertEquals("1.234", MarkClickListener.troncaDouble(1.23456, 4));
		assertEquals("0.5", MarkClickListener.troncaDouble(0.5, 0));
		// Output keeps a dot as the decimal separator even under the Italian default locale.
		Locale.setDefault(Locale.ITALY);
		assertEquals("0.25", MarkClickListener.troncaCoord(0.25, 7));
		assertEquals("-0.000001", MarkClickListener.troncaCoord(-0.000001, 7));
	}

	@Test
	public void areaAndPerimeter() {
		LatLng sw = new LatLng(0, 10), nw = new LatLng(0.01, 10), ne = new LatLng(0.01, 10.01), se = new LatLng(0, 10.01);
		List<LatLng> square = Arrays.asList(sw, nw, ne, se);
		// The static vertex count is set to match the four points before area is called.
		MainActivity.numVertici = 4;
		// A 0.01° square near the equator is close to a plane rectangle, so its area must match
		// the product of two sides within 1 m², whichever way the points run.
		assertEquals(d(sw, nw) * d(sw, se), MarkClickListener.area(square), 1f);
		Collections.reverse(square);
		assertEquals(d(sw, nw) * d(sw, se), MarkClickListener.area(square), 1f);
		List<LatLng> path = Arrays.asList(sw, nw, ne);
		// The open perimeter sums consecutive legs, and the closed one adds the leg from the last
		// point back to the first; an empty list gives 0.
		assertEquals(d(sw, nw) + d(nw, ne), MarkClickListener.perimetro(path, false), 0.01f);
		assertEquals(d(sw, nw) + d(nw, ne) + d(ne, sw), MarkClickListener.perimetro(path, true), 0.01f);
		assertEquals(0f, MarkClickListener.perimetro(new ArrayList<LatLng>(), true), 0f);
	}

	@Test
	public void insideAngleFollowsTheTurningSense() {
		// An L turning clockwise on a north-up map; at (1,1) the inside angle is reflex.
		List<LatLng> l = Arrays.asList(new LatLng(0, 0), new LatLng(2, 0), new LatLng(2, 1), new LatLng(1, 1),
				new LatLng(1, 2), new LatLng(0, 2));
		// The turning sense is read from the static polyline, so it is set before each check.
		MainActivity.polylineOptions = new PolylineOptions().addAll(l);
		assertTrue(MainActivity.isPoligonoOrario());
		// at (1,1): next vertex east (screen 0), previous north (screen 270)
		assertEquals(270f, MarkerMeasuresView.alphaTo(0, 270, MainActivity.isPoligonoOrario()), 0);
		// at (2,0): next east (0), previous south (90)
		assertEquals(90f, MarkerMeasuresView.alphaTo(0, 90, MainActivity.isPoligonoOrario()), 0);

		List<LatLng> r = new ArrayList<LatLng>(l);
		Collections.reverse(r);
		MainActivity.polylineOptions = new PolylineOptions().addAll(r);
		assertFalse(MainActivity.isPoligonoOrario());
		// Reversed, the path runs anticlockwise and the next and previous directions swap, yet the
		// same inside angles come out: 270° at the reflex corner and 90° at the convex one.
		assertEquals(270f, MarkerMeasuresView.alphaTo(270, 0, MainActivity.isPoligonoOrario()), 0);
		assertEquals(90f, MarkerMeasuresView.alphaTo(90, 0, MainActivity.isPoligonoOrario()), 0);
	}

	@Test
	public void savedMarksLookups() {
		GoogleMap map = new GoogleMap();
		SavedMarks sm = new SavedMarks();
		Marker a = map.addMarker(new MarkerOptions().position(new LatLng(45.1234567, 9.6543219)).snippet("-1(a)"));
		Marker b = map.addMarker(new MarkerOptions().position(new LatLng(-0.5, 0.25)).snippet("-1(b)"));
		sm.addOverlay(a);
		sm.addOverlay(b);
		// String keys are latitude and longitude truncated to six decimals and joined by an
		// underscore, so a key rounded up in the sixth place does not match.
		assertSame(a, sm.getMarker("45.123456_9.654321"));
		assertSame(b, sm.getMarker("-0.5_0.25"));
		assertNull(sm.getMarker("45.123457_9.654321"));
		// Lookups by position accept a difference of 1e-6 degree but not 3.3e-6. checkAlreadyIn
		// behaves the same way, with 1e-6 in and 3e-6 out.
		assertSame(a, sm.getMarker(new LatLng(45.1234577, 9.654322)));
		assertNull(sm.getMarker(new LatLng(45.1234600, 9.6543219)));
		assertTrue(sm.checkAlreadyIn(new LatLng(-0.500001, 0.25)));
		assertFalse(sm.checkAlreadyIn(new LatLng(-0.500003, 0.25)));
		sm.removeOverlay(a);
		assertNull(sm.getMarker("45.123456_9.654321"));
	}
}
