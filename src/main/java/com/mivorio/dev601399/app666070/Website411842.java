/*
 * Hosts a WebView that opens a bundled asset page named in the launching intent, otherwise
 * restores saved WebView state, otherwise loads a start URL from resources. onCreate sets up
 * JavaScript, storage, cookies, zoom and a download handler. PageClient decides for each link
 * whether the WebView loads it or an intent hands it to another app, and records the result in
 * lastUrl. ChromeClient answers geolocation prompts and keeps the pending callback and origin in
 * fields; onRequestPermissionsResult or a rationale dialog later reads them. Page callbacks update
 * currentUrl, pageLoading and the refresh item's progress view, and a failed load of the current
 * page blanks the view and offers a retry.
 */
package com.mivorio.dev601399.app666070;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website411842 extends MivorioActivity {
    /**
     * A single static checker serves every instance of this activity; isParentReachable passes it
     * the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    WebView webView;
    int appNameId = -1;
    private int pendingIndex = -1;
    /**
     * When true, sms/smsto links and ordinary links that are not in-app URLs go to other apps
     * instead of the WebView; it starts false.
     */
    private boolean useExternalHandling = false;
    /**
     * Holds the last URL whose load started, excluding about:blank, so refresh and retry can
     * return to the real page after an error has blanked the view.
     */
    private String currentUrl;
    /**
     * True from onResume until onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website411842_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    // onCreate
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means not resolved yet, so the app name id is looked up only once per instance.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        setToolbarTitle(R.string.Website411842_activity_title);
        // createInstance must run before the CookieSyncManager.getInstance calls in onPause,
        // onResume and onPageFinished, because getInstance throws IllegalStateException until an
        // instance exists.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // geolocationEnabled starts false; while it is false ChromeClient denies every geolocation
        // prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored in the app's own databases folder, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // From API 21 the WebView refuses third-party cookies by default, so they are turned
            // on for this view explicitly.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
        // together; the on-screen zoom buttons stay hidden either way, so zooming is by pinch
        // only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            // A download is offered to any app that can view the URL with the reported MIME type;
            // when no app matches, IntentHelper.openUrl is tried with the bare URL.
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is a path relative to the bundled Website411842 asset folder; it is absent
            // when the activity is started without it.
            navigationPage = intent.getStringExtra("com.mivorio.dev601399.app666070.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("") && isAssetPagePath(navigationPage)) {
            String url = "file:///android_asset/Website411842".concat(String.valueOf(navigationPage));
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Saved history is restored only when no valid page extra is present, so an explicit
            // page always wins over restored state.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website411842_webview_content));
        }
        // onDelayedAdLoad repeats this same call into the same content layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSize.Placement.CONTENT);
    }

    // true when the page resolves to a location within the bundled asset folder
    private static boolean isAssetPagePath(String navigationPage) {
        // The path is read back from the parsed full URL, so percent-escapes are decoded before
        // the check. "/%2E%2E/x" therefore becomes "/android_asset/Website411842/../x" and is
        // rejected.
        String path = Uri.parse("file:///android_asset/Website411842".concat(navigationPage)).getPath();
        if (path == null) {
            return false;
        }
        // Backslashes are turned into slashes first, so "\..\" is split into a ".." segment as
        // well.
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView can be null after onRenderProcessGone has destroyed it, so state is saved only
        // while a view still exists.
        if (this.webView != null) {
            this.webView.saveState(outState);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the code ChromeClient uses for location permissions; a non-null
        // geoCallback means a geolocation prompt is still waiting for an answer.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            boolean allGranted = true;
            // An empty result array, which Android returns when the request is interrupted, counts
            // as a denial.
            if (grantResults.length > 0) {
                int count = grantResults.length;
                int i = 0;

                // The loop stops at the first permission not granted; for {GRANTED, DENIED} it
                // sets allGranted to false at i = 1.
                do {
                    if (i >= count) {
                        break;
                    }

                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }

                    ++i;
                } while (true);
            } else {
                allGranted = false;
            }

            // retain is false, so the WebView does not remember the decision. The fields are
            // cleared so that a later result with code 1 goes to the superclass.
            this.geoCallback.invoke(this.geoOrigin, allGranted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //onKeyDown
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps back through web history before leaving the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // Back first steps back through the WebView's history and leaves the activity only
            // when canGoBack is false.
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    //onStart
    public void onStart() {
        super.onStart();
    }

    @Override
    // onStop
    public void onStop() {
        super.onStop();
    }

    @Override
    // onCreateOptionsMenu
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu can be created after a page has started loading, so the progress view is
        // applied here when pageLoading is already true.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            refreshMenuItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stays null until onCreateOptionsMenu runs; refreshMenuItem and onPageFinished check for
     * that.
     */
    MenuItem refreshItem;
    private boolean pageLoading = false;

    private boolean geolocationEnabled = false;

    private boolean zoomEnabled = true;

    /**
     * Replaces the refresh icon with a progress layout while a page loads; onPageFinished restores
     * the icon by setting the action view to null.
     */
    protected final void refreshMenuItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    // onOptionsItemSelected
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                // After an error the WebView shows about:blank, so reload() would only reload the
                // blank page. currentUrl still holds the page that failed, because about:blank is
                // never stored in it.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    // onPause
    public void onPause() {
        super.onPause();
        // Pauses the WebView on leaving the foreground, and stops cookie syncing to match
        // startSync in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    // onDestroy
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    // onResume
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad after the base class signals a delayed ad load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSize.Placement.CONTENT);
    }

    // calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // getMethod finds only a public method that takes no arguments. If the method is
                // missing, or it throws, the call does nothing.
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Hold the WebView's geolocation answer callback and origin while a system permission request
     * or rationale dialog waits for the user.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Fine and coarse location are requested together in one request with code 1.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    final class ChromeClient extends WebChromeClient {
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Website411842.this.geolocationEnabled) {
                // Both location permissions must already be granted for the origin to be
                // allowed without asking.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website411842.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website411842.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are stored before any request or dialog, because the
                    // answer arrives later in onRequestPermissionsResult or a dialog listener.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // If neither permission needs a rationale, the system request is shown
                    // directly; otherwise an explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website411842.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website411842.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website411842.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons.
                                switch (which) {
                                    // Cancel denies the origin at once. OK starts the system
                                    // request, whose result then reaches
                                    // onRequestPermissionsResult through request code 1.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website411842.this, locationPermissions, 1);
                                        break;
                                    default:
                                        break;
                                }

                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without pressing a button, for example
                                // with Back, also denies the origin.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website411842.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // With geolocation turned off, each origin is denied and the decision is not
                // retained.
                callback.invoke(origin, false, false);
            }

        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater updater) {
            // The new quota is double the estimated size, so an estimate of 5 MB is granted 10 MB.
            updater.updateQuota(estimatedDatabaseSize * 2);
        }
    }

    final class PageClient extends WebViewClient {

        /**
         * Returning true tells the system the app has handled the lost renderer, so the app
         * process is not killed. Nulling webView makes the guarded lifecycle, menu and state code
         * skip the dead view.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // drop the WebView whose renderer is gone
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is left out so that currentUrl keeps the real page when handleLoadError
            // blanks the view.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            // Shows the progress view on the refresh item if the menu already exists.
            refreshMenuItem();
        }

        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            // Writes cookies to persistent storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            // After an error has loaded about:blank, history is cleared; canGoBack then returns
            // false, so Back leaves the activity instead of returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public final void onLoadResource(WebView view, String url) {

        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is resumed and not finishing, so it
                // is never attached to a window that is going away.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website411842.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // Retry loads currentUrl, which still names the failed page because
                            // the about:blank load did not replace it.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // On API 23 and later the failing URL comes from the request; both overloads share the
            // same handling.
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * The last URL this client routed or launched, starting as an empty string; an about:blank
         * navigation replays it.
         */
        private String lastUrl = "";

        /**
         * Records the URI as lastUrl before launching. Any exception, such as no matching
         * activity, shows messageId as a toast unless it is 0 and returns false; callers still
         * report the URL as handled.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int messageId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception error) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntentWithFallback, but the intent comes from IntentHelper.createIntent for
         * the given scheme, and failure always shows the no-app message.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception error) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so the WebView loads nothing, and it is stored as
            // lastUrl.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return this.handleUrlLoad(view, uri);

            } else {
                this.lastUrl = url;
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later pass a request object; its URL goes through the same routing.
            Uri uri = request.getUrl();
            return this.handleUrlLoad(view, uri);
        }

        private boolean handleUrlLoad(WebView view, Uri uri) {

            // Returning true means the link was handled here and the WebView does not load it;
            // false lets the WebView load it. The branches are tested in order, so the
            // external-link check runs before any scheme check.
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            if (UrlChecker.isExternalLink(uri)) {
                if (!IntentHelper.openUri(Website411842.this, uri)) {
                    Toast.makeText(getApplicationContext(), Website411842.this.getString(R.string.failed_to_open_url,
                            UrlChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }

                // An external link is always consumed; a failed open only shows a toast naming the
                // link's display name.
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                String phoneNumber = UrlChecker.getPhoneNumber(uri);
                // The phone number is pulled out of the tel URI and rebuilt into the URI passed to
                // the dialer.
                Uri dialUri = UriBuilder.build(phoneNumber, 5432);
                this.launchIntentWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriBuilder.build(uri, 5432);
                this.launchIntentForUri(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                uri = UriBuilder.build(uri, 5418);
                this.launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                uri = UriBuilder.build(uri, 5418);
                this.launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                uri = UriBuilder.build(uri, 5432);
                this.launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriBuilder.build(uri, 5383);
                this.launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandling) {
                String normalizedUrl = null;
                Uri normalizedUri = null;

                try {
                    if (UrlChecker.isInAppUrl(uri)) {
                        this.lastUrl = uriString;
                        return false;
                    }

                    normalizedUri = UriBuilder.normalize(uri);
                    normalizedUrl = normalizedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), normalizedUrl);
                    } catch (ActivityNotFoundException notFound) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = normalizedUrl;
                    return true;
                } catch (Exception error) {
                    if (UrlChecker.isInAppUrl(uri)) {
                        Toast.makeText(getApplicationContext(), Website411842.this.getString(
                                R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = uriString;
                    } else if (normalizedUri != null) {
                        Toast.makeText(getApplicationContext(), Website411842.this.getString(
                                R.string.failed_to_open_url, UrlChecker.getDisplayName(normalizedUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = normalizedUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), Website411842.this.getString(
                                R.string.failed_to_open_url, UrlChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = uriString;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                uri = Uri.parse(this.lastUrl);
                boolean launch = false;
                if (uri != null) {
                    scheme = uri.getScheme();
                    launch = "mivorio".equals(scheme) ||
                            "tel".equals(scheme) ||
                            "mailto".equals(scheme) ||
                            "geo".equals(scheme) ||
                            "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme);
                }
                if (launch) {
                    // The recursion goes only one level deep, since the replayed URI has one of
                    // the listed schemes and not about:blank.
                    handleUrlLoad(view, uri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            } else {
                // Any other URL loads in the WebView and is kept as lastUrl for a later
                // about:blank replay.
                this.lastUrl = uriString;
                return false;
            }
        }
    }
}
