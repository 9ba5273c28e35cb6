/*
 * Handles a tap on a notification by reading the integer "EXTRA_NOTIFICATION_TYPE" extra, opening
 * a screen, recording an analytics event and then closing itself at once. The screen it opens
 * depends on whether the phone is verified and on static "alive" flags read from GhostActivity and
 * MainActivityWithTabs. Only its own static isCreated flag is written, apart from the showSplash
 * flag on the running GhostActivity. When the phone is not verified nothing is opened and the
 * activity just finishes.
 */
package com.i2e1.swapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UserPrefs;

import java.util.HashMap;

public class NotificationClickActivity extends Activity {
    /**
     * Set to true in onCreate and never reset in this class, so it only shows that an instance has
     * been created at some point in the process.
     */
    public static boolean isCreated;

    /**
     * Routes a notification tap to the matching screen and records the click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("NotificationClickActivity onCreate");
        isCreated = true;

        UserPrefs userPrefs = UserPrefs.getInstance(AppController.getInstance());
        // Unverified users get no navigation and no analytics event, only the finish below.
        if (userPrefs.isPhoneVerified()) {
            // When GhostActivity is not active, the whole tap is handed to GhostActivity along
            // with the type, and no click event is tracked on that path.
            if (GhostActivity.isActive) {
                if (!MainActivityWithTabs.isAlive) {
                    // This inverts the flag rather than setting it, so the result depends on its
                    // value before the tap.
                    GhostActivity.instance.showSplash = !GhostActivity.instance.showSplash;
                    Intent intent = new Intent(this, MainActivityWithTabs.class);
                    intent.putExtra("EXTRA_NOTIFICATION_TYPE", getIntent().getIntExtra("EXTRA_NOTIFICATION_TYPE", 0));
                    // CLEAR_TOP with REORDER_TO_FRONT reuses an existing tabs screen instead of
                    // stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                } else {
                    // With the tabs screen already alive, type 1 goes straight to MyWifiActivity;
                    // any other type, including the default 0 for a missing extra, goes to the
                    // tabs screen with the type passed on.
                    if (getIntent().getIntExtra("EXTRA_NOTIFICATION_TYPE", 0) == 1) {
                        Intent intent = new Intent(this, MyWifiActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, MainActivityWithTabs.class);
                        intent.putExtra("EXTRA_NOTIFICATION_TYPE", getIntent().getIntExtra("EXTRA_NOTIFICATION_TYPE", 0));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }
                }

                String message = "";
                // Types outside 1 to 3, such as the default 0, leave the message empty, but the
                // event below is still sent with an empty "Message" value.
                switch (getIntent().getIntExtra("EXTRA_NOTIFICATION_TYPE", 0)) {
                    case 1:
                        message = "Get wifi data message.";
                        break;
                    case 2:
                        message = "Share wifi data message.";
                        break;
                    case 3:
                        message = "Wani Login need message.";
                        break;
                }

                HashMap<String, String> eventProperty = new HashMap<>();
                eventProperty.put("Message", message);
                AnalyticsTracker.getInstance(AppController.getInstance()).trackEvent("Notification_Clicked", "Notification clicked", eventProperty);
            } else {
                Intent intent2 = new Intent(this, GhostActivity.class);
                intent2.putExtra("EXTRA_NOTIFICATION_TYPE", getIntent().getIntExtra("EXTRA_NOTIFICATION_TYPE", 0));
                startActivity(intent2);
            }
        }
        // Every branch reaches this, so the activity never stays on screen.
        finish();
        return;
    }
}
