/*
 * Handles only SET_DOWNLOADED requests. For each, it finds the cache named by
 * AUDIO_CACHE_FILENAME, marks the item for KEY as cached and DOWNLOADED, and writes that cache
 * back to its file. Requests run one at a time on the worker thread, so two updates to the same
 * file load and save in turn.
 */
package com.evretec.text.message.sounds;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download as cached in the cache file it was asked for, when that cache is no
 * longer the current one. Every broadcast carries the starting intent's extras: KEY, PATH and the
 * AUTOPLAY ones among them.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.evretec.text.message.sounds.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED =
            "com.evretec.text.message.sounds.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED =
            "com.evretec.text.message.sounds.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.evretec.text.message.sounds.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.evretec.text.message.sounds.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.evretec.text.message.sounds.extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        goForeground();
    }

    /**
     * Updates the cache in memory when it is registered, else the one in its file, or a new one
     * when there is no file yet, and writes it to the file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            // This map is built with no removal listener and no status listener, so the updates
            // below notify nobody.
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                cache.load(this, fileName);
            } catch (FileNotFoundException e) {
                // A cache without a file starts empty.
            } catch (IOException e) {
                reply(BROADCAST_ERROR, intent);
                return;
            }
        }
        // The cancel check comes after the load and before any change, so a stopped service leaves
        // the file as it was.
        if (cancelled) {
            reply(BROADCAST_CANCELLED, intent);
            return;
        }
        // The flag is set before the status, so a status listener on a registered cache already
        // sees the item as cached when it is told DOWNLOADED. Both calls create the item when the
        // key is new.
        cache.setFlag(key, true);
        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        save(cache, fileName, intent, BROADCAST_SAVED, BROADCAST_ERROR);
    }
}
