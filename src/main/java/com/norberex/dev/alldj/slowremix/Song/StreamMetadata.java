/*
 * An immutable value holding one reading of a stream server's counters plus the current song
 * title. The counters are public final fields and the title is read through its getter. empty()
 * hands out one shared zero instance.
 */
package com.norberex.dev.alldj.slowremix.Song;

/**
 * The status of a live stream's server, as its SHOUTcast status page (7.html) gives it.
 */
public class StreamMetadata {
    /**
     * Since no equals is defined, a new object built with the same zeros is a different object, so
     * only this instance counts as empty.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** The current listeners. */
    public final int currentListeners;
    /** 1 while a source feeds the stream, else 0. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    /** The distinct listeners. */
    public final int totalListeners;
    /** In kbit/s. */
    public final int bitrate;
    /**
     * Stored as given; the constructor does not check it for null.
     */
    private final String songTitle;

    public StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                          int totalListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no status"; callers compare it by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
