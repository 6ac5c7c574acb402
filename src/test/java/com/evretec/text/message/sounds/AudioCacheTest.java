/*
 * Drives the soundboard's download cache end to end under Robolectric. A loopback HttpServer
 * serves a 3 MB body, and AndroidSystem runs the soundboard screen and its services. Tests pick
 * context-menu entries, deliver intents and settle before checking the cache service, the files on
 * disk and local broadcasts. A held path lets a test act while a response is pending: the server
 * counts down requested and waits on released. Broadcasts chosen with record collect in got, and
 * savedCache reads a cache file back to check what was written rather than what is in memory.
 */
package com.evretec.text.message.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evretec.text.message.sounds.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String PACKAGE = "com.evretec.text.message.sounds.";
    /**
     * These are the group ids that onContextItemSelected reads, and select passes the track's
     * playlist position as the item id.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int RESET = 18;
    private static final int DELETE = 19;
    // Past the downloader's 2 MB progress step: it reports progress and can be cancelled.
    private static final byte[] SOUND = new byte[3 << 20];

    private final AndroidSystem system = new AndroidSystem();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each latch counts once, so only the first held request in a test waits, and after the
     * release every later one answers at once.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch released = new CountDownLatch(1);
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private HttpServer server;
    private ActivityController<Audio369201> screen;
    /**
     * It is set on the server's thread and read by the test thread, so volatile makes the last
     * Accept header visible.
     */
    private volatile String accept;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the thread that executes them, so their results are in place when
        // execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports a length of 1000 ms, so the shadowed MediaPlayer has a length
        // for any track the app opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Port 0 lets the system pick a free port on the loopback address, and serve reads that
        // port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        // Releasing first frees any handler still waiting, so it does not sit out its 10-second
        // timeout.
        released.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Resetting static state here keeps one test's playlist, caches and receivers from
        // reaching the next test.
        system.shutDown();
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndSavesItButRefusesHtml() throws Exception {
        String track = serve("/beep.mp3", "audio/mpeg", false);
        String page = serve("/page.mp3", "text/html; charset=utf-8", false);
        // The track is at position 0 and the HTML page at position 1, in the order passed.
        Audio369201 activity = startWith(track, page);
        record(PACKAGE + "AudioCache.broadcast.ERROR");

        select(activity, DOWNLOAD, 0);
        select(activity, DOWNLOAD, 1);
        system.settle();

        AudioCacheService cache = system.service(AudioCacheService.class);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(cache.getFilePath(track)).toPath()));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(track).status);
        assertTrue(savedCache("audio_cache.dat").isCached(track));
        // Both requests send this header, and the value kept is the one from the last request the
        // server saw.
        assertEquals("audio/*", accept);
        // The page's .mp3 name does not matter: its text/html type alone makes it an error, and
        // the single ERROR broadcast names that type in its FILE extra.
        assertEquals(CacheState.ERROR, cache.getItem(page).status);
        assertEquals(1, got.size());
        assertTrue(got.get(0).getStringExtra(PACKAGE + "extra.FILE").contains("text/html"));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromItsCachedFile() throws Exception {
        String track = serve("/chime.mp3", "audio/mpeg", false);
        Audio369201 activity = startWith(track);

        select(activity, DOWNLOAD_AND_PLAY, 0);
        system.settle();

        AudioService player = system.service(AudioService.class);
        // The player checked is the shared AudioService, not the soundboard's own
        // SoundboardService.
        assertTrue(player.isPlaying());
        assertEquals(track, player.getCurrentItem().fileName);
        assertFalse(player.isStreaming());
    }

    @Test
    public void menuResetsProgressDeletesACachedTrackAndCancelsARunningDownload() throws Exception {
        String held = serve("/held.mp3", "audio/mpeg", true);
        String track = serve("/ding.mp3", "audio/mpeg", false);
        Audio369201 activity = startWith(held, track);
        AudioCacheService cache = system.service(AudioCacheService.class);
        select(activity, DOWNLOAD, 1);
        system.settle();
        cache.setItemProgress(track, 700);

        // RESET needs no settle, because the assertion right after it expects the change at once.
        select(activity, RESET, 1);
        assertEquals(0, cache.getItem(track).progress);
        select(activity, DELETE, 1);
        system.settle();
        assertFalse(new File(cache.getFilePath(track)).exists());
        assertFalse(cache.isCached(track));

        select(activity, DOWNLOAD, 0);
        // Only the one queued download intent is delivered by hand, so the test goes on while the
        // server still holds the response.
        system.deliver(shadowOf(app).getNextStartedService());
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Only the main looper is idled here, because the download's worker is still waiting on
        // the held response.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADING, cache.getItem(held).status);
        select(activity, CANCEL_DOWNLOAD, 0);
        // The cancel arrives while the response is held; the downloader's read loop stops only at
        // a progress report, which the 3 MB body reaches.
        system.deliver(shadowOf(app).getNextStartedService());
        released.countDown();
        system.settle();
        assertEquals(CacheState.CANCELLED, cache.getItem(held).status);
        assertFalse(new File(cache.getFilePath(held)).exists());
    }

    @Test
    public void fileDownloaderReportsEachStageAndStopsOnACancelForItsUri() throws Exception {
        String track = serve("/pop.mp3", "audio/mpeg", false);
        String held = serve("/held.mp3", "audio/mpeg", true);
        String dir = app.getCacheDir().getPath();
        String downloader = PACKAGE + "FileDownloader.broadcast.";
        record(downloader + "DOWNLOADING", downloader + "PROGRESS", downloader + "DOWNLOADED",
                downloader + "CANCELLED", downloader + "ERROR");

        system.deliver(download(track, dir));
        // A null target path is expected to give ERROR alone, with no DOWNLOADING before it.
        system.deliver(download(track, null));
        // The server has no context for /none, so it answers 404, which the downloader turns into
        // an error.
        String missing = track.replace("pop.mp3", "none");
        system.deliver(download(missing, dir));
        system.settle();
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, DOWNLOADING, ERROR]", actions());
        // got.get(5) is the sixth broadcast, which is the ERROR for the missing file.
        assertEquals("HTTP 404 for " + missing,
                got.get(5).getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(dir, "pop.mp3").toPath()));

        got.clear();
        system.deliver(download(held, dir));
        // Waiting for requested makes sure the held download has reached the server before the
        // cancels are sent.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // cancel(track) names a URI that is not downloading, so only cancel(held) matches the
        // running download; two CANCELLED broadcasts are expected in all.
        system.deliver(cancel(track));
        system.deliver(cancel(held));
        released.countDown();
        system.settle();
        assertEquals("[DOWNLOADING, CANCELLED, CANCELLED]", actions());
        assertFalse(new File(dir, "held.mp3").exists());
    }

    @Test
    public void cacheFilesAreMergedSavedLoadedAndUpdated() throws Exception {
        String held = serve("/held.mp3", "audio/mpeg", true);
        String old = "http://old/whistle.mp3";
        // A separate map, with room for 10 entries and no removal listener, writes a paused entry
        // to Audio369201_cache.dat before the screen starts.
        AudioCacheMap soundboard = new AudioCacheMap(10, null);
        soundboard.setProgress(old, 300, CacheState.PAUSED);
        soundboard.save(app, "Audio369201_cache.dat");
        Audio369201 activity = startWith(held);
        AudioCacheService cache = system.service(AudioCacheService.class);
        assertEquals(300, cache.getItem(old).progress);
        // Starting the screen takes that entry into the cache service and removes
        // Audio369201_cache.dat.
        assertFalse(app.getFileStreamPath("Audio369201_cache.dat").exists());

        system.deliver(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        system.settle();
        // The progress is changed in memory here, so the assertion below shows that LOAD_CACHE
        // brings back the saved 300.
        cache.setItemProgress(old, 5);
        system.deliver(new Intent(PACKAGE + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        system.settle();
        assertEquals(300, cache.getItem(old).progress);

        select(activity, DOWNLOAD_AND_PLAY, 0);
        system.deliver(shadowOf(app).getNextStartedService());
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Another cache is selected while the response is held, yet after the release the track is
        // expected in audio_cache.dat and playing.
        cache.selectCache("other.dat", false);
        released.countDown();
        system.settle();
        assertTrue(savedCache("audio_cache.dat").isCached(held));
        assertEquals(held, system.service(AudioService.class).getCurrentItem().fileName);
    }

    @Test
    public void downloadNeedsANetworkAndSkipsATrackAlreadyCached() throws Exception {
        String track = serve("/beep.mp3", "audio/mpeg", false);
        Audio369201 activity = startWith(track);
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = network.getActiveNetworkInfo();

        // With no active network, choosing DOWNLOAD starts no service.
        shadowOf(network).setActiveNetworkInfo(null);
        select(activity, DOWNLOAD, 0);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(network).setActiveNetworkInfo(connected);
        select(activity, DOWNLOAD, 0);
        system.settle();
        // A second DOWNLOAD of the now cached track must start no service either.
        select(activity, DOWNLOAD, 0);
        assertNull(shadowOf(app).getNextStartedService());
        system.settle();

        assertTrue(savedCache("audio_cache.dat").isCached(track));
        // After the downloads end, the cache service is expected to have left the foreground.
        assertTrue(shadowOf(system.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void screenRebindsOnRestartAndSyncsTheCacheWithItsFiles() throws Exception {
        String track = serve("/beep.mp3", "audio/mpeg", false);
        Audio369201 activity = startWith(track);
        AudioCacheService cache = system.service(AudioCacheService.class);
        select(activity, DOWNLOAD, 0);
        system.settle();

        screen.pause().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // The cached file is deleted outside the app, and after the restart and settle the cache
        // must no longer count the track as cached.
        assertTrue(new File(cache.getFilePath(track)).delete());
        screen.restart().resume();
        system.settle();

        assertFalse(cache.isCached(track));
    }

    @Test
    public void cacheMapDropsTheLeastRecentlyUsedAndMergesByFile() throws Exception {
        List<String> removed = new ArrayList<>();
        // Room for two entries, and the listener records each reported key with the boolean it
        // receives.
        AudioCacheMap cache = new AudioCacheMap(2, (key, path, ok) -> removed.add(key + " " + ok));
        File file = new File(cache.getFilePath("b"));
        // Only b gets a real file, so only b's removal can delete one.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        cache.setFlag("a", true);
        cache.setFlag("b", true);
        // Reading a makes it more recent than b, so b is removed first.
        cache.getItem("a");
        cache.setProgress("c", 1);
        cache.setProgress("d", 1);
        cache.setProgress("e", 1);
        // Only the flagged entries b and a are expected, b with true and a with false, and b's
        // file is gone afterwards.
        assertEquals("[b true, a false]", removed.toString());
        assertFalse(file.exists());

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFlag("d", true);
        other.setProgress("d", 8);
        other.setProgress("e", 9);
        other.setProgress("f", 7);
        AudioCacheMap merged = new AudioCacheMap(10, null);
        merged.mergeFrom(cache);
        merged.mergeFrom(other);
        // In the merged map, d takes 8 from the second map, where its flag is set; e keeps 1 from
        // the first map although the second has 9; f exists only in the second and keeps 7.
        assertEquals(8, merged.getItem("d").progress);
        assertEquals(1, merged.getItem("e").progress);
        assertEquals(7, merged.getItem("f").progress);
    }

    @Test
    public void loaderTellsAMissingCacheFileFromAnUnreadableOne() throws Exception {
        // These four bytes make a real file that is not a readable cache.
        Files.write(app.getFileStreamPath("bad.dat").toPath(), new byte[] {0, 0, 0, 1});
        String loader = PACKAGE + "AudioCacheLoader.broadcast.";
        record(loader + "FILE_NOT_FOUND", loader + "ERROR", loader + "LOADED");

        system.deliver(new Intent(app, AudioCacheLoader.class).putExtra(PACKAGE + "extra.FILENAME", "none.dat"));
        system.deliver(new Intent(app, AudioCacheLoader.class).putExtra(PACKAGE + "extra.FILENAME", "bad.dat"));
        system.settle();

        // A missing file and an unreadable one give different broadcasts, and neither gives
        // LOADED.
        assertEquals("[FILE_NOT_FOUND, ERROR]", actions());
    }

    /**
     * Serves SOUND with that type; a held path answers once the test releases it.
     */
    private String serve(String path, String type, boolean held) {
        // createContext matches by path prefix, and a path under no context gets a 404 from the
        // server.
        server.createContext(path, exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            if (held) {
                requested.countDown();
                try {
                    released.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length sent here becomes the Content-Length that the downloader passes to
            // setTotalBytes.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Saves a playlist of these remote tracks, which the screen loads on start.
     */
    private Audio369201 startWith(String... urls) throws IOException {
        String[] types = new String[urls.length];
        // Every track is a remote file, and its URL fills all three string arrays given to
        // addTracks.
        Arrays.fill(types, "REMOTE_FILE");
        Playlist.Builder builder = new Playlist.Builder("Audio369201/playlist_0", null);
        builder.addTracks(urls, urls, urls, types);
        new Playlist.PlaylistLoader(builder.build()).save(app, "Audio369201_playlist.json");
        // The playlist has to be saved before the screen starts, because the screen loads it then.
        screen = system.startSoundboard();
        return screen.get();
    }

    private static void select(Audio369201 activity, int group, int position) {
        // The position is passed as the item id and the group as the group id; an item the
        // activity does not handle fails the assertion.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent filter must hold every category an intent carries, so broadcasts sent with
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    private String actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : got) {
            // Keeps only what follows the last dot, so "...FileDownloader.broadcast.PROGRESS"
            // becomes "PROGRESS".
            names.add(intent.getAction().replaceAll(".*\\.", ""));
        }
        return names.toString();
    }

    private Intent download(String uri, String toPath) {
        return new Intent(app, FileDownloader.class).putExtra(PACKAGE + "extra.FROM_URI", uri)
                .putExtra(PACKAGE + "extra.TO_PATH", toPath);
    }

    private Intent cancel(String uri) {
        return new Intent(PACKAGE + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(PACKAGE + "extra.FROM_URI", uri);
    }

    private AudioCacheMap savedCache(String fileName) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.load(app, fileName);
        return cache;
    }
}
