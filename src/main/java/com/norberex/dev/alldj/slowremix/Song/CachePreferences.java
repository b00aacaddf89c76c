/*
 * Answers the cache settings with constants, so callers never need to check a stored setting.
 */
package com.norberex.dev.alldj.slowremix.Song;

/**
 * The cache settings. The app has no settings screen, so both are on.
 */
public final class CachePreferences {
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Downloads of queued tracks are started again by the screens. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
