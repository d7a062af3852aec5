/*
 * Runs each load request on the IntentService worker thread. It reads the named cache file into a
 * fresh AudioCacheMap, hands a completed map to AudioCacheService.putCacheMap and reports the
 * outcome through sendResult as a local broadcast. onDestroy cancels the shared task handle, so a
 * running load stops between entries. A load that is cancelled, missing or broken leaves the
 * service's map for that file untouched.
 */
package com.mivorio.dev476632.app654257;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache file in the background and registers the loaded map with
 * AudioCacheService under the file's name before it broadcasts LOADED. Every broadcast carries
 * the request's extras back, FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String BROADCAST_LOADED = "com.mivorio.dev476632.app654257.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev476632.app654257.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev476632.app654257.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app654257.AudioCacheLoader.broadcast.ERROR";

    // (intent extra) string - the cache file to load
    public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app654257.extra.FILENAME";

    // cancellation handle for the running load
    private volatile CancelableTask task;


    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }


    /**
     * Reports the outcome of request with its extras; AudioCacheSaver reports the same way.
     */
    static void sendResult(Context context, String action, Intent request)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match a result to its request; a request
        // without extras gives a bare broadcast.
        if (request.getExtras() != null) broadcastIntent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }


    @Override
    public void onDestroy()
    {
        // This runs on the main thread while onHandleIntent may still be loading on the worker,
        // which is why the handle is volatile.
        if (task != null) task.cancel();
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty name is reported as an error without opening any file.
        if (fileName == null || fileName.length() == 0)
        {
            sendResult(this, BROADCAST_ERROR, intent);
            return;
        }
        // A new map for each request means a cancelled or failed load never reaches the service.
        AudioCacheMap cacheMap = new AudioCacheMap();
        task = new DefaultCancelableTask();
        try
        {
            cacheMap.load(this, fileName, task);
            // Cancellation is checked after load returns, because load returns quietly when
            // cancelled with only some entries read.
            if (task.isCancelled())
            {
                sendResult(this, BROADCAST_CANCELLED, intent);
            }
            else
            {
                AudioCacheService.putCacheMap(fileName, cacheMap);
                sendResult(this, BROADCAST_LOADED, intent);
            }
        }
        catch (FileNotFoundException ex)
        {
            // This catch has to come before the IOException one because FileNotFoundException is a
            // subclass of it; a missing file is reported apart from a broken one.
            sendResult(this, BROADCAST_FILE_NOT_FOUND, intent);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            sendResult(this, BROADCAST_ERROR, intent);
        }
        task = null;
    }
}
