/*
 * Clips drawing to the largest circle that fits the view and tints it faint white. It then fills
 * the area below a sine curve, whose mean height follows the water level and whose phase follows
 * the wave shift. Both setters invalidate, so animator updates and level changes each lead to a
 * redraw. The two paths are reset and reused on every draw.
 */
package com.mivarex.smartcharger.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the battery as water in a circle, filled to the water level ratio (0..1), with a wave on
 * top that WaveHelper moves through the wave shift ratio.
 */
public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();
    private final Path water = new Path();
    private float waterLevelRatio = 0f;
    private float waveShiftRatio = 0f;

    public WaveView(Context context) {
        super(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWaterLevelRatio(float ratio) {
        waterLevelRatio = ratio;
        invalidate();
    }

    public void setWaveShiftRatio(float ratio) {
        waveShiftRatio = ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        circle.reset();
        circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // save/restore limits the circular clip to this draw.
        canvas.save();
        canvas.clipPath(circle);
        canvas.drawColor(0x33FFFFFF);
        // With a height of 200 and a level of 0.75 the mean waterline is at y = 50; a level of 0
        // puts it at the bottom.
        float top = h * (1 - waterLevelRatio);
        // With a height of 200 the crests rise and fall by 8 px.
        float amplitude = h * 0.04f;
        water.reset();
        water.moveTo(0, h);
        // The curve is sampled every 4 px; when the width is not a multiple of 4 the last sample
        // falls short of w, and lineTo(w, h) closes the gap.
        for (int x = 0; x <= w; x += 4) {
            // The width spans one full sine period. A shift of 0.25 moves the phase by a quarter
            // wave, and shifts of 0 and 1 draw the same curve, so the repeating animation has no
            // jump.
            double angle = 2 * Math.PI * ((double) x / w + waveShiftRatio);
            water.lineTo(x, top + amplitude * (float) Math.sin(angle));
        }
        water.lineTo(w, h);
        water.close();
        paint.setColor(0xCC1E8ADE);
        canvas.drawPath(water, paint);
        canvas.restore();
    }
}
