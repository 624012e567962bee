package com.valratro.fivexdesigns.common;

import android.app.Activity;

/**
 * Records which screen is in front.
 */
public final class LifecycleHelper {

    private LifecycleHelper() {
    }

    public static void onActivityResumed(Activity activity) {
        AppLogger.logDebug("Lifecycle", "resumed: " + activity.getClass().getSimpleName());
    }
}
