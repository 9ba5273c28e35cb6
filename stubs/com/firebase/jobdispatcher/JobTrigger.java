/*
 * Stand-in for firebase-jobdispatcher (not available here): when a job may run, as a window of seconds from
 * now (made by Trigger.executionWindow).
 */
package com.firebase.jobdispatcher;

public final class JobTrigger {

    final int windowStart;
    final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
}
