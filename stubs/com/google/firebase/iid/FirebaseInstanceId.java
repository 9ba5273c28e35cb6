/*
 * Stand-in for Firebase Instance ID (not available here): no Firebase server issues a token here, so there is
 * never a token (getToken returns null, as before one has been issued).
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    public String getToken() {
        return null;
    }
}
