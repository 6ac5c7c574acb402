/*
 * Streams one URL into a local file on the calling thread, checking the HTTP status and the
 * content type before any byte is written. Progress goes to a Listener every getProgressInterval
 * bytes, and its onProgress answer is the only way to stop the read loop. The body lands in a
 * temporary file, which is renamed to the target on success and deleted in every other case.
 */
package com.evretec.text.message.sounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a URL to a file. The body goes to the file's path plus TEMP_SUFFIX and takes the file's
 * name only once it is complete, so the file never holds part of a download.
 */
public final class UrlDownloader {

    static final String TEMP_SUFFIX = ".tmp";

    public interface Listener {
        /**
         * How many bytes to read between two onProgress calls.
         */
        int getProgressInterval();

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Sends accept as the Accept header when it is not null, and refuses a response whose MIME
     * type is in unacceptableMimeTypes. A cancel leaves no file behind and throws nothing.
     */
    public static void download(String uri, File toFile, String accept,
                                Collection<String> unacceptableMimeTypes, Listener listener)
            throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        File tempFile = new File(toFile.getPath() + TEMP_SUFFIX);
        try {
            connection.connect();
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters after the first semicolon are dropped and the type is lowercased, so
                // "Text/HTML; charset=utf-8" is checked as "text/html".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }
            // getContentLength is -1 when the length is unknown or does not fit in an int, and the
            // listener receives that -1 unchanged.
            listener.setTotalBytes(connection.getContentLength());
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long nextReport = listener.getProgressInterval();
                // The cancelled flag is tested before each read, so once onProgress asks for a
                // cancel, no more of the body is read.
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    total += count;
                    // With an interval of 1000 and full 8192-byte reads, the first report comes at
                    // 8192 and the next is due at 9192, so it comes at 16384.
                    if (total >= nextReport) {
                        cancelled = listener.onProgress(total);
                        nextReport = total + listener.getProgressInterval();
                    }
                }
            }
            if (!cancelled && !tempFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            // After a successful rename the temporary file no longer exists and this does nothing;
            // after an error or a cancel it removes the partial body.
            tempFile.delete();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
