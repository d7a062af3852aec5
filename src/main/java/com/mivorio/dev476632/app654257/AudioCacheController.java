/*
 * Declares the cache operations, each naming a track by its source url (fromUri), plus a listener
 * that is told about status changes.
 */
package com.mivorio.dev476632.app654257;

import android.app.PendingIntent;

/**
 * What a bound screen can ask of the audio cache.
 */
public interface AudioCacheController
{
    /**
     * AudioCacheMap.setStatus calls this after releasing the map's lock, on the thread that set
     * the status.
     */
    interface StatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void setItemFlag(String fromUri, boolean isCached);

    boolean deleteCachedFile(String fromUri);

    boolean enqueueDownload(String fromUri);

    boolean download(String fromUri, boolean retry, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileNameFor(String fromUri);
}
