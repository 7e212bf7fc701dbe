/*
 * Stand-in for the consent SDK's form listener (see ConsentForm): onConsentFormLoaded() when the
 * form has loaded, onConsentFormClosed(ConsentStatus) when the user has chosen, onConsentFormError()
 * on an error.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {

    public void onConsentFormLoaded() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus) {
    }

    public void onConsentFormError() {
    }
}
