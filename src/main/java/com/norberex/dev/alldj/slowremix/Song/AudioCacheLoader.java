/*
 * Handles each request on the IntentService worker thread. It opens the named file from the app's
 * private storage, parses it with AudioCacheMap.read and registers the map with AudioCacheService.
 * It then reports the outcome by local broadcast.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BroadcastPrefix = "com.norberex.dev.alldj.slowremix.Song.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME");
        String result;
        // try-with-resources closes the stream on every path. A parse failure comes back from read
        // as an IOException and gives ERROR.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(in));
            result = "LOADED";
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            result = "ERROR";
        }
        // The action is the prefix followed by the result word, e.g. the prefix plus "LOADED".
        Intent broadcast = new Intent(BroadcastPrefix + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which file the result is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
