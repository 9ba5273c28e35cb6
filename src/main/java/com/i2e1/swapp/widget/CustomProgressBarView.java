/*
 * Frame layout around an inflated layout holding a message text, an indeterminate spinner and an
 * info icon, switching between a loading state and an info state. initViews runs from every
 * constructor and leaves the loading state showing. showProgress and showInfo set the text, make
 * the whole view visible and show exactly one of spinner or icon; hide only makes the outer view
 * gone.
 */
package com.i2e1.swapp.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.i2e1.swapp.R;
import com.i2e1.swapp.util.AppUtils;

/**
 * Custom view for ProgressBar which can show progress or error messages.
 */
public class CustomProgressBarView extends FrameLayout {

    private CustomFontTextView progressText;
    private ProgressBar progressBar;
    private ImageView infoIcon;
    private View contentView;

    public CustomProgressBarView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public CustomProgressBarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CustomProgressBarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void initViews(Context context) {

        // The null check stops a repeated call to this public method from adding a second copy of
        // the layout; the lookups below still run each time.
        if(contentView == null) {
            contentView = inflate(getContext(), R.layout.layout_progress_bar, null);
            addView(contentView);
        }

        // The layout must contain views with ids pbText, ivInfo and pb, and pbText must be a
        // CustomFontTextView, or the cast or the calls below fail.
        progressText = (CustomFontTextView) findViewById(R.id.pbText);
        infoIcon = (ImageView) findViewById(R.id.ivInfo);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        // MULTIPLY tints the spinner's indeterminate drawable with the accent color.
        progressBar.getIndeterminateDrawable().setColorFilter(AppUtils.getColor(context, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        infoIcon.setVisibility(View.GONE);
    }

    public void showProgress(String message) {
        progressText.setText(message);
        setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        infoIcon.setVisibility(View.GONE);
    }

    public void showInfo(String message) {
        progressText.setText(message);
        setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        infoIcon.setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

}
