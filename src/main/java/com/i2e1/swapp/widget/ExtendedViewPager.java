/*
 * View pager that lets child views implementing Scrollable decide whether they can scroll
 * horizontally before the pager claims a swipe.
 */
package com.i2e1.swapp.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof Scrollable) {
            // For a Scrollable the answer comes only from its own check with the delta negated, so
            // dx = 30 asks about -30; checkV and the touch point are unused.
            return ((Scrollable) v).canScrollInDirection(-dx);
        }
        else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
