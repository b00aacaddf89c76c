/*
 * A single-value enum; its names are what PodcastPreferences stores and reads back.
 */
package com.norberex.dev.alldj.slowremix.Song;

/** Where the screens take their tracks from; they stream them. */
public enum PlaylistSource {
    STREAM
}
