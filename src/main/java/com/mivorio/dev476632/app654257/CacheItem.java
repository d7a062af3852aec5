/*
 * Mutable record guarded by its AudioCacheMap's lock; a new item has an empty path, READY status
 * and progress 0.
 */
package com.mivorio.dev476632.app654257;

/**
 * One entry of an AudioCacheMap: where a track's file is kept, whether it is there, and how its
 * download is going.
 */
public class CacheItem
{
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Field-by-field copy; this is what the map hands out.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.path = path;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
