/*
 * Shows a soundboard list of audio tracks, plays them through a bound audio service, and lets the
 * user set a track as a ringtone, notification or alarm sound. The playlist is built from
 * string-array resources or, when it is expandable, loaded, expanded and saved by a
 * playlist-manager service that answers with local broadcasts. onStart binds the audio and cache
 * services and registers three receivers, and onStop unbinds and unregisters them, so code that
 * reaches audioService or cacheService must cope with null. Repeat mode and list scroll position
 * are kept in preferences. Track-info dialogs fetch metadata in background tasks and post the
 * results to the main thread.
 */
package com.evretec.text.message.sounds;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener and the context-menu listener for its own PlaylistAdapter (see
 * updateAdapter), so taps and long presses on list rows come straight back to onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
@SuppressWarnings("unused")
public class Audio369201 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;

    // Determines if the parent activity is reachable
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Extras/bundle keys
    private static final String EXTRA_ERROR_MESSAGE = "com.evretec.text.message.sounds.extra.ERROR_MESSAGE";
    /**
     * SetRingtoneReceiver reads this key for its success toast. The error key above is read both
     * by SetRingtoneReceiver and by AudioServiceReceiver for ERROR broadcasts.
     */
    private static final String EXTRA_MESSAGE = "com.evretec.text.message.sounds.extra.MESSAGE";
    /**
     * Carries the playlist position in each play intent sent to the audio service: from the play
     * button, from playTrack and from the download-and-play menu action.
     */
    private static final String EXTRA_TRACK_INDEX = "com.evretec.text.message.sounds.extra.TRACK_INDEX";

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle. Preparing
     * DIALOG_GETTING_TRACK_INFO starts the metadata fetch, and the fetch result removes it and
     * opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids tell onContextItemSelected which action was chosen, and each item id carries the
     * track position. The ringtone, notification and alarm values also serve as pendingType and as
     * permission request codes, so onRequestPermissionsResult maps codes 1, 2 and 3 back to a
     * sound type. Any other permission request using those codes would be caught there instead of
     * reaching the superclass.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Handled before the switch in onContextItemSelected because it opens the metadata dialogs and
     * needs no permission.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * onCreateItemContextMenu adds only the ringtone, notification, alarm and share groups.
     * onContextItemSelected still handles this group and the download, playback, reset and delete
     * groups below.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Preference file holding the repeat mode
    private static final String SHARED_PREFERENCES_NAME = "com.evretec.text.message.sounds.SoundBoardActivity";
    /**
     * Stores RepeatMode.name() and is read back with valueOf. Renaming an enum constant would
     * therefore make an already stored value throw when it is parsed.
     */
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Given to both the resource-built playlist in onCreate and the one handed to the manager in
     * expandPlaylist, so both carry the same id.
     */
    private static final String PLAYLIST_ID = "Audio369201/playlist_0";
    /**
     * The manager's save file. It is passed with every load, expand and save request and to
     * createLoadIntent for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio369201_playlist.json";
    /**
     * The cache file this activity makes current in the cache service when it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The soundboard's own cache file. When the cache service connects, this file is merged into
     * the shared cache and then deleted, as long as it is not already loaded or in use.
     */
    private static final String SOUNDBOARD_PLAYLIST_FILENAME = "Audio369201_cache.dat";
    /**
     * SetRingtoneReceiver handles this action and the ERROR action below. onStart registers both
     * with the local broadcast manager.
     */
    private static final String ACTION_SETRINGTONE = "com.evretec.text.message.sounds.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_SETRINGTONE_ERROR = "com.evretec.text.message.sounds.SetRingtoneService.ERROR";
    // Index of this activity in the list of activity classes
    int activityIndex = -1;
    // Strings for audio text and track info
    private String statusText;
    /**
     * The track-info fields are filled either by showTrackInfo for live streams or by the
     * MetadataTask listener for other items, and onPrepareDialog reads them. They are saved in the
     * bundle so that the dialog can be refilled after recreation. A null or empty value hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState and applied again in
     * onPrepareDialog. New dialogs reset it to 0 so that they open at the top.
     */
    int trackInfoScrollY;
    // Track list
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so that saveListPosition and restoreListPosition can read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until it is built from resources or delivered by the playlist manager.
     * onServiceConnected may replace it with the service's own instance, and the
     * PlaylistManagerReceiver with the manager's.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText. The blink task does nothing until this lookup has
     * happened.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText. onStop and playTrack set it to null, so the next status
     * update looks up the view again.
     */
    private TextView trackTitleView;
    // Player type used when the user selects a track
    private PlayerType playerType = PlayerType.STREAM;
    // Toast to show the user
    private Toast toast = null;
    // Display rotation when the activity was created
    private int lastRotation = -1;
    private int savedPositionA = -536870913;
    private int savedPositionB = -536870913;
    // Refresh menu item
    private MenuItem refreshMenuItem;
    // Custom window color
    private int toolbarColor;
    // Menu flags
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted from background metadata
     * callbacks run on the main thread, where dialogs and toasts must be handled.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected or updateAdapter uses it once, whichever has both a playlist and a bound
     * service first, and then resets it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested stops onStart and
     * playTrack from binding again while a bind is still pending, and onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested = false;
    /**
     * A non-null receiver means it is registered. onStart creates receivers only when their field
     * is null, and onStop unregisters them and sets the fields back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set while the cache service is connected and cleared in onStop. Menu actions fall back to
     * starting AudioCacheService with intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * The running cache sync started on each cache-service connection. onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * True while the track-info dialog is open. The OK and cancel handlers clear it, and it is
     * saved so that a recreated activity knows the dialog was showing.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Compared with a live stream's file name by isNewTrackHtml, and saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * The item whose metadata is being fetched. It is saved as a Parcelable so that a recreated
     * activity can prepare DIALOG_GETTING_TRACK_INFO for it again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    MetadataTask trackInfoTask;
    /**
     * pendingType and pendingIndex hold the sound action and track that wait for a permission.
     * Both are -1 when nothing is pending, and every accept, deny or cancel path resets them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Decided in onCreate or restored from the bundle. It selects between the manager-driven
     * playlist and the resource-built one, and onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change
     * before onDestroy, and reset in onPause. onDestroy and onUserLeaveHint leave playback running
     * while it is true.
     */
    private boolean retainingInstance;
    private boolean blinkVisible = false;
    // Pending progress state for the refresh action
    private boolean progressWhenReady;
    private boolean needRefresh;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to its service. get() can return null, which the check
            // on playlist and audioService below handles.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // If the service already holds a playlist that isSameAs this one, the activity adopts
            // the service's instance so the list shows the service's current state. A service
            // holding another non-empty playlist is left alone. With no playlist or an empty one,
            // the service gets this activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(isAutoAdvanceEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(isAutoAdvanceEnabled());
                }
                // Auto-play runs here at most once. A track requested by the launching intent wins
                // over autoPlayFirst, and both are cleared so that updateAdapter does not start
                // playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. serviceBindRequested stays set, so onStart does not
            // bind again while the system reconnects the BIND_AUTO_CREATE binding.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Switch the service over to this activity's cache file
            // Only the service's active cache file is switched. A cache open under another name is
            // saved and closed first so its state is kept. With no cache open, the file is opened
            // directly.
            if (CACHE_FILENAME.length() > 0) {
                if (cacheService.cache != null) {
                    if (!CACHE_FILENAME.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.selectCache(CACHE_FILENAME, true);
                        } else {
                            cacheService.save(cacheService.currentFileName);
                            AudioCacheService.registerCache(cacheService.currentFileName, null);
                            cacheService.selectCache(CACHE_FILENAME, false);
                        }
                    }
                } else {
                    cacheService.selectCache(CACHE_FILENAME, false);
                }
            }
            // Merge the soundboard's own cache file into the shared one
            // The soundboard file is merged once. Nothing happens when it is already loaded or is
            // the file in use, and the merge runs in a loader service started from the cache
            // service.
            if (SOUNDBOARD_PLAYLIST_FILENAME.length() > 0
                    && AudioCacheService.getCache(SOUNDBOARD_PLAYLIST_FILENAME) == null
                    && !SOUNDBOARD_PLAYLIST_FILENAME.equals(cacheService.currentFileName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.evretec.text.message.sounds.extra.FILENAME", SOUNDBOARD_PLAYLIST_FILENAME);
                intent.putExtra("com.evretec.text.message.sounds.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Bring the playlist's cache states up to date with the service's cache.
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, not through the
            // outer instance. It is set before execute(), so doInBackground never finds it null.
            cacheTask.activity = Audio369201.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheService itself keeps its reference until onStop sets it to null.
            cacheApi = null;
        }
    };

    // Blinks the current time display
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips the view between visible and invisible, so the time label blinks
                // at the RepeatingTask's interval.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress updater
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means there is no position. The bar still receives -1, but
                    // the label shows 0:00 instead of a formatted negative time.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The updater posts itself again every second only while the service is
                    // playing. It stops by itself after a pause or stop and must be posted again
                    // to resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Builds the share text as the title followed by the non-empty parts of artist, album and year
     * in parentheses, separated by commas. For example, title "Bell" with only album "Chimes"
     * gives "Bell (Chimes)", and artist "X" with album "Chimes" gives "Bell (X, Chimes)".
     * Shareable items also get their file name after a space. Without a title, the file name alone
     * is used. Every result, even an empty one, is passed through the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                trackInfo = title;
                if (item.isShareable()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.fileName;
                }
            } else {
                String track = item.fileName;
                if (track != null && track.length() > 0) {
                    trackInfo = item.fileName;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Records the request in pendingType and pendingIndex first, so that the asynchronous
     * permission result can find the track again. The type doubles as the request code, which lets
     * onRequestPermissionsResult choose the sound type. When the permission is already granted,
     * the sound is set at once and the pending pair is cleared.
     */
    private void checkStoragePermissionAndSave(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, an OK/Cancel dialog explains the request
            // first. OK requests the permission, and Cancel or dismissing the dialog drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio369201.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Maps the menu group to a RingtoneManager type. Any other type does nothing but still
            // clears the pending pair below.
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxDownloadAge is sent as
     * MAX_AGE_MILLISECS: onCreate passes one day, or 0 when a track-info dialog is being restored,
     * and onRestart passes one day. The result arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxDownloadAge) {
        Intent playlistIntent = new Intent("com.evretec.text.message.sounds.Audio369201.PlaylistManager.action.LOAD",
                null, this, Audio369201_PlaylistManager.class);
        playlistIntent.putExtra("com.evretec.text.message.sounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.evretec.text.message.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxDownloadAge);
        startService(playlistIntent);
    }

    /**
     * Can be called from a background metadata callback, so the task and pending item are cleared
     * at once and all dialog work is posted to the handler's main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String status;
                    // Compares by identity with TrackInfo.empty(). isNewTrackHtml returning false
                    // passes exactly that value, which produces the title-only dialog with the
                    // status section hidden.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // With real stream info, the current song follows the item title after a
                        // blank line, and the status section lists online state, current and
                        // unique listeners, peak, maximum and bitrate, one value per line.
                        if (trackInfo.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        status = getString(
                                trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        status = "";
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(item.fileName);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist and stores its name, so
     * resolveRepeatMode returns it on later launches. The message is shown only when it is
     * non-empty, and the options-menu choices pass null to change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
                // commit() writes synchronously, so the new mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener is attached to both buttons, so the listener must switch on `which`
     * to tell OK from Cancel. The cancel listener covers the back key and touches outside the
     * dialog.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * True only while the cache service is connected and a file exists at the path the service
     * gives for this name. With the service gone, every cached file counts as unavailable.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null name that differs from lastBadHtml. A null name gives false, which
     * sends live streams straight to the empty track-info dialog.
     */
    private boolean isNewTrackHtml(String fileName) {
        return fileName != null && !fileName.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Explains why the write-settings permission is needed and opens the system screen for this
     * package with request code 50. onActivityResult checks for that code and continues with
     * checkStoragePermissionAndSave if the permission was granted. Cancel and dismiss drop the
     * pending request.
     */
    private void promptWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    // Hands the playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless the service is connected and a new playlist is given. When the
        // service holds no playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = playlist;
                boolean samePlaylist;
                // The old and service playlists count as the same when they are one object or when
                // all ten listed fields are equal. In that case only the playback position is
                // copied before the hand-over.
                if (current != servicePlaylist) {
                    if (current != null) {
                        samePlaylist = ObjectUtils.equals(servicePlaylist.sourceType, current.sourceType)
                                && ObjectUtils.equals(servicePlaylist.id, current.id)
                                && ObjectUtils.equals(servicePlaylist.name, current.name)
                                && ObjectUtils.equals(servicePlaylist.folder, current.folder)
                                && ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode)
                                && ObjectUtils.equals(servicePlaylist.description, current.description)
                                && ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode)
                                && ObjectUtils.equals(servicePlaylist.sourceUrl, current.sourceUrl)
                                && ObjectUtils.equals(servicePlaylist.items, current.items)
                                && ObjectUtils.equals(servicePlaylist.ownerClassName, current.ownerClassName);
                    } else {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = true;
                }
                if (!samePlaylist) {
                    // For a different playlist, the new one replaces it only if the service's
                    // playlist isSameAs the new one. Otherwise the method returns and the service
                    // keeps its playlist untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept only while the item at that index is
                    // still the item the service reports as current. Otherwise the current item is
                    // looked up in the new playlist, first by equals and then by file name
                    // ignoring case. For example, a service playing "Bell.MP3" against a new list
                    // holding "bell.mp3" at position 4 gives index 4.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String fileName = currentItem.fileName;
                                if (newPlaylist.items != null && fileName != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (fileName.equalsIgnoreCase(newPlaylist.items.get(n).fileName)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 (no match) fails isValidIndex, so the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the position lets the service resume the same track where it was once it
                // receives the new playlist.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text for onSaveInstanceState even when the view is missing, so the text is still
     * restored later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Constant false. Every call to setAutoAdvance in this activity passes either this value or
     * false, so the service never auto-advances for this activity.
     */
    private static boolean isAutoAdvanceEnabled() {
        return false;
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Receiver for media player status changes
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, because they would
            // describe tracks this list does not show.
            if (!isPlaylistActive()) { // Bail if this playlist is not active
                return;
            }
            if ("com.evretec.text.message.sounds.broadcast.STATE_CHANGED".equals(action)) {
                // A state change redraws every row, because the adapter shows each track's
                // playback and cache state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.evretec.text.message.sounds.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the seek bar and the time label only when the seek
                    // bar view exists.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.evretec.text.message.sounds.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    }
                } else {
                    if ("com.evretec.text.message.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    } else {
                        if ("com.evretec.text.message.sounds.broadcast.TRACK_CHANGED".equals(action)) {
                            return;
                        } else {
                            if ("com.evretec.text.message.sounds.broadcast.ERROR".equals(action)) {
                                // Errors without a message leave the title view unchanged.
                                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                                if (message != null) {
                                    setStatusText(message);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Shows the service's result as a long toast. Success and error read different extras.
            if (ACTION_SETRINGTONE.equals(action)) {
                Toast.makeText(Audio369201.this, intent.getStringExtra(EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
            } else {
                if (ACTION_SETRINGTONE_ERROR.equals(action)) {
                    Toast.makeText(Audio369201.this, intent.getStringExtra(EXTRA_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives playlist manager broadcasts
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's current playlist in the
            // same way: keep the resolved repeat and shuffle modes, sync it to the service and
            // refresh the list.
            String action = intent.getAction();
            String status = null;
            if ("com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Decided before `playlist` is replaced, so the comparison uses the old list.
                    // It is true when the service has no playlist or holds one matching this list,
                    // and it can only be true when audioService is non-null, so the calls below
                    // never use a null service.
                    playlistIsPlaying = currentPlaylist == null || currentPlaylist.isSameAs(playlist);
                }
                // Modes are resolved before the swap, so they come from the stored preference or
                // the old playlist, not from the loaded file.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audio369201_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // A loaded playlist is written straight back, which records the resolved modes
                    // in the saved file.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else {
                if ("com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    // A load that found nothing usable falls back to rebuilding the playlist from
                    // resources.
                    expandPlaylist();
                } else {
                    if ("com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        boolean playlistIsPlaying = false;
                        if (audioService != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            playlistIsPlaying = currentPlaylist == null || currentPlaylist.isSameAs(playlist);
                        }
                        Playlist.RepeatMode repeatMode = resolveRepeatMode();
                        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                        Playlist loadedPlaylist = Audio369201_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            updateAdapter();
                            // No save here, because expandPlaylist already asks the manager to
                            // save after expanding. The spinner started by expandPlaylist is
                            // hidden on this path.
                            if (playlistIsPlaying) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 1;
                            }
                        }
                        hideRefreshSpinner();
                    } else {
                        if ("com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action)) {
                        } else {
                            if ("com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.ERROR"
                                    .equals(action)) {
                                status = intent.getStringExtra(
                                        "com.evretec.text.message.sounds.PlaylistManager.extra.STATUS");
                                if (status != null) {
                                    // The status extra is a PlaylistStatus constant name, and
                                    // valueOf throws for any other string. Only ERROR_EXPANDING
                                    // needs handling here, to stop the refresh spinner.
                                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                                    switch (playlistStatus) {
                                        case ERROR_EXPANDING:
                                            hideRefreshSpinner();
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369201_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the request made by promptWriteSettings. If the permission is now granted and
        // a request is still pending, the flow continues with the storage permission step.
        // Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkStoragePermissionAndSave(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handles the player controls
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service before sending the play action, so the
            // service plays this list at its current index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.evretec.text.message.sounds.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    } else {
                        // Previous and next go through the service only when it is on this
                        // playlist. Otherwise they just move the playlist's current index and
                        // redraw the list, which changes the highlighted row without starting
                        // playback.
                        if (id == R.id.prev) {
                            if (isPlaylistActive()) {
                                startService(new Intent(audioService.getPreviousAction(), null,
                                        this, audioService.getClass()));
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlaylistActive()) {
                                    startService(new Intent(audioService.getNextAction(), null,
                                            this, audioService.getClass()));
                                } else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceMode.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode mode = resolveShuffleMode();
                                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        getString(R.string.audio_shuffle_is_on);
                                    } else {
                                        getString(R.string.audio_shuffle_is_off);
                                    }
                                } else {
                                    // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to
                                    // OFF, and shows a toast naming the new mode.
                                    if (id == R.id.indicator_repeat) {
                                        Playlist.RepeatMode mode = resolveRepeatMode();
                                        switch (mode) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                        getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                        getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF,
                                                        getString(R.string.repeat_is_off));
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 means the item is not tied to a track, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            // Stores the item before showing the progress dialog, because onPrepareDialog reads
            // pendingItem to start the metadata fetch.
            if (groupId == MENU_GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(itemId);
                    if (menuItem != null) {
                        pendingItem = menuItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } else {
                switch (groupId) {
                    // Each sound action checks its menu flag, then write-settings access, then
                    // storage permission. The full chain is promptWriteSettings, onActivityResult,
                    // checkStoragePermissionAndSave, onRequestPermissionsResult and finally
                    // setAsSound, with pendingType and pendingIndex carrying the request across
                    // each asynchronous step.
                    case MENU_GROUP_RINGTONE:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSave(MENU_GROUP_RINGTONE, itemId);
                            } else {
                                promptWriteSettings(MENU_GROUP_RINGTONE, itemId);
                            }
                        }
                        break;
                    case MENU_GROUP_NOTIFICATION_SOUND:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSave(MENU_GROUP_NOTIFICATION_SOUND, itemId);
                            } else {
                                promptWriteSettings(MENU_GROUP_NOTIFICATION_SOUND, itemId);
                            }
                        }
                        break;
                    case MENU_GROUP_ALARM_SOUND:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSave(MENU_GROUP_ALARM_SOUND, itemId);
                            } else {
                                promptWriteSettings(MENU_GROUP_ALARM_SOUND, itemId);
                            }
                        }
                        break;
                    case MENU_GROUP_SHARE:
                        // Sends the track's listening text as plain text. If that text is empty,
                        // the activity title is used instead. A missing playlist or item shows an
                        // error toast and sends nothing.
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;
                            String message = null;
                            if (playlist != null) {
                                AudioItem playlistItem = playlist.getItem(itemId);
                                if (playlistItem != null) {
                                    message = buildListeningText(playlistItem);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to,
                                                ActivityTitles.getTitle(this, activityIndex));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            // Only cacheable tracks that are not live streams can be downloaded.
                            if (track != null && track.isCacheable() && !track.streamInfo.isLiveStream()) {
                                // Two fresh request codes are used, one for the play PendingIntent
                                // and one for the reload PendingIntent. Extras are not part of
                                // intent equality, so reusing a code with flags 0 could return an
                                // earlier PendingIntent that still carries old extras.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.evretec.text.message.sounds.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                                playIntent.putExtra("com.evretec.text.message.sounds.extra.PLAYER_TYPE", 1);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.evretec.text.message.sounds.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.evretec.text.message.sounds.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio369201_PlaylistManager.getPreferencesName());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.evretec.text.message.sounds.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio369201_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.evretec.text.message.sounds.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                // The play intent, carrying the track index, playlist id, manager
                                // preferences name, title and a PendingIntent that reloads the
                                // playlist, is wrapped in a PendingIntent for the cache service to
                                // fire after the download. With the service bound it is passed
                                // directly; otherwise it travels inside a DOWNLOAD intent sent to
                                // AudioCacheService.
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(track.fileName, false, true, autoplayIntent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.evretec.text.message.sounds.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.evretec.text.message.sounds.extra.FROM_URI",
                                                track.fileName);
                                        cacheIntent.putExtra("com.evretec.text.message.sounds.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.evretec.text.message.sounds.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(cacheIntent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem selectedTrack = playlist.getItem(itemId);
                            if (selectedTrack != null && selectedTrack.isCacheable()
                                    && !selectedTrack.streamInfo.isLiveStream()) {
                                // Without a connected cache service, a DOWNLOAD intent with
                                // AUTOPLAY false starts the service. Otherwise the track is queued
                                // directly.
                                if (cacheService == null) {
                                    Intent cacheIntent = new Intent(
                                            "com.evretec.text.message.sounds.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.evretec.text.message.sounds.extra.FROM_URI",
                                            selectedTrack.fileName);
                                    cacheIntent.putExtra("com.evretec.text.message.sounds.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    cacheService.queueDownload(selectedTrack.fileName);
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_CANCEL_DOWNLOAD:
                        // Needs a connected cache service and acts only on tracks that are QUEUED
                        // or DOWNLOADING. The cancel intent names the uri, a timestamp and the
                        // current cache file, and goes to FileDownloader.
                        if (playlist != null && cacheService != null) {
                            AudioItem selectedTrack = playlist.getItem(itemId);
                            if (selectedTrack != null) {
                                String uri = selectedTrack.fileName;
                                if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                    CacheItem.CacheState state = cacheService.cache.getState(uri);
                                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                        Intent cancelIntent = new Intent(
                                                "com.evretec.text.message.sounds.FileDownloader.action.CANCEL",
                                                null, cacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.evretec.text.message.sounds.extra.FROM_URI", uri);
                                        cancelIntent.putExtra("com.evretec.text.message.sounds.extra.TIMESTAMP",
                                                System.currentTimeMillis());
                                        cancelIntent.putExtra(
                                                "com.evretec.text.message.sounds.extra.AUDIO_CACHE_FILENAME",
                                                cacheService.currentFileName);
                                        cacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        break;
                    // Play and resume share playTrack, which sets the current index and starts the
                    // service on it.
                    case MENU_GROUP_PLAY:
                    case MENU_GROUP_RESUME:
                        playTrack(itemId);
                        break;
                    case MENU_GROUP_PAUSE:
                        if (audioService != null && playlist != null) {
                            // Pause and stop act only when the chosen row is the service's current
                            // track on this playlist. Auto-advance is turned off first.
                            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId);
                            if (isCurrent) {
                                audioService.playerType = 1;
                                audioService.setAutoAdvance(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    case MENU_GROUP_STOP:
                        if (audioService != null && playlist != null) {
                            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId);
                            if (isCurrent) {
                                audioService.playerType = 1;
                                audioService.setAutoAdvance(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    case MENU_GROUP_RESET:
                        if (audioService != null && playlist != null) {
                            boolean requireUpdate = false;
                            // For the current track, both the service's position and the stored
                            // progress are reset. For any other track, only the stored progress is
                            // reset, which needs the cache service. The list is redrawn only when
                            // something changed.
                            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            if (isCurrent) {
                                audioService.playerType = 1;
                                audioService.setAutoAdvance(false);
                                audioService.resetPosition();
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                }
                                requireUpdate = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                    requireUpdate = true;
                                }
                            }
                            if (requireUpdate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_DELETE:
                        if (playlist != null) {
                            AudioItem deleteItem = playlist.getItem(itemId);
                            if (deleteItem != null) {
                                // Deletes the cached copy through the bound service, or through a
                                // DELETE intent that starts AudioCacheService when it is not
                                // bound.
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent(
                                            "com.evretec.text.message.sounds.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.evretec.text.message.sounds.extra.FROM_URI",
                                            deleteItem.fileName);
                                    startService(deleteIntent);
                                } else {
                                    cacheService.delete(deleteItem.fileName);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            // Handled groups return true even when their menu flag is off and nothing happened, so
            // the superclass never sees them.
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers all three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio369201_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds the first array entry for which getPackageName() + "." + entry equals this class's
        // name. For example, if the package name is p, the entry "Audio369201" matches only a
        // class named p.Audio369201.
        if (activityIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName() + ".";
            activityIndex = -1;
            for (int i = 0, size = classes.length; i < size; i++) {
                if (className.equals(packageName + classes[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }
        boolean showTrackInfoDialog = false;
        if (savedInstanceState != null) {
            // The dialog counts as pending when it was showing or when a metadata fetch was in
            // progress. Each bundle key here must match the one written in onSaveInstanceState.
            showTrackInfoDialog = showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }  // Get track to auto-play from intent, if available
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;
        // If a manager load or expansion is already running, no new request is started. The
        // spinner appears only for an expansion, and with no saved state the expandable and
        // refresh flags are worked out again.
        boolean loadingExisting = Audio369201_PlaylistManager.isLoadingOrExpanding(this);
        if (loadingExisting) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            boolean loadingNow = Audio369201_PlaylistManager.isExpanding(this);
            if (loadingNow) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // While a track-info dialog is being restored, the load passes a maximum age of 0
                // instead of one day.
                if (!showingTrackInfo && !showTrackInfoDialog) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built straight from the four track string arrays
                // and shown at once, with no manager involved and no refresh menu item.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = PLAYLIST_ID;
                builder.mode = Playlist.Builder.BuilderMode.RESOURCES;
                Resources res = getResources();
                builder.addTracks(res.getStringArray(R.array.Audio369201_track_files),
                        res.getStringArray(R.array.Audio369201_track_titles),
                        res.getStringArray(R.array.Audio369201_track_descriptions),
                        res.getStringArray(R.array.Audio369201_track_types));

                builder.sourceType = Playlist.SourceType.MANUAL;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Baseline for onPause's rotation check. It stays -1 when there is no default display.
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps a recreated activity from
                        // reopening the dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the fetch and removes the dialog,
                        // so a later showDialog creates a new one and prepares it again for the
                        // next pendingItem.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share item is shown as an always-visible action only when shareVisible is true.
        // Otherwise it is removed.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for manager-driven playlists, and it is remembered so that
        // a spinner can be attached. A spinner requested before the menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the content ad again once the delayed ad load finishes.
        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Playback stops when the activity is really destroyed, but not during a configuration
        // change, when retainingInstance is true.
        if (audioService != null && !retainingInstance &&
                audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // The scroll position is saved first, because the PLAYLIST_EXPANDED broadcast ends
                // in updateAdapter, which calls restoreListPosition and returns the list to this
                // row.
                saveListPosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The repeat choices change the mode silently and count as handled only when a
            // playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.share:
                String trackInfo = "";
                // Share prefers the service's now-playing text, skipping the no_track placeholder,
                // and appends the playing file name when the item is shareable. Without a current
                // track, it uses the playlist's current item. If both are empty, it falls back to
                // the activity title.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem playingTrack = audioService.getCurrentItem();
                    if (playingTrack != null && playingTrack.isShareable()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += playingTrack.fileName;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackInfo = buildListeningText(playlist.getCurrentItem());
                    }
                }
                String message = trackInfo;
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
                break;
        }
        // Ids not handled here, including the shuffle items, go to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    // Stops playback when the activity is paused, unless the display was rotated
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null &&
                audioService.isPlaying()) {
            final Display display =
                    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                            getDefaultDisplay();
            if (display != null) {
                int nextRotation = display.getRotation();
                // Playback stops when the rotation is unchanged, which means the pause is not a
                // rotation. For example, lastRotation 0 and a current rotation of 1 keeps playback
                // running.
                if (lastRotation == nextRotation) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
        }
        saveListPosition();
        // Reset here so that only a configuration change that follows this pause can set it again
        // before onDestroy.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is true. Each of the artist, album,
            // year, status and description sections shows its heading, separator line and text
            // when its value is non-empty, and otherwise sets all three to GONE so they take no
            // space.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView =
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        titleTextView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView itemText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (itemText != null) {
                            itemText.setText(trackInfoArtist);
                            itemText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (itemText != null) {
                            itemText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    itemText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (itemText != null) {
                            itemText.setText(trackInfoAlbum);
                            itemText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (itemText != null) {
                            itemText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    itemText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (itemText != null) {
                            itemText.setText(trackInfoYear);
                            itemText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (itemText != null) {
                            itemText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    itemText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (itemText != null) {
                            itemText.setText(trackInfoShoutcast);
                            itemText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (itemText != null) {
                            itemText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    itemText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (itemText != null) {
                            itemText.setText(trackInfoDescription);
                            itemText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the description text
                                // has been laid out. Scrolling earlier would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (itemText != null) {
                            itemText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            if (id == DIALOG_GETTING_TRACK_INFO) {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams load stream metadata only when isNewTrackHtml accepts their
                    // name, and otherwise show the empty info at once. The return keeps them off
                    // the file-metadata path below.
                    if (item.streamInfo.isLiveStream()) {
                        if (isNewTrackHtml(item.fileName)) {
                            pendingItem = item;
                            StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackInfo trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(streamListener);
                            trackInfoTask = task;
                            task.execute(item.fileName);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                        return;
                    }
                    pendingItem = item;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataLoaded(final String title, final String album, final String artist,
                                                     final String year) {
                            // The listener may run off the main thread, so it clears the task
                            // state at once and posts the dialog switch to the handler.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset items are opened through an asset file descriptor under the playlist
                    // folder. For example, folder "sounds" and file "bell.mp3" give
                    // "sounds/bell.mp3", and a null or empty folder uses the file name alone.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.fileName;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException iox) {
                            iox.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio369201.this, R.string.error_getting_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets are read by uri from their file name.
                        UriMetadataTask task = new UriMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.fileName);
                    }
                } else {
                    // With no pending item, for example when a restored dialog lost its item, the
                    // progress dialog is replaced by an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio369201.this, R.string.error_getting_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
    }

    // Checks the current repeat mode in the repeat submenu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu mode = repeatItem.getSubMenu();
            if (mode != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // Starts at the OFF item, so the switch needs to change it only for the other two
                // modes.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = mode.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                // On a grant, the sound is set for the track saved in pendingIndex. A denial or an
                // empty result array does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes passed on to the
        // superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-driven playlists react to a restart. An EXPANDED status expands the
        // playlist again and a SAVED status reloads it with a one-day maximum age. Other statuses
        // leave the list as it is.
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus playlistStatus = Audio369201_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change, so that onDestroy, which follows, leaves playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only while a fetch is running. Otherwise the key is missing and
        // onCreate reads null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written and onCreate's default of 0 applies.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Binds to the soundboard service and registers the broadcast receivers
    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on every start, so a preference changed elsewhere takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds SoundboardService with its START action and player type 1. The two flags stop a
        // second bind while a connection is pending or active.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent svcIntent = new Intent("com.evretec.text.message.sounds.soundboard.action.START", null,
                    this, SoundboardService.class);
            svcIntent.putExtra("com.evretec.text.message.sounds.extra.PLAYER_TYPE", 1);
            bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop. The pairing matters
        // because unbindService throws when the connection is not bound.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // A receiver is created only when its field is null, so onStart running again without an
        // onStop does not register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evretec.text.message.sounds.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evretec.text.message.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evretec.text.message.sounds.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evretec.text.message.sounds.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evretec.text.message.sounds.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();  // Register receiver
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_SETRINGTONE);
            intentFilter.addAction(ACTION_SETRINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();  // Register receiver
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evretec.text.message.sounds.Audio369201.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();  // Register receiver
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves a manager-driven playlist on the way out unless the manager is already saving or
        // expanding it.
        if (playlistExpandable
                && !Audio369201_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }  // Cancel pending tasks
        if (cacheTask != null) {
            // cancel(true) stops the sync loop at its next isCancelled check and keeps the result
            // from redrawing the list.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        cacheService = null;
        // The audio connection is unbound only when a bind was made, which avoids the exception
        // unbindService throws for an unbound connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }  // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the views makes setStatusText look up the title view again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh progress indicator
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int bodyTextIndex) {
        // -1 means no swatch was found, so the last color is kept.
        if (swatch != -1) {
            toolbarColor = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Playback stops when the user leaves the activity, for example with the Home button,
        // unless a configuration change is retaining the instance.
        if (audioService != null && !retainingInstance &&
                audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
        }
    }

    // Builds the context menu for a track
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows are offered only for valid positions. Each entry's item id is the position, which
        // onContextItemSelected uses to find the track.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem menuItem = playlist.getItem(position);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so devices without a phone never see it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Plays the track the user clicked
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        } else {
            playTrack(position);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist items up to date
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio369201 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // For every playlist item the cache service knows, the task checks the cache record
            // against storage. A set cached flag is cleared when storage is not mounted or the
            // file is missing, and read-only storage counts as mounted. A DOWNLOADED item without
            // the flag is flagged when its file exists and set back to NONE otherwise. The result
            // reports whether anything changed.
            Playlist currentPlaylist = activity.playlist;
            boolean notify = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean networkAvailable = NetworkChecker.isNetworkAvailable(activity);
                if (activity.audioService != null) {
                    boolean onPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem;
                    // When the service is on another playlist, onPlaylist is false, so none of the
                    // checks below treat any item as playing, whatever `playing` holds.
                    if (onPlaylist) {
                        playerItem = activity.audioService.getCurrentItem();
                    } else {
                        playerItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    notify = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fileName = audioItem.fileName;
                        boolean playing;
                        // An item counts as playing when its base name matches the player item's
                        // base name, ignoring case.
                        if (playerItem != null && audioItem.fileName != null && playerItem.fileName != null) {
                            playing = AudioItem.getBaseName(audioItem.fileName)
                                    .equalsIgnoreCase(AudioItem.getBaseName(playerItem.fileName));
                        } else {
                            playing = false;
                        }
                        if (activity.cacheService.containsItem(fileName)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fileName);
                            if (cacheItem.cached) {
                                if (!(mediaMounted && activity.isCachedFileAvailable(cacheItem.cacheFileName))) {
                                    activity.cacheService.setItemFlag(fileName, false);
                                    notify = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                if (mediaMounted && activity.isCachedFileAvailable(cacheItem.cacheFileName)) {
                                    activity.cacheService.setItemFlag(fileName, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                notify = true;
                            }
                            CacheItem.CacheState downloadState = cacheItem.status;
                            // With a network, queued items are queued again if they are cacheable
                            // and not live. Items marked PLAYING or STREAMING that are not
                            // actually playing become STOPPED.
                            if (networkAvailable && downloadState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.streamInfo.isLiveStream()) {
                                    activity.cacheService.queueDownload(audioItem.fileName);
                                }
                            } else if ((downloadState == CacheItem.CacheState.PLAYING
                                    || downloadState == CacheItem.CacheState.STREAMING)
                                    && (!onPlaylist || !playing)) {
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                notify = true;
                            }
                        }
                        // The track the service is on gets STREAMING or PLAYING while it plays and
                        // PAUSED while it is paused. When it is neither playing nor paused, its
                        // status is left unchanged.
                        if (onPlaylist && playing) {
                            CacheItem.CacheState pendingState;
                            if (activity.audioService.isPlaying()) {
                                pendingState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                pendingState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(fileName, pendingState);
                            notify = true;
                        }
                    }
                } else {
                    // Without a connected audio service, only the storage checks run.
                    int count = activity.playlist.size();
                    notify = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fileName = audioItem.fileName;
                        if (activity.cacheService.containsItem(fileName)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fileName);
                            if (cacheItem.cached) {
                                if (mediaMounted && activity.isCachedFileAvailable(cacheItem.cacheFileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(fileName, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (mediaMounted && activity.isCachedFileAvailable(cacheItem.cacheFileName)) {
                                    activity.cacheService.setItemFlag(fileName, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            }
                            notify = true;
                        }
                    }
                }
            }
            return notify;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when a status changed and the task was not cancelled, since the adapter
            // reads cache states when rows are bound.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        } else {
            // The first call creates the adapter with this activity as context and listener. Later
            // calls only swap its playlist, which keeps the adapter and its listeners in place.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
        }
        restoreListPosition();
        // Auto-play waits for both a playlist and a connected service. Until then the flags stay
        // set for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean playlistIsPlaying = false;
            if (autoPlayTrack >= 0) {
                playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playlistIsPlaying). Auto-play starts when nothing is playing, or when the
                // service is paused on another playlist. A requested track is consumed even when
                // it is not played.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayFirst) {
                    playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            autoPlayFirst = false;
        }
    }

    private void playTrack(int index) {
        // The index is set before anything else, so the list highlights the row even when no
        // service or adapter item is available.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }  // Get playlist item clicked
        // The item comes from the adapter. Without an adapter or a valid item, nothing is sent to
        // the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem =
                adapter != null
                        ? adapter.getItem(index)
                        : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoAdvance(false);
            // Intent to start service
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing the cached title view makes the next status update look it up again.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind, and autoPlay
            // flags are not involved here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsSound(int index, int type) {
        // The checks run in a fixed order: external storage mounted for writing, a playlist
        // present, a valid index, not a live stream, and telephony for ringtones. Each failure
        // shows a toast. The request then goes to SetRingtoneService with the item, the playlist
        // folder and the sound type.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem playItem = playlist.isValidIndex(index)
                        ? playlist.getItem(index)
                        : null;
                if (playItem != null) {
                    if (playItem.streamInfo.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.text.message.sounds.SetRingtoneService.AUDIO_ITEM", playItem);
                    intent.putExtra("com.evretec.text.message.sounds.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.evretec.text.message.sounds.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types this activity uses. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }  // switch(type)
        return getString(resourceId);
    }

    private void expandPlaylist() {
        // Stores a newly built playlist with this activity's id, modes and owner as the manager's
        // current playlist, then sends the resource ids of the four track arrays, the save file
        // and the save-after-expanding flag. The spinner shown here is hidden by the
        // PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
        Intent playlistIntent = new Intent("com.evretec.text.message.sounds.Audio369201.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio369201_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio369201_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.evretec.text.message.sounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio369201_track_files);
        playlistIntent.putExtra("com.evretec.text.message.sounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio369201_track_titles);
        playlistIntent.putExtra("com.evretec.text.message.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio369201_track_descriptions);

        playlistIntent.putExtra("com.evretec.text.message.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio369201_track_types);
        playlistIntent.putExtra("com.evretec.text.message.sounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.evretec.text.message.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshSpinner();
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        // The stored preference wins. Because loadRepeatModePref supplies OFF when the key is
        // missing, the playlist and service fallbacks apply only when getSharedPreferences returns
        // null.
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        // Starts from SEQUENTIAL, so the method always returns SEQUENTIAL.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPrefs =
                getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            String modeString = sharedPrefs.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity. A missing listIndex scrolls to row
        // 0.
        final SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            final int position = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row. NO_POSITION, for example when the list is empty,
            // is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when the service is connected and holds a playlist that isSameAs this one. The
        // receivers and the prev/next buttons use it to decide whether service events or controls
        // apply to this list.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23, write-settings access is granted at install time, so the method returns
        // true there. Settings.System.canWrite exists only from API 23.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        // Treats a device as having telephony unless the phone type is PHONE_TYPE_NONE. A missing
        // telephony manager also counts as telephony.
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isStorageMounted() {
        // Read-only storage does not count here, unlike in CacheSyncTask, because setting a sound
        // needs writable storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshSpinner() {
        // Replaces the refresh icon with a progress bar when the menu item exists. Otherwise it
        // records progressWhenReady so that onCreateOptionsMenu shows the spinner once the menu is
        // built.
        boolean pending = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            pending = false;
        }
        progressWhenReady = pending;
    }

    private void hideRefreshSpinner() {
        // Always clears progressWhenReady, so a spinner requested before the menu existed is not
        // shown after the work has finished.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    private void savePlaylist() {
        // The save request carries only the file name. The playlist itself reaches the manager
        // through setCurrentPlaylist, so that call must come before startService.
        Intent playlistIntent = new Intent("com.evretec.text.message.sounds.Audio369201.PlaylistManager.action.SAVE",
                null, this, Audio369201_PlaylistManager.class);
        playlistIntent.putExtra("com.evretec.text.message.sounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio369201_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }
}  // class Audio369201
