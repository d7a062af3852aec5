/*
 * Drives the web screen under Robolectric by calling the WebViewClient, WebChromeClient and
 * download listener that the activity installs, then checks the URL loaded, the activities started
 * and the toasts and dialogs shown. start builds a fresh activity and captures its web view and
 * client, so every test calls it first and again whenever it needs a clean activity. loaded and
 * next read results back from the Robolectric shadows.
 */
package com.mivorio.dev476632.app654257;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest
{
    /**
     * Extra naming the page to open; the activity also puts it on the intents it starts for app
     * links.
     */
    static final String PAGE = "com.mivorio.dev476632.app654257.NAVIGATION_PAGE";
    /**
     * Base that an accepted page path is appended to, query and fragment included.
     */
    static final String ASSET = "file:///android_asset/Website_1587089592_1a1fd3324b";
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<Website_1587089592_1a1fd3324b> controller;
    Website_1587089592_1a1fd3324b activity;
    WebView web;
    WebViewClient client;

    void start(String page, Bundle saved)
    {
        Intent intent = new Intent(app, Website_1587089592_1a1fd3324b.class);
        if (page != null) intent.putExtra(PAGE, page);
        controller = Robolectric.buildActivity(Website_1587089592_1a1fd3324b.class, intent);
        (saved == null ? controller.setup() : controller.setup(saved)).visible();
        // Runs work the activity posted during setup, so the first load has happened before the
        // fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        web = activity.findViewById(R.id.webView1);
        // The tests call this client's callbacks directly in place of real page loads.
        client = shadowOf(web).getWebViewClient();
    }

    String loaded()
    {
        return shadowOf(web).getLastLoadedUrl();
    }

    Intent next()
    {
        // Each call takes the intent off the queue, so null means nothing else was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void loadsContentPageOrSavedState()
    {
        String content = app.getString(R.string.Website_1587089592_1a1fd3324b_webview_content);
        start(null, null);
        assertEquals(content, loaded());
        start("/page.html", null);
        assertEquals(ASSET + "/page.html", loaded());
        // Only the path is checked for "..", so the same text in the query or fragment is
        // accepted.
        start("/p.html?up=/../#..", null);
        assertEquals(ASSET + "/p.html?up=/../#..", loaded());
        // A dot-dot segment in any of these spellings (plain, percent-encoded in mixed case,
        // backslashes, spaced, bare) makes the activity load the content page instead.
        for (String bad : new String[] {"/a/../b.html", "/%2e%2E/x.html", "\\..\\x.html", "/ .. /x.html", ".."})
        {
            start(bad, null);
            assertEquals(bad, content, loaded());
        }
        shadowOf(web).pushEntryToHistory("http://saved/");
        Bundle saved = new Bundle();
        // Pausing first follows the lifecycle order before the state is saved.
        controller.pause().saveInstanceState(saved);
        start(null, saved);
        assertEquals("http://saved/", loaded());
        // A rejected page falls back to the saved state, while a valid page (next case) wins over
        // it.
        start("/../x.html", saved);
        assertEquals("http://saved/", loaded());
        start("/page.html", saved);
        assertEquals(ASSET + "/page.html", loaded());
    }

    @Test
    public void refreshShowsLoadingAndReloadsLastStartedPage()
    {
        start(null, null);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        client.onPageStarted(web, "http://x/a", null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageStarted(web, "about:blank", null);
        client.onPageFinished(web, "about:blank");
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals("http://x/a", loaded());
    }

    @Test
    public void backWalksHistoryThenLeaves()
    {
        start(null, null);
        shadowOf(web).setCanGoBack(true);
        back();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        back();
        assertTrue(activity.isFinishing());
        // a lost renderer leaves no page to go back in
        start(null, null);
        // After the renderer is gone, back finishes the activity even though the web view was
        // never asked whether it can go back.
        client.onRenderProcessGone(web, null);
        back();
        assertTrue(activity.isFinishing());
    }

    void back()
    {
        // Both halves of the key press are sent, and the looper idled so work posted by the back
        // handling runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failureOfCurrentPageShowsRetryDialogInForeground()
    {
        start(null, null);
        client.onPageStarted(web, "http://x/a", null);
        // An error for another URL, here an image on the page, is ignored; only a failure of the
        // page just started blanks it and shows the dialog.
        client.onReceivedError(web, -2, "down", "http://x/other.png");
        assertNotEquals("about:blank", loaded());
        assertNull(ShadowDialog.getLatestDialog());
        client.onReceivedError(web, -2, "down", "http://x/a");
        assertEquals("about:blank", loaded());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", ((TextView)dialog.findViewById(R.id.alertTitle)).getText().toString());
        ((AlertDialog)dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://x/a", loaded());

        start(null, null);
        // While paused, the failed page is still blanked but no dialog is shown, so the latest
        // dialog is still the one from the first activity.
        controller.pause();
        client.onPageStarted(web, "http://x/b", null);
        client.onReceivedError(web, -2, "down", "http://x/b");
        assertEquals("about:blank", loaded());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void schemesGoToIntentsOrToastWhenNoApp()
    {
        start(null, null);
        // Columns: the link, expected action, expected data, name of the string resource toasted
        // when no app handles it, and the optional sms body. Spaces and dashes are dropped from
        // tel numbers ("tel:555 12-34" gives "tel:5551234"), and sms links lose their query while
        // the percent-decoded body goes into sms_body.
        String[][] cases = {
            {"tel:555 12-34", Intent.ACTION_DIAL, "tel:5551234", "dialer_not_available"},
            {"sms:555?body=Hi%20there", Intent.ACTION_SENDTO, "sms:555", "no_app_found_to_open_url", "Hi there"},
            {"smsto:556?body=Yo", Intent.ACTION_SENDTO, "smsto:556", "no_app_found_to_open_url", "Yo"},
            {"mailto:a@b.c?subject=s", Intent.ACTION_VIEW, "mailto:a@b.c?subject=s", "no_email_clients_configured"},
            {"geo:1.5,2?q=x", Intent.ACTION_VIEW, "geo:1.5,2?q=x", "no_app_found_to_open_map_location"},
            {"market://details?id=a.b", Intent.ACTION_VIEW, "market://details?id=a.b", "no_app_found_to_open_market_link"},
            {"vnd.youtube:abc?t=1#f", Intent.ACTION_VIEW, "vnd.youtube:abc?t=1#f", "no_app_found_to_open_url"}};
        for (String[] c : cases)
        {
            assertTrue(c[0], client.shouldOverrideUrlLoading(web, c[0]));
            Intent intent = next();
            assertEquals(c[0], c[1], intent.getAction());
            assertEquals(c[0], c[2], intent.getDataString());
            assertEquals(c[0], c.length > 4 ? c[4] : null, intent.getStringExtra("sms_body"));
        }
        // From here startActivity fails when nothing resolves the intent, and no activities are
        // registered, so every link ends in its toast.
        shadowOf(app).checkActivities(true);
        for (String[] c : cases)
        {
            ShadowToast.reset();
            assertTrue(client.shouldOverrideUrlLoading(web, c[0]));
            assertNull(next());
            int id = app.getResources().getIdentifier(c[3], "string", app.getPackageName());
            assertEquals(c[0], app.getString(id), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void appLinksBlankReplayAndOtherLinks()
    {
        start(null, null);
        // The host names the screen class in the package and the path becomes the page extra; an
        // unknown screen toasts failed_to_open_url.
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://Audio180203/x"));
        Intent intent = next();
        assertEquals(Audio180203.class.getName(), intent.getComponent().getClassName());
        assertEquals("/x", intent.getStringExtra(PAGE));
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://NoSuchScreen/x"));
        assertNull(next());
        assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/x"), ShadowToast.getTextOfLatestToast());

        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        assertEquals("tel:123", next().getDataString());
        // about:blank replays the last link handled: after tel:123 the dial intent is started
        // again. After an ordinary https link, which returns false so the web view loads it,
        // about:blank loads that URL again.
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals("tel:123", next().getDataString());

        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.org/p"));
        assertNull(next());
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals("https://example.org/p", loaded());
    }

    @Test
    public void downloadGoesToAppByTypeElseBrowser() throws Exception
    {
        start(null, null);
        String url = "http://x/f.pdf";
        // With activity checks off, the download becomes a VIEW intent carrying both the URL and
        // the MIME type.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "ua", "", "application/pdf", 10);
        Intent intent = next();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertEquals("application/pdf", intent.getType());

        // Now the typed intent resolves nowhere, because the browser filter declares no data type.
        // The retry drops the type, which the http filter matches.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("b.app", "b.app.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(web).getDownloadListener().onDownloadStart(url, "ua", "", "application/pdf", 10);
        intent = next();
        assertEquals(url, intent.getDataString());
        assertNull(intent.getType());
    }

    @Test
    public void geolocationRefusedAndQuotaDoubled()
    {
        start(null, null);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Object[] answer = new Object[3];
        // The prompt is answered at once: denied and not retained.
        chrome.onGeolocationPermissionsShowPrompt("http://x", (o, allow, retain) -> {
            answer[0] = o;
            answer[1] = allow;
            answer[2] = retain;
        });
        assertArrayEquals(new Object[] {"http://x", false, false}, answer);
        long[] quota = new long[1];
        // The quota passed back is twice the estimated size: 5000 gives 10000.
        chrome.onExceededDatabaseQuota("http://x", "db", 1, 5000, 100000, q -> quota[0] = q);
        assertEquals(10000, quota[0]);
        // A permission result with no prompt pending must answer nothing and not fail.
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.ACCESS_FINE_LOCATION"}, new int[] {0});
        // a pending prompt is allowed only when every permission is granted, and answered once
        for (int[] results : new int[][] {{0, 0}, {0, -1}, {}})
        {
            answer[1] = null;
            // The pending prompt is set through the private fields, without going through a real
            // permission request.
            ReflectionHelpers.setField(activity, "pendingGeolocationOrigin", "http://x");
            ReflectionHelpers.setField(activity, "pendingGeolocationCallback", (GeolocationPermissions.Callback)(o, allow, retain) -> answer[1] = allow);
            activity.onRequestPermissionsResult(1, new String[0], results);
            // {0, 0} allows; {0, -1} and the empty result {} both refuse.
            assertEquals(results.length == 2 && results[1] == 0, answer[1]);
            answer[1] = null;
            // The second result answers nothing, so the pending prompt was cleared by the first.
            activity.onRequestPermissionsResult(1, new String[0], new int[] {0});
            assertNull(answer[1]);
        }
    }
}
