/*
 * Fetches a SHOUTcast status page on a background thread and hands the parsed TrackInfo to one
 * Listener. The page URL is built from the stream URL's scheme, host and port, the whole body is
 * read into memory and parsed, and any failure leaves TrackInfo.empty().
 */
package com.evretec.text.message.sounds;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the status page of a live stream's SHOUTcast server, /7.html on the stream's host and
 * port. A page that can not be read or parsed gives TrackInfo.empty().
 */
public class StreamMetadataTask extends MetadataTask<String> {

    public interface Listener {
        void onMetadataLoaded(TrackInfo trackInfo);
    }

    private final Listener listener;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... streams) {
        TrackInfo trackInfo = TrackInfo.empty();
        try {
            // Only the first argument is used; an empty array throws inside the try and so gives
            // empty().
            Uri stream = Uri.parse(streams[0]);
            // A stream URI without a port gives -1, which URL takes as the scheme's default port.
            URLConnection connection =
                    new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, count);
                }
            }
            trackInfo = TrackInfo.parse(page.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            // Unreachable: no information.
        }
        // A cancelled task never calls the listener, even when the page was read and parsed.
        if (!isCancelled()) {
            listener.onMetadataLoaded(trackInfo);
        }
        return null;
    }
}
