/*
 * Keeps one CacheItem per track URL and creates entries only when writing. Setters go through
 * obtain, while getItem returns CacheItem.empty() for an unknown key without adding it. write and
 * read convert the whole map to and from a single UTF-8 JSON object, with status, filePath, inUse,
 * progress and position for each entry. File paths are built from the static cacheDirectory at the
 * time setFilename runs.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: track URL to {@link CacheItem}. Saved as one JSON object keyed by URL.
 * The saver and loader use it on their own threads, hence the concurrent map.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A single shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Where downloads go. AudioCacheService sets it when it is created. */
    static String cacheDirectory = "";

    /**
     * The values are mutable CacheItems, and getItem hands out the stored object itself.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * An unknown key gets a fresh CacheItem, so each setter creates the entry it writes to.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean containsKey(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() and is not added, so containsKey stays false for
        // it.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The status listener hears only real changes.
     */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // Setting the status an entry already has does not notify the listener.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        // This writes the inUse flag, which hasFile reads back.
        obtain(key).inUse = downloaded;
    }

    public boolean hasFile(String key) {
        // An unknown key reads the empty item's flag and is not added.
        return getItem(key).inUse;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * The URL's file name behind its hash, so two tracks of the same name do not share a file.
     */
    public String createFilename(String url) {
        // Example: a URL whose hashCode is 255 and whose guessed name is song.mp3 gives
        // "ff_song.mp3". A negative hash gives eight hex digits.
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    public void setFilename(String url, String filename) {
        // Stores the full path under the current cacheDirectory and creates the entry if it is
        // missing.
        obtain(url).filePath = new File(getCacheDirectory(), filename).getPath();
    }

    /**
     * Copies the other map's entries into this one; the other's win.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The items are shared, not copied: after the merge, both maps hold the same CacheItem
        // objects for the other map's keys.
        items.putAll(other.items);
    }

    void write(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Iterating the concurrent map while other threads write gives a weakly consistent
            // view and does not throw.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("filePath", item.filePath).put("inUse", item.inUse)
                        .put("progress", item.progress).put("position", item.position));
            }
        } catch (JSONException ex) {
            // JSON errors are rethrown as IOException, so callers handle a single exception type.
            throw new IOException(ex);
        }
        // The caller owns the stream; it is neither flushed nor closed here.
        out.write(json.toString().getBytes("UTF-8"));
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole stream is read into memory first, because JSONObject parses the complete text.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        // The loaded map starts with no delete listener and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject itemJson = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown status name, which is
                // caught below along with malformed JSON.
                item.status = CacheItem.Status.valueOf(itemJson.getString("status"));
                item.filePath = itemJson.getString("filePath");
                item.inUse = itemJson.getBoolean("inUse");
                item.progress = itemJson.getInt("progress");
                item.position = itemJson.getInt("position");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
        return map;
    }
}
