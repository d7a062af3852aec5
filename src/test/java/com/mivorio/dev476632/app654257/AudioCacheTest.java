/*
 * Drives AudioCacheService, FileDownloader, AudioCacheLoader and AudioCacheUpdater under
 * Robolectric. A local HttpServer serves the tracks, and a LocalBroadcastManager receiver records
 * every broadcast in got. run() asserts that h.runUntil returns true for a condition on the
 * recorded broadcasts. The server picks its reply by path: "missing" gives 404, "slow" and the
 * second half of the 5 MiB "big" body wait on gate, and .html paths get a text/html type. tearDown
 * completes gate so that no handler thread stays blocked.
 */
package com.mivorio.dev476632.app654257;

import android.app.*;
import android.content.*;
import android.net.*;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import static com.mivorio.dev476632.app654257.CacheItem.CacheStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache service, file downloader and cache updater, run as Android starts them, tracks served from here. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Extras are named with X, AudioCache broadcasts with A and FileDownloader broadcasts with F,
     * all under the package prefix P. So a name is built like A + "SAVED".
     */
    static final String P = "com.mivorio.dev476632.app654257.", X = P + "extra.", A = P + "AudioCache.broadcast.", F = P + "FileDownloader.broadcast.";
    /**
     * The body served for every path except "big" ones. Tests compare downloaded files with it
     * byte for byte.
     */
    static final byte[] BODY = "ID3 not really audio".getBytes();
    static final int ID = R.id.audio_download_notification;
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final List<Intent> got = new ArrayList<>();
    /**
     * Handlers that join it wait until a test or tearDown completes it.
     */
    final CompletableFuture<Void> gate = new CompletableFuture<>();
    ServiceHost h = new ServiceHost();
    Notification note;
    HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        // a fresh manager, so receivers of services from earlier tests hear nothing here
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new manager.
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : "LOADED SAVED STATUS_CHANGE DOWNLOADED ALREADY_IN_CACHE DELETED ERROR".split(" ")) filter.addAction(A + a);
        for (String a : "DOWNLOADED PROGRESS CANCELLED ERROR".split(" ")) filter.addAction(F + a);
        filter.addAction(P + "AudioCacheUpdater.broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                got.add(intent);
                // heard before the service's receiver, which ends the foreground
                if (intent.getAction().equals(F + "DOWNLOADED")) note = shadowOf(nm).getNotification(ID);
            }
        }, filter);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets one handler block on gate while other requests are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // 5 << 20 is 5 MiB. The first half, 2.5 MiB, is sent and flushed before the handler
            // waits on gate, so a download of it stays in progress until the gate opens.
            byte[] body = path.contains("big") ? new byte[5 << 20] : BODY;
            int half = path.contains("big") ? body.length / 2 : 0, code = path.contains("missing") ? 404 : 200;
            if (path.contains("slow")) gate.join();
            x.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // For a 404, a length of -1 means no response body is sent.
            x.sendResponseHeaders(code, code == 404 ? -1 : body.length);
            try (OutputStream out = x.getResponseBody())
            {
                out.write(body, 0, half);
                out.flush();
                if (half > 0) gate.join();
                out.write(body, half, body.length - half);
            }
        });
        server.start();
    }

    @After
    public void tearDown() { gate.complete(null); server.stop(0); }

    void run(BooleanSupplier condition) throws Exception { assertTrue(h.runUntil(condition)); }
    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /** The extra's values in the broadcasts of the action heard so far. */
    List<String> v(String action, String extra)
    {
        List<String> values = new ArrayList<>();
        // String.valueOf turns a missing extra into "null", which some tests match on.
        for (Intent i : got) if (i.getAction().equals(action)) values.add(String.valueOf(i.getExtras().get(X + extra)));
        return values;
    }

    /**
     * Calls onBind(null) on the hosted service directly and unwraps the LocalBinder, giving the
     * service object whose methods the tests call.
     */
    AudioCacheService svc() { return (AudioCacheService)((LocalBinder<?>)h.bindable(AudioCacheService.class).service(AudioCacheService.class).onBind(null)).getService(); }
    Intent cache(String action, String uri) { return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri); }
    Intent save(String file, boolean onlyIfChanged) { return cache("SAVE_CACHE", null).putExtra(X + "FILENAME", file).putExtra(X + "ONLY_IF_CHANGED", onlyIfChanged); }
    Intent fd(String uri, String to) { return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", to); }
    File file(String name) { return app.getFileStreamPath(name); }

    @Test
    public void downloadSaveReloadAndDelete() throws Exception
    {
        AudioCacheService s = svc();
        String u = url("/a/t1.mp3");
        s.selectCache("t1", false);
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The PendingIntent travels in the AUTOPLAY extras, and it is checked later as the first
        // broadcast the app sent.
        app.startService(cache("DOWNLOAD", u).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        // the end of the last download saves the changed map
        run(() -> v(A + "SAVED", "FILENAME").contains("t1"));
        // One download passes through QUEUED, DOWNLOADING and DOWNLOADED in that order, with no
        // other status broadcast.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), v(A + "STATUS_CHANGE", "STATUS"));
        String path = v(A + "DOWNLOADED", "TO_PATH").get(0);
        assertTrue(path.startsWith(s.getCacheDirectory()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        // note was captured by the receiver at DOWNLOADED, so it shows the final progress, equal
        // to the body size. The notification itself is gone afterwards.
        assertEquals(BODY.length, note.extras.getInt(Notification.EXTRA_PROGRESS));
        assertNull(shadowOf(nm).getNotification(ID));
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // "x" asks for a write only if something changed, and nothing has changed since the last
        // save, so nothing is written. "y" has no such condition and is written.
        app.startService(save("x", true));
        app.startService(save("y", false));
        run(() -> v(A + "SAVED", "FILENAME").contains("y"));
        assertFalse(v(A + "SAVED", "FILENAME").contains("x") || file("x").exists());

        // a new instance in a new process
        s.onDestroy();
        // Clearing the static map for t1 makes the next selectCache read it from the saved file.
        AudioCacheService.putCacheMap("t1", null);
        h = new ServiceHost();
        AudioCacheService s2 = svc();
        s2.selectCache("t1", false);
        run(() -> v(A + "LOADED", "FILENAME").contains("t1"));
        assertEquals(path, s2.getFilePath(u));
        app.startService(save("z", true));
        app.startService(cache("DOWNLOAD", u));
        run(() -> v(A + "SAVED", "FILENAME").contains("z"));
        // A second DOWNLOAD of a cached url answers ALREADY_IN_CACHE with the same path and never
        // starts the foreground.
        assertEquals(asList(path), v(A + "ALREADY_IN_CACHE", "TO_PATH"));
        assertNull(shadowOf(s2).getLastForegroundNotification());
        // offline, and the service gone before the file is
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // onStartCommand is called directly and the service is destroyed right after. Even so, the
        // delete completes and broadcasts DELETED with no network.
        s2.onStartCommand(cache("DELETE", u), 0, 0);
        s2.onDestroy();
        run(() -> v(A + "DELETED", "TO_PATH").contains(path));
        AudioCacheMap t1 = AudioCacheService.getCacheMap("t1");
        assertFalse(new File(path).exists() || t1.isCached(u));
        // After deletion the entry stays in the map, with status READY and not cached.
        assertEquals(READY, t1.getItem(u).status);
    }

    @Test
    public void failedAndOfflineDownloads() throws Exception
    {
        AudioCacheService s = svc();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        app.startService(cache("DOWNLOAD", url("/off.mp3")));
        // The result is not asserted here; the condition is already true.
        h.runUntil(() -> true);
        // With no active network, a DOWNLOAD is dropped: no broadcast, no item and no foreground.
        assertTrue(got.isEmpty() && !s.hasItem(url("/off.mp3")));
        assertNull(shadowOf(s).getLastForegroundNotification());
        shadowOf(cm).setActiveNetworkInfo(network);
        // The html path fails on its content type and missing fails on its 404, while slow is held
        // by gate.
        for (String p : new String[] {"/p.html", "/missing.mp3", "/slow.mp3"}) app.startService(cache("DOWNLOAD", url(p)));
        run(() -> v(A + "ERROR", "FILE").size() == 2);
        assertEquals(asList("Unacceptable content-type.", "HTTP 404 Not Found"), v(A + "ERROR", "FILE"));
        assertEquals(ERROR, s.getItem(url("/p.html")).status);
        // the foreground lasts until the last download ends
        assertNotNull(shadowOf(nm).getNotification(ID));
        gate.complete(null);
        // Opening the gate lets slow finish, after which the notification is removed.
        run(() -> shadowOf(nm).getNotification(ID) == null);
    }

    @Test
    public void mergeAndDeleteFoldsOlderFileInAndEvicts() throws Exception
    {
        AudioCacheService s = svc();
        s.selectCache("t3", false);
        s.setItemStatus("u1", READY);
        s.setItemStatus("u2", READY);
        File k0 = file("k0");
        assertTrue(k0.createNewFile());
        AudioCacheMap old = new AudioCacheMap();
        // Fills defaultCacheSize entries, all cached. Only k0 has a real file; the others have
        // paths that do not exist.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
        {
            old.setPath("k" + i, i == 0 ? k0.getPath() : "/none/k" + i);
            old.setCached("k" + i, true);
        }
        old.save(app, "old3", null);
        // MERGE_AND_DELETE folds old3 into the current map and removes its file, which then counts
        // as not found.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "old3").putExtra(X + "MERGE_AND_DELETE", true));
        run(() -> v(A + "LOADED", "FILENAME").contains("old3") && !file("old3").exists());
        assertTrue(AudioCacheService.isNotFound(app, "old3"));
        // the two active entries push the two least recently used out
        assertTrue(s.hasItem("u2") && s.hasItem("k2") && !s.hasItem("k0") && !s.hasItem("k1"));
        assertSame(s.cache, AudioCacheService.getCacheMap("t3"));
        assertFalse(k0.exists());
        assertEquals(asList("k0"), v(A + "DELETED", "FROM_URI"));
        // Each evicted file is deleted. k0's file existed and gives DELETED, while k1's path does
        // not exist and gives an ERROR that names it.
        assertTrue(v(A + "ERROR", "ERROR_MESSAGE").contains("Unable to delete /none/k1"));
    }

    @Test
    public void mapEvictsLeastRecentlyUsedAndMergeKeepsOwnEntries() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // Capacity is 2. The lambda records each eviction as the key followed by whether its file
        // was removed.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + ok));
        for (File f : new File[] {file("a"), file("b")})
        {
            assertTrue(f.createNewFile());
            map.setPath(f.getName(), f.getPath());
            map.setCached(f.getName(), true);
        }
        // isCached touches a, which leaves b as the least recently used.
        map.isCached("a");
        AudioCacheMap other = new AudioCacheMap();
        other.setPath("a", "elsewhere");
        other.setStatus("c", READY);
        // Merging adds c as a third entry, so b is evicted and its file removed. a keeps its own
        // path rather than other's "elsewhere".
        map.merge(other);
        assertEquals(asList("btrue"), deleted);
        assertFalse(file("b").exists());
        assertEquals(file("a").getPath(), map.getFilePath("a"));
        assertTrue(map.hasItem("c"));
    }

    @Test
    public void downloadForAnotherCacheFileGoesToThatFile() throws Exception
    {
        AudioCacheService s = svc();
        String u = url("/t4.mp3");
        s.selectCache("t4a", false);
        assertTrue(s.enqueueDownload(u) && s.enqueueDownload(url("/missing.mp3")));
        // The map switches to t4b while both downloads are queued, but the finished download is
        // written into t4a's file, not the current map.
        s.selectCache("t4b", false);
        // the failed one ends the foreground too
        run(() -> v(A + "DOWNLOADED", "FROM_URI").contains(u) && v(F + "ERROR", "FROM_URI").size() == 1);
        assertFalse(s.hasItem(u));
        assertNull(shadowOf(nm).getNotification(ID));
        AudioCacheMap t4a = new AudioCacheMap();
        t4a.load(app, "t4a", null);
        assertTrue(t4a.isCached(u) && new File(t4a.getFilePath(u)).exists());
        assertEquals(DOWNLOADED, t4a.getItem(u).status);

        // an unreadable map is not written over; CANCEL is no error
        Files.write(file("bad").toPath(), "{".getBytes());
        Intent set = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(X + "AUDIO_CACHE_FILENAME", "bad").putExtra(X + "KEY", u).putExtra(X + "PATH", "/p");
        // Sends a SET_DOWNLOADED on the unreadable map, then a CANCEL, then a SET_DOWNLOADED with
        // an empty PATH. The two SET_DOWNLOADED requests account for the two ERROR broadcasts.
        app.startService(set);
        app.startService(new Intent(set).setAction(P + "AudioCacheUpdater.action.CANCEL"));
        app.startService(new Intent(set).putExtra(X + "PATH", ""));
        String error = P + "AudioCacheUpdater.broadcast.ERROR";
        // Waits for at least two errors, then checks for exactly two, so a third error by that
        // point fails the test.
        run(() -> v(error, "KEY").size() >= 2);
        assertEquals(2, v(error, "KEY").size());
        assertEquals("{", new String(Files.readAllBytes(file("bad").toPath())));
    }

    @Test
    public void fileDownloader() throws Exception
    {
        File dir = file("d"), keep = new File(dir, "keep.mp3"), big = new File(dir, "big.mp3");
        assertTrue(dir.mkdirs());
        Files.write(keep.toPath(), "old".getBytes());
        // When TO_PATH is a directory, the file name comes from the url, so song.mp3 lands in d.
        app.startService(fd(url("/x/song.mp3"), dir.getPath()));
        // OVERWRITE false leaves the existing keep.mp3 untouched, yet DOWNLOADED is still reported
        // with its path.
        app.startService(fd(url("/keep.mp3"), keep.getPath()).putExtra(X + "OVERWRITE", false));
        run(() -> v(F + "DOWNLOADED", "TO_PATH").size() == 2);
        assertEquals(asList(new File(dir, "song.mp3").getPath(), keep.getPath()), v(F + "DOWNLOADED", "TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "song.mp3").toPath()));
        assertEquals("old", new String(Files.readAllBytes(keep.toPath())));

        String u = url("/big.mp3");
        app.startService(fd(u, big.getPath()).putExtra(X + "TIMESTAMP", 1000L));
        // song.mp3 gave one PROGRESS at its end; the first 2 MiB of big.mp3 give the next
        run(() -> v(F + "PROGRESS", "PROGRESS_BYTES").size() == 2);
        // 2 << 20 is 2 MiB. The server has sent 2.5 MiB before it waits on gate.
        assertTrue(Long.parseLong(v(F + "PROGRESS", "PROGRESS_BYTES").get(1)) >= 2 << 20);
        Intent cancel = fd(u, null).setAction(P + "FileDownloader.action.CANCEL");
        // A cancel whose TIMESTAMP, 999, differs from the download's 1000 is ignored; only the
        // matching one cancels the download.
        app.startService(new Intent(cancel).putExtra(X + "TIMESTAMP", 999L));
        h.runUntil(() -> true);
        assertTrue(v(F + "CANCELLED", "FROM_URI").isEmpty());
        app.startService(cancel.putExtra(X + "TIMESTAMP", 1000L));
        run(() -> v(F + "CANCELLED", "FROM_URI").size() == 1);
        gate.complete(null);
        // After the gate opens, a request with a null TO_PATH and one with a null FROM_URI each
        // fail with error_invalid_parameters.
        app.startService(fd(u, null));
        app.startService(fd(null, dir.getPath()));
        run(() -> v(F + "ERROR", "FROM_URI").contains("null"));
        String invalid = app.getString(R.string.error_invalid_parameters);
        assertEquals(asList(invalid, invalid), v(F + "ERROR", "ERROR_MESSAGE"));
        // one CANCELLED a cancel; one with no extras stops whatever runs
        app.startService(new Intent(app, FileDownloader.class).setAction(P + "FileDownloader.action.CANCEL"));
        run(() -> v(F + "CANCELLED", "FROM_URI").contains("null"));
        assertEquals(asList(u, "null"), v(F + "CANCELLED", "FROM_URI"));
        assertEquals(2, v(F + "PROGRESS", "PROGRESS_BYTES").size());
        // The cancelled download leaves no big.mp3 and adds no further DOWNLOADED or PROGRESS
        // broadcasts.
        assertFalse(v(F + "DOWNLOADED", "TO_PATH").size() > 2 || big.exists());
    }
}
