/*
 * Counts started and resumed activities from application lifecycle callbacks to tell whether any
 * activity is in the foreground. Each resume adds one and each pause takes one away, so the count
 * is right only if the tracker is registered before any activity resumes.
 */
package com.i2e1.calredor.others;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks

{
    /**
     * startedCount is kept up to date, but isInForeground reads only resumedCount.
     */
    private int startedCount = 0;
    private int resumedCount = 0;

    public boolean isInForeground(){
        return resumedCount>0; //i.e. foreground if current application has at least one activity in resumed state (fully utilize by user)
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        resumedCount++;
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        resumedCount--;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}
