/*
 * Takes player commands by start intent (PLAY, PAUSE, STOP, PREVIOUS, NEXT) and serves bound
 * clients through its public getters and setters. Every state change, track change and error goes
 * out as a local broadcast. A playlist manager calls the static hooks from its worker thread, and
 * those hooks post to each running service's main-thread handler, so player state is only changed
 * on the main thread. A PLAY for a list the service does not hold sends that list's load intent
 * and waits for the list to arrive.
 */
package com.evretec.text.message.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the tracks of a playlist with MediaPlayer: a packaged sound from the assets, a remote file
 * from the audio cache when it holds it, else by its URL, and a live stream by its URL. Each
 * change is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_PLAY = "com.evretec.text.message.sounds.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.evretec.text.message.sounds.audio.action.PAUSE";
    static final String ACTION_STOP = "com.evretec.text.message.sounds.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.evretec.text.message.sounds.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.evretec.text.message.sounds.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "com.evretec.text.message.sounds.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.evretec.text.message.sounds.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.evretec.text.message.sounds.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.evretec.text.message.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "com.evretec.text.message.sounds.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.evretec.text.message.sounds.extra.TRACK_INDEX";
    static final String EXTRA_STATE = "com.evretec.text.message.sounds.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.evretec.text.message.sounds.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = "com.evretec.text.message.sounds.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.evretec.text.message.sounds.extra.ERROR_MESSAGE";
    static final String EXTRA_PLAYLIST_ID = "com.evretec.text.message.sounds.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evretec.text.message.sounds.extra.PLAYLIST_LOAD_INTENT";

    enum State {
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED
    }

    /**
     * The players alive in this process, which the playlist manager's results reach.
     */
    private static final List<AudioService> runningServices = new CopyOnWriteArrayList<>();

    /**
     * Taken from each start intent's PLAYER_TYPE extra, kept when the extra is absent, and sent
     * back in every state broadcast.
     */
    int playerType;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * STOPPED means there is no player. PREPARING means a player is waiting for onPrepared, and
     * PLAYING and PAUSED mean a prepared player.
     */
    private State state = State.STOPPED;
    /**
     * True when the current source is a URL rather than an asset or a cached file.
     */
    private boolean streaming;
    private boolean autoAdvance;
    /**
     * The mode reported while no playlist is held. Once a playlist is set, its own mode is used.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * A PLAY request for a list this service does not hold waits here until the list is loaded.
     */
    private String awaitedPlaylistId;
    /**
     * The index of the awaited track, with -1 meaning the list's current track.
     */
    private int awaitedTrack = -1;
    private LocalBroadcastManager broadcaster;
    /**
     * Bound to the main looper in onCreate, and playlist handovers are posted to it.
     */
    private Handler handler;

    /**
     * Called by the playlist manager, on its worker thread, with a list it has loaded.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by the playlist manager, on its worker thread, with a list it has expanded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist newPlaylist) {
        // Runs on the playlist manager's thread. The copy-on-write list gives a snapshot, so
        // services added or removed on the main thread meanwhile cause no error. Every running
        // service gets each list, and takePlaylist decides whether it applies.
        for (final AudioService service : runningServices) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * Plays the awaited track once its list arrives. A service playing another version of the
     * same list takes the new one, keeping the current track where it still stands.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // Example: PLAY with id "x" and index 3, while another list is held, stores x and 3. When
        // list x arrives it is installed and track 3 plays.
        if (newPlaylist.id != null && newPlaylist.id.equals(awaitedPlaylistId)) {
            awaitedPlaylistId = null;
            playlist = newPlaylist;
            play(awaitedTrack);
        } else if (playlist != null && playlist != newPlaylist && playlist.isSameAs(newPlaylist)) {
            int index = playlist.getCurrentIndex();
            if (AudioItem.isSame(newPlaylist.getItem(index), currentItem)) {
                newPlaylist.setCurrentIndex(index);
                newPlaylist.playbackPosition = getPlaybackPosition();
            }
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // Registered so handOver can reach this service. onDestroy removes it before releasing the
        // player.
        runningServices.add(this);
    }

    @Override
    public void onDestroy() {
        runningServices.remove(this);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    /**
     * PLAY takes TRACK_INDEX (-1 for the current track). With a PLAYLIST_ID this service does not
     * hold, it sends the PLAYLIST_LOAD_INTENT and plays once the list is loaded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // The type is updated before the action runs, so the state broadcasts the action
            // triggers carry the new type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // The service waits only when both the id and the load intent are given and the
                // held list has another id or there is none. Otherwise the held list is played.
                if (playlistId != null && loadIntent != null
                        && (playlist == null || !playlistId.equals(playlist.id))) {
                    awaitedPlaylistId = playlistId;
                    awaitedTrack = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        awaitedPlaylistId = null;
                    }
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // previous and next return false when the list cannot move, and then nothing is
                // restarted.
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Resumes the current track when it is paused; otherwise starts the track at that index, from
     * the playlist's position when it is the current one.
     */
    private void play(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        // The paused player keeps its own position, so it resumes with no new player. Example:
        // while paused on track 2, PLAY with -1 or 2 resumes, but PLAY 3 starts track 3.
        if (state == State.PAUSED && playlist.isCurrentIndex(index)) {
            player.start();
            setState(State.PLAYING);
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.no_track));
            return;
        }
        // A different track starts from 0. The current track keeps its stored position, which
        // onPrepared applies.
        if (!playlist.isCurrentIndex(index)) {
            playlist.playbackPosition = 0;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before a new one is made, so only one exists at a time.
        releasePlayer();
        // The item is stored before preparing, so an error message can name the track.
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed in finally, even when setDataSource throws. MediaPlayer allows the
                    // descriptor to be closed once that call returns.
                    afd.close();
                }
            } else {
                // The path is built in the shared cache folder from the base name, so a file
                // downloaded through any cache is found.
                File cached = new File(AudioCacheMap.DEFAULT_CACHE.getFilePath(item.fileName));
                // A live stream is always opened by its URL, even when a file of that name exists.
                if (!item.streamInfo.isLiveStream() && cached.exists()) {
                    player.setDataSource(cached.getPath());
                } else {
                    streaming = true;
                    player.setDataSource(item.fileName);
                }
            }
            // Preparation finishes asynchronously, in onPrepared or in onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(State.STOPPED);
            broadcastError(getString(R.string.error_playing_track, item.title));
            return;
        }
        // PREPARING and the track change are announced only after prepareAsync has accepted the
        // source.
        setState(State.PREPARING);
        Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackIntent);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    private void pause() {
        // A pause in PREPARING or STOPPED is ignored. The position is saved to the playlist, so
        // getPlaybackPosition and a later fresh start of this track can use it.
        if (state == State.PLAYING) {
            player.pause();
            playlist.playbackPosition = player.getCurrentPosition();
            setState(State.PAUSED);
        }
    }

    private void stop() {
        releasePlayer();
        // The saved position is cleared, so the next play of this track starts at 0.
        if (playlist != null) {
            playlist.playbackPosition = 0;
        }
        setState(State.STOPPED);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: a playlist kept at 30000 ms and played from STOPPED starts 30 seconds in. A
        // stored 0 starts at the beginning.
        if (playlist.playbackPosition > 0) {
            mp.seekTo(playlist.playbackPosition);
        }
        mp.start();
        setState(State.PLAYING);
    }

    /**
     * Repeats the track with ONE_TRACK, moves on when auto-advance is on and the repeat mode
     * allows it, and stops otherwise.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Cleared first, so the next or repeated track starts at 0.
        playlist.playbackPosition = 0;
        // The repeat mode read here is the playlist's, not the service's field. If next leaves the
        // index unchanged, play sees the current index in PLAYING rather than PAUSED and builds a
        // fresh player.
        if ((autoAdvance || playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
                && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(State.STOPPED);
        broadcastError(getString(R.string.error_playing_track,
                currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        // Every call broadcasts, even when the state is unchanged.
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must include CATEGORY_DEFAULT to match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is kept in the field as well, so it is reported while no playlist is held.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Milliseconds into the loaded track, -1 when none is playing or paused.
     */
    public int getCurrentPosition() {
        // Only PLAYING and PAUSED have a prepared player. In PREPARING the position is not yet
        // valid, and in STOPPED there is no player.
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
    }

    /**
     * The player's position, or the position the playlist keeps when the player has none.
     */
    public int getPlaybackPosition() {
        int position = getCurrentPosition();
        // Example: after a playback error the player is gone, so the position the playlist saved
        // is returned. With no playlist the result is 0.
        return position >= 0 ? position : playlist != null ? playlist.playbackPosition : 0;
    }

    public void resetPosition() {
        // The service seeks only when a prepared player exists. The stored position is cleared in
        // every case, and listeners are told 0.
        if (state == State.PLAYING || state == State.PAUSED) {
            player.seekTo(0);
        }
        if (playlist != null) {
            playlist.playbackPosition = 0;
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, 0);
        broadcast(intent);
    }

    /**
     * A track being prepared counts as playing.
     */
    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isStreaming() {
        // False once stopped, even if the last source was a URL.
        return streaming && state != State.STOPPED;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // Before any track has been set, the no-track string is returned.
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public String getPlayAction() {
        // These getters return the action strings a client puts in the start intents that
        // onStartCommand reads.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
