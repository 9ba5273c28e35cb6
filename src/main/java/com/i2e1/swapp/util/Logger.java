package com.i2e1.swapp.util;

public class Logger {

    // Logging is disabled; both methods do nothing.
    public static void logTagged(String tag, String text) {
    }

    public static void logInfo(String text) {
    }
}
