package com.i2e1.swapp.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.calredor.wifi.WifiClient;
import com.calredor.wifi.WifiUtils;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.i2e1.calredor.others.LocalDatabaseUtils;
import com.i2e1.calredor.support.PreferenceStore;
import com.i2e1.swapp.activities.SplashActivity;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.services.SyncJobService;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    public static void showToast(final Context context, final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Colour of a resource; a null context falls back to the application context.
     */
    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context != null ? context : AppController.getInstance(), colorRes);
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Splits a byte count into a value and a unit, e.g. 1572864 -> {"1.5", "MB"}.
     */
    public static String[] formatDataSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = Math.max(0, bytes);
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new String[]{new DecimalFormat("0.#").format(value), units[unit]};
    }

    /**
     * Formats milliseconds: style 101 gives "2h 05m", style 102 gives a clock "02:05:09".
     */
    public static String formatElapsedTime(long millis, int style) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (style == 101) {
            return String.format(Locale.US, "%dh %02dm", hours, minutes);
        }
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Formats milliseconds: type 1 gives words ("1 hr 30 min", "45 min"), type 2 gives a countdown
     * or running clock ("0:16", "1:02:03").
     */
    public static String formatDuration(long millis, int type) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (type == 1) {
            if (hours > 0) {
                return minutes > 0 ? hours + " hr " + minutes + " min" : hours + " hr";
            }
            return minutes + " min";
        }
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public static void hideKeyboardFromWindow(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View target = view != null ? view : activity.getWindow().getDecorView();
        if (imm != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    public static int getDeviceDensityDpi() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    /**
     * Density bucket name of the screen: "ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi" or "xxxhdpi".
     */
    public static String getScreenDensityBucket(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) return "ldpi";
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
        if (dpi <= DisplayMetrics.DENSITY_HIGH) return "hdpi";
        if (dpi <= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
        if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
        return "xxxhdpi";
    }

    /**
     * Parses a date; null when the text does not match the pattern.
     */
    public static Date parseDate(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static long getMinutesBetween(Date start, Date end) {
        return (end.getTime() - start.getTime()) / 60000;
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String getCurrentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Distance in metres.
     */
    public static float distanceBetween(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        float[] results = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        return results[0];
    }

    /**
     * The BSSID of a network in the last scan that has this BSSID, or else this SSID; null if none.
     */
    public static String findMatchingBssid(String bssid, String ssid) {
        ArrayList<ScanResult> scanResults = WifiClient.getInstance(AppController.getInstance()).getScanResults();
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                if (bssid != null && bssid.equalsIgnoreCase(scanResult.BSSID)) {
                    return scanResult.BSSID;
                }
            }
            for (ScanResult scanResult : scanResults) {
                if (ssid != null && ssid.equals(scanResult.SSID)) {
                    return scanResult.BSSID;
                }
            }
        }
        return null;
    }

    /**
     * True if the Wi-Fi in use has this BSSID or this SSID.
     */
    public static boolean isConnectedToBssid(String bssid, String ssid) {
        String connectedBssid = WifiUtils.getConnectedBssid(AppController.getInstance());
        if (connectedBssid != null && connectedBssid.equalsIgnoreCase(bssid)) {
            return true;
        }
        String connectedSsid = WifiUtils.getConnectedSsid(AppController.getInstance());
        return connectedSsid != null && ssid != null
                && (connectedSsid.equals(ssid) || connectedSsid.equals("\"" + ssid + "\""));
    }

    public static boolean isValidPhoneNumber(String phone) {
        return !TextUtils.isEmpty(phone) && Patterns.PHONE.matcher(phone.trim()).matches();
    }

    public static boolean isAlphabeticName(String name) {
        return name != null && name.matches("[a-zA-Z][a-zA-Z .]*");
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isFourDigitCode(String code) {
        return code != null && code.matches("\\d{4}");
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            showToast(context, "No app found to open " + url);
        }
    }

    /** Hands a link to an outside app; a link that no installed app opens is logged. */
    public static void openExternal(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logTagged("fatal", "No app to open : " + intent.getData());
        }
    }

    public static void openWebsite(Context context, String url) {
        openUrl(context, url);
    }

    public static void openFacebook(Context context, String url) {
        openUrl(context, url);
    }

    public static void openInstagram(Context context, String url) {
        openUrl(context, url);
    }

    public static void openTwitter(Context context, String url) {
        openUrl(context, url);
    }

    public static void openWhatsApp(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        openUrl(context, "https://api.whatsapp.com/send?phone=" + number.replaceAll("[^0-9]", ""));
    }

    public static void openMapsDirections(Context context, double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        openUrl(context, "https://maps.google.com/maps?saddr=" + fromLatitude + "," + fromLongitude
                + "&daddr=" + toLatitude + "," + toLongitude);
    }

    /**
     * Forgets the signed-in user (preferences and local tables) and opens the login flow.
     */
    public static void logout(Activity activity) {
        UserPrefs.getInstance(activity).clear();
        PreferenceStore.getInstance(activity).clearUserPreferences();
        LocalDatabaseUtils.getInstance(activity).clearAllTables();
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.putExtra("EXTRA_OPEN_LOGIN", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Schedules the periodic upload of the stored user events (SyncJobService).
     */
    public static void scheduleJobs(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job job = dispatcher.newJobBuilder()
                .setService(SyncJobService.class)
                .setTag("SyncJobService")
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(1800, 3600))
                .build();
        dispatcher.schedule(job);
    }
}
