/*
 * Custom View that draws the arrow drawable centred in the view and rotated by direction degrees
 * about the view centre. updateDirection stores the new angle and invalidates the view, which
 * triggers onDraw with that angle.
 */
package lab.android.sharemylocfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * View drawing an arrow rotated towards the current direction.
 */
public class arrow extends View {
    private float direction = 0f;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);


    public arrow(Context context) {
        super(context);
        init();
    }


    public arrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public arrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.RED);
        paint.setTextSize(30);
    }


    /**
     * Takes the full size offered by each MeasureSpec, whatever its mode.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
    }



    protected void onDraw(Canvas canvas) {
        float radius;
        int cxCompass = getMeasuredWidth() / 2;
        int cyCompass = getMeasuredHeight() / 2;
        if(cxCompass > cyCompass) {
            radius = (float) (cyCompass * 0.9);
        } else {
            radius = (float) (cxCompass * 0.9);
        }

        Bitmap arrowBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.arrow);
        Matrix matrix = new Matrix();
        // Translating first centres the bitmap, and postRotate then turns it about the view
        // centre. With a 200x100 view and a 40x60 bitmap, the shift is (80, 20) and the pivot is
        // (100, 50).
        matrix.postTranslate(cxCompass-arrowBitmap.getWidth()/2,cyCompass-arrowBitmap.getHeight()/2);
        matrix.postRotate(direction,cxCompass,cyCompass);

        canvas.drawBitmap(arrowBitmap, matrix, null);

    }

    /**
     * Updates the direction and sends an invalidate which makes the view refresh.
     *
     * @param dir The current direction/heading the phone is pointing to.
     */
    public void updateDirection(float dir) {
        // Degrees passed straight to postRotate, where positive values turn clockwise on screen.
        direction = dir;
        invalidate();
    }
}
