/*
 * A drag wheel. Touch moves along the longer axis become pixel deltas, which go to the listener
 * and also add up into an offset that scrolls the tick marks, so the ticks follow the finger. The
 * offset has no limits; the listener decides what a delta means.
 */
package belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A scroll wheel: tick marks across its longer side that move with a drag. Each drag step is
 * reported as a signed distance in pixels: rightwards, or upwards on an upright wheel, is positive.
 */
public class SeekBaApps extends View {

    public interface OnValueChangeListener {
        /**
         * Both methods receive the same delta on every move; only this one also receives the
         * wheel.
         */
        void onSeekBarChanged(SeekBaApps seekBar, double delta);

        void onValueChanged(double delta);
    }

    /**
     * Distance between ticks in pixels; the drawn pattern repeats every 24 px of offset.
     */
    private static final float TICK_SPACING = 24f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnValueChangeListener listener;
    /**
     * Scroll-axis position of the previous touch event, updated on every event. The first move
     * after a touch-down is therefore measured from the touch-down point.
     */
    private float lastPosition;
    private float offset;

    public SeekBaApps(Context context) {
        this(context, null);
    }

    public SeekBaApps(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3f);
    }

    public void setOnSeekBarChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * A square view counts as horizontal.
     */
    private boolean isHorizontal() {
        return getWidth() >= getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Negating y makes an upward drag count as positive: moving from y 200 to y 170 takes the
        // position from -200 to -170, a delta of +30.
        float position = isHorizontal() ? event.getX() : -event.getY();
        // Down, up and cancel events only record the position; only moves report a delta and
        // redraw.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float delta = position - lastPosition;
            offset += delta;
            if (listener != null) {
                listener.onSeekBarChanged(this, delta);
                listener.onValueChanged(delta);
            }
            invalidate();
        }
        lastPosition = position;
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean horizontal = isHorizontal();
        float length = horizontal ? getWidth() : getHeight();
        float across = horizontal ? getHeight() : getWidth();
        // Keeps the remainder non-negative: an offset of -30 gives -30 % 24 = -6, then +24 = 18,
        // then % 24 = 18, so the first tick is drawn 18 px in.
        float start = ((offset % TICK_SPACING) + TICK_SPACING) % TICK_SPACING;
        for (float p = start; p < length; p += TICK_SPACING) {
            // Upright wheels measure from the bottom edge, so their ticks move up as the offset
            // grows.
            float at = horizontal ? p : length - p;
            if (horizontal) {
                // Each tick spans the middle half of the wheel's short side.
                canvas.drawLine(at, across / 4, at, across * 3 / 4, paint);
            } else {
                canvas.drawLine(across / 4, at, across * 3 / 4, at, paint);
            }
        }
    }
}
