/*
 * Platform Switch whose label uses the Lato regular typeface. Each constructor finishes the
 * superclass setup and then applies the font.
 */
package com.i2e1.swapp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Switch;

import com.i2e1.swapp.util.TypefaceCache;

/**
 * Switch that uses a custom font.
 */
public class CustomFontSwitch extends Switch{


    public CustomFontSwitch(Context context) {
        super(context);
        applyFont(context);
    }

    public CustomFontSwitch(Context context, AttributeSet attrs ) {
        super(context, attrs);
        applyFont(context);
    }

    public CustomFontSwitch(Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle );
        applyFont(context);
    }

    private void applyFont(Context context) {
        Typeface customFont = TypefaceCache.getTypeface("fonts/Lato-Regular.ttf", context);
        // A null typeface from TypefaceCache leaves the switch on its default font instead of
        // clearing it.
        if(customFont != null)
            setTypeface(customFont);
    }

}
