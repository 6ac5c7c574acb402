/*
 * Holds one playlist track and its tags, and travels between components as a Parcelable. It also
 * provides the name helpers the player and the cache rely on: getBaseName gives the cache file
 * name of a URL, and isSame matches a track across copies of a playlist.
 */
package com.evretec.text.message.sounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. fileName is the asset name for a packaged sound, and the URL for a
 * remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the track types resource array.
     */
    public enum StreamInfo {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamInfo.ASSET);

    public final String fileName;
    public final String title;
    public final String description;
    public final StreamInfo streamInfo;
    /**
     * These tags are set after construction and may be null. They take part in equals and in the
     * parcel.
     */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String fileName, String title, String description, StreamInfo streamInfo) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.streamInfo = streamInfo;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return streamInfo == StreamInfo.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the audio cache.
     */
    public boolean isCacheable() {
        return streamInfo == StreamInfo.REMOTE_FILE;
    }

    /**
     * A URL can be shared; a packaged sound can not.
     */
    public boolean isShareable() {
        return !isAsset();
    }

    /**
     * The path of a packaged sound in the assets, inside the playlist's folder when it has one.
     */
    public String getAssetPath(String folder) {
        // A null or empty folder gives the bare name. Folder "bells" with "ring.wav" gives
        // "bells/ring.wav".
        return folder != null && folder.length() > 0 ? folder + "/" + fileName : fileName;
    }

    /**
     * True when both name the same file, so that a copy of an item matches the item it was made
     * from.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Only fileName is compared, so items whose titles or tags differ still match. The same
        // reference, including two nulls, always matches.
        return a == b || (a != null && b != null && ObjectUtils.equals(a.fileName, b.fileName));
    }

    /**
     * The last segment of a path or URL. Example: "http://host/sounds/bell.wav?x=1" gives
     * "bell.wav".
     */
    public static String getBaseName(String fileName) {
        String name = fileName;
        // The query is cut off first, so a slash inside it is not taken as a separator:
        // "a/b.mp3?p=x/y" gives "b.mp3". With no slash, lastIndexOf gives -1 and the whole name is
        // kept. A trailing slash gives "".
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equals(fileName, other.fileName)
                && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(description, other.description)
                && streamInfo == other.streamInfo
                && ObjectUtils.equals(artist, other.artist)
                && ObjectUtils.equals(album, other.album)
                && ObjectUtils.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        // The hash uses fileName alone, which stays consistent with equals because equal items
        // share a fileName.
        return fileName == null ? 0 : fileName.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here is the order createFromParcel reads back. The stream type is
        // written as its enum name.
        dest.writeString(fileName);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(streamInfo.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three strings come back in the order
            // they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamInfo.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
