/*
 * Shows one screen's playlist in a list and turns a tap on a track into a details view or a cache
 * request. On create it registers for the playlist manager's broadcasts, starts a playlist load
 * and binds the audio cache service. A missing or stale saved playlist triggers an expand from
 * resource arrays, and every loaded or expanded playlist refills the list. Track details go from
 * showDetails through TrackInfoLoader and onTrackInfoLoaded back to the UI thread, sharing the
 * detail fields, detailsView and trackInfoMessage. Download and delete reach AudioCacheService as
 * started intents carrying the track's url.
 */
package com.mivorio.dev476632.app654257;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Audio screen: lists the tracks of its playlist and offers, for each, its details, a download
 * to the audio cache and a delete from it. Dialog 3 shows while a track's details load, dialog 2
 * shows them.
 */
public class Audio180203 extends MivorioActivity
{
	static final String PLAYLIST_FILE = "Audio180203.playlist";
	static final String CACHE_FILE = "Audio180203.cache";
	private static MivorioActivity.RequirementChecker requirementChecker = new MivorioActivity.RequirementChecker();

	// the values dialog 2 shows
	String detailTitle = "";
	String detailArtist = "";
	String detailAlbum = "";
	String detailGenre = "";
	String detailComment = "";
	String detailUrl = "";
	boolean detailsShown;
	// the last failure reported while track info loads
	volatile String trackInfoMessage;

