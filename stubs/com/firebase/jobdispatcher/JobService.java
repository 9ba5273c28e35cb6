/*
 * Stand-in for firebase-jobdispatcher (not available here): the service a scheduled job runs in. Started with
 * ACTION_EXECUTE and the job's tag (FirebaseJobDispatcher.run), it calls onStartJob with that recorded job;
 * jobFinished only logs.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class JobService extends Service {

    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        Log.d("JobService", "job finished: " + job.getTag() + " needsReschedule=" + needsReschedule);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            Job job = FirebaseJobDispatcher.recorded(intent.getStringExtra(EXTRA_TAG));
            if (job != null) {
                Log.d("JobService", "job started: " + job.getTag() + " still working=" + onStartJob(job));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
