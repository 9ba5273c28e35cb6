/*
 * IntentService whose start callbacks only defer to the base class and whose onHandleIntent is
 * empty, so each start queues a job that does nothing, after which the service stops itself.
 */
package com.i2e1.calredor.others;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

public class ForceCloseCleanUpService extends IntentService {

    public ForceCloseCleanUpService() {
        // The name passed to the base class names its worker thread.
        super("ForceCloseCleanUpService");

    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {

        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
