/*
 * Handles alarm broadcasts by an integer action id read from an intent extra. Id 10 triggers a
 * Wi-Fi data report and id 12 cancels notification 1001. Any other id, including the default 0
 * when the extra is missing, does nothing.
 */
package com.i2e1.swapp.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.NotificationHelper;
import com.i2e1.swapp.util.WifiScanReporter;

import java.util.Calendar;

public class  AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.logInfo("AlarmReceiver : onReceive");
        int actionId = intent.getIntExtra("AlarmReceiver.EXTRA_ACTION", 0);
        if (actionId == 10) {
            Logger.logInfo("ACTION_HANDLE_LOCATION_SERVICE:::");
            WifiScanReporter.reportWifiData(context);
        } else if (actionId == 12) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.
                    NOTIFICATION_SERVICE);
            // A null manager skips all cancelling.
            if (null != notificationManager) {
                // getActiveNotifications needs API 23 (M). Below that level, or when the returned
                // array is null, the notification is cancelled without any age check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // cancels notification 1001 unless it was posted within the last 4800 ms
                    StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                    if (notifications != null) {
                        boolean found = false;
                        for (StatusBarNotification currentNotification : notifications) {
                            if (currentNotification.getId() == 1001) {
                                found = true;

                                // Example: posted at 10,000 ms and checked at 16,000 ms gives a
                                // gap of 6,000, which is above 4800, so it is cancelled; checked
                                // at 13,000 ms the gap is 3,000 and it is kept.
                                long currentTime = Calendar.getInstance().getTimeInMillis();
                                long postedTime = currentNotification.getPostTime();
                                long timeGap = currentTime - postedTime;

                                if (timeGap > 4800L) {
                                    NotificationHelper.cancelNotification(1001, context);
                                }
                                // Stops at the first match, so only one entry with id 1001 is
                                // examined.
                                break;
                            }
                        }
                        // When no active entry has id 1001, cancel is still issued, so every path
                        // in this branch ends in a cancel except a recent match.
                        if (!found) {
                            NotificationHelper.cancelNotification(1001, context);
                        }
                    } else {
                        NotificationHelper.cancelNotification(1001, context);
                    }
                } else {
                    NotificationHelper.cancelNotification(1001, context);
                }
            }
        }
    }
}
