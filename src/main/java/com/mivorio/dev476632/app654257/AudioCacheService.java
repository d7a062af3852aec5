/*
 * Keeps one active audio cache map, named by a cache file, and coordinates saving it, loading it
 * and filling it with downloads. The work runs in other services started by intent:
 * AudioCacheSaver, AudioCacheLoader, FileDownloader and AudioCacheUpdater. Their results come back
 * as local broadcasts, caught by the four inner receivers that onCreate registers. Maps pass
 * between services through a static map keyed by file name. The fields savingFileName and
 * loadingFileName stop duplicate starts, pendingDownloads and downloadCount decide when the
 * foreground state ends, and lastActivityTime against lastSavedTime decides whether a save is
 * needed. Outcomes are rebroadcast as AudioCache broadcasts.
 */
package com.mivorio.dev476632.app654257;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Size given to every AudioCacheMap this class creates, so all fresh maps built here share one
	 * capacity.
	 */
	static int defaultCacheSize() {
		return 1024;
	}
	/**
	 * Name of the file the saver was last started for, or "" when none is running. startSave drops
	 * a request for this same name, and the saver receiver ignores results whose name differs.
	 */
	private String savingFileName;
	/**
	 * Name of the file the loader was last started for, or "" when idle. loadFile skips a repeat
	 * request for it, and the loader receiver only reports cancel or error results that match it.
	 */
	private String loadingFileName;
	/**
	 * Cache file whose map is active. It is the fallback name for save and load requests, and it
	 * is stamped into each download intent so downloader events can be matched back to the file
	 * that started them.
	 */
	String currentFileName = "";
	/**
	 * File to load once the running save ends. The saver receiver loads it and resets it; loadFile
	 * and a matching LOADED result also clear it.
	 */
	private String pendingFileName = "";
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Optional extra listener. Each status change is forwarded to it after the STATUS_CHANGE
	 * broadcast; when it is null, only the broadcast happens.
	 */
	private AudioCacheController.StatusListener controllerListener;
	/**
	 * Wall-clock time of the last SAVED result that matched savingFileName. A cancelled or failed
	 * save leaves it unchanged.
	 */
	private long lastSavedTime;
	/**
	 * Stamped on every status change, merge and load. For example, a save at 1000 followed by a
	 * status change at 1500 counts as changed, so saveIfChanged writes again.
	 */
	private long lastActivityTime;
	/**
	 * Number of started downloads whose end has not been seen yet. Each end event lowers it, and
	 * when it reaches zero the map is saved and the foreground state is dropped.
	 */
	private int downloadCount;
	/**
	 * Counts the download before going foreground, so each started download is counted once. It
	 * uses the same notification id as the progress updates, which therefore replace this
	 * notification.
	 */
	private void showForeground(Notification notification) {
		downloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * Static and shared by every service in the process, and created on the first put.
	 * ConcurrentHashMap accepts no null keys or values, which is why the callers below check for
	 * null first.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * An empty or null key is ignored. A null map removes the entry, because null cannot be stored
	 * as a value.
	 */
	public static void putCacheMap(String key, AudioCacheMap cacheMap) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();

			if (cacheMaps != null) {
				if (cacheMap != null)
					cacheMaps.put(key, cacheMap);
				else
					cacheMaps.remove(key);
			}
		}
	}
	/**
	 * Returns null for an empty key, for an unknown key, or before any map has been put.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		return key != null && key.length() > 0 && cacheMaps != null ? cacheMaps.get(key) : null;
	}
	/**
	 * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences under
	 * "notfound_" plus the key. It is false for an empty key or when the flag was never set; the
	 * key must not be null.
	 */
	static boolean isNotFound(Context context, String key) {
		boolean notFound = false;
		if (key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
				notFound = prefs.getBoolean("notfound_" + key, false);
		}
		return notFound;
	}
	/**
	 * apply() writes asynchronously. Nothing in this class ever clears the flag once it is set.
	 */
	private static void markNotFound(Context context, String key) {
		if (key != null && key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + key, true);
					edit.apply();
				}
			}
		}
	}
	/**
	 * URIs whose download started and whose end has not been handled. The set is reset to null
	 * after its last removal, so every reader checks it for null first.
	 */
	private Set<String> pendingDownloads;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Built once and reused, so each progress update only changes the text and the progress bar.
	 * The "audio_cache" channel it names is created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}
	@NonNull
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onFileDeleted(String key, String path, boolean deleted) {
			if (deleted)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * ArraySet ignores a key that is already present, so a URI added by both download() and a
	 * DOWNLOADING event stays a single entry.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is made for each bind.
		return new LocalBinder<>(this);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The quiet "audio_cache" channel that the download progress shares with the cache saves.
		AudioCacheUpdater.createNotificationChannel(this);

		// The field initializer normally supplies a map already. This step replaces a null or
		// EMPTY one, so later calls work on a real map.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		// Without this listener, status changes would not stamp lastActivityTime, and
		// saveIfChanged would skip saving them.
		cache.statusListener = statusListener;
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev476632.app654257.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev476632.app654257.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev476632.app654257.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev476632.app654257.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app654257.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev476632.app654257.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev476632.app654257.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app654257.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save in progress, so the first startSave for any name goes ahead.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev476632.app654257.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev476632.app654257.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev476632.app654257.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app654257.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev476632.app654257.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev476632.app654257.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev476632.app654257.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	@Override
	public void onDestroy() {
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cache is set to null below, because startSave does nothing with a null
		// map.
		saveIfChanged();
		if (cache != null) {
			// The map may still be reachable through cacheMaps, so its hooks are detached to stop
			// it calling back into this destroyed instance.
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (!action.equals("com.mivorio.dev476632.app654257.AudioCache.action.START")) {
			if (action.equals("com.mivorio.dev476632.app654257.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FILENAME");
				// An empty or missing FILENAME falls back to the active file; if that is also
				// empty, startSave ignores the request.
				if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
				// When ONLY_IF_CHANGED is false the save always starts. When it is true, the save
				// starts only if lastActivityTime is later than lastSavedTime.
				if (!intent.getBooleanExtra("com.mivorio.dev476632.app654257.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave())
					saveFile(fileName);
			}
			else if (action.equals("com.mivorio.dev476632.app654257.AudioCache.action.LOAD_CACHE")) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FILENAME");
				// Same fallback to currentFileName as for saving; loadFile ignores an empty name.
				if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
					fileName = currentFileName;
				loadFile(fileName);
			}
			else if (action.equals("com.mivorio.dev476632.app654257.AudioCache.action.SET_ITEM"))
				; // nothing to do
			else if (action.equals("com.mivorio.dev476632.app654257.AudioCache.action.DOWNLOAD"))
				download(
						intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FROM_URI"),
						intent.getBooleanExtra("com.mivorio.dev476632.app654257.extra.OVERWRITE", false),
						intent.getBooleanExtra("com.mivorio.dev476632.app654257.extra.AUTOPLAY", false),
						intent.getParcelableExtra("com.mivorio.dev476632.app654257.extra.AUTOPLAY_INTENT"));
			else if (action.equals("com.mivorio.dev476632.app654257.AudioCache.action.DELETE"))
				deleteCachedFile(intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FROM_URI"));
		}
		return Service.START_NOT_STICKY;
	}
	private boolean isChangedSinceSave() {
		// Both values are wall-clock milliseconds. Only a matching SAVED result advances
		// lastSavedTime.
		return lastActivityTime > lastSavedTime;
	}
	private void saveIfChanged() {
		// Saves under currentFileName. While that is still "", startSave drops the request.
		if (isChangedSinceSave()) {
			startSave(currentFileName, cache);
		}
	}
	@Nullable
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
	/**
	 * Publishes the map in cacheMaps under the file name before starting the saver, so the map can
	 * be found by that name through getCacheMap. Starting another name while a save runs
	 * overwrites savingFileName: if "a" is saving and "b" starts, a later SAVED for "a" no longer
	 * matches and is ignored.
	 */
	private void startSave(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (cache != null) {
				if (!fileName.equals(savingFileName)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					AudioCacheService.putCacheMap(fileName, cache);
					intent.putExtra("com.mivorio.dev476632.app654257.extra.FILENAME", fileName);
					savingFileName = fileName;
					// On newer platforms ContextCompat uses startForegroundService, which requires
					// the started service to call startForeground soon after it starts.
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}
	/**
	 * Saves the active map under the given name.
	 */
	final void saveFile(String fileName) {
		startSave(fileName, cache);
	}
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * An empty name is ignored, and a repeat request for the name already loading is skipped.
	 * Loader results reset loadingFileName.
	 */
	final void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev476632.app654257.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(intent);
				if (fileName.equals(pendingFileName))
					pendingFileName = "";
			}
		}
	}
	/**
	 * Each status change from the active map stamps lastActivityTime, so the change counts as
	 * unsaved. It then rebroadcasts the change and forwards it to controllerListener.
	 */
	private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
		@Override
		public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
			lastActivityTime = System.currentTimeMillis();
			broadcastStatusChange(fileName, status);
			if (controllerListener != null)
				controllerListener.onStatusChanged(fileName, status);
		}
	};
	/**
	 * Handles two kinds of load, told apart by MERGE_AND_DELETE. A merge load folds another file's
	 * map into the active one and then removes that file. A normal load activates the map of the
	 * current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app654257.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.mivorio.dev476632.app654257.extra.MERGE_AND_DELETE", false);
					if (merge) {
						// A merge of the active file into itself is ignored.
						if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
							AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
							if (cache != null) {
								cache.deleteCallback = deleteCallback;
								cache.statusListener = statusListener;
								// merge is called on the loaded map with the active map as its
								// argument, and the loaded map then becomes the active one.
								if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
									cache.merge(AudioCacheService.this.cache);
								AudioCacheService.this.cache = cache;
								// It is stored under currentFileName, not fileName, so later saves
								// and lookups of the active file find the merged map.
								AudioCacheService.putCacheMap(currentFileName, AudioCacheService.this.cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. That file is deleted in the background, and the
								// result of the deletion is not used.
								File storageFile = getFileStreamPath(fileName);
								String storagePath = storageFile.getAbsolutePath();
								if (storageFile.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public void onDeleteFinished(boolean success) {
											// the result is ignored
										}
									});
									deleteTask.execute(storagePath);
								}
								// After this, isNotFound reports true for the merged name, and the
								// static entry for it is dropped.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && cacheMaps != null)
									cacheMaps.remove(fileName);
								// Marks the merged content as unsaved, so the next saveIfChanged
								// writes it.
								lastActivityTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					}
					else if (fileName.equals(currentFileName)) {
						// loadingFileName is cleared only after this call. If no map is registered
						// under the name, the loadFile call inside selectCache therefore sees the
						// same name and does not start the loader again.
						selectCache(fileName, true);
						if (fileName.equals(pendingFileName))
							pendingFileName = "";
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev476632.app654257.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FILENAME");
				// Only the request currently loading is reported. Results of earlier requests are
				// ignored.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev476632.app654257.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FILENAME");
				// A merge source that is missing is only marked as not found, without any
				// broadcast. A normal load reports a generic error instead.
				if (intent.getBooleanExtra("com.mivorio.dev476632.app654257.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, fileName);
				else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev476632.app654257.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev476632.app654257.extra.MERGE_AND_DELETE", false);
				// Errors during a merge load are not reported.
				if (!merge && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	/**
	 * For each of the three results, savingFileName is cleared only when the name matches, and
	 * then a queued pendingFileName load is started. Only SAVED advances lastSavedTime, so after a
	 * cancel or an error the map still counts as changed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app654257.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					lastSavedTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					savingFileName = "";
					// loadFile skips a name that is already loading without clearing
					// pendingFileName, so it is reset here explicitly.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev476632.app654257.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev476632.app654257.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	/**
	 * Handles the results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that belong to another cache file. SAVED broadcasts DOWNLOADED for every key, but only a key
	 * that is still pending lowers the count. For a key the active map also holds, the DOWNLOADED
	 * handler has already removed it from the pending set.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev476632.app654257.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev476632.app654257.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev476632.app654257.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								// A cancelled autoplay intent is swallowed, so autoplay just does
								// not happen.
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ce) {
							}
						}
					}
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						downloadCount--;
						// The count is clamped so that unmatched end events cannot push it below
						// zero: with a count of 1, two ends give 0 and then -1, which is reset to
						// 0. At zero, pending changes are saved and the foreground notification is
						// removed.
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key, path);
				}
			}
			else if ("com.mivorio.dev476632.app654257.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev476632.app654257.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Handles FileDownloader events. An event is used when the download was queued for the active
	 * file, or the active map already has its key; a pending download's end also lowers the count.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This is the currentFileName that download() stamped when the download started. After
			// a switch of active file, an earlier download therefore no longer counts as current.
			String fileName = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = fileName != null && fileName.equals(currentFileName);
			if ("com.mivorio.dev476632.app654257.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// hasItem lets events for a download started under another file still update
					// the active map when that map holds the same URI.
					if (isCurrent || cache.hasItem(key)) {
						String filePath = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.TO_PATH");
						cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
						addPending(key);
						broadcastDownloading(key, filePath);
					}
				}
			}
			if ("com.mivorio.dev476632.app654257.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.hasItem(key)) {
						String path = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.TO_PATH");
						cache.setCached(key, true);
						cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev476632.app654257.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev476632.app654257.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ce) {
								}
							}
						}
						// Computed before the key is removed, because isPending would return false
						// once it is gone.
						boolean done = isCurrent || isPending(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						if (done) {
							downloadCount--;
							if (downloadCount <= 0) {
								downloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs whether or not the active map held the key. The updater records the
					// download in the cache file it was started for.
					if (!isCurrent) {
						// the download belongs to another cache file, let the updater record it there
						String path = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.TO_PATH");
						if (fileName != null && fileName.length() > 0) {
							if (key != null && key.length() > 0) {
								if (path != null && path.length() > 0) {
									Intent updaterService = new Intent("com.mivorio.dev476632.app654257.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null)
										updaterService.putExtras(intent.getExtras());
									updaterService.putExtra("com.mivorio.dev476632.app654257.extra.AUDIO_CACHE_FILENAME", fileName);
									updaterService.putExtra("com.mivorio.dev476632.app654257.extra.KEY", key);
									updaterService.putExtra("com.mivorio.dev476632.app654257.extra.PATH", path);
									ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev476632.app654257.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.hasItem(key)) {
						long progress = intent.getLongExtra("com.mivorio.dev476632.app654257.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev476632.app654257.extra.TOTAL_BYTES", 0);
						String filePath = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.TO_PATH");
						// The notification shows only the last path segment: "/x/song.mp3" gives
						// "song.mp3". It falls back to a backslash separator, and a path with no
						// separator is shown whole.
						String shownName = "";
						if (filePath != null) {
							int separator = filePath.lastIndexOf('/');
							if (separator < 0)
								separator = filePath.lastIndexOf('\\');
							shownName = separator >= 0 ? filePath.substring(separator + 1) : filePath;
						}
						Notification notification = getNotificationBuilder()
								.setContentText(shownName)
								.setProgress((int)total, (int)progress, false)
								.build();
						// Uses the foreground notification's id, so progress replaces the
						// notification that showForeground posted.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.mivorio.dev476632.app654257.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.hasItem(key))
						cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
					// Downloads for the active file or pending ones lower downloadCount, also when
					// the active file has been switched since.
					boolean done = isCurrent || isPending(key);
					if (done) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev476632.app654257.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cache.hasItem(key)) {
						cache.setStatus(key, CacheItem.CacheStatus.ERROR);
						String error = intent.getStringExtra("com.mivorio.dev476632.app654257.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							// A message from the downloader goes in the FILE extra. Without one,
							// broadcastError sends an empty FILE.
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev476632.app654257.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev476632.app654257.extra.FILE", error);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
							broadcastError();
					}
					// As for a cancellation, a pending download lowers the count even when the
					// active map does not hold the key.
					boolean done = isCurrent || isPending(key);
					if (done) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	/**
	 * Every AudioCache broadcast goes through the local broadcast manager, so only this process
	 * receives it, and each adds CATEGORY_DEFAULT in the same way as the filters registered in
	 * onCreate.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app654257.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app654257.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app654257.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app654257.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sent by download() when a cached file for the URI already exists on disk.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app654257.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app654257.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app654257.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message, so receivers cannot tell which item failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app654257.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries both the message and the key or file it concerns.
	 */
	final void broadcastErrorMessage(String fileName, String error) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app654257.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastStatusChange(String fileName, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev476632.app654257.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum constant's name string.
		intent.putExtra("com.mivorio.dev476632.app654257.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev476632.app654257.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Makes the map registered under fileName the active one. If none is registered, a fresh map
	 * is registered and a load is started to fill it. Otherwise its hooks are attached, and with
	 * keep the previously active map is merged into it. currentFileName is set in both cases, so
	 * new downloads are tagged with the new name even while its load runs.
	 */
	final void selectCache(String fileName, boolean keep) {
		AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
		if (cache == null) {
			this.cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			this.cache.statusListener = statusListener;

			AudioCacheService.putCacheMap(fileName, this.cache);

			loadFile(fileName);
		}
		else {
			cache.deleteCallback = deleteCallback;
			cache.statusListener = statusListener;
			if (keep && this.cache != null && cache != this.cache)
				cache.merge(this.cache);
			this.cache = cache;
		}
		currentFileName = fileName;
	}
	@Override
	public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
		// These setters do nothing once onDestroy has set the map to null.
		if (cache != null)
			cache.setStatus(fromUri, status);
	}
	@Override
	public final void setItemProgress(String fromUri, int progress) {
		if (cache != null)
			cache.setProgress(fromUri, progress);
	}
	@Override
	public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
		if (cache != null)
			cache.setProgressAndStatus(fromUri, progress, status);
	}
	@Override
	public final void setItemFlag(String fromUri, boolean isCached) {
		if (cache != null)
			cache.setCached(fromUri, isCached);
	}
	final boolean isPending(String fromUri) {
		// False whenever the set is null, which is its state when nothing is pending.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}
	@Override
	public final boolean deleteCachedFile(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (cache.isCached(fromUri)) {
				String path = cache.getFilePath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						final AudioCacheMap map = cache;
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							@Override
							public void onDeleteFinished(boolean success) {
								// map is the one the file was cached in, even if the service has
								// since switched files or been destroyed.
								if (success) {
									map.setCached(fromUri, false);
									map.setStatus(fromUri, CacheItem.CacheStatus.READY);
									broadcastDeleted(fromUri, path);
								}
								else
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						});
						deleteTask.execute(path);
					}
					else {
						// A file that is already gone only needs its flags reset; no DELETED
						// broadcast is sent.
						cache.setCached(fromUri, false);
						cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	@Override
	public final boolean enqueueDownload(String fromUri) {
		// A plain download: no retry, no autoplay, no autoplay intent.
		return download(fromUri, false, false, null);
	}
	@Override
	public final boolean download(String fromUri, boolean retry, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri))
			return true;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// With retry the cache check is skipped. A cached entry whose file is missing falls
			// through to a new download.
			if (!retry && cache.isCached(fromUri)) {
				String path = cache.getFilePath(fromUri);
				File file = new File(path);
				if (!file.exists()) {
					// proceed to download
				}
				else {
					cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}
			// When offline, the status is left unchanged and false is returned.
			if (ConnectivityUtil.isConnected()) {
				cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
				File cacheDirFile = new File(cache.getCacheDirectory());
				// Makes sure the directory exists before the downloader writes to it. A false
				// result, as when the directory already exists, is ignored.
				cacheDirFile.mkdirs();
				String tempPath = cache.createFileName(fromUri);
				// The new name is stored in the map before the start, so getFilePath below returns
				// the new target path.
				cache.setFileName(fromUri, tempPath);
				Intent serviceIntent = new Intent(this, FileDownloader.class);
				serviceIntent.putExtra("com.mivorio.dev476632.app654257.extra.FROM_URI", fromUri);
				serviceIntent.putExtra("com.mivorio.dev476632.app654257.extra.TO_PATH", cache.getFilePath(fromUri));
				serviceIntent.putExtra("com.mivorio.dev476632.app654257.extra.ACCEPT_HEADER", "audio/*");
				serviceIntent.putExtra("com.mivorio.dev476632.app654257.extra.AUTOPLAY", autoplay);
				// Lets FileDownloaderReceiver tell whether the download still belongs to the
				// active file.
				serviceIntent.putExtra("com.mivorio.dev476632.app654257.extra.AUDIO_CACHE_FILENAME", currentFileName);
				serviceIntent.putExtra("com.mivorio.dev476632.app654257.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					serviceIntent.putExtra("com.mivorio.dev476632.app654257.extra.AUTOPLAY_INTENT", autoplayIntent);
				serviceIntent.putExtra("com.mivorio.dev476632.app654257.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				serviceIntent.putStringArrayListExtra("com.mivorio.dev476632.app654257.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(serviceIntent);
				// Only a started download raises downloadCount, so an ALREADY_IN_CACHE or offline
				// request leaves the foreground state alone.
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				showForeground(notification);
				// The pending set and downloadCount are raised together, so each end event can
				// lower both.
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}
	@NonNull
	@Override
	public final String getCacheDirectory() {
		// These read-only accessors pass through to the active map and return empty values once
		// onDestroy has cleared it, which keeps the @NonNull contracts.
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	@NonNull
	public final CacheItem getItem(String fromUri) {
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String fromUri) {
		return cache != null ? cache.hasItem(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri) {
		return cache != null ? cache.isCached(fromUri) : false;
	}

	@Override
	@NonNull
	public final String getFilePath(String fromUri) {
		return cache != null ? cache.getFilePath(fromUri) : "";
	}

	@Override
	@NonNull
	public final String getFileNameFor(String fromUri) {
		return cache != null ? cache.getFileName(fromUri) : "";
	}
}
