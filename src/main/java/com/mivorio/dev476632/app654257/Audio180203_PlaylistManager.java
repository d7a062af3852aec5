/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports results through local broadcasts. Each status change is also written to
 * private shared preferences, so other components can poll progress through the static status
 * helpers. CANCEL intents are caught in onStartCommand on the main thread, which flips the flags
 * and cancels the active loader or expander. The playlist being worked on lives in a static field:
 * EXPAND reads it, and LOAD, EXPAND and SAVE write or use it.
 */
package com.mivorio.dev476632.app654257;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio180203_PlaylistManager extends IntentService
{
  private static final String PLAYLIST_MGR_PREFIX =
    "com.mivorio.dev476632.app654257.Audio180203.PlaylistManager.";

  private static final String PLAYLIST_MGR_BROADCAST_PREFIX =
    "com.mivorio.dev476632.app654257.Audio180203.PlaylistManager.broadcast.";

  public static final String PLAYLIST_MGR_ACTION_PREFIX =
    "com.mivorio.dev476632.app654257.Audio180203.PlaylistManager.action.";

  private static final String PLAYLIST_MGR_EXTRA_PREFIX =
    "com.mivorio.dev476632.app654257.PlaylistManager.extra.";

  private static final String PLAYLIST_MGR_ACTION_LOAD =
    PLAYLIST_MGR_ACTION_PREFIX + "LOAD";

  static final String PLAYLIST_MGR_ACTION_EXPAND =
    PLAYLIST_MGR_ACTION_PREFIX + "EXPAND";

  private static final String PLAYLIST_MGR_ACTION_SAVE =
    PLAYLIST_MGR_ACTION_PREFIX + "SAVE";

  public static final String PLAYLIST_MGR_ACTION_CANCEL =
    PLAYLIST_MGR_ACTION_PREFIX + "CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED =
    PLAYLIST_MGR_BROADCAST_PREFIX + "PLAYLIST_LOADED";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    PLAYLIST_MGR_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_PLAYLIST_SAVED =
    PLAYLIST_MGR_BROADCAST_PREFIX + "PLAYLIST_SAVED";

  public static final String BROADCAST_PLAYLIST_EXPANDED =
    PLAYLIST_MGR_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  private static final String BROADCAST_ERROR =
    PLAYLIST_MGR_BROADCAST_PREFIX + "ERROR";

  static final String EXTRA_FILENAME =
    PLAYLIST_MGR_EXTRA_PREFIX + "FILENAME";

  static final String EXTRA_FILES_RES_ID =
    PLAYLIST_MGR_EXTRA_PREFIX + "FILES_RES_ID";

  static final String EXTRA_TITLES_RES_ID =
    PLAYLIST_MGR_EXTRA_PREFIX + "TITLES_RES_ID";

  static final String EXTRA_DESCRIPTIONS_RES_ID =
    PLAYLIST_MGR_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  static final String EXTRA_TRACK_TYPES_RES_ID =
    PLAYLIST_MGR_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  static final String EXTRA_SAVE_AFTER_EXPANDING =
    PLAYLIST_MGR_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String EXTRA_MAX_AGE_MILLISECS =
    PLAYLIST_MGR_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  public static final String EXTRA_STATUS =
    PLAYLIST_MGR_EXTRA_PREFIX + "STATUS";

  public static final String EXTRA_PLAYLIST_ID =
    PLAYLIST_MGR_EXTRA_PREFIX + "PLAYLIST_ID";

  private static final String PREFS_NAME =
    "com.mivorio.dev476632.app654257.Audio180203.PlaylistManager";

  private static final String STATUS_PREF = "STATUS";

  /**
   * Written on the main thread and read on the worker thread. Nothing resets it, so once set,
   * every later LOAD or EXPAND handled by this instance ends as cancelled.
   */
  private volatile boolean cancelRequested;

  private volatile LoadStatus status = LoadStatus.UNKNOWN;

  private LocalBroadcastManager broadcaster;

  /**
   * Volatile because onStartCommand and onDestroy change the state of the current loader from the
   * main thread while the worker uses it.
   */
  private volatile Playlist.PlaylistFile playlistLoader;

  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Static, so it outlives the service, which stops itself when its queue empties; callers reach
   * it through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio180203_PlaylistManager() {
    super("Audio180203_PlaylistManager");
  }

  static Intent createLoadIntent(final Context context,
      final String filename) {
    final Intent intent = new
        Intent(PLAYLIST_MGR_ACTION_LOAD, null, context, Audio180203_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // The product is 0, and loadPlaylist treats 0 or less as no age limit, so loads started
    // through this intent never come back STALE.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0 /*Limit cache age to*/ * 1 /*days*/ * 24 /*hours*/ * 60 /*mins*/ * 60 /*secs*/ * 1000 /*ms*/);
    return intent;
  }

  /**
   * Returns null on cancellation, a FAILED loader, a stale or missing file, or an IO error. Only
   * the fresh path sets FRESH and tells AudioService. On cancellation or failure the status is
   * left as it was.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistFile();
    if (playlistLoader != null) {
      try {
        // The time is taken before loading, so the age is measured against when the load began.
        final long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if ((!playlistLoader.isCancelled())
            && (playlistLoader.state != Playlist.PlaylistFile.PlaylistFileState.FAILED)) {
          final long age = now - playlistLoader.timestamp;
          // Example with the one-day default: a limit of 86,400,000 ms and a timestamp two days
          // old gives an age of 172,800,000, so the result is STALE. A timestamp in the future
          // gives a negative age and is also STALE.
          if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs)) {
            playlist = new Playlist(playlistLoader, this);
            setStatus(LoadStatus.FRESH);
            AudioService.playlistLoaded(playlist);
          } else {
            // Cached playlist is too old.
            setStatus(LoadStatus.STALE);
          }
        }
      } catch (final FileNotFoundException e) {
        setStatus(LoadStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(LoadStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist, or a null or empty filename, skips the write and falls through to
    // ERROR_SAVING and an error broadcast, as does an IOException.
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(LoadStatus.SAVING);
      playlistLoader = new Playlist.PlaylistFile(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, filename);
        setStatus(LoadStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(LoadStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(final LoadStatus status) {
    this.status = status;
    // Each status change is persisted with commit(), a synchronous write, so getStatus reads the
    // new value right after.
    putStatusPref(STATUS_PREF, status);
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void putStatusPref(final String key, final LoadStatus value) {
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, value.name());
        prefsEditor.commit();
      }
    }
  }

  public static String getPrefix() {
    return PLAYLIST_MGR_PREFIX;
  }

  /**
   * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
   * stored name matches no LoadStatus constant.
   */
  static LoadStatus getStatus(final ContextWrapper context) {
    LoadStatus value = LoadStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(STATUS_PREF))) {
      final String valueName = prefs.getString(STATUS_PREF, LoadStatus.UNKNOWN.name());
      value = LoadStatus.valueOf(valueName);
    }
    return value;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * These helpers read the persisted status, not the field of a running instance, so they report
   * whatever status was written last.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final LoadStatus status = getStatus(context);
    return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final LoadStatus status = getStatus(context);
    return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
  }

  static boolean isExpanding(final ContextWrapper context) {
    final LoadStatus status = getStatus(context);
    return status == LoadStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // During a save the loader is left running, so the file write is not marked cancelled. A
    // pending or running load is marked cancelled.
    if ((status != LoadStatus.SAVING)
        && (playlistLoader != null)
        && ((playlistLoader.state == Playlist.PlaylistFile.PlaylistFileState.PENDING)
            || (playlistLoader.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING))) {
      playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    }
    if ((playlistExpander != null)
        && ((playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING)
            || (playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();

    if (PLAYLIST_MGR_ACTION_LOAD.equals(action)) {
      setStatus(LoadStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          (long) 1 /*Limit cache age to*/ * 1 /*days*/ * 24 /*hours*/ * 60 /*mins*/ * 60 /*secs*/ * 1000 /*ms*/);
      if ((filename == null) || ("".equals(filename))) {
        setStatus(LoadStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // Any cancellation wins over the result, even a successful load. AudioService may already
      // have been told inside loadPlaylist, but currentPlaylist is not replaced.
      if ((!cancelRequested)
          && ((playlistLoader == null) || (!playlistLoader.isCancelled()))
          && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
        if (playlist != null) {
          final Intent localIntent = new Intent();
          localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          localIntent.putExtra(EXTRA_FILENAME, filename);
          localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(localIntent);
        } else {
          final Intent localIntent = new Intent();
          localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Here the status name can be NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the
          // loader failed without throwing.
          localIntent.putExtra(EXTRA_STATUS, status.name());
          localIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(localIntent);
        }
      } else {
        setStatus(LoadStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
    } else if (PLAYLIST_MGR_ACTION_EXPAND.equals(action)) {
      setStatus(LoadStatus.EXPANDING);
      // EXPAND works only on a playlist already held in currentPlaylist, from a load or from
      // setCurrentPlaylist.
      if (currentPlaylist == null) {
        setStatus(LoadStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      Playlist playlist = null;
      final String playlistid = currentPlaylist.id;
      // All four resource ids must be supplied. The default of 0 is not a valid resource id, so
      // getStringArray would throw Resources.NotFoundException.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saving follows only when the flag is true and the filename is not empty. A null filename
      // still reaches savePlaylist, which reports ERROR_SAVING.
      final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      if (cancelRequested) {
        setStatus(LoadStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.id);
        return;
      } else if (currentPlaylist != null) {
        final Resources res = getResources();
        if (res != null) {
          playlistExpander =
            new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
          if (playlistExpander != null) {
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] trackTypes = res.getStringArray(trackTypesResId);
            // The expander shares these objects with the current playlist instead of getting
            // copies.
            playlistExpander.metadata = currentPlaylist.metadata;
            playlistExpander.settings = currentPlaylist.settings;
            playlistExpander.options = currentPlaylist.options;
            playlistExpander.extras = currentPlaylist.extras;
            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
          }
        }
      }
      // A cancelled expander wins even if a playlist was built.
      if (playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(LoadStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistid);
      } else if (playlist != null) {
        setStatus(LoadStatus.EXPANDED);
        AudioService.playlistExpanded(currentPlaylist);
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the static current playlist before the broadcast is sent.
        currentPlaylist = playlist;
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(localIntent);
        // The saved or error broadcast from the save comes after the expanded broadcast.
        if (saveAfterExpanding) {
          savePlaylist(playlist, filename);
        }
      } else {
        setStatus(LoadStatus.ERROR_EXPANDING);
        broadcastError(null, playlistid);
      }
    } else if (PLAYLIST_MGR_ACTION_SAVE.equals(action)) {
      setStatus(LoadStatus.SAVING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves whatever is in the static current playlist; if it is null, savePlaylist reports
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, filename);
    } else if (PLAYLIST_MGR_ACTION_CANCEL.equals(action)) {
      //Do nothing
    }
  }

  /**
   * This runs on the main thread before the intent is queued, so a cancel can reach a job the
   * worker is already running. The CANCEL intent is still handed to IntentService, and
   * onHandleIntent treats it as a no-op.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (PLAYLIST_MGR_ACTION_CANCEL.equals(action)) {
        cancelRequested = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        this.stopSelf();
      }

    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastError(final String filename, final String playlistid) {
    final Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the current status name as the reason; the filename and playlist id are added only
    // when non-null.
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      localIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistid != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
    }
    broadcaster.sendBroadcast(localIntent);
  }
}
