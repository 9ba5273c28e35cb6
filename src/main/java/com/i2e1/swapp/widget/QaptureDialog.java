package com.i2e1.swapp.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks how a new listing is started: from a photo of the shop (captured) or by filling in the form
 * (manual). The owner reads the choice from these flags in its dismiss listener; a dialog that is
 * cancelled (back, touch outside) leaves both false.
 */
public class QaptureDialog extends Dialog {

    public boolean captured;
    public boolean manual;

    public QaptureDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(context);
        message.setText("Add your business: take a photo of the shop and its details are filled in for you, or enter them yourself.");
        message.setPadding(0, 0, 0, padding);
        root.addView(message);

        Button captureButton = new Button(context);
        captureButton.setText("Take a photo");
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captured = true;
                dismiss();
            }
        });
        root.addView(captureButton);

        Button manualButton = new Button(context);
        manualButton.setText("Enter manually");
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manual = true;
                dismiss();
            }
        });
        root.addView(manualButton);

        setContentView(root);
    }
}
