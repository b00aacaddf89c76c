/*
 * Applies one finished download to a cache file on a worker thread, then reports the outcome by
 * local broadcast. The map comes from the first of three places that has it: the map
 * AudioCacheService has registered, so code already holding that map sees the change; the saved
 * file; or a new empty map. The track under KEY then gets its file name, downloaded flag and
 * status, and the whole map is written back over the file. Any IOException while reading or
 * writing turns the result into ERROR.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map if there is one, else the file) and saves that file, then broadcasts SAVED or
 * ERROR with the request's extras. Started with startForegroundService, so it goes to the
 * foreground as soon as it is created.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BroadcastPrefix = "com.norberex.dev.alldj.slowremix.Song.AudioCacheUpdater.broadcast.";
    private static final String ExtraPrefix = "com.norberex.dev.alldj.slowremix.Song.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(ExtraPrefix + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(ExtraPrefix + "KEY");
        // The result starts as SAVED. The catch below is the only place that changes it.
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException ex) {
                    // A missing file means nothing is cached yet. An empty map is started, and the
                    // write below creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last name of PATH is kept. For example, a PATH ending in /cache/song.mp3
            // stores "song.mp3" for KEY.
            map.setFilename(key, new File(intent.getStringExtra(ExtraPrefix + "PATH")).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The map is written back even when it is the registered one, so the file always
            // matches the map in memory.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException ex) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BroadcastPrefix + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request (AUDIO_CACHE_FILENAME, KEY, PATH) is copied onto the result,
        // so a receiver can match it to the request it sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
