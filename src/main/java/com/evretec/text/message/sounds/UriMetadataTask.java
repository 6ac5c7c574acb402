package com.evretec.text.message.sounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file, given by its path, or of a remote file, given by its URL.
 */
public class UriMetadataTask extends MetadataTask<String> {

    private final Listener listener;

    public UriMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String uri = uris[0];
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
        } catch (RuntimeException e) {
            // Read as a file without tags.
        }
        // This is reached even when setDataSource threw, so a failed source still goes to
        // loadTags.
        loadTags(retriever, listener);
        return null;
    }
}
