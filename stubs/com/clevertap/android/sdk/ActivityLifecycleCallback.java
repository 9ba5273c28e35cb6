/*
 * Stand-in for CleverTap 3.x (not available here): register() would have CleverTap follow the app's activities;
 * the stand-in tracks nothing.
 */
package com.clevertap.android.sdk;

import android.app.Application;

public class ActivityLifecycleCallback {

    public static synchronized void register(Application application) {
    }
}
