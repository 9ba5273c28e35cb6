/*
 * Draws a circular progress meter: a thin full ring in the background colour and, over it, a
 * thicker accent arc that starts at the top and sweeps clockwise in proportion to a 0–100 level.
 * setCompleteLevel stores the level and requests a redraw, and draw recomputes both circles from
 * the current view size every time.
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

public class MeterLayout extends View {

    private Paint backgroundPaint, progressPaint;
    /**
     * Treated as a percentage in draw. 0 draws no arc and 100 draws a full circle; values outside
     * that range are clamped.
     */
    private float completeLevel;
    /**
     * These starting pixel values are replaced by dp conversions in initPaints before any drawing
     * happens.
     */
    private int backgroundStrokeWidth = 4, progressStrokeWidth = 8;

    public MeterLayout(Context context) {
        super(context);

        completeLevel = 0;
        initPaints();
    }

    public MeterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        completeLevel = 0;
        initPaints();
    }

    public MeterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        completeLevel = 0;
        initPaints();
    }

    private void initPaints() {

        backgroundStrokeWidth = AppUtils.dpToPx(1.0F, getContext());
        progressStrokeWidth = AppUtils.dpToPx(2.0F, getContext());

        int backgroundBandColor = AppUtils.getColor(getContext(), R.color.wifi_grey);
        int progressBandColor = AppUtils.getColor(getContext(), R.color.colorAccent);
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(backgroundBandColor);
        // Switches the view to a software layer using the given paint. The call below does the
        // same with progressPaint.
        setLayerType(View.LAYER_TYPE_SOFTWARE, backgroundPaint);

        backgroundPaint.setStrokeWidth(backgroundStrokeWidth);


        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(progressBandColor);
        setLayerType(View.LAYER_TYPE_SOFTWARE, progressPaint);
        progressPaint.setStrokeWidth(progressStrokeWidth);

    }

    /**
     * The parameter is a percentage, not an angle. For example, 25 becomes a 90-degree arc in
     * draw.
     */
    public void setCompleteLevel(float angle) {
        this.completeLevel = angle;
        this.invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        float viewWidth = this.getWidth();
        float viewHeight = this.getHeight();
        float backgroundCircleDiameter = 0;
        // The circles fit the shorter side, so a 100 by 80 view uses a diameter of 80.
        if (viewHeight > viewWidth) {
            backgroundCircleDiameter = viewWidth;
        } else {
            backgroundCircleDiameter = viewHeight;
        }
        float centerX = viewWidth / 2;
        float centerY = viewHeight / 2;

        // Chosen so the two rings share an inner edge. With 80 px and strokes of 3 and 6 px, the
        // background radius is 40 − 6 + 1.5 = 35.5 and spans 34–37. The progress radius is 40 − 3
        // = 37 and spans 34–40.
        float radius = (backgroundCircleDiameter / 2) - progressStrokeWidth + backgroundStrokeWidth / 2.0F;
        float left = centerX - radius;
        float top = centerY - radius;
        float right = centerX + radius;
        float bottom = centerY + radius;

        RectF oval = new RectF();
        oval.set(left, top, right, bottom);
        canvas.drawArc(oval, 0, 360, false, backgroundPaint);

        float progressRadius = (backgroundCircleDiameter / 2) - progressStrokeWidth / 2.0F;
        float progressLeft = centerX - progressRadius;
        float progressTop = centerY - progressRadius;
        float progressRight = centerX + progressRadius;
        float progressBottom = centerY + progressRadius;
        RectF progressOval = new RectF();
        progressOval.set(progressLeft, progressTop, progressRight, progressBottom);
        int progressAngle = (int) ((360 * completeLevel) / 100);
        // Progress arc starts at the top of the circle
        canvas.drawArc(progressOval, 360 - 90, Math.min(Math.max((int) progressAngle, 0), 360), false, progressPaint);
    }
}
