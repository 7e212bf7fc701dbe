/*
 * Checks under Robolectric that ForegroundMonitor reports the foreground from the first started
 * activity until the last one stops. It also checks that MivorioApplication hooks its consent form
 * to MivorioApplication.ConsentListener, and that ads stay non-personalised unless that listener
 * gets PERSONALIZED. The consent tests read the application's consentForm and call its listener
 * directly, and the static ConsentForm.formAvailable flag that one test sets is put back after
 * each test.
 */
package com.mivorio.dev601399.app666070;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void resetConsentStandIn() {
        // The flag is static, so it outlives the test that set it; it is reset so that the
        // not-loaded case sees a form that cannot load.
        ConsentForm.formAvailable = false;
    }

    @Test
    public void foregroundFollowsTheFirstStartedAndLastStoppedActivity() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ForegroundMonitor.isInForeground());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The second activity is still started, so stopping the first must not report the
        // background; only stopping the last started one does.
        first.pause().stop();
        assertTrue(ForegroundMonitor.isInForeground());
        second.pause().stop();
        assertFalse(ForegroundMonitor.isInForeground());
    }

    @Test
    public void consentFormThatDoesNotLoadLeavesAdsNonPersonalised() {
        MivorioApplication application = (MivorioApplication) org.robolectric.RuntimeEnvironment.getApplication();
        ConsentForm form = application.consentForm;
        assertTrue(form.listener instanceof MivorioApplication.ConsentListener);
        assertSame(ConsentForm.LoadState.NOT_READY, form.loadState);
        assertFalse(form.dialog.isShowing());
        assertFalse(application.personalizedAds);
    }

    @Test
    public void loadedConsentFormIsShownAndOnlyPersonalizedTurnsAdsOn() {
        MivorioApplication application = (MivorioApplication) org.robolectric.RuntimeEnvironment.getApplication();
        // With the flag on, requestConsent is expected to load the form and show its dialog.
        ConsentForm.formAvailable = true;
        AdManager.requestConsent(application);
        assertTrue(application.consentForm.dialog.isShowing());

        application.consentForm.listener.onConsentFormClosed(ConsentStatus.PERSONALIZED);
        assertTrue(application.personalizedAds);
        application.consentForm.listener.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED);
        assertFalse(application.personalizedAds);
        // A PERSONALIZED close followed by an error must end non-personalised, so an error undoes
        // consent given earlier.
        application.consentForm.listener.onConsentFormClosed(ConsentStatus.PERSONALIZED);
        application.consentForm.listener.onConsentFormError();
        assertFalse(application.personalizedAds);
    }
}
