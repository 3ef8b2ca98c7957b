/*
 * Draws its own on/off switch from CompoundButton's checked state. onDraw paints a pill-shaped
 * track, tinted while checked, grey otherwise and dimmed when disabled, then a white thumb at the
 * right end when checked and at the left end when not. The listener is also kept in a field so
 * that setCheckedNoEvent can detach it around a state change and put it back.
 */
package com.mivarex.smartcharger.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch drawn as a rounded track with a round thumb; the track takes the tint colour
 * while checked.
 */
public class SwitchButton extends CompoundButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private int tintColor = Color.GREEN;
    /**
     * Held here because setCheckedNoEvent has to restore it after detaching it from the
     * superclass.
     */
    private OnCheckedChangeListener listener;

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTintColor(int color) {
        tintColor = color;
        invalidate();
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * Changes the state without calling the change listener.
     */
    public void setCheckedNoEvent(boolean checked) {
        // The listener has to be detached before setChecked, otherwise the change would reach it;
        // it is put back straight afterwards.
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the height, so the track ends are semicircles and the thumb centre sits one radius
        // in from either end.
        float radius = getHeight() / 2f;
        track.set(0, 0, getWidth(), getHeight());
        paint.setColor(isChecked() ? tintColor : 0xFFBDBDBD);
        // Set after setColor because setColor also replaces the alpha. A value of 110 out of 255
        // draws a disabled track at about 43% opacity.
        paint.setAlpha(isEnabled() ? 255 : 110);
        canvas.drawRoundRect(track, radius, radius, paint);
        // setColor with opaque white resets the alpha to 255, so the thumb is never dimmed.
        paint.setColor(Color.WHITE);
        float x = isChecked() ? getWidth() - radius : radius;
        // With a height of 40 the radius is 20 and the thumb radius is 16, centred at x = width -
        // 20 when checked and x = 20 when not.
        canvas.drawCircle(x, radius, radius * 0.8f, paint);
    }
}
