/*
 * Runs MainActivity under Robolectric with native graphics and reports what its window shows: the
 * visible text from a depth-first walk of the view tree, the title and snippet of each marker in
 * MainActivity.mMap, and a PNG of the decor view.
 */
package lab.android.sharemylocfree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app (mvn -B test -Dtest=StartApp): Robolectric is the host. Prints what the main
 * screen shows and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Storage is marked mounted before launch, so the activity finds external storage
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the tasks that startup posted to the main looper, so their effects show in the
		// views and markers read below.
		shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		print(root);
		for (Marker m : MainActivity.mMap.markers)
			System.out.println("marker \"" + m.getTitle() + "\" " + m.getSnippet());
		// setup() has laid the decor view out; a zero width or height would make createBitmap
		// throw.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved as target/main-screen.png");
	}

	private static void print(View v) {
		// A hidden or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("text: " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
