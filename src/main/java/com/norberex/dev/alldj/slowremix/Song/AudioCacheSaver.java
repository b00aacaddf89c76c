/*
 * Saves one registered cache map to a private file on a worker thread and reports the result by
 * local broadcast. The FILENAME extra chooses both the map, looked up in AudioCacheService, and
 * the file it is written to. A missing map and a failed write both end in ERROR. The broadcast
 * carries the file name back, so a listener waiting on several saves can tell which one finished.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file and broadcasts
 * SAVED or ERROR with FILENAME. Started with startForegroundService, so it goes to the foreground
 * as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BroadcastPrefix = "com.norberex.dev.alldj.slowremix.Song.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled. A service started with startForegroundService must
        // call startForeground soon after it starts, or the system stops it.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result starts as ERROR. Only a write that completes turns it into SAVED, so an
        // unregistered map needs no separate branch.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces the file's old contents. Try-with-resources closes the stream
            // even when write throws.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BroadcastPrefix + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
