package com.norberex.dev.alldj.slowremix.Song;

/**
 * The type of a screen's listener for the audio cache. The screens only hold it.
 */
public interface CacheStateListener {
}
