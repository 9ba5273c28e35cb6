/*
 * Stand-in for firebase-jobdispatcher (not available here): schedule() runs nothing; it records the job by its
 * tag (a job with the same tag replaces the earlier one) and logs it.
 */
package com.firebase.jobdispatcher;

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
        Log.d("FirebaseJobDispatcher", "recorded job " + job.getTag() + " (not run: no scheduler here)");
        return SCHEDULE_RESULT_SUCCESS;
    }
}
