package com.evretec.text.message.sounds;

/**
 * The soundboard's own player, so that its sounds do not take over a player that another screen
 * has started. The soundboard binds it with the START action.
 */
public class SoundboardService extends AudioService {
}
