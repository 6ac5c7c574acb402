/*
 * Keeps the audio cache's items in a LinkedHashMap ordered by access. The first entry is always
 * the least recently touched one, and it is evicted, with its cached file, once the size limit is
 * passed. Every cache resolves paths in one shared folder, by the base name of the key. Items can
 * be merged from another map and written to or read from private files in a small binary format.
 * Public methods lock on the map. The status listener is called outside the lock, while the
 * removal listener runs inside it during put.
 */
package com.evretec.text.message.sounds;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by key, the URI of the track. Holds at most the given number of items: adding
 * one more drops the least recently used, deletes its file and tells the removal listener.
 */
public class AudioCacheMap {

    public interface FileRemovalListener {
        void onFileRemoved(String key, String path, boolean removed);
    }

    /**
     * A cache that belongs to no service. Its paths are those of every cache, since all share one
     * directory.
     */
    public static final AudioCacheMap DEFAULT_CACHE =
            new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    /**
     * Both fields are volatile so any thread can swap them. Each use copies the field to a local
     * first, so a listener cleared meanwhile is not called as null.
     */
    public volatile FileRemovalListener removalListener;
    public volatile AudioStatusListener statusListener;
    private final int maxSize;
    /**
     * With accessOrder true, get and put move an entry to the end, so iteration starts at the
     * least recently used item. containsKey does not change the order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, FileRemovalListener removalListener) {
        this.maxSize = size;
        this.removalListener = removalListener;
    }

    /**
     * The app's folder on the shared storage, where downloaded tracks are kept.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * The path of a track's file in the cache: the last segment of its URI. A key's item and its
     * cacheFileName give the same path.
     */
    public String getFilePath(String key) {
        return new File(getDirectory(), fileNameFor(key)).getPath();
    }

    public String getTempPath(String key) {
        return getFilePath(key) + UrlDownloader.TEMP_SUFFIX;
    }

    private static String fileNameFor(String key) {
        String name = AudioItem.getBaseName(key);
        // A key with no last segment, such as one ending in "/", falls back to the hex form of its
        // hashCode.
        return name.length() > 0 ? name : Integer.toHexString(key.hashCode());
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The item for that key, or the empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        // get counts as an access and moves the item to the most recent end. A missing key is not
        // added to the map.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).status;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * The key whose track is that URI, or whose cached file is at that URI's path; "" when none
     * is.
     */
    public synchronized String getKeyForUri(String uri) {
        // An exact key match wins. Otherwise each key's file path is compared with the path of the
        // URI, so a file URI of a cached track returns that track's key.
        if (items.containsKey(uri)) {
            return uri;
        }
        String path = Uri.parse(uri).getPath();
        for (String key : items.keySet()) {
            if (getFilePath(key).equals(path)) {
                return key;
            }
        }
        return "";
    }

    public synchronized void setTempPath(String key, String path) {
        itemFor(key).tempPath = path;
    }

    public synchronized void setFlag(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            itemFor(key).progress = progress;
        }
    }

    public void setProgress(String key, int progress, CacheItem.CacheState status) {
        // Progress is set under the lock, and setStatus then runs outside it, so the status
        // listener never runs while the map is locked.
        synchronized (this) {
            itemFor(key).progress = progress;
        }
        setStatus(key, status);
    }

    /**
     * Tells the status listener when the state changes.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            // The state is compared before it is assigned, so setting the same state twice
            // notifies the listener only once.
            changed = item.status != status;
            item.status = status;
        }
        AudioStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes the other cache's items that this one lacks, and the other's item where only that
     * one has the file.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The other map's entries are copied under its lock, and that lock is released before
            // this map is locked, so the two locks are never held together.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if this map has key k uncached and the other has k cached, the other's
                // item replaces this one. If both are cached, this map's item is kept.
                if (mine == null || (!mine.cached && entry.getValue().cached)) {
                    // The item object itself is stored, so both maps then share it. put may evict
                    // this map's least recently used item.
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes every item, its key, cached flag, state and progress, to that file in the app's
     * private files.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        try (DataOutputStream data = new DataOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            // The format is an int count, then for each item its key (UTF), cached flag, state
            // name (UTF) and progress. tempPath is not written. Items go out in access order,
            // least recent first, and load re-adds them in that same order.
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeBoolean(item.cached);
                data.writeUTF(item.status.name());
                data.writeInt(item.progress);
            }
        }
    }

    /**
     * Adds the items that save wrote to that file. Throws FileNotFoundException when there is no
     * such file.
     */
    public synchronized void load(Context context, String fileName) throws IOException {
        try (DataInputStream data = new DataInputStream(context.openFileInput(fileName))) {
            // Each record goes through itemFor, so existing keys are overwritten and new ones
            // added. A file longer than maxSize evicts items as it loads. A count of zero or less
            // reads nothing, and items read before a failure stay in the map.
            for (int count = data.readInt(); count > 0; count--) {
                CacheItem item = itemFor(data.readUTF());
                item.cached = data.readBoolean();
                try {
                    // An unknown state name is reported as an IOException, so callers handle it
                    // like any unreadable file.
                    item.status = CacheItem.CacheState.valueOf(data.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                item.progress = data.readInt();
            }
        }
    }

    /**
     * Missing items are created here, which is why a setter called with an unknown key adds that
     * key.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(fileNameFor(key));
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        // Each put adds at most one item, so removing a single eldest entry brings the size back
        // to maxSize.
        if (items.size() > maxSize) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            // Only an item marked cached has its file deleted and the listener told. removed is
            // the result File.delete returned.
            if (eldest.getValue().cached) {
                String path = getFilePath(eldest.getKey());
                boolean removed = new File(path).delete();
                FileRemovalListener listener = removalListener;
                if (listener != null) {
                    listener.onFileRemoved(eldest.getKey(), path, removed);
                }
            }
        }
    }
}
