package com.i2e1.swapp.services;

import com.firebase.jobdispatcher.q;
import com.firebase.jobdispatcher.r;
import com.i2e1.swapp.util.Logger;

public class MyJobService extends r {

    @Override
    public boolean a(q job) {
        Logger.logTagged("MyJobService", "onStart job " + job.g());
        boolean needsReschedule = false;
        b(job, needsReschedule);
        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean b(q job) {
        Logger.logTagged("MyJobService", "onStopJob job : " + job.g());
        return false; // Answers the question: "Should this job be retried?"
    }
}
