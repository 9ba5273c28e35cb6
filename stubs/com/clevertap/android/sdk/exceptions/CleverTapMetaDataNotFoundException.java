/*
 * Stand-in for CleverTap 3.x (not available here): thrown by CleverTapAPI.getInstance when the account details
 * are missing (the stand-in needs none, so it never throws it).
 */
package com.clevertap.android.sdk.exceptions;

public class CleverTapMetaDataNotFoundException extends Exception {
}
