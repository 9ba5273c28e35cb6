/*
 * Stand-in for firebase-jobdispatcher (not available here): the service a scheduled job runs in. The stand-in
 * dispatcher runs no jobs, so onStartJob/onStopJob are only called if something calls them; jobFinished only
 * logs.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        Log.d("JobService", "job finished: " + job.getTag() + " needsReschedule=" + needsReschedule);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
