package com.mivorio.dev601399.app666070;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Tells which links the screens handle themselves and gives their text for messages.
 */
final class UrlChecker {

    /** Scheme of the app's own links; the host names the screen, e.g. mivorio://Audio361933. */
    static final String APP_SCHEME = "mivorio";

    private UrlChecker() {
    }

    /**
     * True for the app's own links, which IntentHelper.openUri opens.
     */
    static boolean isExternalLink(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    /**
     * True for the app's own asset pages, which stay in the WebView.
     */
    static boolean isInAppUrl(Uri uri) {
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null
                && uri.getPath().startsWith("/android_asset/");
    }

    /**
     * The number of a tel: link, decoded.
     */
    static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /**
     * The link's host (for the app's own links, the screen's name), or the whole link when it
     * has none.
     */
    static String getDisplayName(Uri uri) {
        return uri.getHost() != null ? uri.getHost() : uri.toString();
    }

    /**
     * The display name decoded and trimmed for a message.
     */
    static String formatForDisplay(String displayName) {
        return Uri.decode(displayName).trim();
    }
}
