/*
 * Draws a logo centred on a filled circle and, in LOADING mode, pulses it with two rings that
 * expand outward and fade. A ValueAnimator moves progress from 0 to 1 every two seconds, forever.
 * Each update stores progress, notifies the optional ProgressListener and invalidates, and draw
 * turns progress into ring radii, alphas and the logo scale. startLoading creates an animator only
 * when the view is LOADING, visible, focused and attached and none is running (loadingStarted).
 * Hiding, detaching and losing focus all go through stopLoading, while draw calls startLoading on
 * every frame.
 */
package com.i2e1.swapp.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.i2e1.swapp.R;
import com.i2e1.swapp.util.AppUtils;
import com.i2e1.swapp.util.Logger;

/**
 * Simple custom {@link View} that shows a pulsing logo - animation.
 */
public class SwapAnimationLayout extends View{
    ///////////////////////////////////////////////////////////////////////////
    // Types / Enums
    ///////////////////////////////////////////////////////////////////////////

    public enum AnimationType {
        /**
         * LOADING pulses with rings; STATIC draws the circle and logo at rest, ignoring progress.
         */
        LOADING, STATIC
    }

    /**
     * Called on every animator update with the current progress.
     */
    public interface ProgressListener {
        void onProgress(float progress);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    private AnimationType state = AnimationType.LOADING;
    private Paint paint;
    private ValueAnimator animator;

    // current animation progress, from 0 to 1
    private float progress = 0f;

    // used in the log messages only
    private String name = "UNKNOWN";

    private Bitmap logoBitmap;
    /**
     * Logo height divided by width, used to derive the drawn width from the drawn height.
     */
    private float logoAspectRatio;
    /**
     * True from a successful startLoading until stopLoading or a switch to STATIC; blocks a second
     * start.
     */
    private boolean loadingStarted;
    private ProgressListener progressListener;



    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public SwapAnimationLayout(final Context context) {
        super(context);
        initResources();
    }

    public SwapAnimationLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public SwapAnimationLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Init Helpers
    ///////////////////////////////////////////////////////////////////////////

    private void initResources() {
        // The primary colour fills every circle; draw changes only its alpha per ring.
        final int outerBoundsColor = AppUtils.getColor(getContext(), R.color.colorPrimary);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(outerBoundsColor);

        logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo_animation);

        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // A bounds-only decode reads the resource's pixel size without allocating pixels; e.g. a
        // logo 200 wide and 100 high gives a ratio of 0.5.
        BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo_animation, opts);
        logoAspectRatio = opts.outHeight * 1f / opts.outWidth;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public API
    ///////////////////////////////////////////////////////////////////////////

