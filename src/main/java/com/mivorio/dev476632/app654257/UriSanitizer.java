/*
 * sanitize works in steps. It splits the encoded scheme-specific part into body and query at the
 * first '?'. It may trim the body, and strips user info and port from a //authority body. It then
 * joins the kept parts and parses the result back into a Uri. normalize is the call that keeps
 * every part and makes every clean-up except dropping control characters.
 */
package com.mivorio.dev476632.app654257;

import android.net.Uri;

/**
 * Rebuilds a link from the parts that its intent needs. The flags say which parts are kept and
 * which clean-ups are made; 0x1538, for example, keeps scheme, body and query, lower-cases the
 * scheme, drops control characters and trims the body.
 */
public final class UriSanitizer
{
    /** Keeps the fragment (#...). */
    static final int KEEP_FRAGMENT = 0x0001;
    /** Keeps the user info of an authority (user@host). */
    static final int KEEP_USER_INFO = 0x0002;
    /** Keeps the port of an authority (host:port). */
    static final int KEEP_PORT = 0x0004;
    /** Trims white space around the body. */
    static final int TRIM = 0x0008;
    /** Drops control characters. */
    static final int DROP_CONTROL_CHARACTERS = 0x0010;
    /** Lower-cases the scheme. */
    static final int LOWER_CASE_SCHEME = 0x0020;
    /** Keeps the query (?...). */
    static final int KEEP_QUERY = 0x0100;
    /** Keeps the body: the authority and path, or the whole opaque part before the query. */
    static final int KEEP_BODY = 0x0400;
    /** Keeps the scheme. */
    static final int KEEP_SCHEME = 0x1000;

    private UriSanitizer()
    {
    }

    public static Uri sanitize(Uri uri, int flags)
    {
        String scheme = uri.getScheme();
        String body = uri.getEncodedSchemeSpecificPart();
        String query = null;
        // The split is on the encoded text, so an escaped %3F in the path is not taken as the
        // start of the query.
        int queryStart = body.indexOf('?');
        if (queryStart >= 0)
        {
            query = body.substring(queryStart + 1);
            body = body.substring(0, queryStart);
        }
        // Trimming happens before the authority test, so " //h/p" is still seen as having an
        // authority.
        if ((flags & TRIM) != 0) body = body.trim();
        if (body.startsWith("//"))
        {
            int pathStart = body.indexOf('/', 2);
            String authority = pathStart < 0 ? body.substring(2) : body.substring(2, pathStart);
            String path = pathStart < 0 ? "" : body.substring(pathStart);
            // Everything up to and including the first @ is dropped. With no @, indexOf gives -1
            // and substring(0) keeps the authority whole.
            if ((flags & KEEP_USER_INFO) == 0) authority = authority.substring(authority.indexOf('@') + 1);
            int portStart = authority.lastIndexOf(':');
            // A colon counts as a port separator only after the last ']', so "[::1]" keeps its
            // IPv6 colons while "[::1]:8080" loses ":8080". With no colon, -1 is never greater
            // than lastIndexOf(']'), so nothing is cut.
            if ((flags & KEEP_PORT) == 0 && portStart > authority.lastIndexOf(']')) authority = authority.substring(0, portStart);
            body = "//" + authority + path;
        }

        StringBuilder result = new StringBuilder();
        if ((flags & KEEP_SCHEME) != 0 && scheme != null)
            result.append((flags & LOWER_CASE_SCHEME) != 0 ? scheme.toLowerCase(java.util.Locale.ROOT) : scheme).append(':');
        if ((flags & KEEP_BODY) != 0) result.append(body);
        if ((flags & KEEP_QUERY) != 0 && query != null) result.append('?').append(query);
        if ((flags & KEEP_FRAGMENT) != 0 && uri.getEncodedFragment() != null) result.append('#').append(uri.getEncodedFragment());
        String sanitized = result.toString();
        // Dropping happens after joining, so the scheme, query and fragment are cleaned too.
        if ((flags & DROP_CONTROL_CHARACTERS) != 0) sanitized = sanitized.replaceAll("\\p{Cntrl}", "");
        return Uri.parse(sanitized);
    }

    /**
     * The whole link, trimmed and with a lower-case scheme, as a browser is given it.
     */
    public static Uri normalize(Uri uri)
    {
        return sanitize(uri, KEEP_SCHEME | KEEP_BODY | KEEP_QUERY | KEEP_FRAGMENT | KEEP_USER_INFO | KEEP_PORT | TRIM | LOWER_CASE_SCHEME);
    }
}
