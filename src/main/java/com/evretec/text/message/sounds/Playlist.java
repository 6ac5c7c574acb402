/*
 * Models a playlist and its playback state, and moves the current index according to the repeat
 * mode. A Builder creates a playlist from parallel string arrays, and PlaylistLoader writes a
 * playlist as JSON to a private file and reads it back; the public constructor then copies the
 * loaded fields into a new instance. Builder and loader each carry a volatile state that another
 * thread can set to CANCELLED to stop their work. Every write to currentIndex inside this class
 * goes through a range check, so it is -1 or a valid index when set.
 */
package com.evretec.text.message.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes and the position
 * reached in the current track.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL
    }

    /**
     * Why the playlist moves on: a user's request, or the end of a track.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    public enum SourceType {
        MANUAL
    }

    public String id;
    public String name;
    public String folder;
    public String description;
    public SourceType sourceType;
    public String sourceUrl;
    /**
     * Public and mutable; the index checks read its size on each call, so they follow any change
     * to the list.
     */
    public List<AudioItem> items = new ArrayList<>();
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Position reached in the current track; move() resets it to 0 whenever it steps to a new or
     * wrapped index.
     */
    public int playbackPosition;
    /**
     * -1 means no track is selected.
     */
    private int currentIndex = -1;

    /**
     * Used only by the Builder and the loader, which fill every field themselves.
     */
    private Playlist() {
    }

    /**
     * Takes the playlist the loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must hold a playlist, either from a completed load or from its Playlist
        // constructor; otherwise the field reads below throw NullPointerException.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        folder = loaded.folder;
        description = loaded.description;
        sourceType = loaded.sourceType;
        sourceUrl = loaded.sourceUrl;
        // The list is assigned, not copied, so this playlist and the loader's playlist share one
        // items list.
        items = loaded.items;
        ownerClassName = loaded.ownerClassName;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        playbackPosition = loaded.playbackPosition;
        currentIndex = loaded.currentIndex;
    }

    /**
     * True when the list is built by the playlist manager, which keeps a saved copy, rather than
     * at once from the resource arrays.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * The same list, though perhaps another instance or another version of it.
     */
    public boolean isSameAs(Playlist other) {
        // Only id and owner class count, so two playlists with different tracks or positions still
        // match, and two null ids with equal owners match as well.
        return other != null && ObjectUtils.equals(id, other.id)
                && ObjectUtils.equals(ownerClassName, other.ownerClassName);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the selection.
     */
    public void setCurrentIndex(int index) {
        // Example: with 3 tracks, 2 is kept, while 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // False whenever nothing is selected, even for an index of -1 that equals a cleared
        // currentIndex.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The URI of a track: its URL, or an android_asset URI for a packaged sound.
     */
    public String getItemUri(int index) {
        // An index outside the list gives null.
        AudioItem item = getItem(index);
        if (item == null) {
            return null;
        }
        if (!item.isAsset()) {
            return item.fileName;
        }
        // The asset path comes from getAssetPath with this playlist's folder and is appended to
        // the fixed android_asset file URI prefix.
        return "file:///android_asset/" + item.getAssetPath(folder);
    }

    /**
     * Moves to the previous track. Returns false, and stays, at the first track with repeat OFF.
     * ALL_TRACKS wraps to the last track and ONE_TRACK stays on the current one.
     */
    public boolean previous() {
        return move(-1);
    }

    /**
     * Moves to the next track, whether the user asked or a track ended. Returns false, and
     * stays, at the last track with repeat OFF. ALL_TRACKS wraps to the first track and ONE_TRACK
     * stays on the current one.
     */
    public boolean next(AdvanceMode mode) {
        return move(1);
    }

    /**
     * Shared stepping for previous and next, where step is -1 or +1. With no selection, the first
     * move picks a starting track instead of stepping: index 0, except that previous under
     * ALL_TRACKS starts at the last track.
     */
    private boolean move(int step) {
        int size = items.size();
        // An empty list reports false and leaves currentIndex as it is.
        if (size == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = step > 0 || repeatMode != RepeatMode.ALL_TRACKS ? 0 : size - 1;
            return true;
        }
        // ONE_TRACK reports success without touching the index or the playback position.
        if (repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int index = currentIndex + step;
        if (!isValidIndex(index)) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Adding size first keeps the result non-negative, since Java's % keeps the sign of
            // the left operand: with 5 tracks, previous from 0 gives (-1 + 5) % 5 = 4, and next
            // from 4 gives (5 + 5) % 5 = 0.
            index = (index + size) % size;
        }
        currentIndex = index;
        // Any step resets the position, including a wrap back to the same index in a one-track
        // list, where (1 + 1) % 1 = 0.
        playbackPosition = 0;
        return true;
    }

    /**
     * Builds a playlist, either at once from the resource arrays or step by step in the playlist
     * manager, which may cancel it.
     */
    public static class Builder {

        public enum BuilderMode {
            RESOURCES,
            PENDING,
            RUNNING,
            CANCELLED,
            FINISHED
        }

        public String id;
        public String name;
        public BuilderMode mode;
        /**
         * Volatile so that a cancel() from another thread is seen by the loop in addTracks and by
         * build(); both of them advance the state only when it is not already CANCELLED.
         */
        public volatile BuilderMode state = BuilderMode.PENDING;
        public SourceType sourceType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /**
         * Checked only in build(), where an index outside the built list becomes -1.
         */
        public int currentIndex = -1;
        public int playbackPosition;
        /**
         * Private and copied in build(), so tracks added after a build do not reach a playlist
         * built earlier.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = BuilderMode.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderMode.CANCELLED;
        }

        /**
         * Adds one track per index of the four parallel arrays: file name, title, description and
         * type (a StreamInfo name). Stops early once cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = BuilderMode.RUNNING;
            }
            // All four arrays must be at least as long as files, or this throws
            // ArrayIndexOutOfBoundsException. A type that is not a StreamInfo constant throws
            // IllegalArgumentException and keeps the tracks before it. Cancellation is checked
            // before each track, so a cancel in the middle keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.StreamInfo.valueOf(types[i])));
            }
            return this;
        }

        public Playlist build() {
            if (!isCancelled()) {
                state = BuilderMode.FINISHED;
            }
            // A cancelled builder still returns a playlist of the tracks added before the cancel;
            // isCancelled() tells such a result apart.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items = new ArrayList<>(items);
            // Goes through setCurrentIndex, so that, for example, currentIndex 4 with 3 tracks
            // becomes -1.
            playlist.setCurrentIndex(currentIndex);
            playlist.playbackPosition = playbackPosition;
            return playlist;
        }
    }

    /**
     * Saves a playlist, with its state and the time of saving, to a file in the app's private
     * files, and loads it back.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            FINISHED
        }

        /**
         * Volatile so that a cancel set from another thread is seen between the read and the parse
         * in load().
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Time of the last save, or the time read from the file on load.
         */
        public long savedTimeMillis;
        /**
         * Replaced only by a load that parses every field.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that can not be read as
         * a playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                // The whole file is gathered as bytes and decoded once as UTF-8, so a multibyte
                // character split across two 8 KB reads still decodes correctly.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            }
            // A cancel during the read skips parsing and keeps the CANCELLED state and the old
            // playlist.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                // optString with a null fallback turns a missing key into null; save() leaves such
                // keys out for null values, because JSONObject.put with a null value removes the
                // key.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                // A null sourceType was saved as an absent key, so has() is false and it loads
                // back as null.
                loaded.sourceType = json.has("sourceType")
                        ? SourceType.valueOf(json.getString("sourceType")) : null;
                loaded.sourceUrl = json.optString("sourceUrl", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // These keys are required: a missing key throws JSONException and an unknown enum
                // name throws IllegalArgumentException, and both end in FAILED without replacing
                // the playlist.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playbackPosition = json.getInt("playbackPosition");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.getString("fileName"),
                            item.optString("title", null), item.optString("description", null),
                            AudioItem.StreamInfo.valueOf(item.getString("streamInfo")));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    loaded.items.add(audioItem);
                }
                // An index saved as -1, or one at or past the number of loaded items, becomes -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                savedTimeMillis = json.getLong("savedTimeMillis");
                // Assigned only after every field has parsed; a cancel that arrives during parsing
                // still installs the result but keeps the state CANCELLED.
                playlist = loaded;
                if (!isCancelled()) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Requires a playlist, from the Playlist constructor or a previous load, or the first
         * field read throws NullPointerException.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Stamped before the JSON is built, so the stored value equals this field.
            savedTimeMillis = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("sourceType", playlist.sourceType == null ? null : playlist.sourceType.name());
                json.put("sourceUrl", playlist.sourceUrl);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playbackPosition", playlist.playbackPosition);
                json.put("currentIndex", playlist.currentIndex);
                json.put("savedTimeMillis", savedTimeMillis);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("fileName", audioItem.fileName);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("streamInfo", audioItem.streamInfo.name());
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    items.put(item);
                }
                json.put("items", items);
                text = json.toString();
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, so the caller handles one exception
                // type for both building and writing.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name, and the state becomes FINISHED
            // only after the stream has closed without error.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            state = LoaderState.FINISHED;
        }
    }
}
