/*
 * Stand-in for Firebase Instance ID (not available here): the service the app extends to hear of a new token.
 * The stand-in's token never changes, so onTokenRefresh is only called if something calls it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
