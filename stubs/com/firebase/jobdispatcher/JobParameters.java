/*
 * Stand-in for firebase-jobdispatcher (not available here): what a JobService is told about the job it runs.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
