/*
 * Static checks and conversions on Uri values and url strings, each decided by the scheme or by a
 * string prefix.
 */
package com.mivorio.dev476632.app654257;

import android.net.Uri;

public final class UriUtils
{
    private UriUtils()
    {
    }

    /** Links to the app's own screens: mivorio://ScreenName/page. */
    public static boolean isAppLink(Uri uri)
    {
        return "mivorio".equals(uri.getScheme());
    }

    /** Files and content of this device, the app's assets among them. */
    public static boolean isLocalUri(Uri uri)
    {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "content".equals(scheme) || "android_asset".equals(scheme);
    }

    /** "tel:555 1234" gives the dialer's "tel:5551234". */
    public static Uri toDialUri(Uri uri)
    {
        // Every character except digits and + * # , ; is removed. Uri.fromParts encodes the kept
        // number, so a # shows as %23 in the result.
        return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", ""), null);
    }

    /** The uri with its escapes decoded, as a reader expects to see it. */
    public static String toDisplayString(Uri uri)
    {
        return Uri.decode(uri.toString());
    }

    /** A local uri shown as its path: "file:///a/b.html" gives "/a/b.html". */
    public static String formatForDisplay(String url)
    {
        return url.startsWith("file://") ? url.substring("file://".length()) : url;
    }
}
