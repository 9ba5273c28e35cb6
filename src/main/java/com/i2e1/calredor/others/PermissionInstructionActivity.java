/*
 * Shows instructions, then sends the user to the system screen where this app can be allowed to
 * modify system settings. Continue opens that screen for this package if some activity can handle
 * it, and otherwise finishes with RESULT_CANCELED; Not now just finishes.
 */
package com.i2e1.calredor.others;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.i2e1.swapp.R;

public class PermissionInstructionActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_settings_permission_instruction);
        setupButtons();
    }

    private void setupButtons() {

        findViewById(R.id.tvContinue).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // resolveActivity returns null when no activity handles the intent, which keeps
                // startActivity from throwing ActivityNotFoundException.
                ComponentName componentName = intent.resolveActivity(getPackageManager());
                if (componentName == null) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                } else {
                    // Starts the settings screen in a new task and closes this one, so no result
                    // comes back from it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });

        findViewById(R.id.tvNotNow).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

    }
}
