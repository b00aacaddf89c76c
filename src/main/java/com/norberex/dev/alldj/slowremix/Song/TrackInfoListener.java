/*
 * Implementations must treat a null argument as "nothing readable", not as empty fields.
 */
package com.norberex.dev.alldj.slowremix.Song;

/**
 * Receives the result of a TrackInfoTask or AssetTrackInfoTask on the main thread: the track's
 * tags, or null when they cannot be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
