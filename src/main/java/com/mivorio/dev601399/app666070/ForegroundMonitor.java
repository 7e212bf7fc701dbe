package com.mivorio.dev601399.app666070;

import android.content.Context;

/**
 * Knows whether any of the app's activities is visible.
 */
final class ForegroundMonitor {

    private static boolean inForeground;

    private ForegroundMonitor() {
    }

    static void onForeground() {
        inForeground = true;
    }

    static void onBackground(Context context) {
        inForeground = false;
    }

    static boolean isInForeground() {
        return inForeground;
    }
}
