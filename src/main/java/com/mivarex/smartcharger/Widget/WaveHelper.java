/*
 * Moves a WaveView's wave shift from 0 to 1 every 1.5 seconds, repeating until stopped. A linear
 * ValueAnimator feeds each animated value to setWaveShiftRatio, which triggers a redraw, so one
 * cycle shifts the wave by exactly one wavelength.
 */
package com.mivarex.smartcharger.Widget;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Moves the wave of a WaveView from start() until stop().
 */
public class WaveHelper {
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    public WaveHelper(final WaveView waveView) {
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                waveView.setWaveShiftRatio((Float) animation.getAnimatedValue());
            }
        });
    }

    public void start() {
        // The guard keeps a second start() from restarting the animation at 0, which would make
        // the wave jump.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    public void stop() {
        // cancel leaves the shift where it stopped; the next start() begins again from 0.
        animator.cancel();
    }
}
