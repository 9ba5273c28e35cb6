/*
 * Text view whose typeface is picked from a small integer attribute read at construction, and can
 * later be switched to any asset font path through setFont. The shorter constructors delegate to
 * the three-argument one, so every creation path reads the attribute the same way.
 */
package com.i2e1.swapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.i2e1.swapp.R;
import com.i2e1.swapp.util.TypefaceCache;

/**
 * TextView that uses a custom font.
 */
public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context) {

        this(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs ) {

        // Passing R.attr.CustomFontTextViewStyle as the default style lets a theme supply the face
        // value when the layout does not.
        this(context, attrs, R.attr.CustomFontTextViewStyle);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle );


        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView, defStyle, 0);

        // attribute index 1 holds the font face
        int face = typedArray.getInteger(1, 1);
        String fontPath = "";
        // Values 1 and 2 map to regular, 3 and 4 to bold, 5 to italic and 6 to bold italic; a
        // missing attribute gives the default 1, and any other value, such as 9, falls back to
        // regular.
        switch(face){
            case 1:
            case 2:
                fontPath = "fonts/Lato-Regular.ttf";
                break;
            case 3:
            case 4:
                fontPath = "fonts/Lato-Bold.ttf";
                break;
            case 5:
                fontPath = "fonts/Lato-Italic.ttf";
                break;
            case 6:
                fontPath = "fonts/Lato-BoldItalic.ttf";
                break;
            default:
                fontPath = "fonts/Lato-Regular.ttf";
        }

        if(!fontPath.isEmpty()) {
            Typeface customFont = TypefaceCache.getTypeface(fontPath, context);
            if(customFont != null)
                setTypeface(customFont);
        }

        // The TypedArray has to be recycled once read so the framework can reuse it.
        typedArray.recycle();
    }

    public void setFont(String font) {
        // Null or empty paths are ignored, and a null typeface leaves the current font in place.
        if(font != null && !font.isEmpty()) {
            Typeface customFont = TypefaceCache.getTypeface(font, getContext());
            if (customFont != null)
                setTypeface(customFont);
        }

    }



}
