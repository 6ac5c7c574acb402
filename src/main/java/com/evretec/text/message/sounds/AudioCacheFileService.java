/*
 * Shared base for the services that load, save and update cache files. Each request runs on the
 * IntentService worker thread, one after another. Each request ends with a local broadcast that
 * carries back the extras the request came with. Subclasses check cancelled between their steps,
 * because onDestroy sets it from the main thread while a request may still be running.
 */
package com.evretec.text.message.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Works on a cache file in the app's private files for AudioCacheService, one request at a time,
 * and answers each by a local broadcast that carries the request's extras.
 */
abstract class AudioCacheFileService extends IntentService {

    /**
     * Set when the service is stopped while it works.
     */
    volatile boolean cancelled;

    AudioCacheFileService(String name) {
        super(name);
    }

    /**
     * A service started with startForegroundService must go to the foreground at once. The channel
     * is the one AudioCacheService makes.
     */
    void goForeground() {
        // Before API 26 there is no such requirement, so the service stays in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .build());
        }
    }

    void reply(String action, Intent request) {
        // putExtras copies every extra of the request into the answer. Because the intent carries
        // CATEGORY_DEFAULT, a receiver's filter must list that category to match.
        Intent broadcast = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the cache to the file and answers savedAction, or errorAction when it can not.
     */
    void save(AudioCacheMap cache, String fileName, Intent request, String savedAction, String errorAction) {
        try {
            // On failure only errorAction is sent. savedAction goes out only after the write has
            // returned.
            cache.save(this, fileName);
        } catch (IOException e) {
            reply(errorAction, request);
            return;
        }
        reply(savedAction, request);
    }

    @Override
    public void onDestroy() {
        // The flag is set before super.onDestroy, so a request still running on the worker sees it
        // at its next check.
        cancelled = true;
        super.onDestroy();
    }
}
