/*
 * Lazily created singleton that registers the app's notification channels and one channel group
 * with the system. This happens only on Android O and later; earlier versions skip registration
 * entirely. getValidChannelId maps any channel id outside the three channel_id_ names to
 * channel_id_linq.
 */
package com.i2e1.calredor.support;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannels {
    private static NotificationChannels instance = null;
    private Context appContext = null;

    private NotificationChannels() {
    }

    /**
     * The context from the first call is kept for the singleton's lifetime, and contexts passed on
     * later calls are ignored.
     */
    public static NotificationChannels getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationChannels();
            instance.appContext = context;
        }

        return instance;
    }

    public void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager nothing can be registered, so the method returns quietly.
        if (notificationManager == null) {
            return;
        }

        // NotificationChannel exists only from API 26, so older releases create no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each id also serves as its channel's user-visible name.
            NotificationChannel channel1 = new NotificationChannel("channel_id_wifi", "channel_id_wifi",  NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel1);

            NotificationChannel channel2 = new NotificationChannel("channel_id_hotspot", "channel_id_hotspot", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel2);

            NotificationChannel channel3 = new NotificationChannel("channel_id_linq", "channel_id_linq", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel3);

            // the channels that HotspotService, WifiClient and AppController post to by these names
            notificationManager.createNotificationChannel(new NotificationChannel("Hotspot", "Hotspot", NotificationManager.IMPORTANCE_LOW));
            // CaptivePortal uses default importance and NewConnection uses high importance, so
            // both can make sound, and NewConnection can also appear as a heads-up notification.
            // The other channels are low importance and stay silent.
            notificationManager.createNotificationChannel(new NotificationChannel("CaptivePortal", "CaptivePortal", NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel("NewConnection", "NewConnection", NotificationManager.IMPORTANCE_HIGH));

            // The group is created, but none of the channels above is assigned to it.
            NotificationChannelGroup channelGroup = new NotificationChannelGroup("Background", "Background");
            notificationManager.createNotificationChannelGroup(channelGroup);
        }
    }

    /**
     * Only the three channel_id_ ids pass through unchanged. Anything else becomes
     * channel_id_linq, including null and the Hotspot, CaptivePortal and NewConnection ids; for
     * example, "Hotspot" maps to "channel_id_linq".
     */
    public static String getValidChannelId(String channelId) {
        if ("channel_id_linq".equals(channelId)) {
            return channelId;
        }

        if ("channel_id_wifi".equals(channelId)) {
            return channelId;
        }

        if ("channel_id_hotspot".equals(channelId)) {
            return channelId;
        }

        return "channel_id_linq";
    }

}
