/*
 * Draws a Wi-Fi signal indicator as an upward quarter-circle wedge anchored at the bottom centre
 * of the view, with an optional padlock near its lower right. Callers push state through
 * setStrength and setShowLock, and each of them stores the value and calls invalidate. draw then
 * paints the translucent full-size wedge, then the opaque wedge scaled by strength, then the lock
 * that matches the current LockState. All paints are built once in initPaints from the
 * constructors, and the two lock methods share strokePaint, setting its width on every call.
 */
package com.i2e1.swapp.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.i2e1.swapp.R;
import com.i2e1.swapp.util.AppUtils;

public class WifiIconLayout3 extends View {
    private Paint fillPaint;
    private Paint semiFillPaint;
    private Paint strokePaint;
    private float strength;
    private boolean initialized;

    public enum LockState {HIDDEN, LOCKED, UNLOCKED}

    private LockState lockState = LockState.HIDDEN;
    private Paint lockPaint;

    private int thinStrokeWidth = 4;
    private int unitSize = 1;

    public WifiIconLayout3(Context context) {
        super(context);
        initPaints();

    }

    public WifiIconLayout3(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public WifiIconLayout3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @SuppressLint("ResourceAsColor")
    private void initPaints() {

        thinStrokeWidth = AppUtils.dpToPx(.6f, this.getContext());
        unitSize = AppUtils.dpToPx(1f, this.getContext());

        int fillColor = AppUtils.getColor(this.getContext(), R.color.color_wifi_fill);
        int fillColorSemi = AppUtils.getColor(this.getContext(), R.color.color_wifi_fill_semi_transparent);
        int greyColor = AppUtils.getColor(this.getContext(), R.color.wifi_grey_lock);


        semiFillPaint = new Paint();
        semiFillPaint.setStyle(Paint.Style.FILL);
        semiFillPaint.setAntiAlias(true);
        semiFillPaint.setColor(fillColorSemi);


        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(greyColor);


        lockPaint = new Paint();
        lockPaint.setStyle(Paint.Style.FILL);
        lockPaint.setAntiAlias(true);
        lockPaint.setColor(greyColor);

        strength = 0;
        initialized = true;
    }

    /**
     * Clamps the input to 0..1 before storing it, so 1.4 becomes 1 and -0.2 becomes 0, then
     * invalidates so the next draw uses the new radius.
     */
    public void setStrength(float strength) {
        if (strength < 0) {
            strength = 0;
        } else if (strength > 1) {
            strength = 1;
        }
        this.strength = strength;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The signal is painted before the lock so that the lock sits on top of the wedge.
        super.draw(canvas);
        //draw wifi status
        drawSignal(canvas);

        //draw lock
        if (lockState == LockState.LOCKED) {
            drawLocked(canvas);
        } else if (lockState == LockState.UNLOCKED) {
            drawUnlocked(canvas);
        }


    }

    private void drawSignal(Canvas canvas) {
        float dim = (float) getWidth();
        float maxRadius = (float) getHeight();
        // The radius is the smaller of width and height, so a 100x80 view gives 80.
        if (maxRadius > dim) {
            maxRadius = dim;
        }

        //for fill
        float cx = ((float) getWidth()) / 2.0f;
        float cy = (float) getHeight();
        float radiusMax = maxRadius;
        RectF rectF = new RectF();
        rectF.set(cx - radiusMax, cy - radiusMax, cx + radiusMax, cy + radiusMax);
        // Canvas angles run clockwise from the 3 o'clock direction, so a start of 225 with a sweep
        // of 90 covers the upward quarter between up-left and up-right. Passing useCenter true
        // closes the arc into a pie wedge whose tip sits at the bottom centre.
        canvas.drawArc(rectF, 225, 90, true, semiFillPaint);


        // With strength 0.5 and a radius of 80, the opaque wedge gets a radius of 40 and is drawn
        // over the translucent one; at strength 0 it has no size.
        float radiusWifiStrength = maxRadius * strength;

        rectF = new RectF();
        rectF.set(cx - radiusWifiStrength, cy - radiusWifiStrength, cx + radiusWifiStrength, cy + radiusWifiStrength);
        canvas.drawArc(rectF, 225, 90, true, fillPaint);

    }


    private void drawLocked(Canvas canvas) {
        float width = (float) getWidth();
        float height = (float) getHeight();

        int unit = 0;
        float lockHeight = 0;

        if (getHeight() > getWidth()) {
            lockHeight = (float) getWidth();
        } else {
            lockHeight = (float) getHeight();
        }
        // unit is one fifth of the smaller side, truncated to an int: an 80 px side gives 16, and
        // a side under 5 px gives 0, so the lock collapses to nothing.
        unit = (int) (lockHeight / 5f);


        //center x
        float cx = width / 2.0f;
        strokePaint.setStrokeWidth(unit * .25f);

        //shackle
        RectF rect = new RectF();
        // For a 100x80 view (cx 50, unit 16) the shackle box spans x 76.7..92.7 and y 48..72. The
        // 230 degree arc from 155 ends at 25 degrees, leaving a gap at the bottom. The body below
        // spans x 72.7..96.7 and y 60..80, covering that gap.
        rect.set(cx + (lockHeight / 3f), height - (unit * 2f), cx + (lockHeight / 3f) + unit, height - unit * .5f);
        canvas.drawArc(rect, 155, 230, false, strokePaint);

        //body
        canvas.drawRect(cx + (lockHeight / 3f) - unit * .25f, height - unit * 1.25f, cx + (lockHeight / 3.0f) + unit * 1.25f, height, lockPaint);


    }


    private void drawUnlocked(Canvas canvas) {
        float width = (float) getWidth();
        float height = (float) getHeight();

        int unit = 0;
        float lockHeight = 0;

        if (getHeight() > getWidth()) {
            lockHeight = (float) getWidth();
        } else {
            lockHeight = (float) getHeight();
        }
        unit = (int) (lockHeight / 5f);


        //center x
        float cx = width / 2.0f;
        strokePaint.setStrokeWidth(unit * .25f);
        //shackle, shifted right to show it open
        RectF rect = new RectF();
        // The geometry matches drawLocked except that the shackle box starts at cx plus half of
        // the smaller side instead of a third. In the 100x80 example it moves from x 76.7 to 90,
        // which leaves the shackle offset to the right of the unchanged body.
        rect.set(cx + (lockHeight / 2f), height - (unit * 2f), cx + (lockHeight / 2f) + unit, height - unit * .5f);
        canvas.drawArc(rect, 155, 230, false, strokePaint);
        canvas.drawRect(cx + (lockHeight / 3f) - unit * .25f, height - unit * 1.25f, cx + (lockHeight / 3.0f) + unit * 1.25f, height, lockPaint);


    }

    public void setShowLock(LockState show) {
        this.lockState = show;
        invalidate();
    }
}
