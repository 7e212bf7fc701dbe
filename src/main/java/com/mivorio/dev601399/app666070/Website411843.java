/*
 * An activity that shows a web page in a WebView, with a toolbar, a refresh menu item and a
 * content ad. onCreate sets up the WebView (JavaScript, storage, cookies, zoom, downloads) and
 * picks the first page: a bundled asset named by an intent extra, a saved state, or a URL from a
 * string resource. PageClient records the URLs it sees in reloadUrl and lastUrl. reloadUrl drives
 * the refresh item and the retry dialog, and lastUrl lets an about:blank navigation return to the
 * previous target. ChromeClient and onRequestPermissionsResult share geoCallback and geoOrigin to
 * answer a page's location request after the runtime permission flow, while the lifecycle
 * callbacks pause and resume the WebView and cookie syncing.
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

public class Website411843 extends MivorioActivity {
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website411843_activity_title);
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * -1 means "not fetched yet"; onCreate fills it in the first time it runs on this instance.
	 */
	int appNameId = -1;

	/**
	 * The last non-blank URL whose load started. Refresh reloads it, and the error dialog compares
	 * it against the failing URL.
	 */
	private String reloadUrl;
	/**
	 * True between onResume and onPause; the error dialog is shown only while this is set.
	 */
	private boolean resumed;

	private int pendingCode = -1;
	/**
	 * Private and never reassigned, so it stays false: sms links go through launchIntentForUri and
	 * the external-apps branch of handleUrl is never reached.
	 */
	private boolean useExternalApps = false;
	WebView webView;
	/**
	 * True from onPageStarted to onPageFinished, so a menu created mid-load can still show the
	 * progress view.
	 */
	private boolean loading = false;
	MenuItem refreshItem;

	/**
	 * Private and never reassigned, so setGeolocationEnabled is not called and ChromeClient denies
	 * every location prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * A single switch for the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;

@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The app name id is fetched only once per instance.
		if (this.appNameId == -1){
			this.appNameId = AppUtils.getAppNameId(this);
		}
		setToolbarTitle(R.string.Website411843_activity_title);

		// The CookieSyncManager instance must exist before getInstance() is called in
		// onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's own data directory for this package.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets an https page load some http subresources. Per-WebView
			// third-party cookie control also starts at this API level.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to any app that can view the URL with its MIME type. If no app can,
		// the URL is passed to IntentHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
				downloadIntent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(downloadIntent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String startUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			startUrl = intent.getStringExtra("com.mivorio.dev601399.app666070.NAVIGATION_PAGE");
		}

		if (startUrl != null && !startUrl.equals("")) {
			String assetUrlPrefix = "file:///android_asset/";
			String webViewPageFileName = "Website411843";
			assetUrlPrefix = assetUrlPrefix + webViewPageFileName;
			webView.loadUrl(assetUrlPrefix + startUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website411843_webview_content));
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdSize.Placement.CONTENT);

}

	/**
	 * Saves the WebView's back/forward state so onCreate can restore it when no start-page extra
	 * is given.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Hold the pending location prompt between the permission request and its result; they are
	 * cleared once answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	final class ChromeClient extends WebChromeClient {
		/**
		 * Grants twice the estimated size. For example, an estimatedSize of 5 MB gives a 10 MB
		 * quota.
		 */
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		/**
		 * Every path invokes the callback once, either at once or after the dialog or permission
		 * result, so the page is never left waiting.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website411843.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						&& (android.support.v4.content.ContextCompat.checkSelfPermission(Website411843.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// we already have permission to provide location, so grant it to the page
					// without remembering the decision
					callback.invoke(origin, true, false);
				} else {
					// we do not currently have location permission, so we need to request it if needed.
					geoCallback = callback;
					geoOrigin = origin;
					// A rationale is due if either permission was declined before; the stored
					// callback is then answered by the dialog or by the later permission result.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website411843.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website411843.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// we have asked before and the user declined, so let's let them know why we need it
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Negative denies immediately. Positive starts the system request,
								// whose answer reaches onRequestPermissionsResult.
								switch (id) {
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website411843.this, locationPermissions, 1);
										break;
									default:
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// the dialog was cancelled before the user responded
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website411843.this);
						dialogBuilder.setMessage(message)
								.setPositiveButton(android.R.string.ok, onClickListener)
								.setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(onCancelListener)
								.create()
								.show();
					} else {
						// no rationale needs to be shown, so request the permission directly
						ActivityCompat.requestPermissions(Website411843.this, locationPermissions, 1);
					}
				}
			} else {
				// geolocation is disabled for this page, so deny it
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Handles only request code 1 while a prompt is pending; anything else goes to super. Location
	 * is granted only if every result is granted, and an empty result array (an interrupted
	 * request) denies. Clearing the fields afterwards stops a later result from invoking an
	 * already-answered callback.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			if (grantResults.length > 0) {
				boolean allGranted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
				geoCallback.invoke(geoOrigin, allGranted, false);
			} else {
				geoCallback.invoke(geoOrigin, false, false);
			}
			geoCallback = null;
			geoOrigin = null;
		}
	}

	final class PageClient extends WebViewClient {
		/**
		 * Last URL seen by handleUrl or the intent launchers; an about:blank navigation replays
		 * it.
		 */
		String lastUrl = "";

		/**
		 * Returning true keeps the app process alive after the renderer dies. webView is null from
		 * then on, which is why onKeyDown, onOptionsItemSelected, onSaveInstanceState and
		 * invokeWebViewMethod check for null.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// the renderer is gone, so drop this WebView instance
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		/**
		 * Acts only when the failing URL equals reloadUrl, so errors for other resources reported
		 * by the newer callback are ignored. Retry works because onPageStarted skips about:blank,
		 * leaving reloadUrl on the failed page.
		 */
		private void showErrorDialog(final WebView view, String pageURL)
		{
			if (reloadUrl != null && reloadUrl.equals(pageURL)) {
				// replace the failed page with a blank one
				view.loadUrl("about:blank");

				// The dialog is built only while the activity is in the foreground and not
				// finishing; otherwise the page is just blanked.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website411843.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (reloadUrl != null) {
								view.loadUrl(reloadUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps the failed page's URL available for retry and refresh.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			}
			loading = true;
			refreshMenuItem();
		}

		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				// Removes the progress view that refreshMenuItem put on the refresh item.
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// clearHistory keeps only the current entry. After an error, the back key therefore
			// leaves the activity instead of stepping back through the blank placeholder.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showErrorDialog(view, failingUrl);
		}

		/**
		 * The newer error callback; the URL filter in showErrorDialog decides whether it matters.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showErrorDialog(view, request.getUrl().toString());
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed (true), so the WebView loads nothing.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Returns false and shows errorMsg (when non-zero) if no activity can take the intent;
		 * handleUrl ignores the result. lastUrl is set first so a later about:blank can replay
		 * this URI.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMsg) {
			lastUrl = uri.toString();
			try
			{
				Intent i = new Intent(action, uri);
				startActivity(i);
			} catch (Exception ex) {
				if (errorMsg != 0) {
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}

		/**
		 * Same pattern as launchIntent, but IntentHelper builds the intent from the URI and
		 * scheme, and the failure message is fixed.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try
			{
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * Returns true when the link was handled here and the WebView must not load it, and false
		 * to let the WebView load it. Tests run in order: external links, then the fixed schemes,
		 * then the external-apps mode, then the webkit asset page and about:blank. Anything else
		 * loads in place and becomes lastUrl.
		 */
		private boolean handleUrl(final WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String urlString = uri.toString();

			if (UrlChecker.isExternalLink(uri)) {
				if (!IntentHelper.openUri(Website411843.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				launchIntent(Intent.ACTION_DIAL, UriBuilder.build(UrlChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useExternalApps && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(UriBuilder.build(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalApps) {
				// In-app URLs load in the WebView, and others are normalized and opened outside.
				// On failure the toast names the most specific URL known at that point.
				String normalizedUrl = null;
				Uri normalizedUri = null;
				try {
					if (UrlChecker.isInAppUrl(uri)) {
						lastUrl = urlString;
						return false;
					}
					normalizedUri = UriBuilder.normalize(uri);
					normalizedUrl = normalizedUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), normalizedUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = normalizedUrl;
					return true;
				} catch (Exception ex) {
					if (UrlChecker.isInAppUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					} else if (normalizedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayName(normalizedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = normalizedUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				// let the WebView load its internal webkit page itself
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				// Replays the previous target. If lastUrl is "tel:123", its scheme matches, so
				// handleUrl opens the dialer again; an http URL is simply reloaded into the
				// WebView.
				Uri lastLocalUri = Uri.parse(lastUrl);
				boolean lastHasLocalUri = false;
				if (lastLocalUri != null) {
					String lastLocalScheme = lastLocalUri.getScheme();
					if ("mivorio".equals(lastLocalScheme)
							|| "tel".equals(lastLocalScheme)
							|| "mailto".equals(lastLocalScheme)
							|| "geo".equals(lastLocalScheme)
							|| "market".equals(lastLocalScheme)
							|| "vnd.youtube".equals(lastLocalScheme)
							|| "sms".equals(lastLocalScheme)
							|| "smsto".equals(lastLocalScheme)) {
						lastHasLocalUri = true;
					}
				}
				if (lastHasLocalUri) {
					// the previous URL had a local scheme, so rather than load it
					// pass it back through this process to handle it.
					handleUrl(view, lastLocalUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// Ordinary pages load in the WebView and are remembered for a later about:blank
			// replay.
			lastUrl = urlString;
			return false;
		}
	}

	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// The back key first steps back through WebView history, and only leaves the activity when
		// there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// If the menu is created while a page is loading, the progress view is applied at once,
		// since onPageStarted found no item to update.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			refreshMenuItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Replaces the refresh icon with a progress layout until onPageFinished clears it.
	 */
	protected final void refreshMenuItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// Loading reloadUrl instead of calling reload() matters after an error, because
				// the current page is then about:blank. reload() is used only before any page has
				// started.
				if (reloadUrl != null) {
					webView.loadUrl(reloadUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing or failing
	 * method is silently skipped.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) {
			return;
		}
		try {
			WebView.class.getMethod(methodName).invoke(webView);
		} catch (NoSuchMethodException e) {
			// No such method - ignore
		} catch (IllegalAccessException ex) {
			// Illegal access - ignore
		} catch (InvocationTargetException e) {
			// failure inside the invoked method - ignore
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused, and clearing resumed stops error dialogs from opening
		// in the background.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		// Restarts the syncing stopped in onPause and re-allows error dialogs.
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout that onCreate used.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdSize.Placement.CONTENT);
	}
}
