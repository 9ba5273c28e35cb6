package com.i2e1.swapp.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.i2e1.swapp.model.NotificationConfig;

public class NotificationHelper {

    /** int extra: the FeatureType code a notification opens. */
    public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    /** boolean extra: the "Wi-Fi nearby, tap to connect" notification. */
    public static final String IS_TAP_TO_CONNECT_NOTIFICATION = "IS_TAP_TO_CONNECT_NOTIFICATION";
    /** boolean extra: the activity was opened from one of the app's notifications. */
    public static final String EXTRA_IS_NOTIFICATION = "EXTRA_IS_NOTIFICATION";
    /** String extra: the text of that notification. */
    public static final String MESSAGE = "MESSAGE";

    /**
     * Shows the notification; tapping it opens the target activity with the config's extras plus
     * EXTRA_IS_NOTIFICATION and MESSAGE.
     */
    public static void showNotification(NotificationConfig config) {
        Context context = config.getContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, config.getChannelId())
                .setSmallIcon(config.getSmallIcon())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), config.getLargeIcon()))
                .setContentTitle(config.getChannelName())
                .setContentText(config.getContentText())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(config.getContentText()))
                .setAutoCancel(config.isAutoCancel());

        if (config.isSoundEnabled()) {
            builder.setSound(config.getSound());
        }
        if (config.isVibrationEnabled()) {
            builder.setVibrate(new long[]{0, 300});
        }

        if (config.getTargetActivity() != null) {
            Intent intent = new Intent(context, config.getTargetActivity());
            if (config.getExtras() != null) {
                intent.putExtras(config.getExtras());
            }
            intent.putExtra(EXTRA_IS_NOTIFICATION, true);
            intent.putExtra(MESSAGE, config.getContentText());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, config.getNotificationId(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(config.getNotificationId(), builder.build());
        }
    }

    public static void cancelNotification(int notificationId, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }
}
