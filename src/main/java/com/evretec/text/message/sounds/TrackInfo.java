/*
 * Holds the numbers and song title from a SHOUTcast status page. A page that parses gives a fresh
 * instance, and every failure gives the one shared EMPTY instance, whose fields keep 0 and an
 * empty title.
 */
package com.evretec.text.message.sounds;

/**
 * The status of a live stream as its SHOUTcast server reports it.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    /**
     * 1 while the stream is on the air, 0 otherwise.
     */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String currentSong = "";

    /**
     * The one instance that stands for no information.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }

    /**
     * Reads a SHOUTcast status page (7.html), whose body is "current listeners, stream status,
     * peak listeners, max listeners, unique listeners, bitrate, song title". A page that does not
     * hold those gives empty().
     */
    static TrackInfo parse(String page) {
        // Tags are stripped first, and the split stops at 7 pieces so that commas in the title
        // stay: "<body>3,1,5,32,2,128,Song, Live</body>" gives the title "Song, Live".
        String[] fields = page.replaceAll("</?[a-zA-Z][^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        info.currentSong = fields[6].trim();
        return info;
    }
}
