/*
 * Drives the playlist manager service by intents and checks the local broadcasts it sends back. It
 * covers loading a saved list by the file's age, refusing an unreadable file, expanding a list
 * from resource arrays while keeping its playback state, cancelling work, and the first and later
 * starts of the soundboard. record must be called before the work, since only broadcasts that
 * arrive after the receiver is registered reach the broadcasts list, in the order sent. The last
 * test checks Playlist's own next and previous against each repeat mode without the service.
 */
package com.evretec.text.message.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names carry the Audio369201 segment, but the extra keys under EXTRA do not. A key
     * built from the wrong prefix reads back as null.
     */
    private static final String PREFIX = "com.evretec.text.message.sounds.Audio369201.PlaylistManager.";
    private static final String EXTRA = "com.evretec.text.message.sounds.PlaylistManager.extra.";
    private static final String FILE = "Audio369201_playlist.json";

    private final AndroidSystem system = new AndroidSystem();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @After
    public void tearDown() {
        system.shutDown();
    }

    @Test
    public void loadAnswersByTheSavedFilesAge() throws Exception {
        record();
        // Nothing is saved yet, so the first load reports NOT_FOUND. After the save, the same call
        // loads five tracks. After a 10 ms sleep, a 1 ms limit makes the now older file STALE.
        load(FILE, 60000);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(soundboardList()).save(app, FILE);
        load(FILE, 60000);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", lastAction());
        assertEquals("Audio369201/playlist_0", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(5, Audio369201_PlaylistManager.getCurrentPlaylist().size());

        Thread.sleep(10);
        load(FILE, 1);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        // An empty file name is not treated as a missing file: it goes out on the ERROR action,
        // not on PLAYLIST_NOT_LOADED.
        load("", 60000);
        assertEquals(PREFIX + "broadcast.ERROR", lastAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void unreadableFileIsNotLoaded() throws Exception {
        record();
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // This writes a cut-off JSON object, so the file exists but cannot be parsed.
            out.write("{\"id\": 1".getBytes("UTF-8"));
        }

        load(FILE, 60000);

        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        // The test expects a failed read to leave the manager not marked busy and no current
        // playlist set.
        assertFalse(Audio369201_PlaylistManager.isLoadingOrExpanding(app));
        assertNull(Audio369201_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandKeepsPlaybackStateAndSaves() throws Exception {
        record();
        Playlist.Builder builder = new Playlist.Builder("Audio369201/playlist_0", null);
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist old = builder.addTracks(new String[]{"beep.wav", "chime.wav", "ding.wav"},
                new String[]{"Beep", "Chime", "Ding"}, new String[]{"", "", ""},
                new String[]{"ASSET", "ASSET", "ASSET"}).build();
        // Index 2, a 1500 ms position and ALL_TRACKS are set on the three-track list, so the
        // five-track result can be checked to carry each of them over.
        old.setCurrentIndex(2);
        old.playbackPosition = 1500;
        Audio369201_PlaylistManager.setCurrentPlaylist(old);
        AudioService player = system.service(SoundboardService.class);
        player.setPlaylist(old);

        system.deliver(expandIntent());
        system.settle();

        // EXPANDED comes first and SAVED last, as SAVE_AFTER_EXPANDING asks. The player is
        // expected to hold the expanded list itself, and reading the file back gives five tracks.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", lastAction());
        Playlist expanded = Audio369201_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("Whistle", expanded.getItem(4).title);
        assertEquals(2, expanded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(1500, expanded.playbackPosition);
        assertEquals(expanded, player.getPlaylist());
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, FILE);
        assertEquals(5, new Playlist(saved, app).size());
    }

    @Test
    public void cancelStopsTheWorkInHand() throws Exception {
        record();
        Audio369201_PlaylistManager.setCurrentPlaylist(soundboardList());
        // The cancel arrives before any work, with no settle between. Even so, both the expand and
        // the load that follow report cancelled, and no other broadcast appears.
        system.deliver(new Intent(PREFIX + "action.CANCEL", null, app, Audio369201_PlaylistManager.class));

        system.deliver(expandIntent());
        load(FILE, 60000);

        assertEquals(2, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));

        // A new manager, as after stopSelf, gets a cancel while it is building the list.
        system.shutDown();
        broadcasts.clear();
        record();
        Audio369201_PlaylistManager.setCurrentPlaylist(soundboardList());
        CountDownLatch building = new CountDownLatch(1);
        CountDownLatch cancelDelivered = new CountDownLatch(1);
        // The hook goes on the instance system.service returns, before the expand is delivered.
        // The build's first getStringArray then blocks until the cancel is in.
        holdFirstStringArray(system.service(Audio369201_PlaylistManager.class), building, cancelDelivered);
        system.deliver(expandIntent());
        // Waits up to ten seconds for the build to reach the resources; false here means the
        // expand never got that far.
        assertTrue(building.await(10, TimeUnit.SECONDS));
        system.deliver(new Intent(PREFIX + "action.CANCEL", null, app, Audio369201_PlaylistManager.class));
        cancelDelivered.countDown();
        system.settle();

        // A cancel during the build yields a single ERROR with CANCELLED_EXPANDING and no EXPANDED
        // or SAVED after it. It also leaves nothing marked as running.
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "broadcast.ERROR", lastAction());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio369201_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void firstStartBuildsAndSavesTheListAndLaterStartsLoadIt() {
        record();
        ActivityController<Audio369201> first = system.startSoundboard();
        // No saved file exists on the first start, so the list is expanded from resources and
        // written out. The second start finds the file and loads it without expanding.
        assertTrue(actions().contains(PREFIX + "broadcast.PLAYLIST_EXPANDED"));
        assertTrue(app.getFileStreamPath(FILE).exists());
        first.pause().stop().destroy();
        broadcasts.clear();

        ActivityController<Audio369201> second = system.startSoundboard();
        assertTrue(actions().contains(PREFIX + "broadcast.PLAYLIST_LOADED"));
        assertFalse(actions().contains(PREFIX + "broadcast.PLAYLIST_EXPANDED"));
        assertEquals(5, second.get().<android.support.v7.widget.RecyclerView>findViewById(R.id.recycler)
                .getAdapter().getItemCount());

        second.pause().stop();
        system.settle();
        broadcasts.clear();
        // A restart after stop is expected to load the list again.
        second.restart();
        system.settle();
        assertTrue(actions().contains(PREFIX + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void previousAndNextFollowTheRepeatMode() {
        Playlist playlist = soundboardList();
        playlist.setCurrentIndex(4);
        // Index 4 is the last of five. With repeat OFF a manual next fails and the index stays
        // put. With ALL_TRACKS next wraps to 0 and previous wraps back to 4. With ONE_TRACK both
        // moves succeed and previous leaves the index at 4.
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(4, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(4, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(playlist.previous());
        assertEquals(4, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // At index 0 with repeat OFF there is no wrap, so previous fails and the index stays 0.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    private Playlist soundboardList() {
        String[] tracks = app.getResources().getStringArray(R.array.Audio369201_track_files);
        // Builds five tracks from the four parallel resource arrays, under the same id the manager
        // reports on load.
        Playlist.Builder builder = new Playlist.Builder("Audio369201/playlist_0", null);
        return builder.addTracks(tracks, app.getResources().getStringArray(R.array.Audio369201_track_titles),
                app.getResources().getStringArray(R.array.Audio369201_track_descriptions),
                app.getResources().getStringArray(R.array.Audio369201_track_types)).build();
    }

    private Intent expandIntent() {
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio369201_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio369201_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio369201_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio369201_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio369201_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Asks for the expanded list to be saved to FILE; the PLAYLIST_SAVED broadcast and the
        // file checks rely on this.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Gives the manager resources whose first getStringArray counts down building and then waits
     * for release, so that a cancel can land while the list is being built.
     */
    private void holdFirstStringArray(Service manager, CountDownLatch building, CountDownLatch release)
            throws ReflectiveOperationException {
        Resources real = app.getResources();
        Resources held = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Every call counts down and waits. Once release is at zero, await returns at
                // once, so only calls made before the release are held. After ten seconds a held
                // call goes on anyway.
                building.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return real.getStringArray(id);
            }
        };
        // Replaces the service's base context through ContextWrapper's mBase field. getResources
        // on the service then reaches held, while every other call passes to the old base.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(manager, new ContextWrapper((Context) base.get(manager)) {
            @Override
            public Resources getResources() {
                return held;
            }
        });
    }

    private void load(String file, long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio369201_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        system.deliver(intent);
        system.settle();
    }

    private void record() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches only if the filter lists every category it carries, so adding DEFAULT
        // lets intents that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException when nothing has been received, which fails the test at
        // once.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String lastAction() {
        return last().getAction();
    }
}
