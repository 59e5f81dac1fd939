/*
 * Stand-in for the Crashlytics crash-report service, which is not served here: log() writes the
 * message to Android's log instead of sending it.
 */
package com.crashlytics.android;

public class Crashlytics {
    public static void log(String msg) {
        android.util.Log.w("Crashlytics", msg);
    }
}
