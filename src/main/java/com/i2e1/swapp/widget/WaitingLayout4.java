/*
 * Animates seven dots in a row. On one cycle they move one after another from the left edge to the
 * centre while fading in; on the next they move from the centre to the right edge while fading
 * out. A ValueAnimator sweeps animationProgress from 0 to 2 every second and flips reversed on
 * each repeat. draw offsets each dot's progress by its index and maps it to a position, an alpha
 * and, for the leading dot, an enlarged size. The animation starts on the first draw or on
 * setVisibility(VISIBLE), and animationStarted keeps it from starting twice.
 */
package com.i2e1.swapp.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.i2e1.swapp.R;
import com.i2e1.swapp.util.AppUtils;

/**
 * Waiting animation effect - a row of dots moving across, alternating direction on every repeat.
 */
public class WaitingLayout4 extends View {

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////
    private Paint paint;
    private boolean animationStarted;
    private boolean reversed = false;
    /**
     * Dot radius in pixels, replaced by 6dp in initPaint.
     */
    private int dotRadius = 20;
    /**
     * Passed to every BounceInterpolator created for the animator.
     */
    private float easingAmount;
    /**
     * Latest animated value, swept from 0 to 2 in each cycle.
     */
    private float animationProgress = 0f;
    private final int dotCount = 7;
    private ValueAnimator animator;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public WaitingLayout4(final Context context) {
        super(context);
        easingAmount = 2.0f;
        initPaint();
    }

    public WaitingLayout4(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        easingAmount = 2.0f;
        initPaint();
    }

    public WaitingLayout4(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        easingAmount = 2.0f;
        initPaint();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Init helpers
    ///////////////////////////////////////////////////////////////////////////

    private void initPaint() {
        dotRadius = AppUtils.dpToPx(6f, getContext());
        final int color = AppUtils.getColor(getContext(), R.color.colorPrimary);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);

        // Starting from here and from draw, both guarded by animationStarted, means only one
        // animator runs at a time.
        if (visibility == VISIBLE && !animationStarted) {
            startAnimation();
        } else if (visibility != VISIBLE) {
            stopAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        final float width = getWidth();
        final float height = getHeight();

        for (int i = 0; i < dotCount; i++) {

            // Each dot trails the one before it by 1/7 of the sweep; e.g. at animationProgress
            // 0.5, dot 2 has progress 0.5 − 2/7 ≈ 0.21.
            float progress = animationProgress - (i * 1f / dotCount);
            float radiusMultiplier = 1.0f;
            if (progress < 0) {
                if (reversed && i == dotCount - 1) {
                    // While reversed, the last dot is still waiting at the centre and is drawn
                    // enlarged; e.g. progress −6/7 gives 1.5 × 13/7 ≈ 2.79 times the radius.
                    radiusMultiplier = (1.0f - progress) * 1.5f;
                }
                progress = 0f;
            } else if (progress > 1.0f) {
                if (!reversed && i == 0) {
                    // Moving forward, the first dot grows at the centre once its progress passes
                    // 1, reaching 3 times its radius at progress 2.
                    radiusMultiplier = progress * 1.5f;
                }
                progress = 1.0f;
            }

            // Dots still at their start (the left edge when forward) or already at their end (the
            // right edge when reversed) are not drawn.
            if ((reversed && progress == 1.0f) || (!reversed && progress == 0)) {
                continue;
            }

            // Forward dots travel the left half and reversed dots the right half; e.g. width 400
            // and progress 0.25 give x = 50 forward and 250 reversed.
            final float originX = progress * width / 2
                    + (reversed ? width / 2 : 0);
            final float originY = height / 2;

            final RectF iconRoundingBounds = new RectF();
            iconRoundingBounds.set(
                    originX - dotRadius * radiusMultiplier,
                    originY - dotRadius * radiusMultiplier,
                    originX + dotRadius * radiusMultiplier,
                    originY + dotRadius * radiusMultiplier
            );
            // Forward dots fade in as they move and reversed dots fade out; progress 0.25 gives
            // alpha 63 forward and 191 reversed.
            paint.setAlpha((int)((reversed ? 1.0f - progress : progress) * 255));

            canvas.drawArc(iconRoundingBounds, 0, 360, false, paint);
        }


        if (getVisibility() == VISIBLE && !animationStarted) {
            startAnimation();
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper methods
    ///////////////////////////////////////////////////////////////////////////

    public void startAnimation() {
        animationStarted = true;
        // Each cycle sweeps 0 to 2 so that every dot, up to the last one offset by 6/7, reaches
        // its end.
        animator = ValueAnimator.ofFloat(0f, 2f);

        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                animationProgress = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // flip the direction on every repeat
                reversed = !reversed;
                // The interpolator is replaced on every repeat, with its boolean following the new
                // direction.
                if (reversed) {
                    animator.setInterpolator(new BounceInterpolator(easingAmount, true));
                } else {
                    animator.setInterpolator(new BounceInterpolator(easingAmount,false));
                }
            }
        });

        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setStartDelay(0);
        // The first cycle runs forward, matching reversed starting as false.
        animator.setInterpolator(new BounceInterpolator(easingAmount, false));
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        reversed = false;
        animationStarted = false;
    }
}
