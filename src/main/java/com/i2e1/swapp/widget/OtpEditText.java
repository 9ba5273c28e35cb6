/*
 * An EditText whose text, hint and cursor are drawn invisibly and whose selection is always forced
 * back to a caret at the end of the text.
 */
package com.i2e1.swapp.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.i2e1.swapp.R;

/**
 * OTP edit text.
 * <p/>
 *
 * To make the edit text invisible to user we are using some tricks.
 * Transparent text and hint colors; Disabled the cursor; Disabled the selection.
 * <p/>
 */
public class OtpEditText extends AppCompatEditText {
    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////
    public OtpEditText(final Context context) {
        this(context, null);
    }

    public OtpEditText(final Context context, final AttributeSet attrs) {
        // Falls back to the app's CustomFontTextViewStyle attribute when no style attribute is
        // given.
        this(context, attrs, R.attr.CustomFontTextViewStyle);
    }

    public OtpEditText(final Context context,
                       final AttributeSet attrs,
                       final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Colour 0 is fully transparent ARGB, so text and hint still take up layout space but are
        // never seen.
        this.setTextColor(0);
        this.setHintTextColor(0);
        this.setCursorVisible(false);
        // Selection is turned off here, and onSelectionChanged moves any selection or caret change
        // back to the end.
        this.setSelectAllOnFocus(false);
        this.setTextIsSelectable(false);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     *
     * Prevents any selection of the text: the cursor is always kept at the end.
     *
     * @param selStart selection start index
     * @param selEnd selection end index
     */
    @Override
    protected void onSelectionChanged(final int selStart, final int selEnd) {
        // it is currently selected
        if (selStart != selEnd || selStart != this.getText().length()) {
            // reset the selection to end of the text
            this.setSelection(this.getText().length());
        }
    }
}
