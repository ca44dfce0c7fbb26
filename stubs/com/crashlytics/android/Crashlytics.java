/*
 * Stand-in for Crashlytics (com.crashlytics.android, not served by any registry): the crash
 * reports go to the Android log instead.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Writes the exceptions the app reports to the Android log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
