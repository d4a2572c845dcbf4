/*
 * Checks what the main map shows at start-up from the saved marks file. The first test uses a file
 * with path vertices and a free mark, the second no file at all. Both rely on helpers and static
 * map state from the base class.
 */
package lab.android.sharemylocfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Arrays;

public class MainScreenTest extends AppTestBase {

	@Test
	public void savedMarksAndPathComeBack() throws Exception {
		// Vertices are written out of order (B is 1, A is 0). The save rewrites them in path order
		// with the free mark last, and 0.01° of latitude near 45° gives the 1.111 km length.
		writeMarks(marksFile("SMLFmarks.dat"), "B", 1, 45.01, 9.0, "A", 0, 45.0, 9.0, "free", -1, 45.5, 9.5);
		start();
		assertEquals(3, MainActivity.mMap.markers.size());
		assertEquals(Arrays.asList(new LatLng(45.0, 9.0), new LatLng(45.01, 9.0)), MainActivity.polylineOptions.getPoints());
		assertEquals(1, MainActivity.mMap.polylines.size());
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, marker("A").getIcon().hue, 0);
		assertEquals("0(45.0,9.0)", marker("A").getSnippet());
		assertEquals("Length: 1.111 km", MainActivity.lunghLabel.getText().toString());
		assertEquals(Arrays.asList("A 0(45.0,9.0)", "B 1(45.01,9.0)", "free -1(45.5,9.5)"),
				readMarks(marksFile("SMLFmarks.dat")));
	}

	@Test
	public void opensEmptyAndMakesItsFolder() {
		start();
		assertTrue(marksFile("SMLFmarks.dat").getParentFile().isDirectory());
		assertTrue(MainActivity.mMap.markers.isEmpty());
		assertEquals(0, MainActivity.numVertici);
	}
}
