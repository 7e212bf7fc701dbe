package com.mivorio.dev601399.app666070;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in the app's own screens or in other apps.
 */
final class IntentHelper {

    /** Extra naming the page of a web screen's asset folder to load, e.g. "/index.html". */
    static final String NAVIGATION_PAGE = "com.mivorio.dev601399.app666070.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens the URL in the app that views it; throws ActivityNotFoundException when there is none.
     */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The intent for an sms link: an smsto: link writes a message to its number (SENDTO), an sms:
     * link is viewed by the messaging app.
     */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the screen an app link names (mivorio://Website411843); the link's path, if any, is
     * the page that screen loads. False when the app has no such screen.
     */
    static boolean openUri(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        if (uri.getPath() != null && !uri.getPath().isEmpty()) {
            intent.putExtra(NAVIGATION_PAGE, uri.getPath());
        }
        if (uri.getHost() == null || intent.resolveActivityInfo(activity.getPackageManager(), 0) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
