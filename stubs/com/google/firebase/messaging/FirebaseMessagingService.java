/*
 * Stand-in for Firebase Cloud Messaging (not available here): the service the app extends to receive push
 * messages. No messages arrive here, so onMessageReceived is only called if something calls it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
