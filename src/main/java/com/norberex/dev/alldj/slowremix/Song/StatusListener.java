/*
 * A single-method callback, so a lambda can implement it; it gets the entry's key with its new
 * status.
 */
package com.norberex.dev.alldj.slowremix.Song;

/**
 * Told of each change of a cache entry's status.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
