/*
 * load starts one thread per call. The thread runs findTrack and, unless cancel() has been called,
 * passes its result, which may be null, to onTrackInfo. onMessage is called from inside findTrack
 * itself and is not checked against cancel. Both callbacks run on the worker thread.
 */
package com.mivorio.dev476632.app654257;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Finds, on a worker thread, the track an item plays: for a .m3u or .pls playlist its first
 * entry, else the item's own url. Nothing is delivered after cancel().
 */
final class TrackInfoLoader
{
    // onMessage levels: the url is malformed, the playlist could not be read, it has no entry
    static final int LEVEL_BAD_URL = -3;
    static final int LEVEL_NO_ENTRY = -2;
    static final int LEVEL_READ_FAILED = -1;

    interface PlaylistCallback
    {
        void onTrackInfo(TrackInfo track);

        void onMessage(String msg, int level);
    }

    /**
     * Volatile, so the worker sees a cancel made on another thread. One flag covers every load
     * started by this instance.
     */
    private volatile boolean cancelled;

    void cancel()
    {
        cancelled = true;
    }

    void load(final AudioItem item, final PlaylistCallback callback)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                TrackInfo track = findTrack(item, callback);
                // The check comes after findTrack returns, so a cancel does not stop the network
                // read; it only drops the result.
                if (!cancelled) callback.onTrackInfo(track);
            }
        }, "TrackInfoLoader").start();
    }

    /**
     * Returns null, after a message to the callback, when no track is found.
     */
    static TrackInfo findTrack(AudioItem item, PlaylistCallback callback)
    {
        URL url;
        try
        {
            url = new URL(item.url);
        }
        catch (MalformedURLException e)
        {
            callback.onMessage(e.toString(), LEVEL_BAD_URL);
            return null;
        }
        // Only the path is tested, lower-cased with the root locale. So "/A/LIST.M3U?x=1" counts
        // as m3u, but a query that ends in .pls does not count.
        String path = url.getPath().toLowerCase(Locale.ROOT);
        boolean m3u = path.endsWith(".m3u");
        if (!m3u && !path.endsWith(".pls")) return new TrackInfo(item.url);

        try
        {
            URLConnection connection = url.openConnection();
            // Connect and read limits of 30 s and 60 s keep a stalled server from holding the
            // thread forever.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
            {
                for (String line; (line = reader.readLine()) != null; )
                {
                    line = line.trim();
                    String entry = null;
                    // For m3u, the entry is the first non-blank line that is not a # comment. For
                    // pls, it is the first line starting with File in any case with an = after at
                    // least one character. Example: "File1=song.mp3" gives "song.mp3".
                    if (m3u && line.length() > 0 && !line.startsWith("#"))
                        entry = line;
                    else if (!m3u && line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0)
                        entry = line.substring(line.indexOf('=') + 1).trim();
                    if (entry != null) return new TrackInfo(new URL(url, entry).toString());
                }
            }
        }
        catch (IOException e)
        {
            callback.onMessage(e.toString(), e instanceof MalformedURLException ? LEVEL_BAD_URL : LEVEL_READ_FAILED);
            return null;
        }
        // Reached when the playlist has no usable line; the message carries the item's url.
        callback.onMessage(item.url, LEVEL_NO_ENTRY);
        return null;
    }
}
