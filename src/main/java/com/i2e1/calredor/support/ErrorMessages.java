/*
 * Maps internal error code strings to localized user messages drawn from app resources, and
 * defines the permission sets needed for Wi-Fi and location work. getErrorMessage tests the codes
 * in a fixed order using exact string equality. It returns the first matching resource string and
 * falls back to a generic unknown-error string when nothing matches.
 */
package com.i2e1.calredor.support;

import android.Manifest;
import android.content.Context;

import com.i2e1.swapp.R;

public class ErrorMessages {
    private static final String TAG = ErrorMessages.class.getName();

    /**
     * A superset of LOCATION_PERMISSIONS: both location permissions plus the Wi-Fi state,
     * network-change and settings-write permissions.
     */
    public static final String[] WIFI_PERMISSIONS = {
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.WRITE_SETTINGS,
    };

    /**
     * Just the two location permissions, which WIFI_PERMISSIONS also contains.
     */
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * internalError must be non-null, because equals is called on it, so a null argument throws
     * NullPointerException. Matching is exact and case-sensitive, so an unknown code or one with
     * different casing falls through to the unknown-error message.
     */
    public static String getErrorMessage(Context context, String internalError) {
        if (internalError.equals("com.i2e1.iconnect.ERROR_ENABLING_WIFI")) {
            return context.getString(R.string.error_message_enabling_wifi);
        }
        // A scan timeout shares the no-open-networks text, so the user sees the same message
        // whether the scan found nothing or never finished.
        if (internalError.equals("com.i2e1.iconnect.ERROR_NO_OPEN_NETWORKS") ||
                internalError.equals("com.i2e1.iconnect.ERROR_WIFI_SCAN_TIMEOUT")) {
            return context.getString(R.string.error_message_no_open_networks);
        }
        if (internalError.equals("com.i2e1.iconnect.ERROR_WIFI_CONNECT_TIMEOUT")) {
            return context.getString(R.string.error_message_wifi_connect_timeout);
        }
        if (internalError.equals("com.i2e1.iconnect.ERROR_NOT_I2E1_NETWORK")) {
            return context.getString(R.string.error_message_not_i2e1_network);
        }
        if (internalError.equals("com.i2e1.iconnect.ERROR_NO_I2E1_NETWORKS")) {
            return context.getString(R.string.error_message_no_i2e1_networks);
        }
        if (internalError.equals("com.i2e1.iconnect.ERROR_OTP_TIMEOUT")) {
            return context.getString(R.string.error_message_otp_timeout);
        }
        // The server-fault and unauthorized codes map to OTP-specific message strings, not to
        // generic ones.
        if (internalError.equals("com.i2e1.iconnect.ERROR_SERVER_FAULT")) {
            return context.getString(R.string.error_message_otp_server_fault);
        }
        if (internalError.equals("com.i2e1.iconnect.ERROR_USER_UNAUTHORIZED")) {
            return context.getString(R.string.error_message_otp_user_unauthorized);
        }
        if (internalError.equals("com.i2e1.iconnect.ERROR_WIFI_SCAN_CANCELED")) {
            return context.getString(R.string.error_message_wifi_scan_canceled);
        }

        return context.getString(R.string.error_message_unknown);
    }
}
