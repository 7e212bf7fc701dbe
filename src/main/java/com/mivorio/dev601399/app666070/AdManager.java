package com.mivorio.dev601399.app666070;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;

import java.lang.ref.WeakReference;

/**
 * Ad consent and ad loading.
 */
final class AdManager {

    /**
     * The banner loaded last, which resume() resumes.
     */
    private static WeakReference<AdBanner> lastBanner;

    private AdManager() {
    }

    /**
     * Builds the consent form with the application's listener, keeps it in the application and
     * loads it; the listener shows the form and records the user's choice.
     */
    static void requestConsent(MivorioApplication application) {
        application.consentForm = new ConsentForm(application, new MivorioApplication.ConsentListener(application));
        application.consentForm.load();
    }

    /**
     * Loads a content banner into the layout.
     */
    static void loadAd(Context context, LinearLayout layout) {
        loadAd(context, layout, AdSize.Placement.CONTENT);
    }

    /**
     * Replaces what the layout shows with a new banner for the placement, personalised only when
     * the user consented to it. A screen without the layout shows no banner.
     */
    static void loadAd(Context context, LinearLayout layout, AdSize.Placement placement) {
        if (layout == null) {
            return;
        }
        AdBanner banner = new AdBanner(context, placement);
        layout.removeAllViews();
        layout.addView(banner);
        Context appContext = context.getApplicationContext();
        banner.load(appContext instanceof MivorioApplication
                && ((MivorioApplication) appContext).personalizedAds);
        lastBanner = new WeakReference<>(banner);
    }

    /**
     * Resumes the banner loaded last, when it is still there.
     */
    static void resume() {
        AdBanner banner = lastBanner != null ? lastBanner.get() : null;
        if (banner != null) {
            banner.resume();
        }
    }
}
