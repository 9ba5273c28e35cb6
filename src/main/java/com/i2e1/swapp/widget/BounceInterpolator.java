package com.i2e1.swapp.widget;

import android.view.animation.Interpolator;

/**
 * Eases a movement in or out by a power curve, so that played forth and back (repeatMode reverse,
 * or a flipped direction on every repeat) it slows down at the turning point and bounces off it.
 * Not reversed it decelerates, 1 - (1 - t)^amount; reversed it accelerates, t^amount, the same
 * curve run backwards. E.g. with amount 2 at t = 0.5: 0.75 and 0.25.
 */
public class BounceInterpolator implements Interpolator {

    private final float amount;
    private final boolean reversed;

    public BounceInterpolator(float amount, boolean reversed) {
        this.amount = amount;
        this.reversed = reversed;
    }

    @Override
    public float getInterpolation(float input) {
        if (reversed) {
            return (float) Math.pow(input, amount);
        }
        return 1f - (float) Math.pow(1f - input, amount);
    }
}
