/*
 * Enum of the phases of loading, expanding and saving a playlist, each with its outcomes.
 */
package com.evretec.text.message.sounds;

/**
 * What the playlist manager last did with the playlist. Stored by name in the manager's
 * preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
