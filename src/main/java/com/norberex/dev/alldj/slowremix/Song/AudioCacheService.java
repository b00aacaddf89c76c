/*
 * Keeps the audio cache for the current playlist file in memory as an AudioCacheMap, switches
 * between such maps when another file is selected, and drives separate loader, saver, updater and
 * file downloader services through intents. Their replies come back as local broadcasts to four
 * inner receivers registered in onCreate, which update the map, relay results to the UI as
 * AudioCache broadcasts, and chain follow-up work such as a load after a save. A static registry
 * keyed by filename holds the maps: the saver receives its map through it, and after a load
 * finishes the map is read back from it by name. Change and save timestamps decide whether the map
 * still needs saving. A count of active downloads keeps the service in the foreground; when it
 * drops to zero the cache is saved and the foreground notification removed.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each ActivityPlaylistState query or update is passed to the current cacheMap, with a fallback
 * value once onDestroy has set the map to null.
 */
public class AudioCacheService extends Service implements ActivityPlaylistState {
    /**
     * Static, so all service instances share it; it is created on the first registration, and
     * because ConcurrentHashMap rejects null keys and values, null or empty names are ignored and
     * a null map means removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The map for currentFile; switchToCache and a merge load replace it, and onDestroy sets it to
     * null, which is why every delegating method checks it first.
     */
    AudioCacheMap cacheMap;
    /**
     * Name of the load in flight, so a second request for the same file does not start another
     * loader; reset to "" when the load is loaded, cancelled, not found or fails.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private String currentFile = "";
    /**
     * A file to load once the running save ends: each saver reply starts it when non-empty, and
     * startLoader and a finished load clear it so it is not loaded twice.
     */
    private String nextFile = "";
    /**
     * Name of the save in flight; startSaver skips a second save of the same file until a saver
     * reply clears it.
     */
    private String savingFile;
    /**
     * Set on every status change and after each load or merge; hasChanges compares it with
     * savedTimestamp.
     */
    private long changeTimestamp;
    /**
     * Only set from savingTimestamp when a SAVED reply matches savingFile, never from the time the
     * reply arrives.
     */
    private long savedTimestamp;
    /** When the running save started: changes after it may be missing from the file. */
    private long savingTimestamp;
    private StatusListener statusListener;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads seen starting; set back to null when the last key is removed, so isPending
     * must treat null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per request in download; each finish, cancel or error for an own or pending
     * key decrements it, and on reaching zero or below it is clamped to 0, the cache is saved and
     * the foreground state ends.
     */
    private int activeDownloads;

