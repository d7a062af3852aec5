/*
 * Holds, for one cache file, the state of each cached track keyed by its url, in a LinkedHashMap
 * kept in access order and capped at size entries. Every read and write takes the map's own lock,
 * and getItem and entries hand out copies, so no CacheItem escapes the lock. load and save move
 * the entries to and from a JSON file in the app's private files. merge combines two maps without
 * locking both at once. Evicting an entry deletes its file and tells deleteCallback, and status
 * changes go to statusListener after the lock is released.
 */
package com.mivorio.dev476632.app654257;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached tracks of one cache file, keyed by the track's url. It holds at most size entries:
 * past that the least recently used entry is evicted and its file deleted. The files are kept in
 * a folder of the app's own files; the map itself is saved as JSON in the app's private files.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    // marks "no map"; AudioCacheService replaces it with a real one
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once into a local before each call, so another thread clearing it between the null
     * check and the call cannot cause a call on null.
     */
    public volatile AudioCacheController.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    /**
     * Maximum number of entries. EMPTY uses 0, so anything put into it is evicted at once: after
     * the first put size() is 1 > 0, and the new entry is itself the eldest.
     */
    private final int size;
    // in access order, so the first entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            // put calls this after inserting. With size 3, a fourth key makes size() 4 and the
            // least recently used entry goes. Reads through get also refresh an entry's place;
            // containsKey does not.
            if (size() <= AudioCacheMap.this.size) return false;
            evict(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap()
    {
        // The size comes from AudioCacheService.defaultCacheSize, and there is no delete callback.
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int size, DeleteCallback deleteCallback)
    {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    private void evict(String key, CacheItem item)
    {
        // A file is deleted only for an entry marked cached that has a path. This runs inside put
        // while the caller holds the map's lock, so the callback also runs under that lock.
        if (item.cached && item.path.length() > 0)
        {
            boolean deleted = new File(item.path).delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) callback.onFileDeleted(key, item.path, deleted);
        }
    }

    // the entry for key, made when there is none yet
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            // Putting a new key can evict the least recently used entry, so any setter may remove
            // another track's entry and file.
            items.put(key, item);
        }
        return item;
    }

    public String getCacheDirectory()
    {
        // The folder is not created here.
        return new File(MivorioApplication.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file name for the track at key, unique for each url: "http://host/a/song.mp3" gives
     * "<hash>_song.mp3".
     */
    public String createFileName(String key)
    {
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    public synchronized boolean hasItem(String key)
    {
        // containsKey leaves the access order unchanged, unlike the get used by the other readers.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // A missing key gives a fresh default item instead of null; either way the caller gets a
        // copy it may change freely.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key gives "", as in getFileName.
        return item != null ? item.path : "";
    }

    public synchronized String getFileName(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? new File(item.path).getName() : "";
    }

    public synchronized void setFileName(String key, String fileName)
    {
        // The name is resolved inside getCacheDirectory.
        item(key).path = new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    public synchronized void setPath(String key, String path)
    {
        item(key).path = path;
    }

    public synchronized void setCached(String key, boolean cached)
    {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheStatus status)
    {
        synchronized (this)
        {
            item(key).status = status;
        }
        // The listener is called after the lock is released, so a slow listener does not hold up
        // other threads using this map.
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status)
    {
        // These are two separate locked steps, so another thread can see the new progress with the
        // old status in between.
        setProgress(key, progress);
        setStatus(key, status);
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries()
    {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        return entries;
    }

    /**
     * Adds the entries of other that this map does not have.
     */
    public void merge(AudioCacheMap other)
    {
        // The other map's snapshot is taken under its own lock before this map is locked, so two
        // maps merged into each other at the same time cannot deadlock. The puts below may evict
        // entries.
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Adds the entries saved in the file. Throws FileNotFoundException when there is no such file;
     * stops early when task is cancelled.
     */
    public void load(Context context, String fileName, CancelableTask task) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName))
        {
            byte[] buffer = new byte[8192];
            // The whole file is read before parsing; a missing file makes openFileInput throw
            // FileNotFoundException.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        try
        {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); ++i)
            {
                // A cancel leaves the entries read so far in the map.
                if (task != null && task.isCancelled()) return;
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = json.getString("path");
                item.cached = json.getBoolean("cached");
                // An unknown status name throws IllegalArgumentException, which becomes an
                // IOException below just like a JSON error. Progress is not stored, so it starts
                // at 0.
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                synchronized (this)
                {
                    // Entries are put in file order, which save writes least recently used first,
                    // so loading restores the recency order.
                    items.put(json.getString("key"), item);
                }
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Writes the entries, least recently used first; nothing is written when task is cancelled.
     */
    public void save(Context context, String fileName, CancelableTask task) throws IOException
    {
        try
        {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : entries())
            {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("cached", item.cached).put("status", item.status.name()));
            }
            // Checked once, after the JSON is built and before the file is opened, so a cancelled
            // save leaves the old file untouched.
            if (task != null && task.isCancelled()) return;
            // MODE_PRIVATE replaces the file's previous contents.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
            {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }
}
