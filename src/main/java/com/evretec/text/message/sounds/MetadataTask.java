/*
 * Base for tasks that read a track's tags with MediaMetadataRetriever; loadTags expects a
 * retriever already pointed at a source, reads four tags, frees the retriever and reports the tags
 * unless the task was cancelled.
 */
package com.evretec.text.message.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches what is known of a track off the main thread. The listener is called on the task's
 * worker thread, and not at all once the task is cancelled.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Void> {

    public interface Listener {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    /**
     * Hands the listener the title, album, artist and year tags of the source the retriever was
     * pointed at, then releases it. A source it could not read has no tags.
     */
    void loadTags(MediaMetadataRetriever retriever, Listener listener) {
        // These nulls are what the listener sees for any tag not read, including all four when
        // extraction throws; extractMetadata also returns null for a tag the source lacks.
        String title = null;
        String album = null;
        String artist = null;
        String year = null;
        try {
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            // No source was set.
        } finally {
            // The retriever is released on every path, and a failing release is ignored because
            // the tags have already been read.
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignore) {
            }
        }
        // Checked after the release, so a task cancelled in the meantime still frees the retriever
        // but reports nothing.
        if (!isCancelled()) {
            listener.onMetadataLoaded(title, album, artist, year);
        }
    }
}
