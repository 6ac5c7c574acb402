/*
 * Reads the player type from the app's default shared preferences.
 */
package com.evretec.text.message.sounds;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The player type stored in the app's default preferences, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // The STREAM fallback applies only when the key is absent; a stored name that is not a
        // PlayerType constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
