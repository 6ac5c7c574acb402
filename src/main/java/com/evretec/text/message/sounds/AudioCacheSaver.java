package com.evretec.text.message.sounds;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under a file name to that file in the app's private files.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED =
            "com.evretec.text.message.sounds.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED =
            "com.evretec.text.message.sounds.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR =
            "com.evretec.text.message.sounds.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.evretec.text.message.sounds.extra.FILENAME";

    /**
     * Set when the service is stopped before a file is written.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go to the foreground at once. The channel
     * is the one AudioCacheService makes.
     */
    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            reply(BROADCAST_ERROR, intent);
            return;
        }
        if (cancelled) {
            reply(BROADCAST_CANCELLED, intent);
            return;
        }
        try {
            cache.save(this, fileName);
        } catch (IOException e) {
            reply(BROADCAST_ERROR, intent);
            return;
        }
        reply(BROADCAST_SAVED, intent);
    }

    private void reply(String action, Intent request) {
        Intent broadcast = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
