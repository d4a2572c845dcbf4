/*
 * Draws a small diagram centred in the view. Up to two red segments point toward the path's
 * neighbouring vertices and a blue one toward the user, each tipped with its formatted distance,
 * and a black dot marks the centre whenever anything is drawn. drawMarker stores the values and
 * invalidates the view, onDraw reads them, and clear restores the sentinels so that nothing is
 * drawn. alphaTo computes the interior angle between two screen directions.
 */
package lab.android.sharemylocfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a marker with the segments towards the next and the previous vertex of the path and
 * towards the user's position, each labelled with its distance.
 */
public class MarkerMeasuresView extends View {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Compass bearings in degrees and distances in metres, as drawMarker got them. */
	float alpha, beta, alphaDist = -1, betaDist = -1, gamma = 999, yourDist = -1;

	public MarkerMeasuresView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(4);
		paint.setTextSize(20);
	}

	/**
	 * yourDist and the angles are left as they are; the sentinels alone hide every segment and the
	 * dot.
	 */
	public void clear() {
		alphaDist = -1;
		betaDist = -1;
		gamma = 999;
		invalidate();
	}

	/**
	 * A side is drawn only when its distance is above -1; the segment towards the user, opposite
	 * to gamma (the bearing from the user to the marker), unless gamma is 999.
	 */
	public void drawMarker(float alpha, float beta, float alphaDist, float betaDist, float gamma, float yourDist) {
		this.alpha = alpha;
		this.beta = beta;
		this.alphaDist = alphaDist;
		this.betaDist = betaDist;
		this.gamma = gamma;
		this.yourDist = yourDist;
		invalidate();
	}

	protected void onDraw(Canvas canvas) {
		if (alphaDist > -1)
			segment(canvas, alpha, alphaDist, Color.RED);
		if (betaDist > -1)
			segment(canvas, beta, betaDist, Color.RED);
		// gamma + 180 can exceed 360, which sin and cos in segment handle without change.
		if (gamma != 999)
			segment(canvas, gamma + 180, yourDist, Color.BLUE);
		if (alphaDist > -1 || betaDist > -1 || gamma != 999) {
			paint.setColor(Color.BLACK);
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 8, paint);
		}
	}

	private void segment(Canvas canvas, float bearing, float dist, int color) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Every segment has the same length, a quarter of the smaller view side, whatever its
		// distance. Bearing 0 points up and 90 points right; in a 200×100 view, bearing 90 runs
		// from (100,50) to (125,50).
		float r = Math.min(cx, cy) * 0.5f;
		double t = Math.toRadians(bearing);
		float x = cx + (float) (r * Math.sin(t)), y = cy - (float) (r * Math.cos(t));
		paint.setColor(color);
		canvas.drawLine(cx, cy, x, y, paint);
		// The label goes beyond the segment's end: to its left when it points west, below when south.
		paint.setTextAlign(Math.sin(t) < 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
		canvas.drawText(MarkClickListener.formDistance(dist), x, Math.cos(t) < 0 ? y + paint.getTextSize() : y, paint);
	}

	/**
	 * a and b are the screen angles (clockwise from east) towards the next and the previous
	 * vertex. Returns, in 0..360, the angle inside a path that turns clockwise (orario), from a
	 * round clockwise to b, or counter-clockwise, from b round clockwise to a.
	 */
	static float alphaTo(float a, float b, boolean orario) {
		// Adding 360 keeps the result non-negative for angles within 0..360, since Java's % keeps
		// the sign of the dividend. For a 30 and b 300, the clockwise case gives 270 and the other
		// gives 90.
		return orario ? (b - a + 360) % 360 : (a - b + 360) % 360;
	}
}
