/*
 * Stand-in for firebase-jobdispatcher (not available here): the driver a FirebaseJobDispatcher is made with;
 * the stand-in hands nothing to Google Play services.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver {

    public GooglePlayDriver(Context context) {
    }
}
