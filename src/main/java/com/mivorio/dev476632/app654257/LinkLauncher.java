/*
 * Static helpers that turn link uris into intents: a plain view intent for web links, a SENDTO
 * intent for message links, and an explicit intent for links to the app's own screens, which is
 * checked against the package manager first.
 */
package com.mivorio.dev476632.app654257;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Builds and starts the intents that links lead to.
 */
public final class LinkLauncher
{
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev476632.app654257.NAVIGATION_PAGE";

    private LinkLauncher()
    {
    }

    /**
     * Opens the url in another app; ActivityNotFoundException reaches the caller when none takes it.
     */
    public static void openInBrowser(Context context, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * An sms or smsto link, e.g. "sms:555?body=Hi", gives an ACTION_SENDTO to the number with the
     * body as the message text.
     */
    public static Intent createMessageIntent(Uri uri, String scheme)
    {
        String part = uri.getEncodedSchemeSpecificPart();
        String body = null;
        // "sms:555?body=Hi%20there&x=1": part is "555?body=Hi%20there&x=1" and query is 3. body
        // decodes to "Hi there", other parameters are dropped, and the target becomes scheme +
        // ":555".
        int query = part.indexOf('?');
        if (query >= 0)
        {
            for (String parameter : part.substring(query + 1).split("&"))
            {
                // When body appears more than once, the last one wins.
                if (parameter.startsWith("body=")) body = Uri.decode(parameter.substring("body=".length()));
            }
            part = part.substring(0, query);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + part));
        if (body != null) intent.putExtra("sms_body", body);
        return intent;
    }

    /**
     * A link mivorio://ScreenName/page starts the app's screen ScreenName (named relative to the
     * package, as in the activity lists) with the page as its NAVIGATION_PAGE; false when the app
     * has no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri)
    {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) return false;
        ComponentName component = new ComponentName(activity.getPackageName(), activity.getPackageName() + "." + screen);
        try
        {
            // Looking the activity up first turns an unknown screen into a false result instead of
            // an exception from startActivity.
            activity.getPackageManager().getActivityInfo(component, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
        Intent intent = new Intent().setComponent(component);
        String page = uri.getPath();
        if (page != null && page.length() > 0) intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        activity.startActivity(intent);
        return true;
    }
}
