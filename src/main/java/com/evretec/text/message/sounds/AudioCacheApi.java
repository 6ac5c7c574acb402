/*
 * Declares, by item key, the operations a bound client can ask of the audio cache: starting,
 * queueing and deleting downloads, reading items and file paths, and setting an item's progress,
 * state and cached flag.
 */
package com.evretec.text.message.sounds;

import android.app.PendingIntent;

/**
 * What a bound client asks of the audio cache.
 */
public interface AudioCacheApi {

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean queueDownload(String key);

    boolean delete(String key);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    String getFilePath(String key);

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean flag);
}
