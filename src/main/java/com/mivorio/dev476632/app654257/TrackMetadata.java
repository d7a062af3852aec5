/*
 * load reads on the caller's thread and always posts one call to the listener on the main looper.
 * The call carries null when setDataSource or extraction throws a RuntimeException. The retriever
 * is released in every case.
 */
package com.mivorio.dev476632.app654257;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Artist, album and genre of a track, read with the platform's MediaMetadataRetriever.
 */
public class TrackMetadata
{
    public final String artist;
    public final String album;
    public final String genre;

    TrackMetadata(String artist, String album, String genre)
    {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the metadata of the track at url on the calling thread, which must not be the main
     * thread, and hands it to listener on the main thread; null when it cannot be read.
     */
    static void load(String url, final MetadataListener listener)
    {
        TrackMetadata metadata = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // http and https sources go through the overload that takes a header map, here empty.
            // Any other string is passed as a path.
            if (url.startsWith("http:") || url.startsWith("https:"))
                retriever.setDataSource(url, new HashMap<String, String>());
            else
                retriever.setDataSource(url);
            metadata = new TrackMetadata(valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // release is wrapped so that a failure while releasing cannot skip the post below,
                // which the listener waits for.
                retriever.release();
            }
            catch (Exception e)
            {
                // nothing is left to release
            }
        }
        // Copied into a final local because the anonymous Runnable can only capture effectively
        // final variables.
        final TrackMetadata loaded = metadata;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                listener.onMetadataLoaded(loaded);
            }
        });
    }

    private static String valueOf(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // A field the track lacks becomes "", so a TrackMetadata that is not null has no null
        // fields.
        return value != null ? value : "";
    }
}
