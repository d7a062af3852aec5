/*
 * Downloads a URI to a file on the IntentService worker thread and reports each stage as a local
 * broadcast that carries the request's own extras. onStartCommand runs on the main thread and
 * handles CANCEL requests at once by setting the shared cancelled flags. For every other intent,
 * onHandleIntent reads the extras into the volatile fields, calls downloadFile and broadcasts
 * DOWNLOADED unless a cancel arrived. downloadFile works out the target file, holds a Wi-Fi lock
 * and passes the connection to DownloadHelper. DownloadHelper reports back through
 * ProgressListener, whose return value is the cancel flag.
 */
package com.mivorio.dev476632.app654257;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Fields marked volatile are shared between onStartCommand and onDestroy on the main thread and
 * the download running on the IntentService worker thread.
 */
public class FileDownloader extends IntentService {
    /**
     * The URI and timestamp of the current download are set in onHandleIntent and matched against
     * incoming CANCEL requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching CANCEL or by onDestroy, and checked after downloadFile returns.
     */
    private volatile boolean cancelled;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * A new listener is created for each download, so the main thread can reach the running
     * transfer's cancel flag.
     */
    volatile ProgressListener progressListener;
    /**
     * Turns DownloadHelper callbacks into PROGRESS broadcasts, and onProgress returns this
     * listener's own cancelled flag to DownloadHelper.
     */
    final class ProgressListener implements DownloadHelper.Listener {
        private Intent originalIntent;
        private long totalBytes;
        private String fromUri;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * A 100 MiB total (104857600) gives 5242880, a 5 MiB chunk, while a 10 MiB total gives
         * 524288, which is raised to the 2 MiB floor.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After cancellation no further PROGRESS broadcasts are sent.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes is 0, so the chunk size is the 2 MiB floor and
            // PROGRESS reports a total of 0.
            this.totalBytes = totalBytes;
        }
    }
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so they depend on onCreate having run.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes the next progress callback report cancellation and makes
        // onHandleIntent skip DOWNLOADED.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because this runs on the main thread, a CANCEL takes effect while onHandleIntent is
        // still busy with a download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev476632.app654257.FileDownloader.action.CANCEL")) {
                final String uri = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FROM_URI");
                final long cancelTimestamp = intent.getLongExtra("com.mivorio.dev476632.app654257.extra.TIMESTAMP", 0);
                // a cancel request older than the current download is ignored
                final boolean matchTime = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
                // A null URI cancels whatever is running, and an empty URI never matches. For
                // example, with a current timestamp of 1000 a cancel stamped 900 is ignored, while
                // 0 on either side always passes the time check.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && matchTime)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // This reports the running download's URI, not the URI in the cancel request.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The CANCEL intent is still queued here, which is why onHandleIntent returns early for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was handled in onStartCommand; it has no download to run here.
        if ("com.mivorio.dev476632.app654257.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // These are stored before the download starts so that later cancel requests can be matched
        // against them.
        fromUri = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev476632.app654257.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev476632.app654257.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is allowed when the extra is absent.
        boolean allowOverwrite = intent.getBooleanExtra("com.mivorio.dev476632.app654257.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, allowOverwrite, intent);
            // Cancellation wins over success, so a cancelled download never reports DOWNLOADED;
            // the cancel request has already broadcast CANCELLED.
            if (cancelled)
                return;
            // A null file means an IOException occurred, and ERROR has already been broadcast.
            if (file != null)
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        } else {
            // fromUri may be null in this broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev476632.app654257.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            downloadedIntent.putExtras(originalIntent.getExtras());
        // This is written after the copied extras, so it replaces any same-named value from the
        // request.
        downloadedIntent.putExtra("com.mivorio.dev476632.app654257.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.mivorio.dev476632.app654257.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev476632.app654257.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            errorIntent.putExtras(originalIntent);
        errorIntent.putExtra("com.mivorio.dev476632.app654257.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev476632.app654257.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev476632.app654257.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            cancelledIntent.putExtras(originalIntent);
        cancelledIntent.putExtra("com.mivorio.dev476632.app654257.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.mivorio.dev476632.app654257.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            progressIntent.putExtras(originalIntent.getExtras());
        progressIntent.putExtra("com.mivorio.dev476632.app654257.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.mivorio.dev476632.app654257.extra.PROGRESS_BYTES", progress);
        progressIntent.putExtra("com.mivorio.dev476632.app654257.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(progressIntent);
    }

    /**
     * Returns the target file after a download, also returns it untouched when overwriting is
     * refused or no connection opened, and returns null after an IOException.
     */
    private File downloadFile(String uri, String filePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean allowOverwrite, Intent originalIntent) {
        File file = null;
        if (uri == null || filePath == null)
            return file;

        file = new File(filePath);
        // For a directory, the name is guessed from the URI, so "/sdcard/Download" with
        // ".../a.pdf" becomes "/sdcard/Download/a.pdf".
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }
        // An existing file is returned without DOWNLOADING or PROGRESS broadcasts, and
        // onHandleIntent still reports it as DOWNLOADED.
        if (!allowOverwrite && file.exists())
            return file;

        WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                // Because the lock is not reference-counted, the single release in finally frees
                // it.
                lock.setReferenceCounted(false);
                try {
                    // If acquire throws, the error is logged and the download goes on without the
                    // lock.
                    lock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            String absolutePath = file.getAbsolutePath();
            broadcastDownloading(uri, absolutePath, originalIntent);
            // The listener gets its own copy of the request intent for its PROGRESS extras.
            progressListener = new ProgressListener(uri, new Intent(originalIntent));
            // A cancel that came before the listener existed still stops this download.
            progressListener.cancelled = cancelled;
            // The local reference keeps this download's listener even if the field is replaced.
            ProgressListener listener = progressListener;
            if (uri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = DownloadHelper.openConnection(uri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type ends in an
                // ERROR broadcast.
                if (unacceptableMimeTypes != null && DownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                DownloadHelper.saveToFile(connection, file, listener);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), originalIntent);
        } finally {
            // isHeld is checked because acquire may have failed or never run.
            if (lock != null && lock.isHeld())
                lock.release();
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.mivorio.dev476632.app654257.FileDownloader.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            downloadingIntent.putExtras(originalIntent.getExtras());
        downloadingIntent.putExtra("com.mivorio.dev476632.app654257.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.mivorio.dev476632.app654257.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }
}
