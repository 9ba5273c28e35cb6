/*
 * Radio button drawn in the Lato regular typeface. Every constructor runs the superclass setup and
 * then applyFont, so the font is set whether the view is inflated from XML or built in code.
 */
package com.i2e1.swapp.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.i2e1.swapp.util.TypefaceCache;

/**
 * Radiobutton that uses a custom font.
 */
public class CustomFontRadioButton extends AppCompatRadioButton {

    public CustomFontRadioButton(Context context) {
        super(context);
        applyFont(context);
    }

    public CustomFontRadioButton(Context context, AttributeSet attrs ) {
        super(context, attrs);
        applyFont(context);
    }

    public CustomFontRadioButton(Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle );
        applyFont(context);
    }

    private void applyFont(Context context) {
        Typeface customFont = TypefaceCache.getTypeface("fonts/Lato-Regular.ttf", context);
        // If TypefaceCache returns null, the button keeps the typeface it got from its theme or
        // attributes.
        if(customFont != null)
            setTypeface(customFont);
    }

}
