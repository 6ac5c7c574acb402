/*
 * Drives the player through the soundboard screen and checks the SoundboardService state after
 * each step: row taps, the control buttons, the repeat indicator, context menu choices and the
 * activity lifecycle. Every test shares one AndroidSystem, which setUp starts and tearDown shuts
 * down. Each action goes through the activity's own handler and is followed by settle before the
 * player is read. The media info set in setUp makes every sound one second long, which lets
 * finishTrack run a sound to its end by idling the main looper.
 */
package com.evretec.text.message.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final AndroidSystem system = new AndroidSystem();
    /**
     * The media info lambda reads this field each time the shadow asks. A test can therefore clear
     * it after setUp, and the next sound to load becomes unplayable.
     */
    private boolean playable = true;
    private ActivityController<Audio369201> controller;
    private Audio369201 activity;
    private SoundboardService player;

    @Before
    public void setUp() {
        // Every sound lasts one second, unless the test makes them unplayable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> playable ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
        controller = system.startSoundboard();
        activity = controller.get();
        player = system.service(SoundboardService.class);
    }

    @After
    public void tearDown() {
        system.shutDown();
    }

    @Test
    public void tapPlaysASoundAndAnotherTapSwitches() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A one-element array lets the anonymous observer count. onChanged fires on each full
        // data-set change, so a count above zero shows the list redrew after the tap.
        int[] redraws = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });

        list.getChildAt(0).performClick();
        system.settle();
        assertTrue(player.isPlaying());
        assertEquals("beep.wav", player.getCurrentItem().fileName);
        assertTrue(redraws[0] > 0);

        list.getChildAt(2).performClick();
        system.settle();
        assertTrue(player.isPlaying());
        assertEquals("ding.wav", player.getCurrentItem().fileName);
    }

    @Test
    public void playerErrorShowsInTheStatusText() {
        playable = false;

        activity.onItemClick(1);
        system.settle();

        assertTrue(player.isStopped());
        assertEquals("Unable to play Chime", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void stopMenuAndLeavingTheScreenStopPlayback() {
        play(0);
        activity.onOptionsItemSelected(SoundboardScreenTest.optionsMenu(activity).findItem(R.id.stop));
        system.settle();
        assertTrue(player.isStopped());

        play(0);
        controller.userLeaving();
        system.settle();
        assertTrue(player.isStopped());

        play(0);
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display is rotated before the pause, so the pause is a configuration change and the
        // player keeps going. The same pause at rotation 0 is a real leave and stops it.
        shadowOf(display).setRotation(Surface.ROTATION_90);
        controller.pause();
        system.settle();
        assertTrue("a rotation keeps the sound", player.isPlaying());
        shadowOf(display).setRotation(Surface.ROTATION_0);
        controller.resume().pause();
        system.settle();
        assertTrue(player.isStopped());

        controller.resume();
        play(0);
        // Here the pause comes at rotation 0 and the rotation only after it. The late rotation
        // does not save the sound, and the test expects it stopped after stop and destroy.
        controller.pause();
        shadowOf(display).setRotation(Surface.ROTATION_90);
        controller.stop().destroy();
        system.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void controlsGoThroughThePlayerOrMoveTheSelection() {
        play(1);
        click(R.id.next);
        assertEquals("ding.wav", player.getCurrentItem().fileName);
        click(R.id.prev);
        assertEquals("chime.wav", player.getCurrentItem().fileName);
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.stop);
        assertTrue(player.isStopped());

        Playlist list = Audio369201_PlaylistManager.getCurrentPlaylist();
        // With no playlist on the player, next and prev move the manager's current playlist
        // instead. From index 1, next gives 2 and two prevs give 0, and nothing is played.
        player.setPlaylist(null);
        click(R.id.next);
        assertEquals(2, list.getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatIndicatorCyclesTheModes() {
        String[] toasts = {"Repeating the current sound", "Repeating all sounds", "Repeat is off"};
        // Repeat starts off, so three clicks step through ONE_TRACK, ALL_TRACKS and back to OFF,
        // each with its own toast.
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < toasts.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
        }
    }

    @Test
    public void contextChoicesActOnTheTrackThePlayerPlays() {
        // The group id picks the action and the item id picks the track; the asserts after each
        // call show what each group does. Group 16 on track 1 leaves track 3 playing because it
        // names a track the player is not on.
        choose(14, 3);
        assertEquals("pop.wav", player.getCurrentItem().fileName);
        choose(16, 1);
        assertTrue("pausing another track does nothing", player.isPlaying());
        choose(16, 3);
        assertTrue(player.isPaused());
        choose(15, 3);
        assertTrue(player.isPlaying());
        // At 400 ms into the one-second sound the position is past zero, so the next choice can be
        // seen to rewind it to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(player.getCurrentPosition() > 0);
        choose(18, 3);
        assertEquals(0, player.getCurrentPosition());
        choose(17, 3);
        assertTrue(player.isStopped());
    }

    @Test
    public void finishedTrackRepeatsOrAdvancesAsTheModesSay() {
        play(1);
        finishTrack();
        assertTrue("no repeat and no auto-advance stop", player.isStopped());

        // Repeat was OFF, and this click makes it ONE_TRACK, so chime.wav starts over when it
        // ends. The next click gives ALL_TRACKS, where auto-advance goes on to ding.wav. The third
        // returns to OFF, where the last track, index 4, has nowhere to go.
        click(R.id.indicator_repeat);
        play(1);
        finishTrack();
        assertTrue(player.isPlaying());
        assertEquals("chime.wav", player.getCurrentItem().fileName);

        click(R.id.indicator_repeat);
        player.setAutoAdvance(true);
        finishTrack();
        assertEquals("ding.wav", player.getCurrentItem().fileName);

        click(R.id.indicator_repeat);
        play(4);
        player.setAutoAdvance(true);
        finishTrack();
        assertTrue("the end of the list with repeat off stops", player.isStopped());
    }

    private void play(int track) {
        activity.onItemClick(track);
        system.settle();
        assertTrue(player.isPlaying());
    }

    private void finishTrack() {
        // Idling 1100 ms passes the 1000 ms end of every sound, so the completion handling runs
        // before settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        system.settle();
    }

    private void click(int id) {
        // A bare View that carries only the id is enough, since onClick receives nothing but the
        // id to tell the controls apart.
        View control = new View(activity);
        control.setId(id);
        activity.onClick(control);
        system.settle();
    }

    private void choose(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        system.settle();
    }
}
