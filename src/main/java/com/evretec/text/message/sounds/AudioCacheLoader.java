/*
 * Started with a FILENAME extra, this service reads that private cache file into a fresh map on
 * the worker thread. Unless it was stopped meanwhile, it registers the map with AudioCacheService
 * under the file name. It answers with LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
package com.evretec.text.message.sounds;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files and registers the cache under the file's name.
 * Every broadcast carries the starting intent's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    private static final String BROADCAST_LOADED =
            "com.evretec.text.message.sounds.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND =
            "com.evretec.text.message.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED =
            "com.evretec.text.message.sounds.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.evretec.text.message.sounds.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.evretec.text.message.sounds.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The map has no removal listener. A file holding more items than the default size drops
        // its oldest entries as they load, deleting their cached files without telling anyone.
        AudioCacheMap loaded = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            loaded.load(this, fileName);
        } catch (FileNotFoundException e) {
            reply(BROADCAST_FILE_NOT_FOUND, intent);
            return;
        } catch (IOException e) {
            reply(BROADCAST_ERROR, intent);
            return;
        }
        // This check comes after loading and before registering, so a stopped service never
        // replaces the registered cache.
        if (cancelled) {
            reply(BROADCAST_CANCELLED, intent);
            return;
        }
        AudioCacheService.registerCache(fileName, loaded);
        reply(BROADCAST_LOADED, intent);
    }
}
