/*
 * Hosts a single WebView that opens an asset page named in the launching intent, restored state,
 * or a configured start URL, in that order of preference. PageClient decides for each navigation
 * whether the WebView loads it or it goes to another app or the browser, and remembers the last
 * URL in lastUrl. ChromeClient grows database quota and answers geolocation prompts, parking the
 * callback in fields until onRequestPermissionsResult answers it. Page callbacks keep loading,
 * currentUrl and the refresh item in step, so the menu spinner, Refresh and error Retry all reuse
 * the same URL.
 */
package com.mivorio.dev476632.app654257;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website_1587089592_1a1fd3324b extends MivorioActivity
{
	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches to pick
	 * out geolocation results.
	 */
	private static String[] locationPermissions;
	private static MivorioActivity.RequirementChecker requirementChecker;
	/**
	 * Set to null once the render process dies, so every later use checks it for null first.
	 */
	WebView webView;
	/**
	 * Stays null until the options menu is created, which is why the indicator code guards it.
	 */
	MenuItem refreshItem;
	int selectedPosition;
	/**
	 * Last non-blank URL whose load started; Refresh and Retry reload it, and only failures of
	 * this URL raise the error dialog.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; the error dialog is shown only while it holds.
	 */
	private boolean inForeground;
	private int savedPosition;
	/**
	 * When true, sms links skip their own case and, with other non-local links, go to the browser
	 * branch of handleUri.
	 */
	private boolean openLinksExternally;
	/**
	 * Set on page start and cleared on finish, so a menu created mid-load can still show the
	 * spinner.
	 */
	private boolean loading;
	private boolean geolocationEnabled;
	private boolean zoomEnabled;
	/**
	 * Held while a permission request or rationale dialog is open; the result handler clears both
	 * fields after answering.
	 */
	private GeolocationPermissions.Callback pendingGeolocationCallback;
	private String pendingGeolocationOrigin;

	public Website_1587089592_1a1fd3324b()
	{
		// -1 marks that no position has been chosen.
		selectedPosition = -1;
		savedPosition = -1;
		openLinksExternally = false;
		loading = false;
		geolocationEnabled = false;
		zoomEnabled = false;
		pendingGeolocationCallback = null;
		pendingGeolocationOrigin = null;
	}

	static
	{
		locationPermissions = (new String[] {
			"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"
		});
		// One checker shared by all instances; checkRequirement asks it about the literal "none".
		requirementChecker = new MivorioActivity.RequirementChecker();
	}

	// Calls a no-argument WebView method by name, if the WebView offers it.
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				// Looks up a public no-argument method; any lookup or call failure is swallowed so
				// the lifecycle callback still completes.
				WebView.class.getMethod(methodName, new Class[0]).invoke(webView, new Object[0]);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
			{
				// Ignored when the method cannot be called.
			}
		}
	}

	// Tells whether a page path stays inside this activity's asset folder.
	private static boolean isWithinAssetFolder(String page)
	{
		String path = page;
		int end = path.length();
		// Cuts at whichever of '?' or '#' comes first; for "/a/../b.html?x#y" end stops at the
		// '?', leaving "/a/../b.html", whose ".." segment makes the result false.
		int query = path.indexOf('?');
		int fragment = path.indexOf('#');
		if (query >= 0 && query < end)
		{
			end = query;
		}
		if (fragment >= 0 && fragment < end)
		{
			end = fragment;
		}
		// Decoding first means "%2E%2E" is also seen as "..", and backslashes become separators,
		// so "x\..\y" is rejected too.
		path = Uri.decode(path.substring(0, end)).replace('\\', '/');
		for (String segment : path.split("/"))
		{
			// Trimming also rejects a segment like " .. " padded with spaces.
			if (segment.trim().equals(".."))
			{
				return false;
			}
		}
		// An empty path has no ".." segment and counts as inside.
		return true;
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTypeName()
	{
		return "Website";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Website_1587089592_1a1fd3324b_activity_title);
	}

	@Override
	protected final boolean checkRequirement()
	{
		return requirementChecker.check(this, "none");
	}

	@Override
	protected final void setupContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void refreshActivity()
	{
		super.refreshActivity();
	}

	/**
	 * Expands the refresh item's action view to show loading; does nothing before the menu exists.
	 */
	protected final void showLoadingIndicator()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setActivityTitle(R.string.Website_1587089592_1a1fd3324b_activity_title);
		// The sync manager must exist before onResume, onPause and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// The chrome client checks the same flag before it answers any location prompt.
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files live under the app's private data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Mixed content modes and third-party cookies exist only from Lollipop.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag turns pinch zoom, overview mode and wide viewport on or off together, while
		// on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
			{
				// A download is handed to any app that views the URL with its MIME type; if none
				// exists it falls back to the browser.
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url), mimeType);
				try
				{
					startActivity(intent);
					return;
				}
				catch (ActivityNotFoundException activitynotfoundexception)
				{
					LinkLauncher.openInBrowser(webView.getContext(), url);
				}
			}

		});
		String page = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			// getStringExtra yields null when the extra is absent, hence the null checks below.
			page = intent.getStringExtra("com.mivorio.dev476632.app654257.NAVIGATION_PAGE");
		}
		// A page that climbs out with ".." is dropped and treated as no page.
		if (page != null && !isWithinAssetFolder(page))
		{
			page = "";
		}
		if (page == null || page.equals(""))
		{
			if (bundle != null)
			{
				// Restoring state keeps the WebView's back history across activity recreation
				// instead of reloading the start page.
				webView.restoreState(bundle);
				return;
			} else
			{
				webView.loadUrl(getString(R.string.Website_1587089592_1a1fd3324b_webview_content));
				return;
			}
		} else
		{
			// The value is appended as is, so it must bring its own leading slash, e.g.
			// "/index.html" gives ".../Website_1587089592_1a1fd3324b/index.html".
			page = "file:///android_asset/Website_1587089592_1a1fd3324b" + page;
			webView.loadUrl(page);
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A load that began before the menu existed still gets its spinner here.
		if (loading)
		{
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyevent)
	{
		// Back walks WebView history before leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		} else
		{
			return super.onKeyDown(keyCode, keyevent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
		if (menuitem.getItemId() != R.id.refresh)
		{
			return super.onOptionsItemSelected(menuitem);
		}
		if (webView != null)
		{
			// Loading currentUrl rather than reload() means that after an error left about:blank
			// showing, Refresh reopens the failed page.
			if (currentUrl != null)
			{
				webView.loadUrl(currentUrl);
			} else
			{
				webView.reload();
			}
		}
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView through reflection, stops cookie syncing, and clears inForeground so
		// network errors no longer raise dialogs.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		inForeground = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
	{
		// Only request code 1 with a pending prompt is answered here; anything else goes to the
		// base class.
		if (requestCode != 1 || pendingGeolocationCallback == null || pendingGeolocationOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		boolean granted = false;
		// Access is granted only if every result is granted. An empty result array, as from an
		// interrupted request, counts as denied.
		if (grantResults.length > 0)
		{
			granted = true;
			for (int result : grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					granted = false;
					break;
				}
			}
		}
		// The last argument false asks the WebView not to remember the answer, so the origin is
		// asked again next time.
		pendingGeolocationCallback.invoke(pendingGeolocationOrigin, granted, false);
		// Clearing prevents a later result from answering a callback that was already used.
		pendingGeolocationCallback = null;
		pendingGeolocationOrigin = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Resumes the WebView and cookie syncing, and re-enables error dialogs.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		inForeground = true;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		if (webView != null)
		{
			// Saves WebView history so onCreate can restore it from the same bundle.
			webView.saveState(bundle);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}


	final class ChromeClient extends WebChromeClient
	{

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, 
				WebStorage.QuotaUpdater quotaupdater)
		{
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaupdater.updateQuota(2L * estimatedDatabaseSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Both location permissions already held: the origin is allowed without asking.
				if (ContextCompat.checkSelfPermission(Website_1587089592_1a1fd3324b.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website_1587089592_1a1fd3324b.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
					return;
				}
				// Stored before asking so the permission result or the dialog buttons can answer
				// later.
				pendingGeolocationCallback = callback;
				pendingGeolocationOrigin = origin;
				// With no rationale needed, the system request goes out at once; otherwise the
				// message dialog comes first.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Website_1587089592_1a1fd3324b.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Website_1587089592_1a1fd3324b.this, "android.permission.ACCESS_COARSE_LOCATION"))
				{
					ActivityCompat.requestPermissions(Website_1587089592_1a1fd3324b.this, Website_1587089592_1a1fd3324b.locationPermissions, 1);
					return;
				}
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialoginterface, int which)
					{
						switch (which)
						{
						// Accepting defers the answer to the permission result.
						case DialogInterface.BUTTON_NEGATIVE:
							// Declining denies the origin straight away.
							pendingGeolocationCallback.invoke(pendingGeolocationOrigin, false, false);
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Website_1587089592_1a1fd3324b.this, Website_1587089592_1a1fd3324b.locationPermissions, 1);
							return;
						default:
							break;
						}
					}

				};
				// Dismissing the dialog by back or outside tap counts as a denial.
				DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialoginterface)
					{
						pendingGeolocationCallback.invoke(pendingGeolocationOrigin, false, false);
					}

				};
				(new AlertDialog.Builder(Website_1587089592_1a1fd3324b.this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
				return;
			} else
			{
				// With geolocation off, every origin is denied.
				callback.invoke(origin, false, false);
				return;
			}
		}

		private ChromeClient()
		{
		}
	}


	final class PageClient extends WebViewClient
	{

		/**
		 * Last URL routed or recorded; when the WebView lands on about:blank, this is reopened.
		 * Starts as an empty string.
		 */
		String lastUrl;

		private void launchErrorDialog(final WebView view, String failingUrl)
		{
			// Failures of subresources or other URLs are ignored; only the page in currentUrl
			// triggers recovery.
			if (currentUrl != null && currentUrl.equals(failingUrl))
			{
				// The blank page replaces the error page; onPageStarted skips about:blank, so
				// currentUrl still holds the failed URL for Retry.
				view.loadUrl("about:blank");
				// The dialog is shown only while the activity is visible and not finishing;
				// otherwise the blank page stays without a prompt.
				if (inForeground && !isFinishing())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Website_1587089592_1a1fd3324b.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialoginterface, int which)
						{
							if (currentUrl != null)
							{
								view.loadUrl(currentUrl);
							}
						}

					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialoginterface, int which)
						{
							dialoginterface.dismiss();
						}

					});
					builder.create().show();
					return;
				}
			}
		}

		private boolean launchExternalIntent(Uri uri, String scheme)
		{
			// lastUrl is set before the attempt, so it changes even when no app can open the link.
			lastUrl = uri.toString();
			try
			{
				Intent intent = LinkLauncher.createMessageIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception exception)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		private boolean handleUri(WebView webview, Uri uri)
		{
			// Returns true when the WebView must not load the URI itself. App links are tested
			// before any scheme, and tel always goes to the dialer.
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isAppLink(uri))
			{
				if (!LinkLauncher.openAppLink(Website_1587089592_1a1fd3324b.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme))
			{
				launchIntent("android.intent.action.DIAL", UriSanitizer.sanitize(UriUtils.toDialUri(uri), 0x1538), R.string.dialer_not_available);
				return true;
			}
			// Only when links stay in the app do sms links get this case; otherwise they fall
			// through to the browser branch below.
			if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchExternalIntent(UriSanitizer.sanitize(uri, 0x1538), scheme);
				return true;
			}
			if ("mailto".equals(scheme))
			{
				launchIntent("android.intent.action.VIEW", UriSanitizer.sanitize(uri, 0x152A), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme))
			{
				launchIntent("android.intent.action.VIEW", UriSanitizer.sanitize(uri, 0x152A), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme))
			{
				launchIntent("android.intent.action.VIEW", UriSanitizer.sanitize(uri, 0x1538), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme))
			{
				launchIntent("android.intent.action.VIEW", UriSanitizer.sanitize(uri, 0x1507), R.string.no_app_found_to_open_url);
				return true;
			}
			if (openLinksExternally)
			{
				// Both stay null until normalization succeeds, which lets the failure path tell
				// how far it got.
				String externalUrl = null;
				Uri externalUri = null;
				try
				{
					// Local URIs still load in the WebView even in external mode.
					if (UriUtils.isLocalUri(uri))
					{
						lastUrl = url;
						return false;
					}
					externalUri = UriSanitizer.normalize(uri);
					externalUrl = externalUri.toString();
					try
					{
						LinkLauncher.openInBrowser(webview.getContext(), externalUrl);
					}
					catch (ActivityNotFoundException activitynotfoundexception)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					// The browser attempt counts as handled even when no browser was found.
					lastUrl = externalUrl;
					return true;
				}
				catch (Exception exception)
				{
					// Any other failure is reported by the message below.
				}
				// Reached only when normalization or opening threw; the toast names the URI in the
				// most useful form available.
				if (UriUtils.isLocalUri(uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {
						UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))
					}), Toast.LENGTH_SHORT).show();
				} else if (externalUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {
						UriUtils.toDisplayString(externalUri)
					}), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
					return true;
				} else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {
						UriUtils.toDisplayString(uri)
					}), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			}
			// This internal asset URL loads normally and leaves lastUrl unchanged.
			if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}
			if ("about:blank".equalsIgnoreCase(url))
			{
				// Reopen the last requested URL instead of the blank page.
				Uri previousUri = Uri.parse(lastUrl);
				boolean handledScheme = false;
				if (previousUri != null)
				{
					String previousScheme = previousUri.getScheme();
					// If the previous URL used one of the schemes routed above, it is routed again
					// instead of loaded; with the initial empty lastUrl the scheme is null, so
					// loadUrl gets an empty string.
					handledScheme = "mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
							|| "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
							|| "sms".equals(previousScheme) || "smsto".equals(previousScheme);
				}
				if (handledScheme)
				{
					handleUri(webview, previousUri);
				} else
				{
					webview.loadUrl(lastUrl);
				}
				return true;
			}
			// An ordinary URL is remembered and left to the WebView.
			lastUrl = url;
			return false;
		}

		private boolean launchIntent(String action, Uri uri, int errorMessageId)
		{
			// Recorded before launching, as in launchExternalIntent; an errorMessageId of 0
			// suppresses the toast.
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception exception)
			{
				if (errorMessageId != 0)
				{
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public final void onLoadResource(WebView webview, String url)
		{
		}

		@Override
		public final void onPageFinished(WebView webview, String url)
		{
			// Clears the loading state, collapses the spinner and flushes cookies to storage.
			loading = false;
			if (refreshItem != null)
			{
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history after the blank page stops Back from walking to pages before it,
			// including the failed one.
			if (url.equals("about:blank"))
			{
				webview.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView webview, String url, Bitmap bitmap)
		{
			// about:blank is never stored, which keeps Refresh and Retry aimed at the real page.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}
			loading = true;
			showLoadingIndicator();
		}

		@Override
		public final void onReceivedError(WebView webview, int errorCode, String description, String failingUrl)
		{
			// Older error callback; both error overloads go through the same currentUrl check.
			launchErrorDialog(webview, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView webview, WebResourceRequest webresourcerequest, WebResourceError webresourceerror)
		{
			// Newer overload reports errors for every request, but only the main page's URL
			// matches currentUrl.
			launchErrorDialog(webview, webresourcerequest.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView webview, RenderProcessGoneDetail renderprocessgonedetail)
		{
			if (webView != null)
			{
				// The WebView is destroyed and the field nulled; returning true tells the system
				// the crash was handled so the app keeps running.
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView webview, String url)
		{
			return super.shouldInterceptRequest(webview, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest webresourcerequest)
		{
			return handleUri(webview, webresourcerequest.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView webview, String url)
		{
			// An empty or null URL is blocked and recorded as lastUrl.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			} else
			{
				// Older overload routes through the same handleUri as the request-based one.
				return handleUri(webview, Uri.parse(url));
			}
		}

		private PageClient()
		{
			lastUrl = "";
		}
	}

}
