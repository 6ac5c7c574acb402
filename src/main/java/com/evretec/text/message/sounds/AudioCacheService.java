/*
 * Keeps a map of cached audio items for the currently selected cache file. It starts downloader,
 * saver, loader and updater services by intent, and follows their progress through four inner
 * receivers that are registered in onCreate and unregistered in onDestroy. A download started by
 * download() queues the item, shows a foreground notification and counts toward activeDownloads.
 * Downloader replies update the item, the progress notification and that count; when the count
 * falls to zero the cache is saved if it changed and foreground mode ends. Caches are exchanged
 * with the saver and loader through a static registry keyed by file name, and state changes go out
 * as local broadcasts.
 */
package com.evretec.text.message.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * onCreate must have run before any of them.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Static registry that lets other components in the process look a cache map up by file name.
     * It is created lazily on the first registerCache call, so getCache returns null before that
     * call.
     */
    private static Map<String, AudioCacheMap> sCaches;

    /**
     * Attached to every map this service adopts. It turns a cache map's file-removal result into a
     * DELETED broadcast on success, or an ERROR broadcast with a formatted message on failure.
     */
    private AudioCacheMap.FileRemovalListener deleteListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public final void onFileRemoved(String key, String path, boolean removed) {
            if (removed) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The active map. It is replaced in onCreate, selectCache and mergeLoadedCache, and set to
     * null in onDestroy, which is why the public accessors check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    /**
     * Name under which the active map is registered and saved. It stays empty until selectCache
     * runs, and every download intent is stamped with it so replies can be matched to the cache
     * they were meant for.
     */
    String currentFileName = "";
    /**
     * Name of the save in progress. startSaver refuses a second save under the same name, and
     * saver replies for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in progress. startLoader refuses a repeat of this name, and CANCELLED,
     * FILE_NOT_FOUND and ERROR replies from the loader only count for it.
     */
    private String loadingFileName;
    /**
     * Loaded as soon as any saver reply is handled, and cleared once that load starts or
     * completes.
     */
    private String pendingLoadName = "";
    /**
     * Keys with a download started here or reported as downloading. The set is created lazily and
     * reset to null whenever it becomes empty, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    private AudioStatusListener externalStatusListener;
    /**
     * Attached to each map the service adopts. Each state change stamps lastModifiedTime, so the
     * next saveIfChanged will save; broadcasts STATUS_CHANGE with the enum name; and forwards the
     * change to externalStatusListener when one is set.
     */
    private AudioStatusListener statusListener = new AudioStatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState state) {
            lastModifiedTime = System.currentTimeMillis();
            broadcastStatus(uri, state.name());
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Both hold wall-clock milliseconds, and isChangedSinceSave compares them. For example,
     * modified at 5000 and saved at 4000 means a save is due.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    /**
     * Raised once per download start, and lowered by each completion, cancel or error reply for a
     * counted key. It is clamped at zero, and reaching zero triggers the save and the end of
     * foreground mode.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Every call adds one to the counter, but it reuses the same notification id, so repeated
     * calls replace a single notification rather than stacking new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The broadcast helpers all add the DEFAULT category. A receiver whose filter lacks that
     * category will not match these intents.
     */
    void broadcastDownloaded(String key, String path) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.evretec.text.message.sounds.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.evretec.text.message.sounds.extra.FROM_URI", key);
        statusIntent.putExtra("com.evretec.text.message.sounds.extra.TO_PATH", path);
        broadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Sent instead of starting a download when the item's file already exists on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.evretec.text.message.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.evretec.text.message.sounds.extra.FROM_URI", key);
        statusIntent.putExtra("com.evretec.text.message.sounds.extra.TO_PATH", path);
        broadcaster.sendBroadcast(statusIntent);
    }
    
    void broadcastDeleted(String key, String path) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.evretec.text.message.sounds.AudioCache.broadcast.DELETED");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.evretec.text.message.sounds.extra.FROM_URI", key);
        statusIntent.putExtra("com.evretec.text.message.sounds.extra.TO_PATH", path);
        broadcaster.sendBroadcast(statusIntent);
    }

    /**
     * status is a CacheState name, for example "DOWNLOADING", and the key goes under FILE rather
     * than FROM_URI.
     */
    private void broadcastStatus(String key, String status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.evretec.text.message.sounds.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.evretec.text.message.sounds.extra.STATUS", status);
        statusIntent.putExtra("com.evretec.text.message.sounds.extra.FILE", key);
        broadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Carries the cache file name under FILENAME; it is used for cancelled saves and loads, not
     * for item downloads.
     */
    void broadcastCancelled(String filePath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.evretec.text.message.sounds.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.evretec.text.message.sounds.extra.FILENAME", filePath);
        broadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Sends an empty FILE and no ERROR_MESSAGE extra. It is used when a save, a load or a download
     * fails without a message.
     */
    void broadcastError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.evretec.text.message.sounds.AudioCache.broadcast.ERROR");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.evretec.text.message.sounds.extra.FILE", "");
        broadcaster.sendBroadcast(statusIntent);
    }

    void broadcastErrorMessage(String key, String message) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.evretec.text.message.sounds.AudioCache.broadcast.ERROR");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.evretec.text.message.sounds.extra.ERROR_MESSAGE", message);
        statusIntent.putExtra("com.evretec.text.message.sounds.extra.FILE", key);
        broadcaster.sendBroadcast(statusIntent);
    }
    
    void broadcastLoaded(String filePath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.evretec.text.message.sounds.AudioCache.broadcast.LOADED");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.evretec.text.message.sounds.extra.FILENAME", filePath);
        broadcaster.sendBroadcast(statusIntent);
    }
    
    void broadcastSaved(String filePath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.evretec.text.message.sounds.AudioCache.broadcast.SAVED");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.evretec.text.message.sounds.extra.FILENAME", filePath);
        broadcaster.sendBroadcast(statusIntent);
    }
    
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * An empty or null name is ignored. A null cache removes the entry, and otherwise the map is
     * stored or replaced. ConcurrentHashMap lets other threads read and write entries without
     * extra locking.
     */
    public static void registerCache(String filePath, AudioCacheMap cache) {
        if (filePath == null || filePath.length() == 0) {
            return;
        }
        if (sCaches == null) {
            sCaches = new ConcurrentHashMap<>();
        }
        if (sCaches != null) {
            if (cache != null) {
                sCaches.put(filePath, cache);
            } else {
                sCaches.remove(filePath);
            }
        }
    }
    
    /**
     * Returns null for an empty name, before any registration, or when nothing is stored under the
     * name.
     */
    public static AudioCacheMap getCache(String filePath) {
        return filePath != null && filePath.length() > 0 && sCaches != null ? sCaches.get(filePath) : null;
    }

    /**
     * Writes a boolean under "notfound_" plus the name into the private preference file
     * "AudioCacheService"; for example "a.cache" becomes the key "notfound_a.cache". apply()
     * writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the key that markNotFound writes. It returns false for an empty name, for a name never
     * marked, or when no preferences object comes back.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean notfound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notfound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notfound;
    }

    /**
     * Saves the active map under currentFileName only if it changed after the last successful
     * save. Because startSaver drops empty names, nothing is saved before a cache has been
     * selected.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(this.currentFileName, this.cache);
        }
    }

    private boolean isChangedSinceSave() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Registers the map before starting the saver, so AudioCacheSaver can look it up by the name
     * in the intent. savingFileName is set before the start, so the reply can be matched. On
     * Android O and later, startForegroundService requires the started service to call
     * startForeground promptly.
     */
    private void startSaver(String filePath, AudioCacheMap cache) {
        if (filePath == null || filePath.length() == 0 || cache == null
                || filePath.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filePath, cache);
        intent.putExtra("com.evretec.text.message.sounds.extra.FILENAME", filePath);
        this.savingFileName = filePath;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Always saves the active map, whatever file name is passed.
     */
    void save(final String filePath) {
        startSaver(filePath, cache);
    }

    /**
     * Handles replies from AudioCacheSaver, and ignores any reply whose name is not
     * savingFileName. Only SAVED updates lastSavedTime. All three outcomes clear savingFileName
     * and then start a waiting load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.text.message.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filePath = intent.getStringExtra("com.evretec.text.message.sounds.extra.FILENAME");
                if (filePath == null || !filePath.equals(savingFileName)) {
                    return;
                }
                // Stamped when the reply arrives, so any modification stamped before this moment,
                // including one made while the saver was running, counts as saved.
                lastSavedTime = System.currentTimeMillis();
                broadcastSaved(filePath);
                savingFileName = "";
                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    startLoader(pendingLoadName);
                    pendingLoadName = "";
                }
            } else if ("com.evretec.text.message.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filePath = intent.getStringExtra("com.evretec.text.message.sounds.extra.FILENAME");
                if (filePath == null || !filePath.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(filePath);
                savingFileName = "";
                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    startLoader(pendingLoadName);
                    pendingLoadName = "";
                }
            } else if ("com.evretec.text.message.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filePath = intent.getStringExtra("com.evretec.text.message.sounds.extra.FILENAME");
                if (filePath == null || !filePath.equals(savingFileName)) {
                    return;
                }
                broadcastError();
                savingFileName = "";
                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    startLoader(pendingLoadName);
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * All four setters delegate to the active map and do nothing once onDestroy has nulled it.
     */
    public void setItemProgress(final String key, final int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public void setItemStatus(final String key, final CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public void setItemProgressStatus(final String key, final int progress, final CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgress(key, progress, status);
        }
    }

    public void setItemFlag(final String key, final boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Handles replies from AudioCacheLoader. When the MERGE_AND_DELETE extra is set, the loaded
     * file is a second cache to fold into the active one; otherwise the load is accepted only for
     * the name currently in currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.text.message.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filePath = intent.getStringExtra("com.evretec.text.message.sounds.extra.FILENAME");
                if (filePath == null || filePath.length() == 0) {
                    return;
                }
                // The merge path returns before loadingFileName is cleared. It stamps
                // lastModifiedTime only when a registered map was actually merged.
                if (intent.getBooleanExtra("com.evretec.text.message.sounds.extra.MERGE_AND_DELETE", false)) {
                    if (!mergeLoadedCache(filePath)) {
                        return;
                    }
                    lastModifiedTime = System.currentTimeMillis();
                    broadcastLoaded(filePath);
                    return;
                } else if (filePath.equals(currentFileName)) {
                    selectCache(filePath, true);
                    if (filePath.equals(pendingLoadName)) {
                        pendingLoadName = "";
                    }
                } else {
                    return;
                }
                // Marks the cache as changed, so the combined result is written at the next
                // saveIfChanged.
                lastModifiedTime = System.currentTimeMillis();
                broadcastLoaded(filePath);
                loadingFileName = "";
            } else if ("com.evretec.text.message.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filePath = intent.getStringExtra("com.evretec.text.message.sounds.extra.FILENAME");
                if (filePath == null || !filePath.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(filePath);
                loadingFileName = "";
            } else if ("com.evretec.text.message.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filePath = intent.getStringExtra("com.evretec.text.message.sounds.extra.FILENAME");
                if (intent.getBooleanExtra("com.evretec.text.message.sounds.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filePath);
                } else {
                    if (filePath == null || !filePath.equals(loadingFileName)) {
                        return;
                    }
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.evretec.text.message.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filePath = intent.getStringExtra("com.evretec.text.message.sounds.extra.FILENAME");
                if (intent.getBooleanExtra("com.evretec.text.message.sounds.extra.MERGE_AND_DELETE", false)) {
                    // errors of merged caches are not reported
                } else {
                    if (filePath == null || !filePath.equals(loadingFileName)) {
                        return;
                    }
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

        /**
         * Makes the loaded map the active one. It takes this service's listeners, receives the old
         * active map's items through mergeFrom, and is re-registered under currentFileName. The
         * source file is then deleted asynchronously, marked not found, and its registry entry
         * removed. Returns false, changing nothing, when the name is empty, equals
         * currentFileName, or has no registered map.
         */
        private boolean mergeLoadedCache(String filePath) {
            boolean merged = false;
            if (filePath != null && filePath.length() > 0 && !filePath.equals(currentFileName)) {
                // merge the loaded cache with the current cache
                AudioCacheMap fromCache = getCache(filePath);
                if (fromCache != null) {
                    fromCache.removalListener = deleteListener;
                    fromCache.statusListener = statusListener;
                    if (fromCache != cache && cache != null) {
                        fromCache.mergeFrom(cache);
                    }
                    cache = fromCache;
                    // register the merged cache under the current file name
                    registerCache(currentFileName, cache);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, the same place openFileOutput writes.
                    File fileToDelete = getFileStreamPath(filePath);
                    String fullPath = fileToDelete.getAbsolutePath();
                    if (fileToDelete.exists()) {
                        // delete the merged cache file
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean success) {
                            }
                        }).execute(fullPath);
                    }
                    // Records the source as gone, so wasNotFound reports true for it from now on.
                    markNotFound(AudioCacheService.this, filePath);
                    if (filePath != null && filePath.length() > 0 && sCaches != null) {
                        // now we can remove the merged cache from the registry.
                        sCaches.remove(filePath);
                    }
                    merged = true;
                }
            }
            return merged;
        }
    }

    /**
     * Drops empty names and repeats of the load already in progress. loadingFileName is recorded
     * before the start so later replies can be matched. Unlike the saver, the loader is started
     * with startService.
     */
    void startLoader(String newFilePath) {
        if (newFilePath == null || newFilePath.length() == 0 || newFilePath.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.evretec.text.message.sounds.extra.FILENAME", newFilePath);
        this.loadingFileName = newFilePath;
        startService(intent);
        // Clears a waiting load for the same name, so it is not started a second time when a save
        // finishes.
        if (newFilePath.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    /**
     * Switches the active map to newFilePath. If no map is registered under that name, an empty
     * one is registered and the loader is started to fill it, and the delete flag has no effect.
     * If one is registered, it is adopted, and with delete it first absorbs the previous map's
     * items. In both cases the old map stays registered under its old name.
     */
    void selectCache(String newFilePath, boolean delete) {
        AudioCacheMap newCache = getCache(newFilePath);

        if (newCache == null) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(),
                    deleteListener);
            this.cache.statusListener = statusListener;
            registerCache(newFilePath, this.cache);
            startLoader(newFilePath);
        } else {
            newCache.removalListener = deleteListener;
            newCache.statusListener = statusListener;
            if (delete) {
                if (newCache != cache && cache != null) {
                    newCache.mergeFrom(cache);
                }
            }
            cache = newCache;
        }
        currentFileName = newFilePath;
    }

    /**
     * Returns an empty string when there is no active map.
     */
    public String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Built once and reused. Each download and progress update edits this same builder, so a
     * setting such as the progress bar carries into later notifications unless it is set again.
     * The "audio_cache" channel is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so repeated DOWNLOADING replies leave a single entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Returns true without doing anything when the key is already pending. Without overwrite, an
     * item that is cached and whose file exists is marked READY and reported as ALREADY_IN_CACHE;
     * if the file is missing, the download goes ahead anyway. Returns false for a null or empty
     * key, no active map, or no network. Each download started here must be balanced by one
     * DOWNLOADED, CANCELLED or ERROR reply to bring the counter back down.
     */
    public boolean download(final String key, final boolean overwrite, final boolean autoplay, PendingIntent intent) {
        if (isPending(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            if (!overwrite && cache.isCached(key)) {

                String oldPath = cache.getFilePath(key);
                if (new File(oldPath).exists()) {

                    cache.setStatus(key, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(key, oldPath);

                    return true;
                }
            }

            if (NetworkChecker.isNetworkAvailable(this)) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The notification goes up before the item is queued, so the service is in the
                // foreground while the downloader runs.
                startForegroundNotification(notification);
                cache.setStatus(key, CacheItem.CacheState.QUEUED);

                // The cache directory must exist before a temporary path inside it is chosen; the
                // result of mkdirs is not checked.
                new File(cache.getDirectory()).mkdirs();
                String path = cache.getTempPath(key);

                // The target path handed to the downloader below is read after the temporary path
                // has been stored on the item.
                cache.setTempPath(key, path);

                Intent dlIntent = new Intent(this, FileDownloader.class);
                dlIntent.putExtra("com.evretec.text.message.sounds.extra.FROM_URI", key);
                dlIntent.putExtra("com.evretec.text.message.sounds.extra.TO_PATH", cache.getFilePath(key));
                dlIntent.putExtra("com.evretec.text.message.sounds.extra.ACCEPT_HEADER", "audio/*");
                dlIntent.putExtra("com.evretec.text.message.sounds.extra.AUTOPLAY", autoplay);
                // Stamps the active cache's name, so a reply arriving after a cache switch can be
                // sent to the cache it was meant for.
                dlIntent.putExtra("com.evretec.text.message.sounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
                dlIntent.putExtra("com.evretec.text.message.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    dlIntent.putExtra("com.evretec.text.message.sounds.extra.AUTOPLAY_INTENT", intent);
                }
                // The downloader is always told not to overwrite; the overwrite argument here only
                // decides whether the already-cached shortcut is skipped.
                dlIntent.putExtra("com.evretec.text.message.sounds.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html"); // don't download html page
                dlIntent.putStringArrayListExtra("com.evretec.text.message.sounds.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(dlIntent);
                // The key is added only after the service start, and any later request for the
                // same key returns early at isPending.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    public boolean queueDownload(final String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns false when there is no active map, the key is empty, there is no network, or the key
     * is not cached. Any cached key returns true, even with an empty path, in which case nothing
     * changes. When the file is missing, the flag and status are reset at once and no broadcast is
     * sent.
     */
    public boolean delete(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (NetworkChecker.isNetworkAvailable(this)) {

                if (cache.isCached(key)) {
                    final String path = cache.getFilePath(key);
                    if (path != null && path.length() > 0) {

                        if (new File(path).exists()) {

                            FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onDeleteResult(boolean success) {
                                    if (success) {
                                        // The callback reads the cache field when the task
                                        // finishes, so if the active map has been switched in the
                                        // meantime, the new map receives these updates.
                                        cache.setFlag(key, false);
                                        cache.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteFile.execute(path);
                        } else {
                            cache.setFlag(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when there is no active map; the accessors below fall back
     * to false or an empty string.
     */
    public CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public boolean containsItem(String key) {
        return cache != null && cache.contains(key);
    }

    public boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    public String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public String getKeyForUri(String uri) {
        return cache != null ? cache.getKeyForUri(uri) : "";
    }

    /**
     * Handles downloader replies. A reply counts as current when it is stamped with the active
     * cache's name. Apart from DOWNLOADED, a reply is ignored unless it is current or its key is
     * already in the active map. The action names differ, so at most one block below runs per
     * intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentCacheFile = intent.getStringExtra("com.evretec.text.message.sounds.extra.AUDIO_CACHE_FILENAME");
            // A reply stamped with no cache name is never current.
            boolean current = intentCacheFile != null && intentCacheFile.equals(currentFileName);

            if ("com.evretec.text.message.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.evretec.text.message.sounds.extra.FROM_URI");
                if (key == null || key.length() == 0 || (!current && !cache.contains(key))) {
                    return;
                }

                final String path = intent.getStringExtra("com.evretec.text.message.sounds.extra.TO_PATH");

                cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                // Keys started elsewhere also become pending. With the counter at 0, a later
                // DOWNLOADED for such a key lowers it to -1, clamps it back to 0, saves and stops
                // foreground.
                addPendingDownload(key);
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.evretec.text.message.sounds.AudioCache.broadcast.DOWNLOADING");
                statusIntent.addCategory("android.intent.category.DEFAULT");
                statusIntent.putExtra("com.evretec.text.message.sounds.extra.FROM_URI", key);
                statusIntent.putExtra("com.evretec.text.message.sounds.extra.TO_PATH", path);
                broadcaster.sendBroadcast(statusIntent);
            }

            // Both blocks below can run for one reply: a key found in the active map but stamped
            // with another cache name is updated here and also sent on to the updater.
            if ("com.evretec.text.message.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.evretec.text.message.sounds.extra.FROM_URI");
                if (key == null || key.length() == 0 ) {
                    return;
                }

                if (current || cache.contains(key)) {
                    final String path = intent.getStringExtra("com.evretec.text.message.sounds.extra.TO_PATH");

                    cache.setFlag(key, true);
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    // Autoplay is delivered by the caller's PendingIntent; if that intent has been
                    // cancelled, nothing is played and nothing is reported.
                    if (intent.getBooleanExtra("com.evretec.text.message.sounds.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.text.message.sounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Decided before the key is removed. A current reply counts against the
                    // counter even when its key is not in the set.
                    boolean pending = (current || isPending(key));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    if (pending) {
                        activeDownloads--;
                        // Dropping to zero means no download is left, so the changed cache is
                        // saved and stopForeground(true) removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Sends the item to AudioCacheUpdater with all the original extras plus the cache
                // name, key and path, so the cache file named in the reply is updated. The
                // updater's reply arrives in AudioCacheUpdaterReceiver.
                if (!current) {
                    final String path = intent.getStringExtra("com.evretec.text.message.sounds.extra.TO_PATH");
                    if (intentCacheFile != null && !intentCacheFile.isEmpty() && key != null
                            && !key.isEmpty() && path != null && !path.isEmpty()) {
                        // route item to non-current cache
                        Intent updateIntent = new Intent("com.evretec.text.message.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.evretec.text.message.sounds.extra.AUDIO_CACHE_FILENAME", intentCacheFile);
                        updateIntent.putExtra("com.evretec.text.message.sounds.extra.KEY", key);
                        updateIntent.putExtra("com.evretec.text.message.sounds.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            // The notification shows only the file name. For example, "/data/app/cache/beep.mp3"
            // becomes "beep.mp3", and a backslash is used only when there is no slash.
            if ("com.evretec.text.message.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.evretec.text.message.sounds.extra.FROM_URI");
                if (key == null || key.length() == 0 || (!current && !cache.contains(key))) {
                    return;
                }
                long progressBytes = intent.getLongExtra("com.evretec.text.message.sounds.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.evretec.text.message.sounds.extra.TOTAL_BYTES", 0);

                String fullPath = intent.getStringExtra("com.evretec.text.message.sounds.extra.TO_PATH");
                String path = "";
                if (fullPath != null) {
                    int index = fullPath.lastIndexOf('/');
                    if (index < 0) {
                        index = fullPath.lastIndexOf('\\');
                    }
                    path = index >= 0 ? fullPath.substring(index + 1) : fullPath;
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(path)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Uses the foreground notification's id, so this replaces it in place rather than
                // adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.evretec.text.message.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.evretec.text.message.sounds.extra.FROM_URI");
                if (key == null || key.length() == 0 || (!current && !cache.contains(key))) {
                    return;
                }

                // The status changes even for a key that is not pending; the counter only moves
                // for current or pending keys.
                cache.setStatus(key, CacheItem.CacheState.CANCELLED);

                if (current || isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.evretec.text.message.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.evretec.text.message.sounds.extra.FROM_URI");
                if (key == null || key.length() == 0 || (!current && !cache.contains(key))) {
                    return;
                }

                cache.setStatus(key, CacheItem.CacheState.ERROR);

                // With a message, the text goes under FILE and no ERROR_MESSAGE extra is set,
                // unlike broadcastErrorMessage.
                final String message = intent.getStringExtra("com.evretec.text.message.sounds.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.evretec.text.message.sounds.AudioCache.broadcast.ERROR");
                    statusIntent.addCategory("android.intent.category.DEFAULT");
                    statusIntent.putExtra("com.evretec.text.message.sounds.extra.FILE", message);
                    broadcaster.sendBroadcast(statusIntent);
                } else {
                    broadcastError();
                }

                if (current || isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for items sent to other caches. SAVED always
     * broadcasts DOWNLOADED, but lowers the counter only when the key is still pending. CANCELLED
     * and ERROR are ignored unless the key is pending, and they only settle the count, without any
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evretec.text.message.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.evretec.text.message.sounds.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                final String path = intent.getStringExtra("com.evretec.text.message.sounds.extra.PATH");

                if (intent.getBooleanExtra("com.evretec.text.message.sounds.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.text.message.sounds.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                    {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // A key already settled by FileDownloaderReceiver, because it was in the active
                // map, is no longer pending here, so the counter is not lowered twice.
                boolean pending = isPending(key);
                if (pending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.evretec.text.message.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.evretec.text.message.sounds.extra.KEY");
                if (key == null || key.length() <= 0 || !isPending(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.evretec.text.message.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.evretec.text.message.sounds.extra.KEY");
                if (key == null || key.length() <= 0 || !isPending(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Each bind returns a new binder wrapping this service, so clients call the AudioCacheApi
     * methods on it directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    /**
     * Gets the broadcaster first, since everything after it uses it. The notification channel is
     * needed on Android O and later before any notification is posted. The receivers are
     * registered with the DEFAULT category to match the intents the other services send, and the
     * saving and loading names are reset.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // A low-importance channel that is hidden on the lock screen, with no badge, lights or
            // vibration, so download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared DEFAULT_CACHE instance with a private map, so the
        // listener set below never attaches to the shared default.
        if (cache == null || cache == AudioCacheMap.DEFAULT_CACHE) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(),
                    deleteListener);
        }
        cache.statusListener = this.statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.text.message.sounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evretec.text.message.sounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evretec.text.message.sounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evretec.text.message.sounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evretec.text.message.sounds.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.text.message.sounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evretec.text.message.sounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evretec.text.message.sounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.text.message.sounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evretec.text.message.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evretec.text.message.sounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evretec.text.message.sounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null){
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.text.message.sounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evretec.text.message.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evretec.text.message.sounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null){
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no reply can touch cache after it is nulled below.
     * saveIfChanged then starts the saver; the map stays reachable through the registry because
     * startSaver registered it. The listeners are detached so the registered map no longer calls
     * back into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Does nothing beyond the default; cached items are not released under memory pressure.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START only starts the service and SET_ITEM does nothing. SAVE_CACHE and LOAD_CACHE fall back
     * to currentFileName when FILENAME is missing, DOWNLOAD and DELETE read FROM_URI, and any
     * other action is ignored. START_NOT_STICKY means the system does not recreate the service
     * after killing it unless a new start arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.evretec.text.message.sounds.AudioCache.action.START")) {

        } else if (action.equals("com.evretec.text.message.sounds.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.evretec.text.message.sounds.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, a save is skipped when nothing changed; for example,
            // modified at 1000 and saved at 2000 does not save.
            if (!intent.getBooleanExtra("com.evretec.text.message.sounds.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                save(fileName);
            }

        } else if (action.equals("com.evretec.text.message.sounds.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.evretec.text.message.sounds.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);

        } else if (action.equals("com.evretec.text.message.sounds.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.evretec.text.message.sounds.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.evretec.text.message.sounds.extra.FROM_URI"),
                    intent.getBooleanExtra("com.evretec.text.message.sounds.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.evretec.text.message.sounds.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.evretec.text.message.sounds.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.evretec.text.message.sounds.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.evretec.text.message.sounds.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Closing the app's task does nothing extra; downloads and saves keep running.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes Android call onRebind instead of onBind when clients bind again after
     * all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

}
