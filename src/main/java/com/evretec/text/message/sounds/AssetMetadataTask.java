/*
 * Runs in the background to read the tags of a packaged sound through MediaMetadataRetriever. It
 * uses only the first descriptor it is given and hands the retriever to the shared loadTags step,
 * which reports to the listener.
 */
package com.evretec.text.message.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged sound from its file descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Try-with-resources closes the descriptor even when setDataSource throws. loadTags still
        // runs after a failure, with the retriever given no source.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (IOException | RuntimeException e) {
            // Read as a sound without tags.
        }
        loadTags(retriever, listener);
        return null;
    }
}
