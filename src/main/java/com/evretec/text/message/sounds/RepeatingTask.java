/*
 * Wraps a Runnable meant to be run repeatedly; the class only keeps it in a final field.
 */
package com.evretec.text.message.sounds;

/**
 * A task the player controls run again and again, such as blinking the time while paused. This
 * app shows no player controls, so nothing starts it.
 */
public class RepeatingTask {

    private final Runnable task;

    public RepeatingTask(Runnable task) {
        this.task = task;
    }
}
