/*
 * Stand-in for CleverTap 3.x (not available here): thrown by CleverTapAPI.getInstance when a permission the SDK
 * needs is missing (the stand-in needs none, so it never throws it).
 */
package com.clevertap.android.sdk.exceptions;

public class CleverTapPermissionsNotSatisfied extends Exception {
}
