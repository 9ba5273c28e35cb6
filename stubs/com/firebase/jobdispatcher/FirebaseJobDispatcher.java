/*
 * Stand-in for firebase-jobdispatcher (not available here): schedule() records the job by its tag (a job with
 * the same tag replaces the earlier one) and logs it. There is no scheduler whose time comes, so a recorded job
 * runs when run(context, tag) is called: as the real dispatcher does, it starts the job's JobService with
 * ACTION_EXECUTE, and the service calls onStartJob.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseJobDispatcher {

    private static final int SCHEDULE_RESULT_SUCCESS = 0;
    private static final Map<String, Job> scheduledJobs = new LinkedHashMap<>();

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        synchronized (scheduledJobs) {
            scheduledJobs.put(job.getTag(), job);
        }
        Log.d("FirebaseJobDispatcher", "recorded job " + job.getTag() + " (runs on run(context, tag): no scheduler here)");
        return SCHEDULE_RESULT_SUCCESS;
    }

    /** Runs the job recorded under tag now: starts its JobService with ACTION_EXECUTE. False when none is recorded. */
    public static boolean run(Context context, String tag) {
        Job job = recorded(tag);
        if (job == null) {
            return false;
        }
        context.startService(new Intent(context, job.getService()).setAction(JobService.ACTION_EXECUTE)
                .putExtra(JobService.EXTRA_TAG, tag));
        return true;
    }

    static Job recorded(String tag) {
        synchronized (scheduledJobs) {
            return scheduledJobs.get(tag);
        }
    }
}
