/*
 * Exercises the Audio180203 track screen under Robolectric against a loopback HTTP server whose
 * responses come from the `pages` map. Metadata for three sample tracks is registered with the
 * shadow media retriever in advance, so detail lookups return known artist, album and genre
 * values. Each test calls `start` to optionally save a playlist, launch the activity and wait for
 * both the track list and the cache service to be ready. It then drives the UI through `act` and
 * `details`, or calls `TrackInfoLoader.findTrack` directly. `ServiceHost.runUntil` is the only way
 * the tests wait for background work.
 */
package com.mivorio.dev476632.app654257;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a request path to the body the server returns; a path with no entry gets a 404, which
     * is how tests model an unreachable playlist such as /gone.pls.
     */
    private final Map<String, String> pages = new HashMap<>();
    private ServiceHost host;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception
    {
        // The current playlist is static manager state, so it is cleared here to stop a playlist
        // left by an earlier test from being reused.
        Audio180203_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost().bindable(AudioCacheService.class);
        // Port 0 lets the OS pick a free port, so `base` can only be built after the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String page = pages.get(x.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, so a 404 closes with the empty
            // array and nothing is written.
            x.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Blank lines, a comment line and surrounding spaces come before the first real entry, so
        // the parser must skip them and trim "b.mp3". The relative name resolves against /x/,
        // giving base/x/b.mp3.
        pages.put("/x/list.m3u", "#EXTM3U\n\n# comment\n  b.mp3  \nc.mp3\n");
        // File1 is absolute and File2 is relative, and both have metadata. Details for this
        // playlist must come from File1, so the expected "Artist c" shows which entry was chosen.
        pages.put("/list.pls", "[playlist]\nNumberOfEntries=2\nTitle1=C\nFile1=" + base + "/c.mp3\nFile2=a.mp3\n");
        pages.put("/empty.m3u", "#EXTM3U\n# nothing\n");
        pages.put("/empty.pls", "[playlist]\nNumberOfEntries=0\n");
        pages.put("/badentry.m3u", "foo:bar\n");
        for (String t : new String[] {"a", "b", "c"})
        {
            // Only "b" lives under /x/, matching where the relative entry in /x/list.m3u resolves.
            String url = base + (t.equals("b") ? "/x/" : "/") + t + ".mp3";
            // The shadow retriever returns metadata only for a source equal to this one, so the
            // URL and the empty header map must match what the screen passes.
            DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist " + t);
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album " + t);
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Genre " + t);
        }
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private static ListView list(Audio180203 a)
    {
        return a.findViewById(R.id.trackList);
    }

    /** Starts the screen with a saved playlist of (title, url) pairs, or none. */
    private Audio180203 start(String... titlesAndUrls) throws Exception
    {
        // With no pairs, nothing is saved, and the screen has to build its playlist from
        // resources.
        if (titlesAndUrls.length > 0)
        {
            Playlist p = new Playlist("Audio180203", "Audio");
            for (int i = 0; i < titlesAndUrls.length; i += 2)
                p.items.add(new AudioItem(titlesAndUrls[i], titlesAndUrls[i + 1], "", ""));
            new Playlist.PlaylistFile(p).save(app, Audio180203.PLAYLIST_FILE);
        }
        Audio180203 a = Robolectric.buildActivity(Audio180203.class).setup().get();
        // Waits until the list shows the expected rows and the cache service has been pointed at
        // CACHE_FILE. With no saved playlist, two rows are expected; otherwise one row per pair,
        // but never fewer than two.
        assertTrue(host.runUntil(() -> list(a).getCount() == Math.max(2, titlesAndUrls.length / 2)
                && host.service(AudioCacheService.class).currentFileName.equals(Audio180203.CACHE_FILE)));
        return a;
    }

    /** Clicks a track, then the action at index which. */
    private static void act(Audio180203 a, int position, int which)
    {
        // Each track click opens an action list; index 0 asks for details, 1 downloads and 2
        // deletes, as the tests below use them.
        list(a).performItemClick(null, position, position);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
    }

    /** Asks for a track's details; returns dialog 2 once dialog 3 is removed (Robolectric's removeDialog does not dismiss). */
    private Dialog details(Audio180203 a, int position) throws Exception
    {
        act(a, position, 0);
        ShadowActivity screen = shadowOf(a);
        // Dialog 3 must be a visible progress dialog at the moment of the click, before the
        // background lookup finishes.
        Dialog progress = screen.getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Completion is detected by dialog 3 being removed, not dismissed, because of how
        // Robolectric handles `removeDialog`.
        assertTrue(host.runUntil(() -> screen.getDialogById(3) == null));
        // Null here means the lookup failed and no details dialog was created.
        return screen.getDialogById(2);
    }

    private static void assertDetails(Dialog d, String... lines)
    {
        // The order of these ids fixes the order of `lines` passed to `assertDetails`; all six
        // must be given.
        int[] ids = {R.id.detailTitle, R.id.detailArtist, R.id.detailAlbum, R.id.detailGenre, R.id.detailComment, R.id.detailUrl};
        assertTrue(d instanceof AlertDialog && d.isShowing());
        for (int i = 0; i < ids.length; ++i)
            assertEquals(lines[i], ((TextView)d.findViewById(ids[i])).getText().toString());
    }

    private static LoadStatus status()
    {
        return Audio180203_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void expandsAndSavesPlaylistThenLoadsSavedFile() throws Exception
    {
        Audio180203 a = start();
        // With no saved file, the playlist is expanded from resources and then saved, so the
        // status passes through to SAVED.
        assertTrue(host.runUntil(() -> status() == LoadStatus.SAVED));
        Playlist p = Audio180203_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio180203", p.id);
        assertEquals(a.getTitle().toString(), p.name);
        String[] titles = a.getResources().getStringArray(R.array.Audio180203_titles);
        String[] files = a.getResources().getStringArray(R.array.Audio180203_files);
        for (int i = 0; i < 2; ++i)
        {
            assertEquals(titles[i], list(a).getItemAtPosition(i).toString());
            assertEquals(files[i], ((AudioItem)list(a).getItemAtPosition(i)).url);
        }

        // Clearing the in-memory playlist forces the second launch to read the file saved above,
        // which reports FRESH.
        Audio180203_PlaylistManager.setCurrentPlaylist(null);
        Audio180203 b = start();
        assertEquals(LoadStatus.FRESH, status());
        assertEquals(titles[1], list(b).getItemAtPosition(1).toString());
    }

    @Test
    public void downloadAndDeleteGoToTheCache() throws Exception
    {
        Audio180203 a = start();
        String url = ((AudioItem)list(a).getItemAtPosition(1)).url;
        for (String action : new String[] {"DOWNLOAD", "DELETE"})
        {
            // Clearing first makes `getNextStartedService` return the intent from this action
            // rather than an earlier one.
            shadowOf(app).clearStartedServices();
            act(a, 1, action.equals("DOWNLOAD") ? 1 : 2);
            Intent intent = shadowOf(app).getNextStartedService();
            assertEquals("com.mivorio.dev476632.app654257.AudioCache.action." + action, intent.getAction());
            assertEquals(AudioCacheService.class.getName(), intent.getComponent().getClassName());
            assertEquals(url, intent.getStringExtra("com.mivorio.dev476632.app654257.extra.FROM_URI"));
        }
    }

    @Test
    public void detailsShowTrackMetadata() throws Exception
    {
        Audio180203 a = start("A", base + "/a.mp3", "B", base + "/b.mp3");
        assertDetails(details(a, 0), "Title: A", "Artist: Artist a", "Album: Album a", "Genre: Genre a", "Comment: ", "URL: " + base + "/a.mp3");
    }

    @Test
    public void detailsFollowPlaylistsAndReplaceEarlierValues() throws Exception
    {
        Audio180203 a = start("M", base + "/x/list.m3u", "E", base + "/empty.m3u", "P", base + "/list.pls");
        // The m3u path proves that the first entry is followed and that the relative name resolves
        // under /x/.
        assertDetails(details(a, 0), "Title: M", "Artist: Artist b", "Album: Album b", "Genre: Genre b", "Comment: ", "URL: " + base + "/x/list.m3u");
        // An empty playlist still opens a details dialog, with blank metadata rather than values
        // carried over from the previous lookup.
        assertDetails(details(a, 1), "Title: E", "Artist: ", "Album: ", "Genre: ", "Comment: ", "URL: " + base + "/empty.m3u");
        assertDetails(details(a, 2), "Title: P", "Artist: Artist c", "Album: Album c", "Genre: Genre c", "Comment: ", "URL: " + base + "/list.pls");
    }

    @Test
    public void failedDetailsCloseProgressWithToast() throws Exception
    {
        // Covers a 404 playlist and a value that is not a URL; both must close the progress dialog
        // and show one toast each.
        Audio180203 a = start("G", base + "/gone.pls", "B", "no url");
        for (int i = 0; i < 2; ++i)
        {
            assertNull(details(a, i));
            // Toasts accumulate across the loop, so the count after the second track is 2.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void findTrackReportsWhyNoTrackWasFound() throws Exception
    {
        // Each case pairs an input URL with the level expected in the single `onMessage` call: an
        // unusable URL or entry gives -3, a 404 gives -1 and an empty pls gives -2.
        String[][] cases = {{"no url", "-3"}, {base + "/badentry.m3u", "-3"}, {base + "/gone.m3u", "-1"}, {base + "/empty.pls", "-2"}};
        for (String[] c : cases)
        {
            List<Object> got = new ArrayList<>();
            assertNull(TrackInfoLoader.findTrack(new AudioItem("t", c[0], "", ""), new TrackInfoLoader.PlaylistCallback() {
                @Override
                public void onTrackInfo(TrackInfo track) {}

                @Override
                public void onMessage(String msg, int level)
                {
                    got.add(level);
                    got.add(msg);
                }
            }));
            // Exactly one message must be reported, as level then text, and `findTrack` must
            // return null.
            assertEquals(c[0], 2, got.size());
            assertEquals(c[0], Integer.valueOf(c[1]), got.get(0));
            assertNotNull(c[0], got.get(1));
        }
    }
}
