/*
 * Drives the soundboard screen Audio369201 under Robolectric and checks what the user sees: the
 * toolbar title and one row per track, the repeat-mode, go-to-current-track and refresh menu
 * items, the long-press sound choices, and the state kept across destruction and recreation. Each
 * test starts the screen through its own AndroidSystem, and system.settle() is called between an
 * action and the checks that depend on its queued work. The static helpers optionsMenu and
 * longPress build a prepared options menu and open a row's dialog. They are package-visible, so
 * other tests in this package can use them.
 */
package com.evretec.text.message.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class SoundboardScreenTest {

    /**
     * JUnit builds a fresh test instance for each test method, so every test gets its own
     * AndroidSystem, and tearDown shuts it down even when the test fails.
     */
    private final AndroidSystem system = new AndroidSystem();

    @After
    public void tearDown() {
        system.shutDown();
    }

    @Test
    public void screenShowsTitleAndEverySound() {
        Audio369201 activity = system.startSoundboard().get();

        assertEquals("Text Message Sounds", activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio369201_track_titles);
        // getChildCount counts only the rows the RecyclerView has laid out, so this check holds
        // only while every track fits on the screen.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
    }

    @Test
    public void repeatModeMenuStoresModeAndChecksIt() {
        Audio369201 activity = system.startSoundboard().get();
        Menu menu = optionsMenu(activity);

        // The two arrays are parallel: picking items[i] must store modes[i] under REPEAT_MODE in
        // the preferences file named after SoundBoardActivity.
        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        String[] modes = {"ALL_TRACKS", "ONE_TRACK", "OFF"};
        for (int i = 0; i < items.length; i++) {
            assertTrue(activity.onOptionsItemSelected(menu.findItem(items[i])));
            assertEquals(modes[i], activity.getSharedPreferences(
                    "com.evretec.text.message.sounds.SoundBoardActivity", Context.MODE_PRIVATE)
                    .getString("REPEAT_MODE", null));
            // The check mark is read only after the menu is prepared again, so the test covers the
            // path from the stored preference back to the menu.
            activity.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(items[i]).isChecked());
        }
    }

    @Test
    public void goToCurrentTrackSaysNoneIsPlaying() {
        Audio369201 activity = system.startSoundboard().get();

        activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.goto_current_track));

        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsSpinnerUntilTheListIsRebuilt() {
        Audio369201 activity = system.startSoundboard().get();
        Menu menu = optionsMenu(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The first item object is kept so the later identity check can tell a rebuilt list from
        // the old one.
        Object before = ((PlaylistAdapter) list.getAdapter()).getItem(0);

        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        // Until settle() lets the rebuild finish, the refresh item shows a ProgressBar in place of
        // its icon; afterwards its action view must be null again.
        system.settle();

        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, list.getAdapter().getItemCount());
        // Identity (==) is used rather than equals, which proves that a new object replaced the
        // old first item even if its contents are the same.
        assertFalse(before == ((PlaylistAdapter) list.getAdapter()).getItem(0));
        assertEquals(PlaylistStatus.SAVED, Audio369201_PlaylistManager.readStatus(activity));
    }

    @Test
    public void longPressOffersTheSoundChoicesUnderTheTrackTitle() {
        Audio369201 activity = system.startSoundboard().get();

        // Row 1 is expected to be the chime track, so the dialog carries that track's title.
        AlertDialog menu = longPress(activity, 1);
        assertEquals("Chime", shadowOf(menu).getTitle());
        ListAdapter choices = menu.getListView().getAdapter();
        assertEquals(3, choices.getCount());
        assertEquals("Set as ringtone", choices.getItem(0).toString());
        assertEquals("Set as notification sound", choices.getItem(1).toString());
        assertEquals("Set as alarm sound", choices.getItem(2).toString());
    }

    @Test
    public void noRingtoneChoiceWithoutAPhoneRadio() {
        Audio369201 activity = system.startSoundboard().get();
        // The phone type is changed after startup, so passing shows that the choice list is built
        // at long-press time rather than when the screen is created.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);

        ListAdapter choices = longPress(activity, 0).getListView().getAdapter();

        // Only the ringtone choice is dropped; the other two keep their order, with the
        // notification sound first.
        assertEquals(2, choices.getCount());
        assertEquals("Set as notification sound", choices.getItem(0).toString());
    }

    @Test
    public void listDropsItsAdapterWhenTheScreenIsDestroyed() {
        ActivityController<Audio369201> controller = system.startSoundboard();
        RecyclerView list = controller.get().findViewById(R.id.recycler);

        // The RecyclerView reference is taken before destruction so it can still be checked once
        // the activity is gone.
        controller.pause().stop().destroy();

        assertNull(list.getAdapter());
    }

    @Test
    public void statusTextAndTrackInfoSurviveRecreation() {
        ActivityController<Audio369201> controller = system.startSoundboard();
        Audio369201 activity = controller.get();
        activity.onItemClick(0);
        system.settle();
        // The service's onError callback is called directly with a null player. This sets the
        // status line to "Unable to play" followed by the title of the track that row 0 started.
        system.service(SoundboardService.class).onError(null, 1, 0);
        system.settle();
        // These fields are set directly rather than through the dialog, so the test checks only
        // that recreation carries their values over.
        activity.trackInfoTitle = "Beep";
        activity.trackInfoDescription = "A short, plain beep.";
        activity.showingTrackInfo = true;

        // recreate() builds a new Audio369201 through the saved-instance-state path, and
        // controller.get() then returns the new instance.
        controller.recreate();
        system.settle();
        Audio369201 recreated = controller.get();

        assertEquals("Unable to play Beep",
                ((TextView) recreated.findViewById(R.id.track_title)).getText().toString());
        assertTrue(recreated.showingTrackInfo);
        assertEquals("Beep", recreated.trackInfoTitle);
        assertEquals("A short, plain beep.", recreated.trackInfoDescription);
    }

    @Test
    public void glideDecodesWithArgb8888() throws Exception {
        Audio369201 activity = system.startSoundboard().get();

        // getDecodeFormat is read reflectively with setAccessible, so a rename inside Glide makes
        // this test fail with NoSuchMethodException.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(activity)));
    }

    /**
     * A real MenuBuilder is run through create and then prepare, the order the framework uses, so
     * the items exist and show their checked state before a test looks them up.
     */
    static Menu optionsMenu(Audio369201 activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Long-presses a row and returns the context menu the screen shows.
     */
    static AlertDialog longPress(Audio369201 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // performLongClick returns true only when a listener consumed the press, so this fails
        // early if the row has no long-click handler.
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        return menu;
    }
}
