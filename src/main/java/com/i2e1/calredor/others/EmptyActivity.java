/*
 * Checks the permissions passed in its intent, asks for them if needed, and reports one result
 * code to the caller's Messenger before finishing. If the permissions are already held it reports
 * RESULT_OK at once, and a missing action or an empty permission list reports RESULT_CANCELED.
 * Otherwise the activity stays open while the system prompt or its own explanatory dialog is up,
 * and the final code is sent from onRequestPermissionsResult or when the dialog is cancelled. A
 * SharedPreferences flag keyed by the first permission records that the system prompt has already
 * been shown once.
 */
package com.i2e1.calredor.others;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.i2e1.calredor.support.PermissionUtils;
import com.i2e1.swapp.R;

/**
 * Helper activity that asks for runtime permissions and reports the result back through a Messenger.
 */

public class EmptyActivity extends Activity {

    /**
     * Intent extra keys for the Messenger to report to, the action code, and the permissions to
     * request.
     */
    public static final String KEY_ACTIVITY_RESULT_LISTENER = "EmptyActivity.activity_result_listener";
    public static final String KEY_ACTION = "EmptyActivity.action";
    public static final String KEY_PERMISSION_ARRAY = "EmptyActivity.permission_array";

    public static final int ACTION_ASK_LOCATION_PERMISSION = 101;

    private static final int REQUEST_CODE_PERMISSIONS = 400;

    private int action;
    private Messenger resultMessenger;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultMessenger = getIntent().getParcelableExtra(KEY_ACTIVITY_RESULT_LISTENER);

        preferences = getSharedPreferences("IConnectSettings.app", MODE_PRIVATE);

        // -1 marks a missing action, which falls through to RESULT_CANCELED and is sent at once.
        action = getIntent().getIntExtra(KEY_ACTION, -1);
        // RESULT_FIRST_USER and RESULT_FIRST_USER + 1 mean the answer comes later, so the activity
        // is not finished; any other value is sent right away.
        int result = RESULT_CANCELED;
        if (action != -1) {
            switch (action){
                case ACTION_ASK_LOCATION_PERMISSION:
                    String[] permissions = getIntent().getStringArrayExtra(KEY_PERMISSION_ARRAY);
                    this.permissions = permissions;
                    if (permissions != null && permissions.length != 0) {
                        if (PermissionUtils.hasPermissions(this, permissions)) {
                            //if permission already granted
                            result = RESULT_OK;
                        } else {
                            //check to show dialog if required
                            boolean isTurnToSHow = true;
                            // The stored flag defaults to true, meaning the permission was never
                            // asked for. Once it is false, any permission for which the system
                            // reports no rationale makes the activity show its own dialog instead
                            // of the system prompt.
                            if (!preferences.getBoolean(permissions[0], true)) {
                                for (int i = 0; i < permissions.length; i++) {
                                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                                        //the result is delivered later through onRequestPermissionsResult()
                                        isTurnToSHow = false;
                                        //show own dialog before asking for the permission again
                                        showPermissionDialog("Permission Needed", "Application require location permission to perform wifi actions");
                                        // Marks a pending dialog so that the activity doesn't
                                        // finish before the user answers.
                                        result = RESULT_FIRST_USER + 1;
                                        break;
                                    }
                                }
                            }

                            if (isTurnToSHow) {
                                result = RESULT_FIRST_USER;
                            }

                            // The flag is cleared before the system prompt, so the next run checks
                            // rationales first.
                            if (isTurnToSHow) {
                                // update flags that you already asked
                                preferences.edit().putBoolean(permissions[0], false).apply();
                                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
                            }
                        }
                    }

                    break;
                // Any other action leaves the activity open without sending a result.
                default:
                    result = RESULT_FIRST_USER;
            }
        }

        if (result != RESULT_FIRST_USER && result != RESULT_FIRST_USER + 1){
            sendResultAndFinish(result);
        }
    }

    /**
     * The OK button asks for the same permissions again, and the outcome arrives in
     * onRequestPermissionsResult; cancelling the dialog reports RESULT_CANCELED.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showPermissionDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(EmptyActivity.this, permissions, REQUEST_CODE_PERMISSIONS);
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sendResultAndFinish(RESULT_CANCELED);
            }
        });
        try {
            builder.create().show();
        } catch (Exception e) {

        }
    }


    private String[] permissions;
    private SharedPreferences preferences;
    /**
     * Puts result into the Message what field and sends it when a Messenger was supplied, then
     * finishes. A failed send is only logged, and the activity still finishes.
     */
    public void sendResultAndFinish(int result) {

        if (resultMessenger != null) {
            Message message = new Message();
            message.what = result;
            try {
                resultMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // Re-checks the permissions stored in onCreate with PermissionUtils instead of reading
            // grantResults.
            sendResultAndFinish(PermissionUtils.hasPermissions(this, this.permissions) ? RESULT_OK : RESULT_CANCELED);
        }
    }
}
