/*
 * Draws a grey circle with a needle whose red half points north and blue half south, rotated about
 * the centre by the negated direction. updateDirection stores a new azimuth and triggers the
 * redraw that applies it.
 */
package lab.android.sharemylocfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Compass rose with a needle turned by the averaged azimuth that bussola passes.
 */
public class MyCompassView extends View {
	/** Azimuth in degrees, -180..180. */
	float direction = 0f;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(6);
	}

	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Using 90% of the smaller half side keeps the 6-pixel stroke inside the view.
		float radius = Math.min(cx, cy) * 0.9f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(cx, cy, radius, paint);
		// The needle points north: the phone turned by the azimuth sees north turned back by it.
		canvas.rotate(-direction, cx, cy);
		paint.setColor(Color.RED);
		// With direction 90 the canvas turns 90° counter-clockwise, so the red half points left.
		canvas.drawLine(cx, cy, cx, cy - radius, paint);
		paint.setColor(Color.BLUE);
		canvas.drawLine(cx, cy, cx, cy + radius, paint);
	}

	/**
	 * Keeps the direction and sends an invalidate which makes the view refresh.
	 */
	public void updateDirection(float dir) {
		direction = dir;
		invalidate();
	}
}
