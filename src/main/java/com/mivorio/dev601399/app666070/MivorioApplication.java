/*
 * Application class that installs MultiDex, keeps static handles to resources and the application
 * context, runs app setup, and requests ad consent at start. It also counts started activities so
 * a static listener hears only the change from no visible activity to some and back. The nested
 * ConsentListener shows the loaded consent dialog full screen. It records whether personalized ads
 * were allowed and then tells MivorioActivity that consent is settled.
 */
package com.mivorio.dev601399.app666070;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class MivorioApplication extends AirBopApplication {

    @SuppressWarnings("unused")
    private final String nullText = "null";

    private static Resources resources;
    /**
     * Null until onCreate runs, so getAppContext returns null before that.
     */
    private static Context appContext;
    /**
     * Static, so one listener at a time gets every foreground change; it is read on each start and
     * stop.
     */
    public static ForegroundListener foregroundListener;
    public static Context getAppContext() { return appContext; }
    ConsentForm consentForm;
    /**
     * Written only by ConsentListener; false until a form closes with PERSONALIZED.
     */
    boolean personalizedAds;

    /**
     * Interface to notify background/foreground status.
     */
    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // during startup.
        android.support.multidex.MultiDex.install(this);
    }

    //region Track foreground/background status

    public int startedCount = 0;

    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override
            public void onActivityStarted(Activity activity) {
                // Only the step from 0 to 1 reports foreground. When one activity replaces
                // another, the new one starts before the old one stops, so the count goes 1, 2, 1
                // and no event fires.
                startedCount++;
                if (startedCount == 1 && MivorioApplication.foregroundListener != null) {
                    // App became visible
                    MivorioApplication.foregroundListener.onForegroundChanged(true);
                }
            }
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                if (startedCount == 0 && MivorioApplication.foregroundListener != null) {
                    // App became invisible
                    MivorioApplication.foregroundListener.onForegroundChanged(false);
                }
            }
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
        });

        // These statics are set after the callbacks are registered, so code in the callbacks must
        // not assume them during this call.
        resources = getResources();
        appContext = getApplicationContext();

        AppInitializer.initialize();

        AdManager.requestConsent(this);
    }

    //endregion

    static void notifyForeground(boolean foreground) {
        if (foreground) {
            ForegroundMonitor.onForeground();
            return;
        }
        // Background handling gets the stored application context, which is null if this runs
        // before onCreate.
        ForegroundMonitor.onBackground(appContext);
    }

    /**
     * Keeps the application so results land in its fields; application.consentForm must be
     * assigned before onConsentFormLoaded runs.
     */
    static final class ConsentListener extends ConsentFormListener {
        final MivorioApplication application;

        ConsentListener(MivorioApplication application) {
            super();
            this.application = application;
        }

        @Override
        public final void onConsentFormLoaded() {
            ConsentForm consentForm = application.consentForm;
            // The dialog is not shown if the form never loaded or if the user is tagged as under the
            // age of consent. Both cases go to the listener's onConsentFormError() instead.
            if (consentForm.loadState != ConsentForm.LoadState.LOADED) {
                consentForm.listener.onConsentFormError();
            } else if (ConsentInformation.getInstance(consentForm.context).isTaggedForUnderAgeOfConsent()) {
                consentForm.listener.onConsentFormError();
            } else {
                // The dialog window fills the screen over a transparent background, so only the
                // form's own content is drawn.
                consentForm.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                consentForm.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                consentForm.dialog.setOnShowListener(new ConsentForm$3(consentForm));
                consentForm.dialog.show();
                // If show() did not leave the dialog visible, the error path still settles
                // consent.
                if (!consentForm.dialog.isShowing()) {
                    consentForm.listener.onConsentFormError();
                }
            }
        }

        @Override
        public final void onConsentFormClosed(ConsentStatus consentStatus) {
            // Only PERSONALIZED turns this on. Every other status leaves it false, and so does an error.
            application.personalizedAds = consentStatus.equals(ConsentStatus.PERSONALIZED);
            MivorioActivity.onAdConsentResolved(application);
        }

        @Override
        public final void onConsentFormError() {
            // An error counts as no consent for personalized ads, and the activity is still
            // notified so it does not wait forever.
            application.personalizedAds = false;
            MivorioActivity.onAdConsentResolved(application);
        }
    }
}
