/*
 * Holds the mutable per-track record of the audio cache, with an enum of download and playback
 * states and one shared placeholder item for tracks the cache does not track.
 */
package com.evretec.text.message.sounds;

/**
 * What the audio cache knows of one track: its state, download progress, whether its file is in
 * the cache, and that file's name.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public boolean cached;
    public CacheState status = CacheState.NONE;
    public int progress;
    public final String cacheFileName;
    /**
     * Where the file is written while it downloads.
     */
    public String tempPath;

    public CacheItem(String cacheFileName) {
        this.cacheFileName = cacheFileName;
    }

    /**
     * The item of a track the cache does not hold.
     */
    public static CacheItem empty() {
        // Every call returns this same instance, so a change to its fields shows in every later
        // empty() result.
        return EMPTY;
    }
}
