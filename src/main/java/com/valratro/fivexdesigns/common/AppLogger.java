package com.valratro.fivexdesigns.common;

import android.util.Log;

/**
 * The app's log: every screen writes its debug lines, warnings and caught exceptions here.
 */
public final class AppLogger {

    private static final String TAG = "SunsetPhotoEditor";

    private AppLogger() {
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
