package com.mivorio.dev601399.app666070;

import com.google.ads.consent.ConsentForm;

/**
 * Ad consent and ad loading.
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * Builds the consent form with the application's listener, keeps it in the application and
     * loads it; the listener shows the form and records the user's choice.
     */
    static void a(MivorioApplication application) {
        application.consentForm = new ConsentForm(application, new MivorioApplication$1(application));
        application.consentForm.load();
    }
}
