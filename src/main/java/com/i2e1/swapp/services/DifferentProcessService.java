/*
 * An IntentService whose handler parks its worker thread in a loop of 2-second sleeps, keeping the
 * service busy until onDestroy sets the stop flag and interrupts that thread. The static field
 * points at the live instance between onCreate and onDestroy.
 */
package com.i2e1.swapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

public class DifferentProcessService extends IntentService {

    private static DifferentProcessService runningInstance;
    private volatile boolean stopped = false;
    private Thread workerThread;

    public DifferentProcessService() {
        super("My IntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningInstance = this;
    }

    //This will be called each time startService is called
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        stopped = false;
        workerThread = Thread.currentThread();
        // An interrupt only ends the current sleep. The loop exits on the next check of the
        // volatile flag, which onDestroy sets before it interrupts.
        while (!stopped) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        runningInstance = null;
        stopped = true;
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }

}
