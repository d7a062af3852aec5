/*
 * Runs each save request on the IntentService worker. It looks up the map AudioCacheService holds
 * for FILENAME, writes it with AudioCacheMap.save under a cancellable task and broadcasts SAVED,
 * CANCELLED or ERROR with the request's extras through AudioCacheLoader.sendResult. onStartCommand
 * enters the foreground on the main thread before each request is queued, and onHandleIntent
 * leaves it once that request is done. onDestroy cancels a running save and leaves the foreground
 * if the service is still in it.
 */
package com.mivorio.dev476632.app654257;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under FILENAME to that file. It is started with
 * startForegroundService, so on Oreo and later it runs in the foreground while it works, with the
 * notification AudioCacheUpdater shows.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String BROADCAST_SAVED = "com.mivorio.dev476632.app654257.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev476632.app654257.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app654257.AudioCacheSaver.broadcast.ERROR";

    // (intent extra) string - the cache file to save
    public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app654257.extra.FILENAME";

    /**
     * True from startForeground until the matching stopForeground.
     */
    private boolean foreground = false;

    // cancellation handle for the running save
    private volatile CancelableTask task;


    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // The channel has to exist before onStartCommand posts the foreground notification.
        AudioCacheUpdater.createNotificationChannel(this);
    }


    @Override
    public void onDestroy()
    {
        if (task != null) task.cancel();
        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            foreground = true;
            // Called on every start, since a service started with startForegroundService must call
            // startForeground soon after it starts.
            startForeground(R.id.audio_cache_save_notification, AudioCacheUpdater.createSavingNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null)
            {
                // With no registered map for the name there is nothing to save, so ERROR is
                // reported.
                AudioCacheLoader.sendResult(this, BROADCAST_ERROR, intent);
            }
            else
            {
                task = new DefaultCancelableTask();
                try
                {
                    cacheMap.save(this, fileName, task);
                    AudioCacheLoader.sendResult(this, task.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED, intent);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    AudioCacheLoader.sendResult(this, BROADCAST_ERROR, intent);
                }
                task = null;
            }
        }
        // The foreground is left after each request, whether the map was saved, the save was
        // cancelled or it failed.
        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }
    }
}
