/*
 * Callback through which a track's URI is reported along with its new cache state.
 */
package com.evretec.text.message.sounds;

public interface AudioStatusListener {

    void onStatusChanged(String uri, CacheItem.CacheState state);
}
