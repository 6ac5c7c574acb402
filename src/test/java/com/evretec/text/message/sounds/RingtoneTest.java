/*
 * Sets sounds from the soundboard as the device's ringtone, notification sound and alarm through
 * each row's long-press menu. It checks the result in a media store provider registered under the
 * media authority and in RingtoneManager's defaults. The four arrays are parallel and indexed by
 * menu choice: choice i sets TYPES[i], copies the sound into FOLDERS[i] of public storage, marks
 * only FLAGS[i] true and toasts NAMES[i]. Other tests walk the write-settings page, the storage
 * permission dialog, unmounted storage, a live stream, a device with no phone radio and remote
 * files from a local HTTP server.
 */
package com.evretec.text.message.sounds;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] FOLDERS = {"Ringtones", "Notifications", "Alarms"};
    private static final String[] FLAGS = {"is_ringtone", "is_notification", "is_alarm"};
    private static final String[] NAMES = {"ringtone", "notification sound", "alarm sound"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidSystem system = new AndroidSystem();
    /**
     * Registered under the media authority so that MediaStore URIs resolve to it. Its rows map is
     * what every assertion reads.
     */
    private final MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    private HttpServer server;

    @After
    public void tearDown() {
        system.shutDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void eachChoiceSetsThatDefaultToTheCopiedSound() throws Exception {
        Audio369201 activity = start(true).get();
        String[] titles = {"Beep", "Chime", "Ding"};

        for (int i = 0; i < TYPES.length; i++) {
            choose(activity, i, i);
            String file = titles[i].toLowerCase() + ".wav";
            assertSetTo(i, titles[i], file, asset(file));
        }
        choose(activity, 0, 0);
        // Four sets leave only three rows, because setting Beep again replaces its earlier row,
        // found by the copy's path, instead of adding one.
        assertEquals(TYPES.length, media.rows.size());
        assertSetTo(0, "Beep", "beep.wav", asset("beep.wav"));
    }

    @Test
    public void missingPermissionsAreAskedForInTurnAndTheAnswersCarryTheRequestOn() throws Exception {
        ActivityController<Audio369201> controller = start(false);
        // Starts without the storage permission and with write settings refused, so the request
        // must pass both steps before anything is set.
        allowWriteSettings(false);

        // Row 2 is Ding and choice 1 is the notification sound. The positive button of the dialog
        // opens the write-settings page with request code 50.
        choose(controller.get(), 2, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult page = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals("package:" + app.getPackageName(), page.intent.getDataString());
        assertEquals(50, page.requestCode);

        // The page returns RESULT_CANCELED even when allowed, so the activity has to recheck the
        // app op. This answer moves on to the storage permission request, and only its grant sets
        // Ding.
        settingsPageAnswers(controller.get(), true);
        assertNothingSet();
        permissionDialogAnswers(controller.get(), PERMISSION_GRANTED);
        assertSetTo(1, "Ding", "ding.wav", asset("ding.wav"));
    }

    @Test
    public void liveStreamMissingStorageAndNoPhoneRadioEachSayWhyAndSetNothing() throws Exception {
        // Row 0 is an asset and row 1 a live stream on the local server. Storage stays unmounted
        // because start is not used.
        writePlaylist("chime.wav", "Chime", "ASSET", serve() + "/live", "Radio", "LIVE_STREAM");
        Audio369201 activity = system.startSoundboard().get();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);

        choose(activity, 0, 1);
        assertEquals("Unable to set the notification sound: no storage is mounted", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(activity, 1, 2);
        assertEquals("A live stream can not be your alarm sound", toast());
        // The menu is built while the device still has a phone, and the phone type changes before
        // the click, so the check is made when the choice is taken.
        android.app.AlertDialog menu = SoundboardScreenTest.longPress(activity, 0);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(menu).clickOnItem(0);
        system.settle();
        assertEquals("This device has no phone, so it has no ringtone", toast());
        assertNothingSet();

        // With no phone radio, choice 0 of a fresh menu sets the notification sound, as
        // assertSetTo(1, ...) expects.
        choose(activity, 0, 0);
        assertSetTo(1, "Chime", "chime.wav", asset("chime.wav"));
    }

    @Test
    public void aRefusalAtEitherStepSetsNothing() {
        Audio369201 activity = start(false).get();
        allowWriteSettings(false);

        choose(activity, 0, 0);
        // Declining the dialog ends the request, so the settings answer that follows has no
        // request to carry on.
        press(DialogInterface.BUTTON_NEGATIVE);
        settingsPageAnswers(activity, true);
        allowWriteSettings(false);
        choose(activity, 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        // A refusal on the page ends the request, and a later allowed answer does not revive it.
        // No storage permission is asked for at any point.
        settingsPageAnswers(activity, false);
        settingsPageAnswers(activity, true);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        choose(activity, 0, 0);
        permissionDialogAnswers(activity, PERMISSION_DENIED);
        choose(activity, 0, 0);
        // An answer with no permissions and no results must set nothing.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        system.settle();
        assertNothingSet();
    }

    @Test
    public void remoteSoundComesFromTheAudioCacheElseFromItsUrlAndARefusedFetchIsReported() throws Exception {
        String url = serve();
        // A file placed at the path AudioCacheMap gives for the URL is preferred to the server,
        // whose answer would have been "sound /cached.wav".
        File cached = new File(AudioCacheMap.DEFAULT_CACHE.getFilePath(url + "/cached.wav"));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "cached sound".getBytes());
        writePlaylist(url + "/cached.wav", "Cached", "REMOTE_FILE", url + "/fresh.wav?v=2", "Fresh", "REMOTE_FILE",
                url + "/page.html", "Page", "REMOTE_FILE");
        Audio369201 activity = start(true).get();

        choose(activity, 0, 0);
        assertSetTo(0, "Cached", "cached.wav", "cached sound".getBytes());
        choose(activity, 1, 1);
        // The query string is dropped from the copy's name, and the bytes are what the server
        // sends for the path alone.
        assertSetTo(1, "Fresh", "fresh.wav", "sound /fresh.wav".getBytes());
        choose(activity, 2, 2);
        // page.html is served as text/html, so its fetch is refused and no alarm default is set.
        assertEquals("Unable to set the alarm sound", toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Starts the soundboard with storage mounted, and the storage permission held if asked.
     */
    private ActivityController<Audio369201> start(boolean storagePermission) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (storagePermission) {
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        return system.startSoundboard();
    }

    private void choose(Audio369201 activity, int row, int choice) {
        shadowOf(SoundboardScreenTest.longPress(activity, row)).clickOnItem(choice);
        system.settle();
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        system.settle();
    }

    private void settingsPageAnswers(Audio369201 activity, boolean allowed) {
        allowWriteSettings(allowed);
        // Code 50 matches the request the settings page was opened with. The result code does not
        // matter, only the app op set just before.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        system.settle();
    }

    private void permissionDialogAnswers(Audio369201 activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The storage permission is asked for alone. The grant is applied to the shadow app before
        // the callback, so a recheck sees it.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        if (result == PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        system.settle();
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Saves the list the screen loads: file, title and type of each track.
     */
    private void writePlaylist(String... tracks) throws Exception {
        // Flat triples of file, title and type become columns: six values give two rows, and value
        // 4 lands in columns[1][1], the second title.
        String[][] columns = new String[3][tracks.length / 3];
        for (int i = 0; i < tracks.length; i++) {
            columns[i % 3][i / 3] = tracks[i];
        }
        Playlist.Builder builder = new Playlist.Builder("Audio369201/playlist_0", null);
        builder.ownerClassName = Audio369201.class.getName();
        // The descriptions are a null-filled array with one entry per track.
        builder.addTracks(columns[0], columns[1], new String[tracks.length / 3], columns[2]);
        new Playlist.PlaylistLoader(builder.build()).save(app, "Audio369201_playlist.json");
    }

    /**
     * Serves "sound PATH" as audio for a .wav path and as a web page for any other.
     */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // getPath leaves out the query, so fresh.wav?v=2 gets "sound /fresh.wav" with an audio
            // type.
            byte[] body = ("sound " + path).getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/x-wav" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void assertSetTo(int i, String title, String fileName, byte[] content) throws Exception {
        // The row is found by the URI that RingtoneManager now holds as the default for type i; a
        // null row fails on the next line.
        ContentValues row = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i]));
        File copy = new File(Environment.getExternalStoragePublicDirectory(FOLDERS[i]), fileName);
        assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        for (int j = 0; j < FLAGS.length; j++) {
            // Only the flag of the chosen type may be true; getAsBoolean reads the stored value
            // for each of the three.
            assertEquals(i == j, row.getAsBoolean(FLAGS[j]));
        }
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        assertEquals(title + " is now your " + NAMES[i], toast());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertNothingSet() {
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
        assertTrue(media.rows.isEmpty());
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * The system's media store: keeps the rows it is given and answers a row's MIME type. It
     * replaces Robolectric's FakeMediaProvider, which throws on a delete that matches nothing.
     */
    public static class MediaStoreStandIn extends ContentProvider {

        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            // Ids start at 1 and grow by one per insert. The values are copied, so later changes
            // by the caller do not reach the stored row.
            Uri uri = ContentUris.withAppendedId(table, ++lastId);
            rows.put(uri, new ContentValues(values));
            return uri;
        }

        @Override
        public int delete(Uri table, String selection, String[] args) {
            int before = rows.size();
            // Matches args[0] against the DATA column and ignores selection. A delete that matches
            // nothing returns 0.
            rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(uri);
            // Gives the stored MIME type, or null for an unknown URI.
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
