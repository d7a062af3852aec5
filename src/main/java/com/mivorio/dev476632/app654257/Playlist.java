/*
 * Holds a playlist in three forms. Playlist is the plain one. PlaylistFile reads and writes it as
 * one JSON object in a private app file. PlaylistExpander fills the items from parallel string
 * arrays. Both helpers copy the id, the name, the four free-form strings and the item list into or
 * out of a Playlist. Each helper has a volatile state that another thread may set to CANCELLED;
 * once cancelled, the state is never moved on, and loops over items stop early, leaving a partial
 * list.
 */
package com.mivorio.dev476632.app654257;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistFile keeps it in the app's private files; PlaylistExpander
 * builds it from the string arrays of a screen.
 */
public class Playlist
{
    public final String id;
    public final String name;
    public String metadata;
    public String settings;
    public String options;
    public String extras;
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Items are added by reference, so the playlist and the file share the same AudioItem objects.
     */
    public Playlist(PlaylistFile file, Context context)
    {
        this(file.id, file.name);
        metadata = file.metadata;
        settings = file.settings;
        options = file.options;
        extras = file.extras;
        items.addAll(file.items);
    }


    /**
     * A playlist as stored in a file, as JSON, with the time it was saved. Loading and saving can
     * be cancelled from another thread through state.
     */
    public static class PlaylistFile
    {
        public enum PlaylistFileState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the loop in load between
         * items.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * Milliseconds since the epoch; save sets it just before writing, and load reads it back.
         */
        public long timestamp;
        String id;
        String name;
        String metadata;
        String settings;
        String options;
        String extras;
        final List<AudioItem> items = new ArrayList<>();

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            id = playlist.id;
            name = playlist.name;
            metadata = playlist.metadata;
            settings = playlist.settings;
            options = playlist.options;
            extras = playlist.extras;
            items.addAll(playlist.items);
        }

        public boolean isCancelled()
        {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is absent, IOException when it cannot be
         * read as a playlist.
         */
        public void load(Context context, String filename) throws IOException
        {
            // A cancel made before the call is kept, because the state only moves on when it is
            // not already CANCELLED. The same check guards DONE at the end.
            if (!isCancelled()) state = PlaylistFileState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is read into memory first, since JSONObject parses a string, not a
            // stream.
            try (InputStream in = context.openFileInput(filename))
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            }
            try
            {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // optString with a null fallback keeps absent keys as null. A key saved with a
                // null value is left out by JSONObject.put, so it also comes back null.
                id = json.optString("id", null);
                name = json.optString("name", null);
                metadata = json.optString("metadata", null);
                settings = json.optString("settings", null);
                options = json.optString("options", null);
                extras = json.optString("extras", null);
                // timestamp and items are required. A file without them fails with a
                // JSONException, which is rethrown as IOException.
                timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                items.clear();
                // A cancel between items stops the loop and keeps the items read so far; the
                // earlier clear() means they replace, rather than add to, any previous items.
                for (int i = 0; i < array.length() && !isCancelled(); ++i)
                {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(item.optString("title", null), item.optString("url", null),
                            item.optString("description", null), item.optString("trackType", null)));
                }
            }
            catch (JSONException e)
            {
                // FAILED replaces even a CANCELLED state, so a parse error is never reported as a
                // cancel.
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
            if (!isCancelled()) state = PlaylistFileState.DONE;
        }

        public void save(Context context, String filename) throws IOException
        {
            if (!isCancelled()) state = PlaylistFileState.RUNNING;
            // The timestamp is taken before writing and kept in the object, so after save it
            // matches the file's.
            timestamp = System.currentTimeMillis();
            try
            {
                JSONArray array = new JSONArray();
                for (AudioItem item : items)
                {
                    array.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                JSONObject json = new JSONObject().put("id", id).put("name", name).put("metadata", metadata)
                        .put("settings", settings).put("options", options).put("extras", extras)
                        .put("timestamp", timestamp).put("items", array);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    // openFileOutput in MODE_PRIVATE replaces any earlier file of that name.
                    // Unlike load, save checks for no cancel between items, so a save that has
                    // started writes every item unless an exception occurs.
                    out.write(json.toString().getBytes("UTF-8"));
                }
            }
            catch (JSONException e)
            {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
            // A CANCELLED state is left as it is even after success, so callers can tell a save
            // that was cancelled while it ran.
            if (!isCancelled()) state = PlaylistFileState.DONE;
        }
    }


    /**
     * Builds a playlist's items from parallel arrays of files, titles, descriptions and track
     * types; the files array gives the count.
     */
    public static class PlaylistExpander
    {
        public enum PlaylistExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        public String metadata;
        public String settings;
        public String options;
        public String extras;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public void cancel()
        {
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistExpanderState.CANCELLED;
        }

        /**
         * Returns this so the call can chain on to toPlaylist. Items are appended, so expanding
         * twice keeps both sets.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if (!isCancelled()) state = PlaylistExpanderState.RUNNING;
            // files decides the count. Shorter titles, descriptions or trackTypes give "" at
            // missing positions, and extra entries in longer ones are ignored. Example: three
            // files and two titles give a third item with an empty title.
            for (int i = 0; i < files.length && !isCancelled(); ++i)
            {
                items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
            }
            if (!isCancelled()) state = PlaylistExpanderState.DONE;
            return this;
        }

        private static String at(String[] values, int index)
        {
            // An index past the array's end gives "" rather than throwing.
            return index < values.length ? values[index] : "";
        }

        /**
         * Copies into a new Playlist. The four strings are taken as they are at this moment, so
         * they must be set before this call.
         */
        public Playlist toPlaylist()
        {
            Playlist playlist = new Playlist(id, name);
            playlist.metadata = metadata;
            playlist.settings = settings;
            playlist.options = options;
            playlist.extras = extras;
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
