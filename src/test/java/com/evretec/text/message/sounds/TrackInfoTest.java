/*
 * Exercises the track-info path of Audio369201: a context-menu pick opens a progress dialog, an
 * AsyncTask fetches the track's details, and the progress dialog is removed before an info dialog
 * or an error toast appears. Packaged sounds get their tags from ShadowMediaMetadataRetriever,
 * keyed by their offset in the package. Live streams get a status line from a local HttpServer
 * that imitates a stream server's status page, which TrackInfo.parse reads. The start helper sends
 * every later AsyncTask to a PausedExecutorService, so a test chooses when background work runs
 * with background.runAll() and then calls system.settle() to run what that work posts back.
 */
package com.evretec.text.message.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The expected title and status texts are joined with this separator, so the screen must join
     * its lines the same way.
     */
    private static final String NL = System.getProperty("line.separator");

    private final AndroidSystem system = new AndroidSystem();
    private final PausedExecutorService background = new PausedExecutorService();
    private HttpServer server;

    @After
    public void tearDown() {
        system.shutDown();
        if (server != null) {
            server.stop(0);
        }
        // shutdownNow discards any task a test left queued, for example when it failed before
        // calling runAll.
        background.shutdownNow();
    }

    @Test
    public void packagedSoundShowsItsTagsAndDescription() throws Exception {
        Audio369201 activity = start();
        String chime = assetSource("chime.wav");
        // The tags are keyed by the same offset-based name that the retriever computes when the
        // screen opens this asset, so they reach the chime track and no other.
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime Tag");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Evretec");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");

        Dialog info = trackInfo(activity, 1);

        assertEquals("Chime Tag", text(info, R.id.title_text));
        assertEquals("Evretec", text(info, R.id.artist_text));
        assertEquals("2016", text(info, R.id.year_text));
        // A tag row is its heading, separator line and text. All three are VISIBLE when the tag
        // has a value and GONE when it has none, as for the album here, which has no metadata.
        assertRow(info, true, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        assertRow(info, true, R.id.year_heading, R.id.year_line, R.id.year_text);
        assertRow(info, false, R.id.album_heading, R.id.album_line, R.id.album_text);
        assertRow(info, false, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        // The description comes from the playlist, not from the tags.
        assertEquals("Three rising bell notes.", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsCurrentSongUnderTheTitleAndFiveStatusLines() throws Exception {
        // The fields read as listeners 3, online flag 1, peak 12, max 100, unique 7 and bitrate
        // 128, followed by the song. The song keeps its own commas, so only the first six commas
        // split fields, and the HTML wrapper is stripped.
        int port = serve("<html><body>3,1,12,100,7,128,Band, The - Song, Part 2\n</body></html>");
        // The playlist points at /stream, but the server answers only under /7.html, so the screen
        // must derive the status page address from the stream's host and port.
        savePlaylist("http://127.0.0.1:" + port + "/stream", "Radio", "LIVE_STREAM");

        Dialog info = trackInfo(start(), 0);

        // The current song is placed under the playlist title, with a blank line between them.
        assertEquals("Radio" + NL + NL + "Band, The - Song, Part 2", text(info, R.id.title_text));
        assertEquals("The stream is on the air" + NL + "Listeners: 3 (7 unique)" + NL + "Peak listeners: 12"
                + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertRow(info, true, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void unreachableStreamServerShowsTheTitleAlone() throws Exception {
        // The server is started only to reserve a free port and is then stopped, so the request to
        // that port fails.
        int port = serve("3,1,12,100,7,128,Song");
        server.stop(0);
        savePlaylist("http://127.0.0.1:" + port + "/stream", "Radio", "LIVE_STREAM");

        Dialog info = trackInfo(start(), 0);

        // A failed status fetch still shows the info dialog, with no song line, no status row, and
        // the playlist's description.
        assertEquals("Radio", text(info, R.id.title_text));
        assertRow(info, false, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        assertEquals("About Radio", text(info, R.id.description_text));
    }

    @Test
    public void missingAssetClosesProgressWithErrorToast() throws Exception {
        // The playlist names an asset that is not in the package, so reading its info must fail.
        savePlaylist("missing.wav", "Missing", "ASSET");
        Audio369201 activity = start();

        askTrackInfo(activity, 0);
        system.settle();

        assertProgressRemoved(activity);
        // runAll is never called here, so an empty queue shows that the missing asset is reported
        // without submitting a background fetch.
        assertFalse(background.hasQueuedTasks());
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingProgressWhileTheServerAnswersShowsNoInfo() throws Exception {
        // pageRequested signals that the fetch reached the server, and release holds the reply
        // back, so the cancel lands while the request is still in flight.
        CountDownLatch pageRequested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequested.countDown();
            try {
                // The bounded wait keeps a failing test from blocking the server thread forever.
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(exchange, "1,1,1,1,1,128,Late Song");
        });
        server.start();
        savePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/", "Radio", "LIVE_STREAM");
        Audio369201 activity = start();
        ProgressDialog progress = askTrackInfo(activity, 0);
        // runAll blocks until the fetch finishes, so it runs on its own thread while this thread
        // cancels the progress dialog.
        Thread fetch = new Thread(background::runAll);
        fetch.start();
        assertTrue(pageRequested.await(30, TimeUnit.SECONDS));

        progress.cancel();
        // Idling the main looper runs the cancel's callbacks before the late reply is released.
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        fetch.join();
        system.settle();

        assertFalse(progress.isShowing());
        assertProgressRemoved(activity);
        // The progress dialog is still the latest dialog, so no info dialog opened after the late
        // reply arrived.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void untaggedSoundShowsItsPlaylistTitleAndNoTagRows() {
        // No playlist is saved here, so the screen loads its default list. Row 0 has no retriever
        // metadata, so the title falls back to the playlist title.
        Dialog info = trackInfo(start(), 0);

        assertEquals("Beep", text(info, R.id.title_text));
        assertRow(info, false, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        assertRow(info, false, R.id.album_heading, R.id.album_line, R.id.album_text);
        assertRow(info, false, R.id.year_heading, R.id.year_line, R.id.year_text);
        assertEquals("A short, plain beep.", text(info, R.id.description_text));
    }

    @Test
    public void malformedStatusPageGivesEmptyInfoButAnEmptySongDoesNot() {
        // Each malformed page gives the shared empty instance, as assertSame shows: a page with no
        // comma list, one with only six fields, and one with a field that is not a number.
        assertSame(TrackInfo.empty(), TrackInfo.parse("<html><body>Not Found</body></html>"));
        assertSame(TrackInfo.empty(), TrackInfo.parse("3,1,12,100,7,128"));
        assertSame(TrackInfo.empty(), TrackInfo.parse("3,1,12,100,seven,128,Song"));

        // Only the enclosing body tags are removed, so the "<3" inside the song survives.
        assertEquals("I <3 You", TrackInfo.parse("<body>1,1,1,1,1,128,I <3 You</body>").getCurrentSong());
        // Spaces around the fields are trimmed, and an empty seventh field counts as a real, empty
        // song rather than the empty instance.
        TrackInfo offAir = TrackInfo.parse("<body> 0 , 0 , 5 , 100 , 0 , 64 , </body>");
        assertEquals(0, offAir.online);
        assertEquals(5, offAir.peakListeners);
        assertEquals(64, offAir.bitrate);
        assertEquals("", offAir.getCurrentSong());
    }

    /**
     * Starts the screen, then holds every AsyncTask it starts until background.runAll().
     */
    private Audio369201 start() {
        Audio369201 activity = system.startSoundboard().get();
        // The override comes after startup, so the tasks the screen starts while loading run
        // normally and only later tasks wait for runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        return activity;
    }

    private ProgressDialog askTrackInfo(Audio369201 activity, int position) {
        // RoboMenuItem(position) makes the row position the item id. Group id 6 is the value these
        // tests rely on to select track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        return progress;
    }

    /**
     * Picks "track info" for a row, lets the fetch finish and returns the info dialog.
     */
    private Dialog trackInfo(Audio369201 activity, int position) {
        askTrackInfo(activity, position);
        // runAll performs the fetch and settle delivers its result on the main thread; only after
        // both must the progress dialog be gone.
        background.runAll();
        system.settle();
        assertProgressRemoved(activity);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /**
     * The retriever's name for a packaged sound: its offset in the package, which is all that
     * setDataSource(fd, offset, length) tells apart.
     */
    private static String assetSource(String asset) throws Exception {
        // The transform is set before the name is built, so the screen's later setDataSource call
        // on this asset yields the same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(asset)) {
            // The asset is opened only to read its start offset, and try-with-resources closes the
            // descriptor afterwards.
            return "asset@" + file.getStartOffset();
        }
    }

    private int serve(String page) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is returned for the playlist
        // URL. Backlog 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // Like SHOUTcast, only a browser gets the page.
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Any other client gets "ICY 200 OK", so the status fields appear only when the screen
            // sends a User-Agent that starts with "Mozilla/".
            reply(exchange, agent != null && agent.startsWith("Mozilla/") ? page : "ICY 200 OK");
        });
        server.start();
        return server.getAddress().getPort();
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count, so multibyte text is sent
        // in full.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Saves a one-track playlist, which the screen loads on start.
     */
    private static void savePlaylist(String file, String title, String type) throws Exception {
        // This playlist name and file name are the ones the screen loads on start. The builder
        // takes parallel arrays of file, title, description and type, with one entry each.
        Playlist.Builder builder = new Playlist.Builder("Audio369201/playlist_0", null);
        builder.addTracks(new String[]{file}, new String[]{title}, new String[]{"About " + title},
                new String[]{type});
        new Playlist.PlaylistLoader(builder.build())
                .save(RuntimeEnvironment.getApplication(), "Audio369201_playlist.json");
    }

    /**
     * Robolectric's removeDialog only forgets the dialog; on a device it also dismisses it.
     */
    private static void assertProgressRemoved(Audio369201 activity) {
        // Id 3 is the id these tests check for the progress dialog; a null lookup shows the screen
        // called removeDialog for it.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertRow(Dialog dialog, boolean shown, int... ids) {
        for (int id : ids) {
            // Hidden rows must be GONE rather than INVISIBLE, so they take no space.
            assertEquals(shown ? View.VISIBLE : View.GONE, dialog.findViewById(id).getVisibility());
        }
    }
}
