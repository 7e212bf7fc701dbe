package com.mivorio.dev601399.app666070;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks that need no context of their own.
 */
final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the device has a connected network.
     */
    @SuppressWarnings("deprecation")
    static boolean isNetworkAvailable() {
        Context context = MivorioApplication.getAppContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