    public void setType(final AnimationType state) {
        // Returning on an unchanged type avoids restarting the animator.
        if (state == this.state) {
            // nothing to do
            return;
        }
        this.state = state;

        invalidate();

        if (state == AnimationType.LOADING) {
            startLoading("setType");
        } else {
            // Switching to STATIC stops the animator and clears loadingStarted; draw then ignores progress.
            stopLoading("setType");
        }
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setOnProgressUpdateListener(final ProgressListener progressListener) {
        this.progressListener = progressListener;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    @SuppressLint("WrongConstant")
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
        // Hiding ends the animator. Becoming visible restarts it only in LOADING and only if it is
        // not already started, and startLoading applies its remaining checks.
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            stopLoading("setVisibility");
        } else if (state == AnimationType.LOADING && visibility == View.VISIBLE && !loadingStarted) {
            startLoading("setVisibility");
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        final float availableWidth = getWidth();
        final float availableHeight = getHeight();

        // set the center offset for fixed squares
        final float offSet = availableWidth > availableHeight ? availableHeight : availableWidth;

        final float originX = availableWidth / 2;
        final float originY = availableHeight / 2;
        // The centre circle's radius is a seventh of the shorter side; e.g. a 280x210 view gives
        // offSet 210, centre (140, 105) and radius 30.
        final float iconRadius = offSet / 7;

        if (state == AnimationType.LOADING) {
            // Outer Circle
            final float scale2 = Math.min(progress * 1.4f, 1);
            paint.setAlpha((int) (180 * (1 - scale2)));
            canvas.drawCircle(originX, originY, iconRadius + ((offSet / 2) - iconRadius) * scale2, paint);

            // Middle Circle
            final float maxVal = (offSet / 3) - (iconRadius);
            // The middle ring waits until progress 0.2, then grows linearly towards offSet/3 while
            // it fades; at 0.6, scale3 0.5 gives alpha 90 and radius 30 + 40 × 0.5 = 50.
            final float scale3 = Math.max(progress - 0.2f, 0) / 0.8f;
            paint.setAlpha((int) (180 * (1 - scale3)));
            canvas.drawCircle(originX, originY,  iconRadius + (maxVal * scale3), paint);


            // Reset to opaque so the centre circle does not inherit the last ring's alpha.
            paint.setAlpha(255);
            final float radius = iconRadius * computeScale(progress);


            final RectF iconRoundingBounds = new RectF();
            iconRoundingBounds.set(
                    originX - radius,
                    originY - radius,
                    originX + radius,
                    originY + radius
            );
            canvas.drawCircle(originX, originY, radius, paint);

            // Draw the bitmap on top of those circles
            float imgHeight = radius;
            imgHeight = imgHeight / 1.0f;
            // The logo's height equals the circle's radius and its width follows the aspect ratio;
            // e.g. radius 30 with ratio 0.5 gives a 60x30 bitmap centred on the origin.
            final float imgWidth = imgHeight / logoAspectRatio;
            final Bitmap output = Bitmap.createScaledBitmap(logoBitmap, (int) imgWidth, (int) imgHeight, false);
            canvas.drawBitmap(output, (int) (originX - imgWidth / 2f), (int) (originY - imgHeight / 2f), null);
        } else if (state == AnimationType.STATIC) {
            // Only the centre circle at base radius and the logo are drawn, with no rings and no
            // dependence on progress.
            final float radius = iconRadius;

            final RectF iconRoundingBounds = new RectF();
            iconRoundingBounds.set(
                    originX - radius,
                    originY - radius,
                    originX + radius,
                    originY + radius
            );

            canvas.drawCircle(originX, originY, radius, paint);

            // Draw the bitmap on top of those circles
            float imgHeight = radius;
            imgHeight = imgHeight / 1.0f;
            final float imgWidth = imgHeight / logoAspectRatio;
            final Bitmap output = Bitmap.createScaledBitmap(logoBitmap, (int) imgWidth, (int) imgHeight, false);
            canvas.drawBitmap(output, (int) (originX - imgWidth / 2f), (int) (originY - imgHeight / 2f), null);
        }

        // Runs on every frame; the checks in startLoading make it do nothing while an animator
        // runs or the conditions are not met.
        startLoading("draw");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Life-cycle Overrides to stop some resources
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // specifically close this to avoid memory leaks
        stopLoading("onDetachedFromWindow");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper Methods
    ///////////////////////////////////////////////////////////////////////////

    public float computeScale(final float scale) {
        // first 40% of time -> grow
        if (scale <= 0.4f) {
            // Piecewise scale for progress p: it rises as 1 + p to a peak of 1.4 at 0.4, drops to
            // 1.2 by 0.6, then eases back to 1.0 at p = 1; e.g. p = 0.8 gives 1.1.
            return 1f + scale;
        }

        // next the 20% of time -> shrink
        else if (scale > 0.4f && scale <= 0.6f) {
            return 1.4f - (scale - 0.4f);
        }
        // last the 40% of time -> shrink slower
        else {
            return 1f + ((1f - scale) / 2);
        }
    }

    public void startLoading(final String tag) {

        // Logs only in the last part of a cycle, when progress is above 0.94.
        if (progress > 0.94f) {
            Logger.logTagged("SwapAnimationListener", "updateLoading : " + tag + ",  name : " + name);
        }


        // check for things to start animation

        if (state != AnimationType.LOADING
                || getVisibility() != VISIBLE
                || loadingStarted
                || !hasWindowFocus()
                || (Build.VERSION.SDK_INT >= 19 && !isAttachedToWindow())
                ) {
            // Returns unless the view is LOADING, visible, not yet started, focused and, from API
            // 19 where isAttachedToWindow exists, attached.
            return;
        }

        // Set before the animator starts, so the startLoading calls that draw makes while it runs
        // return early.
        loadingStarted = true;
        Logger.logTagged("SwapAnimationListener", "updateLoading success,  name : " + name);


        if (animator != null) {
            // Any leftover animator is ended before a new one replaces it.
            animator.end();
        }

        animator = ValueAnimator.ofFloat(0f, 1f);
        Logger.logTagged("SwapAnimationListener", "updateLoading success : " + animator + ",  name : " + name);
        // One sweep from 0 to 1 every 2000 ms, repeated forever with a linear interpolator, so
        // progress grows evenly over time.
        animator.setDuration(2000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                progress = (float) valueAnimator.getAnimatedValue();

                if (progress > 0.94f) {
                    Logger.logTagged("SwapAnimationListener", "onAnimationUpdate,  name : " + name);
                }

                if (SwapAnimationLayout.this.progressListener != null) {
                    SwapAnimationLayout.this.progressListener.onProgress(SwapAnimationLayout.this.progress);
                }
                // Triggers draw, which reads the new progress.
                invalidate();
            }
        });

        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }



    public void stopLoading(final String tag) {
        Logger.logTagged("SwapAnimationListener", "stopLoading : " + tag + ", " + animator + ",  name : " + name);
        if (animator != null) {
            animator.end();
        }
        // Clearing both the flag and the reference lets the next startLoading build a fresh
        // animator.
        loadingStarted = false;
        animator = null;
        invalidate();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus stops the pulse; regaining focus tries to restart it through the usual
        // checks.
        if (!hasWindowFocus) {
            stopLoading("onWindowFocusChanged");
        } else {
            startLoading("onWindowFocusChanged");
        }
    }

}
