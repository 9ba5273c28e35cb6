/*
 * Handles a refreshed Firebase instance-ID token. It saves the token in user preferences, pushes
 * it to analytics as the profile id, and, when the phone is verified, sends it to the server.
 */
package com.i2e1.swapp.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.Logger;
import com.i2e1.swapp.util.UserPrefs;
import com.i2e1.swapp.util.WebRequestUtils;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.logTagged("FCM ID:","Refreshed token: " + refreshedToken);

        UserPrefs userPrefs = UserPrefs.getInstance(AppController.getInstance());
        // The token is stored before the try block, so a failure in analytics or in the upload
        // still leaves the new token saved.
        userPrefs.setFcmId(refreshedToken);

        try {
            AnalyticsTracker.getInstance(this).pushProfileId(refreshedToken);

            // Unverified users get no server update here; the token remains saved locally.
            if (userPrefs.isPhoneVerified()) {
                WebRequestUtils.updateFcmId(this, refreshedToken);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

}
