/*
 * Copies the device log into the private file log.txt. onCreate opens the writer. onHandleIntent
 * runs the logcat command and writes each line until reading is cleared or the stream ends, then
 * closes the writer. Start and stop events are posted to the default EventBus around the capture,
 * and onDestroy clears the flag and interrupts the worker thread to end the loop.
 */
package com.i2e1.swapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.i2e1.swapp.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.greenrobot.eventbus.EventBus;

public class ReadLogcatService extends IntentService {

    private static ReadLogcatService runningInstance;
    private volatile boolean reading;
    private Thread workerThread;
    private OutputStreamWriter logWriter;

    public ReadLogcatService() {
        super("My IntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningInstance = this;
        Logger.logTagged("ReadLogcatService", "Service onCreate");

        try {
            // MODE_PRIVATE replaces any earlier log.txt, so each creation of the service starts a
            // fresh file.
            logWriter = new OutputStreamWriter(openFileOutput("log.txt", MODE_PRIVATE));
        } catch (IOException e) {
            Logger.logTagged("Exception", "File write failed: " + e.toString());
        }
    }

    //This will be called each time startService is called
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        workerThread = Thread.currentThread();
        Logger.logTagged("ReadLogcatService", "Service onHandleIntent");
        Process process = null;
        try {
            // The start event is posted before the process starts, so listeners hear of the start
            // even if exec then fails. The stop event at the end is posted after both the normal
            // path and a caught exception.
            EventBus.getDefault().post(new LogcatStartedEvent());
            String cmd = "logcat";
            reading = true;
            process = Runtime.getRuntime().exec(cmd);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;

            try {
                // Skips what the stream reports as already available, to begin near the newest
                // output. Any failure is ignored and reading starts from the beginning of the
                // stream.
                bufferedReader.skip(process.getInputStream().available());
            } catch (Exception e) {

            }

            // The flag is checked only between lines, so a stop request takes effect once the next
            // line arrives or the stream ends.
            while (reading && (line = bufferedReader.readLine()) != null) {
                logWriter.write(line + "\n");
            }

            bufferedReader.close();
        } catch (Exception e) {
            Logger.logTagged("ReadLogcatService", "Service onHandleIntent exception : " + e.getMessage());
        } finally {
            if (process != null) {
                // Destroying the process ends the logcat command, which would otherwise keep
                // running.
                process.destroy();
            }
        }
        reading = false;
        Logger.logTagged("ReadLogcatService", "Service onHandleIntent finished");
        if (logWriter != null) {
            try {
                // Closing flushes the buffered lines into log.txt.
                logWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        EventBus.getDefault().post(new LogcatStoppedEvent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        runningInstance = null;
        reading = false;
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }

    public static class LogcatStartedEvent {

    }

    public static class LogcatStoppedEvent {

    }
}
