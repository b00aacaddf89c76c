/*
 * Declares what a screen can ask of the audio cache: choose a file, start or cancel a download,
 * delete a cached file, and read or update each entry's progress, status, path and in-use flag.
 */
package com.norberex.dev.alldj.slowremix.Song;

/**
 * What a screen asks of the audio cache about its tracks. Keys are the tracks' URLs.
 */
public interface ActivityPlaylistState {
    void selectFile(String filename);

    boolean startDownload(String url);

    void cancelDownload(String url);

    boolean deleteCachedFile(String key);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    CacheItem getItem(String key);

    boolean containsEntry(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    void setInUse(String key, boolean value);
}
