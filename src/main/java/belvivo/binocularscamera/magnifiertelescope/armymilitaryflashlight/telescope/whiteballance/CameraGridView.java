/*
 * Draws a white stroked aiming target at the view's centre: a circle with a cross through it.
 * Unless showOnlyTarget is set, it also draws two vertical and two horizontal lines that divide
 * the view into thirds.
 */
package belvivo.binocularscamera.magnifiertelescope.armymilitaryflashlight.telescope.whiteballance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The overlay over the preview: a target at the centre, and 3x3 grid lines unless only the
 * target is shown.
 */
public class CameraGridView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * False by default, so a new view draws the grid.
     */
    private boolean showOnlyTarget;

    public CameraGridView(Context context) {
        this(context, null);
    }

    public CameraGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
    }

    public void setShowOnlyTarget(boolean showOnlyTarget) {
        this.showOnlyTarget = showOnlyTarget;
        // Forces a redraw so the switch shows at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // The target scales with the shorter side. A 1080 x 1920 view gets a 108-px circle radius,
        // with cross arms reaching 162 px each way, beyond the circle.
        float radius = Math.min(width, height) / 10f;
        canvas.drawCircle(width / 2, height / 2, radius, paint);
        canvas.drawLine(width / 2 - radius * 1.5f, height / 2, width / 2 + radius * 1.5f, height / 2, paint);
        canvas.drawLine(width / 2, height / 2 - radius * 1.5f, width / 2, height / 2 + radius * 1.5f, paint);
        if (!showOnlyTarget) {
            // i = 1 and 2 give the lines at one and two thirds of the width and height.
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(width * i / 3, 0, width * i / 3, height, paint);
                canvas.drawLine(0, height * i / 3, width, height * i / 3, paint);
            }
        }
    }
}
