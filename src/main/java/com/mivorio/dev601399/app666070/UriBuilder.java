package com.mivorio.dev601399.app666070;

import android.net.Uri;

/**
 * Builds the Uris that the screens put in the intents they start for links.
 */
final class UriBuilder {

    private UriBuilder() {
    }

    /**
     * The tel: Uri that dials the number.
     */
    static Uri build(String phoneNumber, int code) {
        return Uri.fromParts("tel", phoneNumber, null);
    }

    /**
     * The Uri the intent for the link needs: the link itself.
     */
    static Uri build(Uri uri, int code) {
        return uri;
    }

    /**
     * The link as another app expects it, its scheme in lower case.
     */
    static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }
}
