/*
 * Gives bound clients a weak handle to a service of any type, which they read back through the
 * public reference field.
 */
package com.evretec.text.message.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak so that a client holding the
 * binder does not keep a destroyed service alive.
 */
public class AudioServiceBinder<S> extends Binder {

    /**
     * get() on this reference returns null once the service has been collected, so a client must
     * check it on each use.
     */
    public final WeakReference<S> serviceReference;

    public AudioServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
