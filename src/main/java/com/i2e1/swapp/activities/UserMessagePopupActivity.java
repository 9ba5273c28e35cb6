/*
 * Hosts a bottom-sheet message in an otherwise bare activity and closes the activity when the
 * sheet is closed with OK or cancelled. onCreate reads the message kind from EXTRA_DIALOG_TYPE,
 * and showAlertDialog uses it to fill the icon, title and text.
 */
package com.i2e1.swapp.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.i2e1.swapp.R;
import com.i2e1.swapp.util.Logger;

public class UserMessagePopupActivity extends Activity {

    private int dialogType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_message_popup);
        Logger.logInfo("onCreate");
        // Defaults to 1, the data-limit message, when the extra is absent.
        dialogType = getIntent().getIntExtra("EXTRA_DIALOG_TYPE", 1);
        showAlertDialog();
    }

    private void showAlertDialog() {
        Logger.logInfo("showAlertDialog");
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.user_message_dialog);

        // A value other than 1, 2 or 3 matches no branch and leaves the layout's own icon and text
        // in place.
        ImageView imageView = (ImageView) dialog.findViewById(R.id.ivUserMessageDialogIcon);
        TextView title = (TextView) dialog.findViewById(R.id.tvUserMessageDialogTitle);
        TextView message = (TextView) dialog.findViewById(R.id.tvUserMessageDialogMessage);

        // 1: data limit exhausted, 2: time limit exhausted, 3: disconnected by provider
        if (dialogType == 1) {
            imageView.setImageResource(R.drawable.ic_data_limit_exhausted);
            title.setText(R.string.title_data_limit_exhausted);
            message.setText(R.string.message_data_limit_exhausted);

        } else if (dialogType == 2) {
            imageView.setImageResource(R.drawable.ic_time_limit_exhausted);
            title.setText(R.string.title_time_limit_exhausted);
            message.setText(R.string.message_time_limit_exhausted);

        } else if (dialogType == 3) {
            // The provider-disconnect message has no icon, so the image is hidden instead of given
            // a drawable.
            imageView.setVisibility(View.GONE);
            title.setText(R.string.title_disconnected_by_provider);
            message.setText(R.string.message_disconnected_by_provider);
        }

        // Finishes the activity, suppresses the exit transition with zero animations, then
        // dismisses the sheet; the cancel path repeats the same sequence.
        dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
                dialog.dismiss();
            }
        });

        // Cancel covers Back and touches outside the sheet, so those exits also close the host
        // activity.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog1) {
                Logger.logInfo("OnCancel");
                finish();
                overridePendingTransition(0, 0);
                dialog.dismiss();
            }
        });

        // Only logs. The OK and cancel paths already finish the activity before the sheet goes
        // away.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                Logger.logInfo("OnDismiss");
            }
        });

        // Exceptions from show are caught and ignored. In that case no listener ever runs, and
        // nothing finishes the activity.
        try {
            dialog.show();
        } catch (Exception e) {

        }
    }
}
