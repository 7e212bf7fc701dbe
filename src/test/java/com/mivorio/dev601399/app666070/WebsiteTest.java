/*
 * Robolectric tests that drive the app's web screens through their WebView client, menu and key
 * handlers, then read back what the shadows recorded: started intents, loaded URLs, toasts and
 * dialogs. Each test builds a screen with launch, then fetches its WebView and installed
 * WebViewClient so callbacks such as shouldOverrideUrlLoading or onReceivedError can be called
 * directly without loading real pages. Started intents are taken one at a time with
 * getNextStartedActivity, so a null afterwards shows that a call started nothing.
 */
package com.mivorio.dev601399.app666070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    /**
     * The launcher's asset entry page, expected as its first load and as the fallback when a
     * requested page is refused.
     */
    private static final String START_PAGE = "file:///android_asset/Website411842/index.html";

    /**
     * The intent may be null for a plain launch; setup() runs the activity through create, start,
     * resume and visible.
     */
    private static <T extends MivorioActivity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling the main looper runs work the screen posted during setup, so callers see a
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        // the page has room in the screen's own layout on Robolectric's display
        assertTrue(webView(activity).getMeasuredHeight() > 0);
        return activity;
    }

    private static WebView webView(MivorioActivity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(MivorioActivity activity) {
        // Reads the client back from the shadow, so tests call the same object the activity
        // installed.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void appLinkOpensTheNamedScreenWhoseUpLeadsBackToTheLauncher() {
        Website411842 launcher = launch(Website411842.class, null);
        // The launcher is expected to have no Up arrow.
        assertNull(((Toolbar) launcher.findViewById(R.id.toolbar)).getNavigationIcon());

        assertTrue(client(launcher).shouldOverrideUrlLoading(webView(launcher), "mivorio://Website411843"));
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Website411843.class.getName(), opened.getComponent().getClassName());

        // Launching with the captured intent shows that the intent alone is enough to build the
        // About screen.
        Website411843 about = launch(Website411843.class, opened);
        assertEquals("About", ((Toolbar) about.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("file:///android_asset/Website411843/index.html", shadowOf(webView(about)).getLastLoadedUrl());
        assertNotNull(((Toolbar) about.findViewById(R.id.toolbar)).getNavigationIcon());
        // Clicking android.R.id.home delivers Up; the expected result is an intent to the launcher
        // with FLAG_ACTIVITY_CLEAR_TOP and About finishing itself.
        shadowOf(about).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(about).getNextStartedActivity();
        assertEquals(Website411842.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(about.isFinishing());

        // A link to a screen the app does not have opens nothing and says so.
        assertTrue(client(launcher).shouldOverrideUrlLoading(webView(launcher), "mivorio://Audio000000"));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals("Could not open Audio000000", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksAreHandedToTheMatchingAppOrToastWhenThereIsNone() {
        // The tel: row expects ACTION_DIAL, sms: expects ACTION_VIEW and smsto: expects
        // ACTION_SENDTO, so each scheme has its own intent rule.
        String[][] routes = {
                // link, intent action, intent data, toast when no app handles it
                {"tel:5550100", Intent.ACTION_DIAL, "tel:5550100", "No app to dial this number"},
                {"sms:5550100", Intent.ACTION_VIEW, "sms:5550100", "No app found to open this link"},
                {"smsto:5550100", Intent.ACTION_SENDTO, "smsto:5550100", "No app found to open this link"},
                {"mailto:info@localhost", Intent.ACTION_VIEW, "mailto:info@localhost", "No email app is set up"},
                {"geo:0,0?q=park", Intent.ACTION_VIEW, "geo:0,0?q=park", "No app found to show this place on a map"},
                {"market://details?id=app", Intent.ACTION_VIEW, "market://details?id=app", "No app store found to open this link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "No app found to open this link"},
        };
        // Both screen classes run the same table, so the routing must hold for each of them.
        MivorioActivity[] screens = {launch(Website411842.class, null), launch(Website411843.class, null)};
        for (MivorioActivity screen : screens) {
            for (String[] route : routes) {
                assertTrue(route[0], client(screen).shouldOverrideUrlLoading(webView(screen), route[0]));
                // Each link starts exactly one intent; taking it here also clears it, so the next
                // row sees only its own.
                Intent started = shadowOf(screen).getNextStartedActivity();
                assertEquals(route[0], route[1], started.getAction());
                assertEquals(route[0], route[2], started.getDataString());
            }
            // A web page stays in the view.
            assertFalse(client(screen).shouldOverrideUrlLoading(webView(screen), "http://localhost/page.html"));
            assertNull(shadowOf(screen).getNextStartedActivity());
        }

        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, as in this test environment; the screens must catch it and show the
        // row's toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (MivorioActivity screen : screens) {
            for (String[] route : routes) {
                assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), route[0]));
                // Only the latest toast is readable, so each row is checked right after its own
                // call.
                assertEquals(route[0], route[3], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void navigationPageLoadsThatAssetPageAndWebsite411842RefusesParentPaths() {
        String extra = "com.mivorio.dev601399.app666070.NAVIGATION_PAGE";
        Website411842 page = launch(Website411842.class, new Intent().putExtra(extra, "/help/page.html"));
        assertEquals("file:///android_asset/Website411842/help/page.html", shadowOf(webView(page)).getLastLoadedUrl());
        Website411843 other = launch(Website411843.class, new Intent().putExtra(extra, "/help/page.html"));
        assertEquals("file:///android_asset/Website411843/help/page.html", shadowOf(webView(other)).getLastLoadedUrl());

        // Three ways out of the folder, a plain "..", a percent-encoded "%2E%2E" and backslash
        // separators, must each leave Website411842 on START_PAGE.
        for (String escape : new String[]{"/../Website411843/index.html", "/%2E%2E/x.html", "/a\\..\\..\\x.html"}) {
            Website411842 refused = launch(Website411842.class, new Intent().putExtra(extra, escape));
            assertEquals(escape, START_PAGE, shadowOf(webView(refused)).getLastLoadedUrl());
        }
    }

    @Test
    public void failedMainPageLoadShowsTheErrorDialogWhoseRetryLoadsThePageAgain() {
        Website411842 launcher = launch(Website411842.class, null);
        WebView webView = webView(launcher);
        WebViewClient client = client(launcher);
        // Marks START_PAGE as the page in progress, so later errors can be matched against it.
        client.onPageStarted(webView, START_PAGE, null);

        // A failed image on the page changes nothing.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://localhost/logo.png");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());

        // An error for the page's own URL swaps the view to about:blank.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", START_PAGE);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // The dialog is expected once about:blank finishes, and history is cleared then so Back
        // cannot return to the blank or failed entry.
        client.onPageFinished(webView, "about:blank");
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retry's reload may be posted, so the looper is idled before checking the URL.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughTheHistoryBeforeLeaving() {
        Website411842 launcher = launch(Website411842.class, null);
        WebView webView = webView(launcher);
        // With two entries the first Back can step back once; after that nothing is behind, so the
        // second Back must not call goBack and the count stays at 1.
        shadowOf(webView).pushEntryToHistory(START_PAGE);
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Website411842/help.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        launcher.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // After the renderer is gone the WebView is dropped, and Back goes to the screen's own
        // handling instead of throwing.
        assertTrue(client(launcher).onRenderProcessGone(webView, null));
        assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        Website411843 about = launch(Website411843.class, null);
        assertTrue(client(about).onRenderProcessGone(webView(about), null));
        assertTrue(about.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsTheLastRealPage() {
        Website411843 about = launch(Website411843.class, null);
        WebView webView = webView(about);
        String page = "file:///android_asset/Website411843/index.html";
        // refreshItem is read directly, so the options menu must already exist when launch
        // returns.
        assertNotNull(about.refreshItem);
        client(about).onPageStarted(webView, page, null);
        // While a page loads the refresh item carries an action view for progress; when it
        // finishes the action view is removed.
        assertNotNull(MenuItemCompat.getActionView(about.refreshItem));
        client(about).onPageFinished(webView, page);
        assertNull(MenuItemCompat.getActionView(about.refreshItem));

        // about:blank is the page used after an error; refresh must skip it and reload the last
        // real page, here the index page.
        webView.loadUrl("about:blank");
        shadowOf(about).clickMenuItem(R.id.refresh);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void downloadIsHandedToAnotherApp() {
        Website411842 launcher = launch(Website411842.class, null);
        // Arguments are URL, user agent, content disposition, MIME type and length; only URL and
        // MIME type are expected on the resulting ACTION_VIEW intent.
        shadowOf(webView(launcher)).getDownloadListener().onDownloadStart("http://localhost/track.mp3",
                "agent", "attachment", "audio/mpeg", 1000);
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/track.mp3", view.getDataString());
        assertEquals("audio/mpeg", view.getType());
    }

    @Test
    public void resolvedAdConsentReloadsTheAdOfTheScreenShowing() {
        Website411842 launcher = launch(Website411842.class, null);
        LinearLayout adLayout = (LinearLayout) launcher.findViewById(R.id.contentAdLayout);
        // The banner added at setup, kept to compare with after the reload.
        View banner = adLayout.getChildAt(0);
        MivorioApplication application = (MivorioApplication) RuntimeEnvironment.getApplication();
        // Calling the application's form listener directly makes consent end in an error; the
        // showing screen must then put in a new banner, so the layout still has one child but a
        // different object.
        application.consentForm.listener.onConsentFormError();
        assertEquals(1, adLayout.getChildCount());
        assertNotSame(banner, adLayout.getChildAt(0));
    }
}
