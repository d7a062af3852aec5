/*
 * Drives the Audio180203 playlist manager service through its load, expand, save and cancel
 * commands. Every broadcast the service sends is collected in `got`. `run` starts intents through
 * the application and waits through `ServiceHost` until a broadcast with the wanted action
 * arrives. The tests then check its extras, the manager's static status and current playlist, and
 * the files left in app storage. `write` creates playlist JSON by hand, and `text` flattens a
 * playlist so two playlists can be compared field by field.
 */
package com.mivorio.dev476632.app654257;

import static com.mivorio.dev476632.app654257.Audio180203_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix for extras that the manager reads but that these tests build from strings instead of
     * constants.
     */
    static final String X = "com.mivorio.dev476632.app654257.PlaylistManager.extra.";
    /**
     * Error broadcasts use this literal action; every failure and cancellation below is read from
     * it.
     */
    static final String ERROR = "com.mivorio.dev476632.app654257.Audio180203.PlaylistManager.broadcast.ERROR";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    ServiceHost host = new ServiceHost();

    @Before
    public void setUp()
    {
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // A filter with the default category still matches broadcasts that carry no category at
        // all.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_EXPANDED, ERROR})
            filter.addAction(a);
        // One receiver collects every watched action; `run` clears the list before each command.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) { got.add(intent); }
        }, filter);
    }

    @Test
    public void loadGivesSavedPlaylistWhateverItsAgeWithoutLimit() throws Exception
    {
        // A timestamp of 1 ms makes the file very old, yet a load intent with no max age still
        // loads it.
        write("a.json", 1);
        Intent b = run(BROADCAST_PLAYLIST_LOADED, createLoadIntent(app, "a.json"));
        assertEquals("a.json", b.getStringExtra(EXTRA_FILENAME));
        assertEquals("p1", b.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(LoadStatus.FRESH, getStatus(app));
        // Nulls are printed as "null", so the metadata fields and the item's description and type
        // are absent from the hand-written JSON.
        assertEquals("p1|N|null|null|null|null|T,U,null,null;", text(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());
    }

    @Test
    public void loadChecksAgeAndReportsWhyNothingLoaded() throws Exception
    {
        long now = System.currentTimeMillis();
        write("old.json", now - 120000);
        // Files 2 minutes in the past and 2 minutes in the future both exceed the 60 s limit, so a
        // future timestamp is rejected too.
        write("future.json", now + 120000);
        write("new.json", now - 1000);
        write("bad.json", "{\"id\":\"p1\",");
        String[][] cases = {{"old.json", "STALE"}, {"future.json", "STALE"}, {"missing.json", "NOT_FOUND"}, {"bad.json", "ERROR_LOADING"}};
        for (String[] c : cases)
        {
            // The reason is given both as the broadcast's status extra and as the manager's
            // status.
            assertEquals(c[0], c[1], run(BROADCAST_PLAYLIST_NOT_LOADED, load(c[0], 60000)).getStringExtra(EXTRA_STATUS));
            assertEquals(c[0], c[1], getStatus(app).name());
        }
        assertNull(getCurrentPlaylist());
        for (String name : new String[]{"new.json", "future.json"})
        {
            // new.json is 1 s old and within 60 s; future.json passes only because a max age of 0
            // disables the check.
            run(BROADCAST_PLAYLIST_LOADED, load(name, name.equals("new.json") ? 60000 : 0));
            assertEquals(name, LoadStatus.FRESH, getStatus(app));
        }
        // Empty and null file names fail as errors, not as NOT_FOUND.
        for (String name : new String[]{"", null})
        {
            assertEquals("ERROR_LOADING", run(ERROR, load(name, 0)).getStringExtra(EXTRA_STATUS));
            assertEquals(LoadStatus.ERROR_LOADING, getStatus(app));
        }
    }

    @Test
    public void expandBuildsItemsFromArraysAndSavesOnlyWhenAsked() throws Exception
    {
        Playlist old = playlist();
        setCurrentPlaylist(old);
        // Expanding with save sends SAVED with the file name; the EXPANDED broadcast from the same
        // run is still in `got` and is read next.
        assertEquals("e.json", run(BROADCAST_PLAYLIST_SAVED, expand("e.json", true)).getStringExtra(EXTRA_FILENAME));
        assertEquals("p1", find(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(LoadStatus.SAVED, getStatus(app));
        assertTrue(app.getFileStreamPath("e.json").exists());
        Resources r = app.getResources();
        String[] f = r.getStringArray(R.array.Audio180203_files), t = r.getStringArray(R.array.Audio180203_titles),
                d = r.getStringArray(R.array.Audio180203_descriptions), k = r.getStringArray(R.array.Audio180203_track_types);
        // The expected playlist keeps the old id, name and extra fields but takes its items from
        // the four resource arrays, index by index.
        old.items.clear();
        for (int i = 0; i < f.length; ++i) old.items.add(new AudioItem(t[i], f[i], d[i], k[i]));
        assertEquals(text(old), text(getCurrentPlaylist()));

        // Without the save flag the command ends at EXPANDED and writes no file.
        run(BROADCAST_PLAYLIST_EXPANDED, expand("n.json", false));
        assertEquals(LoadStatus.EXPANDED, getStatus(app));
        assertFalse(app.getFileStreamPath("n.json").exists());

        setCurrentPlaylist(null);
        // Expanding needs a current playlist; with none it reports ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run(ERROR, expand("e.json", true)).getStringExtra(EXTRA_STATUS));
        assertEquals(LoadStatus.ERROR_EXPANDING, getStatus(app));
    }

    @Test
    public void saveWritesPlaylistThatLoadsBackEqual() throws Exception
    {
        Playlist p = playlist();
        setCurrentPlaylist(p);
        assertEquals("s.json", run(BROADCAST_PLAYLIST_SAVED, intent("SAVE").putExtra(EXTRA_FILENAME, "s.json")).getStringExtra(EXTRA_FILENAME));
        assertEquals(LoadStatus.SAVED, getStatus(app));
        setCurrentPlaylist(null);
        // Reloading the saved file must rebuild every field, including the second item's null
        // values.
        run(BROADCAST_PLAYLIST_LOADED, createLoadIntent(app, "s.json"));
        assertEquals(text(p), text(getCurrentPlaylist()));

        setCurrentPlaylist(null);
        // Saving with no current playlist fails with ERROR_SAVING, and t.json is the name it was
        // asked to write.
        assertEquals("ERROR_SAVING", run(ERROR, intent("SAVE").putExtra(EXTRA_FILENAME, "t.json")).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelEndsQueuedLoadAndExpand() throws Exception
    {
        write("c.json", 1);
        Playlist p = playlist();
        Intent[] work = {createLoadIntent(app, "c.json"), expand("c2.json", true)};
        String[] want = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        for (int i = 0; i < 2; ++i)
        {
            setCurrentPlaylist(i == 0 ? null : p);
            // A fresh host per round gives a new service instance whose worker looper can be
            // paused before any work arrives.
            host = new ServiceHost();
            // `mServiceLooper` is the service's private worker looper, read by reflection so it
            // can be paused.
            Looper worker = ReflectionHelpers.getField(host.service(Audio180203_PlaylistManager.class), "mServiceLooper");
            shadowOf(worker).pause();
            app.startService(work[i]);
            // CANCEL is started after the work while the worker is paused, so the work has not run
            // when cancellation is seen.
            app.startService(intent("CANCEL"));
            host.runUntil(() -> true);
            shadowOf(worker).unPause();
            assertEquals(want[i], run(ERROR).getStringExtra(EXTRA_STATUS));
            assertEquals(want[i], getStatus(app).name());
            // A cancelled load leaves no playlist and a cancelled expand keeps the one that was
            // set, and c2.json is never written.
            assertSame(i == 0 ? null : p, getCurrentPlaylist());
        }
        assertFalse(app.getFileStreamPath("c2.json").exists());
    }

    /** Starts the intents and returns the broadcast with the action once it came. */
    Intent run(String action, Intent... intents) throws Exception
    {
        // Clearing first means `find` sees only broadcasts sent for these intents; calling with no
        // intents just waits for the next broadcast.
        got.clear();
        for (Intent intent : intents) app.startService(intent);
        assertTrue(action, host.runUntil(() -> find(action) != null));
        return find(action);
    }

    Intent find(String action)
    {
        for (Intent intent : got) if (action.equals(intent.getAction())) return intent;
        return null;
    }

    Intent load(String file, long maxAge)
    {
        // A max age of 0 is used below to mean "no limit".
        return createLoadIntent(app, file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    Intent intent(String action)
    {
        return new Intent(PLAYLIST_MGR_ACTION_PREFIX + action, null, app, Audio180203_PlaylistManager.class);
    }

    Intent expand(String file, boolean save)
    {
        return intent("EXPAND").putExtra(EXTRA_FILENAME, file).putExtra(X + "SAVE_AFTER_EXPANDING", save)
                .putExtra(X + "FILES_RES_ID", R.array.Audio180203_files).putExtra(X + "TITLES_RES_ID", R.array.Audio180203_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio180203_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio180203_track_types);
    }

    void write(String file, Object json) throws Exception
    {
        // Any value that is not a String is used as the timestamp of a one-item playlist with id
        // p1 and name N; a String is written as-is, which allows broken JSON.
        if (!(json instanceof String))
            json = "{\"id\":\"p1\",\"name\":\"N\",\"timestamp\":" + json + ",\"items\":[{\"title\":\"T\",\"url\":\"U\"}]}";
        try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE))
        {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    static Playlist playlist()
    {
        Playlist p = new Playlist("p1", "N");
        p.metadata = "m"; p.settings = "s"; p.options = "o"; p.extras = "x";
        p.items.add(new AudioItem("t1", "u1", "d1", "k1"));
        // The second item has null description and type, to check that nulls survive saving and
        // loading.
        p.items.add(new AudioItem("t2", "u2", null, null));
        return p;
    }

    static String text(Playlist p)
    {
        // Joins every field in a fixed order, with "|" between playlist fields, "," between item
        // fields and ";" after each item, so equal strings mean equal content.
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.metadata + "|" + p.settings + "|" + p.options + "|" + p.extras + "|");
        for (AudioItem i : p.items) s.append(i.title).append(',').append(i.url).append(',').append(i.description).append(',').append(i.trackType).append(';');
        return s.toString();
    }
}
