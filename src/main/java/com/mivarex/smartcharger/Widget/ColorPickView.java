/*
 * Draws a colour wheel and turns touches on it into colours. The sweep shader paints the hues
 * around the centre, and a radial shader from opaque white to clear white drawn over it fades them
 * towards white at the centre. onTouchEvent maps a touch point back to the same hue and
 * saturation. onSizeChanged has to build both shaders before the first draw, because they depend
 * on the centre and the radius. The last picked colour is kept in a field and reported on every
 * event: onColorChange while the finger moves, onStopTrackingTouch when it lifts.
 */
package com.mivarex.smartcharger.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: the angle picks the hue and the distance from the centre the saturation.
 */
public class ColorPickView extends View {
    /**
     * Seven stops with red at both ends, so the sweep closes without a seam at 0/360 degrees; with
     * null positions they are spaced evenly, one every 60 degrees.
     */
    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};

    private final Paint hue = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturation = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangedListener listener;
    private int color = Color.WHITE;

    public interface OnColorChangedListener {
        void onColorChange(int color);

        void onStopTrackingTouch(int color);
    }

    public ColorPickView(Context context) {
        super(context);
    }

    public ColorPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the smaller side so the circle fits the view; this is 0 before the first layout.
     */
    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both the sweep and the touch angle run clockwise from three o'clock, so the hue at an
        // angle is that angle in degrees.
        hue.setShader(new SweepGradient(w / 2f, h / 2f, HUES, null));
        // The radius is held at least 1 because RadialGradient rejects a radius of zero or less,
        // which is what radius() gives for an empty view.
        saturation.setShader(new RadialGradient(w / 2f, h / 2f, Math.max(1f, radius()), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), hue);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), saturation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        float distance = (float) Math.hypot(dx, dy);
        // A touch outside the circle leaves the colour unchanged but is still reported below, so
        // dragging off the wheel keeps sending the last colour.
        if (distance <= radius()) {
            float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
            // atan2 gives -180..180 degrees, and adding 360 then taking % 360 maps that to 0..360.
            // For example, a touch straight above the centre at half the radius gives angle -90,
            // so hue 270 and saturation 0.5.
            color = Color.HSVToColor(new float[]{(angle + 360) % 360, distance / radius(), 1f});
        }
        getParent().requestDisallowInterceptTouchEvent(true);
        if (listener != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                listener.onStopTrackingTouch(color);
            } else {
                listener.onColorChange(color);
            }
        }
        // Every event is consumed, including ACTION_DOWN, so this view receives the rest of the
        // gesture.
        return true;
    }
}
