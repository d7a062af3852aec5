package com.mivorio.dev476632.app654257;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Updates the audio cache map in the background: marks an entry as downloaded
 * and saves the map back to its file.
 *
 * On Oreo and later the service runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService
{

    public AudioCacheUpdater()
    {
        // The name is given to the IntentService worker thread that runs onHandleIntent.
        super("AudioCacheUpdater");
    }


    /**
     * static constants & actions
     */

    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * The channel created in onCreate and the notification built in onStartCommand both use this
     * id; on Oreo and later they must match or the notification has no channel.
     */
    private static String cacheChannelId = "audio_cache";
    public static final String ACTION_CANCEL = "com.mivorio.dev476632.app654257.AudioCacheUpdater.action.CANCEL";
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev476632.app654257.AudioCacheUpdater.action.SET_DOWNLOADED";

    // (broadcast) fired when save is complete
    public static final String BROADCAST_SAVED = "com.mivorio.dev476632.app654257.AudioCacheUpdater.broadcast.SAVED";

    // (broadcast) fired when an error occurs trying to save
    public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app654257.AudioCacheUpdater.broadcast.ERROR";

    // (broadcast) fired if the intent is cancelled
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev476632.app654257.AudioCacheUpdater.broadcast.CANCELLED";


    /**
     * public constants
     */

    // (intent extra) string - the 'key' identifying the download in the AudioCacheMap
    public static final String EXTRA_KEY = "com.mivorio.dev476632.app654257.extra.KEY";

    // (intent extra) string - the 'file path' identifying the requested download
    public static final String EXTRA_PATH = "com.mivorio.dev476632.app654257.extra.PATH";

    // (intent extra) string - the 'filepath' for the cache file to be updated
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev476632.app654257.extra.AUDIO_CACHE_FILENAME";


    /**
     * members
     */
    private LocalBroadcastManager broadcastManager;
    private boolean foreground = false;

    // cancellation handle for the current load or save of the cache map
    private volatile CancelableTask task;


    private void sendErrorBroadcast(Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copying the request's extras lets receivers match the broadcast to the key, path and
        // cache file they asked for.
        if (intent != null) broadcastIntent.putExtras(intent);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    private void sendCancelledBroadcast(Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        createNotificationChannel(this);
    }


    /**
     * The channel of the saving notification; AudioCacheSaver uses it too.
     */
    static void createNotificationChannel(Context context)
    {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Oreo on; creating one again with the same id does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // create the channel used by the foreground notification
            NotificationChannel cacheChannel = new NotificationChannel(cacheChannelId,
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The save notification stays quiet: low importance, hidden on the lock screen, with
            // no badge, lights or vibration.
            cacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            cacheChannel.setShowBadge(false);
            cacheChannel.enableLights(false);
            cacheChannel.enableVibration(false);
            manager.createNotificationChannel(cacheChannel);
        }
    }


    /**
     * The notification shown while the cache is saved in the foreground.
     */
    static Notification createSavingNotification(Context context)
    {
        return new NotificationCompat.Builder(context.getApplicationContext(), cacheChannelId)
                    .setContentTitle(context.getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
    }


    @Override
    public void onDestroy()
    {
        // Cancelling here lets a load or save still running stop when the service is destroyed.
        if (task != null)
        {
            task.cancel();
            task = null;
        }

        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // The label lets any failure or cancellation leave the nested checks at once and still
        // reach the stopForeground step at the end; a path that leaves the checks without breaking
        // sends the error broadcast.
        handle:
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action))
            {
                String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // A missing or empty cache filename, key or path falls through to the error
                // broadcast below.
                if (cacheFile != null && cacheFile.length() > 0)
                {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0)
                    {
                        String path = intent.getStringExtra(EXTRA_PATH);
                        if (path != null && path.length() > 0)
                        {
                            // attempt to load the cache file if possible; if it doesn't exist, start with an empty map
                            AudioCacheMap audioCacheMap = new AudioCacheMap();
                            // Each step gets a fresh task in the field, so a cancel from
                            // onStartCommand or onDestroy on another thread reaches whichever load
                            // or save is running.
                            task = new DefaultCancelableTask();
                            try
                            {
                                audioCacheMap.load(this, cacheFile, task);

                                // if this task has been cancelled, get out of Dodge
                                if (task == null || task.isCancelled())
                                {
                                    sendCancelledBroadcast(intent);
                                    task = null;
                                    break handle;
                                }
                                task = null;
                            }
                            catch (FileNotFoundException ex)
                            {
                                // no cache file yet - carry on with the empty map
                            }
                            catch (IOException ex)
                            {
                                // A read failure other than a missing file stops before saving, so
                                // a map that could not be read is never written over.
                                ex.printStackTrace();
                                sendErrorBroadcast(intent);
                                task = null;
                                break handle;
                            }

                            // set the line item in the map to point to the requested file and mark it
                            // as downloaded
                            audioCacheMap.setPath(key, path);
                            audioCacheMap.setCached(key, true);
                            audioCacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                            // Now save the map back down to the file location
                            if (cacheFile != null && cacheFile.length() > 0)
                            {
                                // The cancel check runs after save returns, so a cancel during the
                                // write sends CANCELLED in place of SAVED.
                                task = new DefaultCancelableTask();
                                try
                                {
                                    audioCacheMap.save(this, cacheFile, task);

                                    // if this task has been cancelled, get out of Dodge
                                    if (task == null || task.isCancelled())
                                    {
                                        sendCancelledBroadcast(intent);
                                        break handle;
                                    }
                                    task = null;

                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_SAVED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) broadcastIntent.putExtras(intent.getExtras());
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                    break handle;
                                }
                                catch (IOException ex)
                                {
                                    ex.printStackTrace();
                                // fall thru and broadcast an error
                                }
                            }
                        }
                    }
                }
                // Going down - throw out an error broadcast
                sendErrorBroadcast(intent);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }

        // This runs for every intent, including ACTION_CANCEL and null ones, because
        // onStartCommand may have entered the foreground for it.
        if (foreground)
        {
            stopForeground(true);
            foreground = false;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // on Oreo and later, run as a foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // build a foreground service notification
                Notification note = createSavingNotification(this);
                // This is the only place the flag becomes true; onHandleIntent and onDestroy use
                // it to leave the foreground.
                foreground = true;
                // Every start reuses the same notification id, so repeated starts update one
                // notification instead of adding more.
                startForeground(notificationId, note);
            }

            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent only sees an
            // intent after the queued work before it has finished.
            if (action != null && action.equals(ACTION_CANCEL))
            {
                // if a service operation is called that includes 'ACTION_CANCEL'
                // cancel the running task and shut down the service
                if (task != null) task.cancel();
                stopForeground(true);
                foreground = false;
                // Stopping the service runs onDestroy, which cancels any task still set.
                stopSelf();
            }
        }

        // IntentService queues the intent here for onHandleIntent, so ACTION_CANCEL also reaches
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
