package com.mivorio.dev601399.app666070;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Consent form listener that writes the user's choice to the application's personalizedAds flag.
 */
final class MivorioApplication$1 extends ConsentFormListener {
    final MivorioApplication application;

    MivorioApplication$1(MivorioApplication application) {
        super();
        this.application = application;
    }

    @Override
    public final void a() {
        ConsentForm consentForm = application.consentForm;
        // The dialog is not shown if the form never loaded or if ConsentInformation reports b().
        // Both cases go to the listener's b() instead.
        if (consentForm.loadState != ConsentForm.LoadState.LOADED) {
            consentForm.listener.b();
        } else if (ConsentInformation.a(consentForm.context).b()) {
            consentForm.listener.b();
        } else {
            // -1 is MATCH_PARENT for both sides, and colour 0 makes the background transparent.
            consentForm.dialog.getWindow().setLayout(-1, -1);
            consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            consentForm.dialog.setOnShowListener(new ConsentForm$3(consentForm));
            consentForm.dialog.show();
            // If show() did not make the dialog visible, this is handled like an unloaded form.
            if (!consentForm.dialog.isShowing()) {
                consentForm.listener.b();
            }
        }
    }

    @Override
    public final void a(ConsentStatus consentStatus) {
        // Only PERSONALIZED turns this on. Every other status leaves it false, and so does b().
        application.personalizedAds = consentStatus.equals(ConsentStatus.PERSONALIZED) ? true : false;
        MivorioActivity.onAdConsentResolved(application);
    }

    @Override
    public final void b() {
        application.personalizedAds = false;
        MivorioActivity.onAdConsentResolved(application);
    }
}
