/*
 * Turns incoming FCM messages into notifications. A message with data is copied into a Bundle.
 * CleverTap messages are handed to CleverTap to render, while others are shown only when they also
 * carry a notification body, with the data attached as extras. A message without data is shown
 * from its notification body alone. Any throwable is caught and only logged.
 */
package com.i2e1.swapp.services;

import android.os.Bundle;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.i2e1.swapp.R;
import com.i2e1.swapp.activities.GhostActivity;
import com.i2e1.swapp.model.NotificationConfig;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.NotificationHelper;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            //  Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                // Copies every data pair as a string extra; the same Bundle goes either to
                // CleverTap or into the notification's extras.
                Bundle bundle = new Bundle();
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
                if (CleverTapAPI.getNotificationInfo(bundle).fromCleverTap) {
                    // the CleverTap SDK handles its own messages
                    Logger.logTagged("fromCleverTap", "Message data payload1: " + bundle);
                    CleverTapAPI.createNotification(getApplicationContext(), bundle);
                } else {
                    // message is not from CleverTap
                    remoteMessage.getData();
                    Logger.logTagged("Notification", "Message data payload1: " + remoteMessage.getData());
                    // A data message that is not from CleverTap and has no notification body is
                    // logged but shows nothing.
                    if (remoteMessage.getNotification() != null) {
                        if (remoteMessage.getNotification().getBody() != null) {
                            showNotification(remoteMessage.getNotification().getBody(), bundle);
                        }
                    }
                }
            } else if (remoteMessage.getNotification() != null
                    && remoteMessage.getNotification().getBody() != null) {
                showNotification(remoteMessage.getNotification().getBody(), null);
            }
        } catch (Throwable t) {
            Logger.logTagged("MYFCMLIST", "Error parsing FCM message" + t);
        }
    }

    private void showNotification(String message, Bundle bundle) {
        // Every notification uses the app name as its channel name, auto-cancels on tap, plays
        // sound and opens GhostActivity. Extras are set only when a bundle is given.
        NotificationConfig config = new NotificationConfig(this);
        config.setChannelName(getString(R.string.app_name));
        config.setContentText(message);
        config.setAutoCancel(true);
        config.setTargetActivity(GhostActivity.class);
        config.setSoundEnabled(true);
        if (bundle != null) {
            config.setExtras(bundle);
        }
        NotificationHelper.showNotification(config);
    }
}