	/**
	 * The last details request started; cancelTrackInfoRequest cancels it and sets this back to
	 * null.
	 */
	private TrackInfoLoader trackInfoLoader;
	/**
	 * Inflated content of dialog 2, or null while that dialog is not built; applyDetails writes
	 * into it.
	 */
	private View detailsView;
	private ArrayAdapter<AudioItem> tracks;
	/**
	 * Null until onServiceConnected runs and again after a disconnect, so any use has to check it
	 * first.
	 */
	AudioCacheService cacheService;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// NOT_LOADED expands the playlist only for the NOT_FOUND and STALE statuses; any other
			// status leaves the list as it is.
			if (Audio180203_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
			{
				String status = intent.getStringExtra(Audio180203_PlaylistManager.EXTRA_STATUS);
				if (LoadStatus.NOT_FOUND.name().equals(status) || LoadStatus.STALE.name().equals(status)) expandPlaylist();
			}
			else
			{
				// LOADED and EXPANDED both read the manager's current playlist, not anything
				// carried in the intent.
				showPlaylist(Audio180203_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = ((LocalBinder<AudioCacheService>)binder).getService();
			cacheService.selectCache(CACHE_FILE, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTypeName()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio180203_activity_title);
	}

	@Override
	protected final boolean checkRequirement()
	{
		return requirementChecker.check(this, "none");
	}

	@Override
	protected final void setupContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setActivityTitle(R.string.Audio180203_activity_title);
		// Rows show AudioItem.toString, which is the track title.
		tracks = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView trackList = findViewById(R.id.trackList);
		trackList.setAdapter(tracks);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				showTrackActions(tracks.getItem(position));
			}
		});

		// The receiver is registered before the load is started, since a local broadcast sent
		// before registration is not delivered and the list would stay empty.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Audio180203_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio180203_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio180203_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio180203_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		// The pending details request is stopped first; then the receiver and the binding made in
		// onCreate are released, each undoing its own onCreate step.
		cancelTrackInfoRequest();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Makes this screen's playlist from its resource arrays; the manager saves it for the next
	 * start.
	 */
	private void expandPlaylist()
	{
		// The manager's current playlist is replaced with a fresh one named for this screen and
		// titled with its title before the expand request; the later EXPANDED broadcast makes the
		// receiver show it.
		Audio180203_PlaylistManager.setCurrentPlaylist(new Playlist("Audio180203", getActivityTitle()));
		Intent intent = new Intent(Audio180203_PlaylistManager.PLAYLIST_MGR_ACTION_EXPAND, null, this, Audio180203_PlaylistManager.class);
		intent.putExtra(Audio180203_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audio180203_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio180203_files);
		intent.putExtra(Audio180203_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio180203_titles);
		intent.putExtra(Audio180203_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio180203_descriptions);
		intent.putExtra(Audio180203_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio180203_track_types);
		intent.putExtra(Audio180203_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist)
	{
		// Clearing first makes a reload replace the rows rather than add to them; a null playlist
		// leaves the list empty.
		tracks.clear();
		if (playlist != null) tracks.addAll(playlist.items);
	}

	private void showTrackActions(final AudioItem item)
	{
		new AlertDialog.Builder(this).setTitle(item.title).setItems(R.array.audio_track_actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Position 0 is details and 1 is download; any other position is taken as delete.
				if (which == 0) showDetails(item);
				else sendCacheAction(which == 1 ? "DOWNLOAD" : "DELETE", item);
			}
		}).show();
	}

	private void sendCacheAction(String action, AudioItem item)
	{
		// The action is the AudioCache action prefix plus the given name, e.g. DOWNLOAD, and
		// FROM_URI carries the track's url, the key the cache map keeps the track under.
		Intent intent = new Intent("com.mivorio.dev476632.app654257.AudioCache.action." + action, null, this, AudioCacheService.class);
		intent.putExtra("com.mivorio.dev476632.app654257.extra.FROM_URI", item.url);
		startService(intent);
	}

	private void showDetails(AudioItem item)
	{
		// An earlier request is cancelled and its failure message cleared, so a failure left over
		// from it cannot send this request down the error path in onTrackInfoLoaded.
		cancelTrackInfoRequest();
		trackInfoMessage = null;
		showDialog(3);
		trackInfoLoader = new TrackInfoLoader();
		trackInfoLoader.load(item, new Audio180203PlaylistCallback(this, item));
	}

	/**
	 * Called on the loader's thread. Without a track, a reported failure closes dialog 3 with a
	 * toast and no failure opens dialog 2 with title and url only; with one, its metadata is read.
	 */
	final void onTrackInfoLoaded(AudioItem item, TrackInfo track)
	{
		// This runs on the loader's thread, so both no-track branches hand their UI work to the
		// main thread; a non-null trackInfoMessage picks the error runnable.
		if (track == null)
			runOnUiThread(trackInfoMessage != null ? new Audio180203ErrorRunnable(this) : new Audio180203NoInfoRunnable(this, item));
		else
			TrackMetadata.load(track.url, new Audio180203DialogCallback(this, item));
	}

	final void cancelTrackInfoRequest()
	{
		// Once the field is null, further calls do nothing.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel();
			trackInfoLoader = null;
		}
	}

	/**
	 * Drops dialog 2, so the next showDialog(2) builds it with the current values.
	 */
	final void prepareDetailsDialog()
	{
		// detailsView is cleared along with the dialog, so applyDetails cannot write into the view
		// of the removed dialog.
		removeDialog(2);
		detailsView = null;
	}

	/**
	 * Shows the current values in dialog 2, if it is built.
	 */
	final void applyDetails()
	{
		if (detailsView == null) return;
		((TextView)detailsView.findViewById(R.id.detailTitle)).setText(getString(R.string.detail_title, detailTitle));
		((TextView)detailsView.findViewById(R.id.detailArtist)).setText(getString(R.string.detail_artist, detailArtist));
		((TextView)detailsView.findViewById(R.id.detailAlbum)).setText(getString(R.string.detail_album, detailAlbum));
		((TextView)detailsView.findViewById(R.id.detailGenre)).setText(getString(R.string.detail_genre, detailGenre));
		((TextView)detailsView.findViewById(R.id.detailComment)).setText(getString(R.string.detail_comment, detailComment));
		((TextView)detailsView.findViewById(R.id.detailUrl)).setText(getString(R.string.detail_url, detailUrl));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Id 3: cancelling the progress dialog, for example with Back, also cancels the details
		// request.
		if (id == 3)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					cancelTrackInfoRequest();
				}
			});
			return dialog;
		}
		if (id == 2)
		{
			// The view is stored before applyDetails so the first build already shows the current
			// values; later changes need applyDetails again or a rebuild through
			// prepareDetailsDialog.
			detailsView = getLayoutInflater().inflate(R.layout.audio_details, null);
			applyDetails();
			return new AlertDialog.Builder(this).setTitle(R.string.track_details).setView(detailsView)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		// Any other id goes to the default handling.
		return super.onCreateDialog(id);
	}
}
