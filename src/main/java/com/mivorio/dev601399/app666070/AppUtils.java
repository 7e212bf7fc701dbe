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

    /**
     * The app's name, from the string resource id that getAppNameId gave; the label the package
     * manager shows when there is none (0, or -1 before it was read).
     */
    static String getAppName(Context context, int appNameId) {
        return appNameId > 0 ? context.getString(appNameId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
