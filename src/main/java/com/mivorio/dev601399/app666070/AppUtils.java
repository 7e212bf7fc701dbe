package com.mivorio.dev601399.app666070;

import android.content.Context;

/**
 * Facts about the app.
 */
final class AppUtils {

    private AppUtils() {
    }

    /**
     * The string resource id of the app's name (the manifest's label).
     */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
