/*
 * Stand-in for the consent SDK's consent information (see ConsentForm).
 * isTaggedForUnderAgeOfConsent() tells whether the user is under the age of consent; that is never
 * known here, so it is false unless a test sets it.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static final ConsentInformation instance = new ConsentInformation();

    public boolean underAgeOfConsent = false;

    public static ConsentInformation getInstance(Context context) {
        return instance;
    }

    public boolean isTaggedForUnderAgeOfConsent() {
        return underAgeOfConsent;
    }
}
