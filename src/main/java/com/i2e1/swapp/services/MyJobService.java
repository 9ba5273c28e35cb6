package com.i2e1.swapp.services;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.i2e1.swapp.util.Logger;

public class MyJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        Logger.logTagged("MyJobService", "onStart job " + job.getTag());
        boolean needsReschedule = false;
        jobFinished(job, needsReschedule);
        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        Logger.logTagged("MyJobService", "onStopJob job : " + job.getTag());
        return false; // Answers the question: "Should this job be retried?"
    }
}
