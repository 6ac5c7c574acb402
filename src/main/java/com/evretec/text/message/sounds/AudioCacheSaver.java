/*
 * Started with a FILENAME extra, this service looks up the cache AudioCacheService has registered
 * under that name. It writes that cache to the private file of the same name and answers SAVED,
 * ERROR or CANCELLED. It goes to the foreground as soon as it is created.
 */
package com.evretec.text.message.sounds;

import android.content.Intent;

/**
 * Writes the cache registered under a file name to that file in the app's private files.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    private static final String BROADCAST_SAVED =
            "com.evretec.text.message.sounds.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED =
            "com.evretec.text.message.sounds.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.evretec.text.message.sounds.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.evretec.text.message.sounds.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        goForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // With no registered cache there is nothing to write, so the answer is ERROR and no file
        // is touched.
        if (cache == null) {
            reply(BROADCAST_ERROR, intent);
            return;
        }
        // A service stopped before this request writes nothing.
        if (cancelled) {
            reply(BROADCAST_CANCELLED, intent);
            return;
        }
        save(cache, fileName, intent, BROADCAST_SAVED, BROADCAST_ERROR);
    }
}
