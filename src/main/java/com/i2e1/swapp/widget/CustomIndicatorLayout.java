/*
 * Tab layout that paints a filled right triangle in the common background color over itself after
 * the normal tab drawing. The Paint is built once by initPaint from every constructor, while the
 * path is rebuilt on each draw from the current size.
 */
package com.i2e1.swapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import com.i2e1.swapp.R;
import com.i2e1.swapp.util.AppUtils;

public class CustomIndicatorLayout extends TabLayout {

    private Paint indicatorPaint;

    public CustomIndicatorLayout(Context context) {
        super(context);
        initPaint();
    }

    public CustomIndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CustomIndicatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        int bkColor = AppUtils.getColor(getContext(), R.color.common_background);
        indicatorPaint = new Paint();
        indicatorPaint.setStyle(Paint.Style.FILL);
        indicatorPaint.setColor(bkColor);
    }

    @Override
    public void draw(Canvas canvas){
        super.draw(canvas);
        // Drawing after super.draw puts the triangle on top of the tabs.
        canvas.drawPath(getTrianglePath(), indicatorPaint);

    }

    private Path getTrianglePath() {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.setLastPoint(0, getHeight());
        path.moveTo(0, getHeight());
        // The vertices are bottom-left, bottom-right and top-right; for a 400 by 48 view they are
        // (0,48), (400,48) and (400,0), covering the half below that diagonal.
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), 0);
        path.close();

        return path;

    }

}