    /**
     * Null or empty names are ignored; a null map removes the entry instead of storing it, since
     * the concurrent map cannot hold null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null both for an unknown name and before the first registration has created the
     * registry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Writes the current map under currentFile only when a change is newer than the last finished
     * save.
     */
    private void saveCurrentCache() {
        if (hasChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Stores a "notfound_" flag in private preferences so mergeCache will not ask the loader for
     * this file again; apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename before sending the intent, so the map is already in the
     * registry under that name when the saver starts; a repeat request for the file being saved is
     * dropped.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME", filename);
            savingFile = filename;
            // Recorded at the start, so a finished save only covers changes made before this
            // moment.
            savingTimestamp = System.currentTimeMillis();
            // ContextCompat starts it as a foreground service on Android 8 and later, and with
            // startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Turns the map's delete results into a DELETED broadcast, or an ERROR broadcast naming the
     * path when deletion failed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleteResult (String key, final String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * With no map registered for the file, an empty one becomes current at once and a load is
     * started; when the loader reports LOADED for the current file, the receiver calls this again
     * with load true, and the map then registered under the name becomes current, taking the
     * entries of the map used until then through mergeFrom.
     */
    private void switchToCache(String filename, boolean load) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // Listeners are reattached because a registered map may have been detached by
            // onDestroy or may never have had them set.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusChangeListener;
            // With load false, as when selectFile switches away from a saved file, the old entries
            // are not carried into the new cache.
            if (load && cacheMap != null && newCache != cacheMap) {
                // carry over the entries of the previous cache
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set in both branches, so the loader receiver can match the later LOADED reply against
        // it.
        currentFile = filename;
    }

    /**
     * Worked example: a change at 1000 ms and a save started at 1500 ms give savedTimestamp 1500
     * once it finishes, which is greater than changeTimestamp 1000, so there are no changes. Any
     * later status change at 1600, even one while that save still runs, makes it true again.
     */
    private boolean hasChanges() {
        return changeTimestamp > savedTimestamp;
    }

    /**
     * Marks the map as changed, broadcasts STATUS_CHANGE with the status enum name and the item
     * key, then forwards to statusListener when one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {

        @Override
        public void onStatusChanged (String key, CacheItem.Status status) {
            changeTimestamp = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.STATUS", status.name());
            intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }

    };

    /**
     * Built once and reused, so progress updates only change the text and progress bar; the
     * "audio_cache" channel id matches the channel onCreate makes on Android 8 and later, and
     * setOnlyAlertOnce keeps repeated notify calls silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveCurrentCache, saves without checking hasChanges, and registers the current map
     * under the given name, which may differ from currentFile.
     */
    private void saveCacheFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Set in onCreate; every broadcast helper and receiver registration depends on it, so none may
     * run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The set is created on first use; ArraySet ignores a key that is already present, so the
     * DOWNLOADING reply after download tracks nothing twice.
     */
    private void trackPending (String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * An ERROR broadcast with an empty file and no message, used when a load, save or download
     * fails without a text to show.
     */
    final void broadcastEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the item key and a message, unlike broadcastEmptyError.
     */
    final void broadcastErrorFor(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as DOWNLOADED, so listeners can read both the same
     * way.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI", key);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI", key);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for normal loads and for merge loads; in the merge case the filename is the merged
     * file, not currentFile.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A request for the file already loading is dropped; clearing nextFile when it is this file
     * stops a saver reply from starting the same load again.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE; the filename must not be
     * null, and files marked not found or equal to currentFile are skipped, so for example a
     * second call after a FILE_NOT_FOUND reply sends nothing.
     */
    public void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME", filename);
                intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public IBinder onBind (Intent intent) {
        // Clients get a binder wrapping this service and call the ActivityPlaylistState methods on
        // it directly.
        return new AudioServiceBinder<>(this);
    }

    /**
     * The broadcast manager is set first because each receiver below registers with it, and the
     * static cache directory is set before any map builds file paths.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8 and later need the channel before startForeground can use the "audio_cache"
        // builder; low importance with lights, vibration and badge off keeps download progress
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration (false);
            notificationManager.createNotificationChannel (channel);
        }
        // The EMPTY placeholder is replaced by a new map tied to deleteListener, so status changes
        // during this service's life reach statusChangeListener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;
        // Each receiver is registered only when its field is null, so a receiver is never
        // registered twice; onDestroy nulls the fields again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norberex.dev.alldj.slowremix.Song.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norberex.dev.alldj.slowremix.Song.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared with the registration, so no save from an earlier instance blocks
                // startSaver for the same name.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norberex.dev.alldj.slowremix.Song.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norberex.dev.alldj.slowremix.Song.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so this instance no longer handles that
        // save's reply and savedTimestamp is not updated by it.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveCurrentCache, so a still running save of currentFile cannot make
            // startSaver drop the final save.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        // A map may stay in the static registry, so its listeners are cut to keep it from calling
        // back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again instead of
        // onBind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.norberex.dev.alldj.slowremix.Song.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.norberex.dev.alldj.slowremix.Song.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile, so a bare SAVE_CACHE saves
            // the file in use.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // ONLY_IF_CHANGED false saves every time; true saves only when hasChanges holds, for
            // example not right after a finished save with no later status change.
            if (!intent.getBooleanExtra("com.norberex.dev.alldj.slowremix.Song.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.norberex.dev.alldj.slowremix.Song.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.norberex.dev.alldj.slowremix.Song.AudioCache.action.SET_ITEM")) {
            // ignored
        } else if (action.equals("com.norberex.dev.alldj.slowremix.Song.AudioCache.action.DOWNLOAD")) {
            // Extras are passed through unchanged; a missing FROM_URI makes download return false
            // without starting anything.
            download(intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI"), intent.getBooleanExtra("com.norberex.dev.alldj.slowremix.Song.extra.OVERWRITE", false), intent.getBooleanExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY", false), intent.getParcelableExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.norberex.dev.alldj.slowremix.Song.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Handles AudioCacheLoader replies of two kinds: normal loads, acted on only for currentFile
     * or the tracked loadingFile, and merge loads flagged MERGE_AND_DELETE, which fold another
     * cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norberex.dev.alldj.slowremix.Song.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.norberex.dev.alldj.slowremix.Song.extra.MERGE_AND_DELETE", false)) {
                        // A merge reply for the current file itself is ignored, since merging a
                        // file into itself would only delete it.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // merge newly loaded cache with currently loaded cache
                            AudioCacheMap mergeCache = getCacheMap(filename);
                            if (mergeCache != null) {
                                // use newly loaded cache
                                if (mergeCache != null) {
                                    mergeCache.deleteListener = deleteListener;
                                    mergeCache.statusListener = statusChangeListener;
                                    // The loaded map takes the current entries and then becomes
                                    // current, still registered under currentFile, so the merged
                                    // file's data now lives in the current cache.
                                    if (mergeCache != cacheMap && cacheMap != null) {
                                        mergeCache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = mergeCache;
                                    registerCacheMap(currentFile, cacheMap);
                                }
                                // delete newly loaded cache file
                                File cacheFile = getFileStreamPath(filename);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.ResultCallback() {

                                        @Override
                                        public void onResult(boolean result) {
                                            // nothing to do once the merged cache file is gone
                                        }

                                    }).execute(cacheFilePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Marks the merged cache as changed so the next saveCurrentCache
                                // writes it under currentFile.
                                changeTimestamp = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // put newly loaded cache into currently loaded cache
                        switchToCache(filename, true);
                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }
                        // Stamping a change here means hasChanges is true after every completed
                        // load, so the next saveCurrentCache writes the merged result.
                        changeTimestamp = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.norberex.dev.alldj.slowremix.Song.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME");
                // Only the tracked load is reported, so a late cancel of an earlier load does not
                // reset the current one.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.norberex.dev.alldj.slowremix.Song.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME");
                // A missing merge file is recorded so mergeCache skips it later; a missing normal
                // file produces an empty error for the load in progress.
                if (intent.getBooleanExtra("com.norberex.dev.alldj.slowremix.Song.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastEmptyError();
                    loadingFile = "";
                }
            } else if ("com.norberex.dev.alldj.slowremix.Song.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME");
                // Merge errors are dropped without marking the file, so a later mergeCache call
                // can try the same file again.
                if (!intent.getBooleanExtra("com.norberex.dev.alldj.slowremix.Song.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFile)) {
                    broadcastEmptyError();
                    loadingFile = "";
                }
            }
        }

    }

    /**
     * Each of the three outcomes clears savingFile and then starts any queued nextFile load, so a
     * load waiting behind a save runs whether the save succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norberex.dev.alldj.slowremix.Song.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME");
                // Replies for a file other than savingFile are ignored, leaving the tracked save
                // running.
                if (filename != null && filename.equals(savingFile)) {
                    // notify UI
                    savedTimestamp = savingTimestamp;
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saveIntent);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.norberex.dev.alldj.slowremix.Song.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.norberex.dev.alldj.slowremix.Song.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FILENAME");
                // A failed save leaves savedTimestamp as it was, so hasChanges stays true and a
                // later save retries.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastEmptyError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater replies for downloads that were not started for the current cache;
     * only keys still pending here change the active download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norberex.dev.alldj.slowremix.Song.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.PATH");
                    if (intent.getBooleanExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            // A cancelled autoplay PendingIntent is skipped and the download
                            // result is still broadcast.
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e1) {
                            }
                        }
                    }
                    if (isPending (key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Pre-decrement then clamp: with 1 active it reaches 0 and ends the
                        // foreground state; a stray reply at 0 gives -1 and is reset to 0.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.norberex.dev.alldj.slowremix.Song.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending (key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.norberex.dev.alldj.slowremix.Song.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending (key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles FileDownloader replies; a reply is acted on when it was started for currentFile, or
     * when it comes from another cache file but the current map also holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUDIO_CACHE_FILENAME");
            // true when the download was not started for the currently loaded cache
            boolean autonomous = audioCacheFilename == null || !audioCacheFilename.equals(currentFile);
            if ("com.norberex.dev.alldj.slowremix.Song.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI");
                // Status DOWNLOADING also fires statusChangeListener, so the change is stamped and
                // broadcast before the AudioCache DOWNLOADING broadcast.
                if (key != null && key.length() > 0 && (!autonomous || cacheMap.containsKey(key))) {
                    String path = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    trackPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.norberex.dev.alldj.slowremix.Song.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (!autonomous || cacheMap.containsKey(key)) {
                        String path = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e1) {
                                }
                            }
                        }
                        // Worked out before the key leaves pendingDownloads, because isPending
                        // would be false afterwards.
                        boolean decrement = !autonomous || isPending(key);
                        // Removing the key here means a later AudioCacheUpdater SAVED reply for it
                        // only rebroadcasts and does not decrement the count again.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Independent of the branch above: a finished download for another cache file
                    // is passed to AudioCacheUpdater with SET_DOWNLOADED, carrying the original
                    // extras plus file, key and path, and its replies reach
                    // AudioCacheUpdaterReceiver.
                    if (autonomous) {
                        String path = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.TO_PATH");
                        // All three values must be non-empty; otherwise the other cache file is
                        // not told about the download.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent serviceIntent = new Intent("com.norberex.dev.alldj.slowremix.Song.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            serviceIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.KEY", key);
                            serviceIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            // Only updates the download notification; the map and pendingDownloads are left
            // unchanged.
            if ("com.norberex.dev.alldj.slowremix.Song.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI");
                if (key != null && key.length() > 0 && (!autonomous || cacheMap.containsKey(key))) {
                    long progress = intent.getLongExtra("com.norberex.dev.alldj.slowremix.Song.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.norberex.dev.alldj.slowremix.Song.extra.TOTAL_BYTES", 0);
                    // notify UI
                    String filename = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.TO_PATH");
                    if (filename != null) {
                        // Keeps only the last path part for display, trying '/' before '\\'; for
                        // example "cache/x/song.mp3" shows as "song.mp3", and a path without
                        // either separator is shown whole.
                        int p = filename.lastIndexOf('/');
                        if (p < 0) {
                            p = filename.lastIndexOf('\\');
                        }
                        if (p >= 0) {
                            filename = filename.substring(p + 1);
                        }
                    } else {
                        filename = "";
                    }
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)total, (int)progress, false).build();
                    // Uses the same id as startForeground in download, so progress replaces the
                    // text of the foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.norberex.dev.alldj.slowremix.Song.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (!autonomous || cacheMap.containsKey(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        // Own downloads always count down; downloads from another cache file count
                        // down only if they were seen as pending here.
                        if (!autonomous || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.norberex.dev.alldj.slowremix.Song.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (!autonomous || cacheMap.containsKey(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        // A message, when present, goes out as an ERROR broadcast without a file
                        // extra; otherwise the empty error is sent.
                        String error = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.ERROR_MESSAGE");
                        if (error != null && !error.isEmpty()) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.ERROR_MESSAGE", error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastEmptyError();
                        }
                        if (!autonomous || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved (rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory ();
    }

    @Override
    public void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchToCache(filename, true);
                    return;
                } else {
                    // keep the current cache registered and save it before switching
                    registerCacheMap(currentFile, cacheMap);
                    saveCacheFile(currentFile);
                }
            }
            switchToCache(filename, false);
        }
    }

    @Override
    public boolean startDownload(String url) {
        return download (url, false, false, null);
    }

    @Override
    public void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.norberex.dev.alldj.slowremix.Song.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI", url);
                cancelIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public boolean deleteCachedFile(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (CachePreferences.isCachingEnabled()) {
                if (cacheMap.hasFile(key)) {
                    final String path = cacheMap.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.ResultCallback() {

                                @Override
                                public void onResult (boolean result) {
                                    // notify UI
                                    if (result) {
                                        // The entry is reset only after the file is gone, so a
                                        // failed delete leaves it marked as downloaded.
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        // notify UI
                                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }

                            }).execute(path);
                            return true;
                        } else {
                            // A file missing on disk only needs its entry reset; no delete task
                            // and no broadcast are needed.
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean containsEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.containsKey(key);
        }
        return false;
    }

    @Override
    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.hasFile(key);
        }
        return false;
    }

    @Override
    public String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public void setInUse(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, value);
        }
    }

    /**
     * Saves a play position for the track; the screens reset it with 0.
     */
    public void setPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(key, position);
        }
    }

    /**
     * Null-safe for both the set and the key, since the set is null whenever no download is
     * pending.
     */
    final boolean isPending (String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Returns true when the URL is already pending, when a cached file still exists on disk, or
     * when a new request was sent; it returns false when there is no map, the URL is null or
     * empty, or caching is disabled.
     */
    public boolean download (String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending (url)) {
            return true;
        }
        if (cacheMap != null && url != null && url.length() > 0) {
            // An entry whose file is gone from disk falls through and is downloaded again;
            // overwrite true always downloads.
            if (!overwrite && cacheMap.hasFile(url)) {
                String filePath = cacheMap.getFilePath(url);
                if (new File (filePath).exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    Intent alreadyInCache = new Intent ();
                    alreadyInCache.setAction ("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCache.addCategory (Intent.CATEGORY_DEFAULT);
                    alreadyInCache.putExtra ("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI", url);
                    alreadyInCache.putExtra ("com.norberex.dev.alldj.slowremix.Song.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast (alreadyInCache);
                    return true;
                }
            }
            if (CachePreferences.isCachingEnabled()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Counted before startForeground, so the matching decrement on finish, cancel or
                // error is what ends the foreground state.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                // The cache directory is created before the path is handed to the downloader; the
                // filename is set on the entry first so getFilePath below returns the new path.
                new File(cacheMap.getCacheDirectory()).mkdirs();
                String filename = cacheMap.createFilename(url);
                cacheMap.setFilename(url, filename);
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI", url);
                serviceIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TO_PATH", cacheMap.getFilePath (url));
                serviceIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY", autoPlay);
                // Tags the request with the file in use now, so replies arriving after a switch
                // are treated as autonomous.
                serviceIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUDIO_CACHE_FILENAME", currentFile);
                serviceIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    serviceIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                serviceIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("com.norberex.dev.alldj.slowremix.Song.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(serviceIntent);
                // Tracked after the service start, so a repeat call for the same URL returns true
                // at the top without sending a second request.
                trackPending (url);
                return true;
            }
        }
        return false;
    }

}
