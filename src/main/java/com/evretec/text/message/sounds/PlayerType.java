/*
 * Single-value enum; the preferences fall back to STREAM when nothing is stored.
 */
package com.evretec.text.message.sounds;

/**
 * How the player gets a remote track. Stored by name in the preferences.
 */
public enum PlayerType {
    STREAM
}
