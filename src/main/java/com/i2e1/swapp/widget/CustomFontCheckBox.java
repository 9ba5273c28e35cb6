/*
 * Check box whose text uses the Lato regular typeface from the app's font assets. Each of the
 * three constructors lets the superclass build the view first and then calls applyFont, so XML
 * inflation and creation in code both get the same face.
 */
package com.i2e1.swapp.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.i2e1.swapp.util.TypefaceCache;

/**
 * CheckBox that uses a custom font.
 */
public class CustomFontCheckBox extends AppCompatCheckBox {

    public CustomFontCheckBox(Context context) {
        super(context);
        applyFont(context);
    }

    public CustomFontCheckBox(Context context, AttributeSet attrs ) {
        super(context, attrs);
        applyFont(context);
    }

    public CustomFontCheckBox(Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle );
        applyFont(context);
    }

    private void applyFont(Context context) {
        setTypeface(TypefaceCache.getTypeface("fonts/Lato-Regular.ttf", context));
    }

}
