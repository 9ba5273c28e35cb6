/*
 * Draws a circular outline and, inside it, a filled pie wedge whose angle comes from
 * setSweepAngle, starting at the top and running clockwise. Both shapes are centred and sized from
 * the shorter side of the view, and every setSweepAngle call triggers a redraw.
 */
package com.i2e1.swapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.i2e1.swapp.R;
import com.i2e1.swapp.util.AppUtils;

/**
 * Timer Layout Presents the count down timer as a ring with a filled pie inside.
 */
public class TimerLayout extends View {
    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////
    private Paint strokePaint, fillPaint;
    /**
     * Wedge angle in degrees; 360 fills the whole inner disc.
     */
    private float sweepAngle = 30f;
    /**
     * Ring stroke thickness in pixels, replaced in initPaints by the converted 1.5dp value.
     */
    private int strokeWidth = 4;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////
    public TimerLayout(final Context context) {
        super(context);
        initPaints();
    }

    public TimerLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TimerLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Init Helper Methods
    ///////////////////////////////////////////////////////////////////////////

    private void initPaints() {
        strokeWidth = AppUtils.dpToPx(1.5f, getContext());
        final int outerBoundsColor = AppUtils.getColor(getContext(), R.color.colorPrimaryHintDark);
        final int innerFillColor = AppUtils.getColor(getContext(), R.color.colorPrimaryHintDark);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(outerBoundsColor);
        // The layer type applies to the whole view, so the later call that passes fillPaint is the
        // one that stays in effect.
        setLayerType(LAYER_TYPE_SOFTWARE, strokePaint);
        strokePaint.setStrokeWidth(strokeWidth);


        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(innerFillColor);
        setLayerType(LAYER_TYPE_SOFTWARE, fillPaint);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Accessors
    ///////////////////////////////////////////////////////////////////////////

    public void setSweepAngle(final float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        final float availableWidth = getWidth();
        final float availableHeight = getHeight();

        // set the center offset for fixed squares
        final float offSet = availableWidth > availableHeight ? availableHeight : availableWidth;

        final float originX = availableWidth / 2;
        final float originY = availableHeight / 2;
        // A stroke is centred on its path, so pulling the radius in by half the stroke keeps the
        // ring inside the view; e.g. offSet 100 and strokeWidth 3 give radius 48.5.
        final float iconRadius = (offSet / 2) - strokeWidth / 2f;

        final RectF iconRoundingBounds = new RectF();
        iconRoundingBounds.set(
                originX - iconRadius,
                originY - iconRadius,
                originX + iconRadius,
                originY + iconRadius
        );

        // An arc from 0 to 360 without the centre point draws the complete ring.
        canvas.drawArc(iconRoundingBounds, 0, 360, false, strokePaint);

        // The pie is inset by twice the stroke width, which leaves a gap inside the ring; with the
        // same numbers its radius is 44, three pixels inside the ring's inner edge at 47.
        final float iconRadius2 = (offSet / 2) - (strokeWidth * 2);
        final RectF iconRoundingBounds2 = new RectF();
        iconRoundingBounds2.set(
                originX - iconRadius2,
                originY - iconRadius2,
                originX + iconRadius2,
                originY + iconRadius2
        );
        // Angle 270 is the top in Android's clockwise-from-3-o'clock convention, and useCenter
        // true closes the arc into a pie; e.g. sweepAngle 90 fills the top-right quarter.
        canvas.drawArc(iconRoundingBounds2, 270, sweepAngle, true, fillPaint);
    }
}
