/*
 * A compass dial whose drawing is fixed with north up. setDegrees rotates the whole view instead
 * of redrawing, so a heading of 90 (facing east) turns it 90° counter-clockwise and the red half
 * then points left.
 */
package belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain compass dial: a ring with a red north mark, turned against the heading so that the mark
 * keeps pointing north.
 */
public class CompassView_sw extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CompassView_sw(Context context) {
        this(context, null);
    }

    public CompassView_sw(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4f);
    }

    /** The heading in degrees clockwise from north. */
    public void setDegrees(float degrees) {
        // The rotation pivots on the view's centre by default.
        setRotation(-degrees);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Inset by the stroke width so the ring is not clipped at the view's edges.
        float radius = Math.min(cx, cy) - 4f;
        // The shared paint is reset on every draw because the red set last would otherwise carry
        // over into the next ring.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawLine(cx, cy, cx, cy + radius, paint);
        paint.setColor(Color.RED);
        canvas.drawLine(cx, cy, cx, cy - radius, paint);
    }
}
