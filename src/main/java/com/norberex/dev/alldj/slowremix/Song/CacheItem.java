/*
 * Holds the mutable cache state of one track (its status, file, progress and saved position) as
 * plain public fields that the cache code updates in place.
 */
package com.norberex.dev.alldj.slowremix.Song;

/**
 * One track's entry in an {@link AudioCacheMap}.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    /** The full path of the cached file, empty until a download is queued. */
    public String filePath = "";
    /** True while the file at filePath holds the downloaded track. */
    public boolean inUse;
    public int progress;
    /** The saved play position in milliseconds. */
    public int position;

    public static CacheItem empty() {
        // Returns a new object on each call, so a caller can change it without touching another
        // entry.
        return new CacheItem();
    }
}
