/*
 * Test helper that plays the Android framework for the sound app's services under Robolectric.
 * service keeps one created instance per class. bindable and soundboardBindings register those
 * instances' onBind results for bindService. settle loops over the main looper, the queue of
 * started-service intents and each IntentService's worker looper until none has work. The
 * constructor and shutDown clear static state, so each soundboard start sees a fresh process.
 */
package com.evretec.text.message.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.IOException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Does the Android system's part for the app under Robolectric: one instance per service class,
 * started-service intents delivered to their services (an IntentService's work runs on its own
 * worker thread, as on a device), and bound services connected through their real onBind.
 */
public final class AndroidSystem {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The map is keyed by the concrete class, so SoundboardService and AudioService get separate
     * instances even though one extends the other.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Robolectric lists a bindService intent among the started ones; these are not delivered.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Goes up by one per delivered intent, so each onStartCommand gets a new start id.
     */
    private int startId;

    public AndroidSystem() {
        forgetLocalBroadcasts();
    }

    /**
     * The running instance of that service, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate, and every later deliver, bind and settle reuses this
            // instance.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Lets bindService with these intents connect their services through their own onBind.
     */
    public AndroidSystem bindable(Intent... intents) {
        for (Intent intent : intents) {
            // The service is created here, before any bind, so onBind runs on the same instance
            // that later gets started intents.
            Service service = service(serviceClass(intent));
            bindIntents.add(new Intent.FilterComparison(intent));
            // Robolectric hands the binder returned now to every matching bindService, so onBind
            // runs once per intent here, not once per bind.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), service.onBind(intent));
        }
        return this;
    }

    /**
     * Connects the services the soundboard binds.
     */
    public AndroidSystem soundboardBindings() {
        return bindable(new Intent("com.evretec.text.message.sounds.soundboard.action.START", null, app,
                SoundboardService.class), new Intent(app, AudioCacheService.class));
    }

    /**
     * Runs until nothing is left to do: the main looper's messages, started-service intents and
     * the work of every IntentService.
     */
    public void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            // The update clause sets busy after every intent taken, so anything delivered earns
            // another pass; bind intents leave the queue but are not delivered.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                    deliver(intent);
                }
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // This runs that service's queued work, which can post to the main looper or
                    // start more services.
                    shadowOf(workerLooper((IntentService) service)).idle();
                }
            }
            // A last check catches main-looper messages that the workers posted after the first
            // idle.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /**
     * Hands one intent to its service's onStartCommand, as startService does.
     */
    public void deliver(Intent intent) {
        service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Only explicit intents work here, because the service class comes from the
            // component's class name.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Tells the shadowed MediaPlayer the length of every packaged sound, read from the sound
     * itself, as a device's media framework would.
     */
    public void describeAssets() throws IOException, UnsupportedAudioFileException {
        // Robolectric names a data source set from a file descriptor by the string this returns,
        // so each packaged sound is named by its start offset, the same key registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : app.getAssets().list("")) {
            if (name.endsWith(".wav")) {
                try (AudioInputStream sound = AudioSystem.getAudioInputStream(
                        new BufferedInputStream(app.getAssets().open(name)));
                     AssetFileDescriptor file = app.getAssets().openFd(name)) {
                    // Frames divided by frames per second gives seconds, so 88,200 frames at
                    // 44,100 Hz give 2,000 ms.
                    int millis = (int) (sound.getFrameLength() * 1000 / sound.getFormat().getFrameRate());
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + file.getStartOffset()),
                            new ShadowMediaPlayer.MediaInfo(millis, 0));
                }
            }
        }
    }

    /**
     * Starts the soundboard as its launcher icon does and lets it settle.
     */
    public ActivityController<Audio369201> startSoundboard() {
        soundboardBindings();
        // setup() takes the activity through create, start and resume, so its binds happen before
        // settle runs.
        ActivityController<Audio369201> controller = Robolectric.buildActivity(Audio369201.class).setup();
        settle();
        return controller;
    }

    /**
     * Destroys every service and forgets what the process kept in static fields, as the system
     * does when the process ends.
     */
    public void shutDown() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        // These static fields outlive the destroyed services, so the current playlist and both
        // registered caches are cleared here too.
        Audio369201_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio369201_cache.dat", null);
        forgetLocalBroadcasts();
    }

    /**
     * LocalBroadcastManager keeps one instance per process, with its receivers and pending
     * broadcasts; a new process starts without them.
     */
    private static void forgetLocalBroadcasts() {
        try {
            // Clearing the private singleton makes the next getInstance build a new manager with
            // no receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // IntentService keeps its worker looper in a private field, so it is read here through
            // reflection.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
