/*
 * Stand-in for Fabric (not available here): a kit that Fabric.with starts, such as Crashlytics.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
