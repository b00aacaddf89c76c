package com.norberex.dev.alldj.slowremix.Song;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Async process for expanding, loading and saving playlists.
 * <p>Actions: <ul>
 *   <li>LOAD to load a saved playlist
 *   <li>SAVE to save the currently loaded playlist
 *   <li>EXPAND to populate a loaded stub playlist
 *   <li>CANCEL to cancel running actions</ul>
 * <p>After loading a playlist, sends a LOCAL_BROADCAST of type
 * <strong>com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.PLAYLIST_LOADED</strong>
 * or
 * <strong>com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</strong>
 * <p>After expanding a playlist, sends a LOCAL_BROADCAST of type
 * <strong>com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.PLAYLIST_EXPANDED</strong>
 * <p>After saving a playlist, sends a LOCAL_BROADCAST of type
 * <strong>com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.PLAYLIST_SAVED</strong>
 * <p>When errors occur, sends a LOCAL_BROADCAST of type
 * <strong>com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.ERROR</strong>
 */
public class Audio485102_PlaylistManager
        extends IntentService {
    /** Action: load a saved playlist. */
    private static final String LOAD     = getPackagePrefix() + "action.LOAD";
    /** Action: populate the loaded stub playlist. */
    private static final String EXPAND   = getPackagePrefix() + "action.EXPAND";
    /** Action: save the loaded playlist. */
    private static final String SAVE     = getPackagePrefix() + "action.SAVE";
    /** Action: cancel running actions. */
    private static final String CANCEL   = getPackagePrefix() + "action.CANCEL";
    /** Extra: name of the playlist file. */
    private static final String FILENAME = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILENAME";
    /** Extra: maximum age of the playlist file when loading, in milliseconds. */
    private static final String MAX_AGE_MILLISECS = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Extra: id of the string array resource containing the track files. */
    private static final String FILES_RES_ID         = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILES_RES_ID";
    /** Extra: id of the string array resource containing the track titles. */
    private static final String TITLES_RES_ID        = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.TITLES_RES_ID";
    /** Extra: id of the string array resource containing the track descriptions. */
    private static final String DESCRIPTIONS_RES_ID  = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Extra: id of the string array resource containing the track types. */
    private static final String TRACK_TYPES_RES_ID   = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Extra: whether to save the playlist after expanding it. */
    private static final String SAVE_AFTER_EXPANDING = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Extra: status name sent with broadcasts. */
    private static final String STATUS = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.STATUS";
    /** Extra: playlist id sent with broadcasts. */
    private static final String PLAYLIST_ID = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.PLAYLIST_ID";

    /** The instance of {@code Playlist} currently in memory. */
    private static Playlist loadedPlaylist;

    /**
     * The status of the current playlist operation, if any.
     * Note, this value will be overwritten whenever an operation is requested.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Current loading or saving process, kept to support cancelling. */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Current expansion. It is kept so that a CANCEL intent and onDestroy can stop it from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing here resets
     * it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its single worker thread.
     */
    public Audio485102_PlaylistManager() {
        super(Audio485102_PlaylistManager.class.getSimpleName());
    }


    /**
     * Creates the Intent that asks the service to load a playlist.
     *
     * @param context the current context
     * @param filename the name of the playlist file
     * @return the Intent to send to the service
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Sends LOAD with MAX_AGE_MILLISECS of 0. That disables the age check in loadPlaylist, so
        // a saved playlist of any age is accepted.
        Intent intent = new Intent(
                LOAD,
                null, context, Audio485102_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist file on the worker thread. Returns null when the load is cancelled, failed,
     * stale, missing or unreadable. After a cancel the status is left as the caller set it, and a
     * failure ends in ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try {
            // The time is taken before loading, so age is measured from the request, not from the
            // end of a slow load.
            long currentTimeMillis = System.currentTimeMillis();
            loader.open(
                    this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // A negative delta means the file time lies in the future, and that also counts as
            // stale. With a limit of 86,400,000 ms, a file 90,000,000 ms old is STALE.
            long deltaTimeMillisecs = currentTimeMillis - loader.lastModified;
            if (maxAgeMillisecs > 0
                    && (deltaTimeMillisecs < 0  || deltaTimeMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // Reached for any file age when maxAgeMillisecs is 0 or less.
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /**
     * Read current process status from persistent storage.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final PlaylistStatus unknownStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = unknownStatus;
        // This preferences name and the "STATUS" key must match setStatus.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                    "STATUS", unknownStatus.name()));
        return status;
    }


    /**
     * @return Prefix of the action and broadcast names, ending with a period.
     */
    public static String getPackagePrefix() {
        // Yields "com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.". Changing it
        // renames every action and broadcast that receivers listen for. The extras use their own
        // literal prefix.
        return Audio485102_PlaylistManager.class.getPackage().getName() + ".Audio485102.PlaylistManager.";
    }

    /** @see #loadedPlaylist */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an ERROR broadcast
     * without writing. Success gives SAVED and a PLAYLIST_SAVED broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in loader so that CANCEL can reach it. onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.writePlaylist(
                        this, filename);
                // The status is set before the broadcast, so a receiver calling readStatus already
                // sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction(getPackagePrefix() + "broadcast" + ".PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Keeps the in-memory status and the persisted copy in step. commit() writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Sends the current status name, so set the status before calling. The filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(getPackagePrefix() + "broadcast" + ".ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }


    /** @see #loadedPlaylist */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this. onCreate runs before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running loader (unless saving) and a running expander.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Intents run here one at a time, in arrival order. CANCEL does its work in onStartCommand and
     * nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // Set before validation, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Without the extra, the limit is 24 h = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS,
                        24L * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result. A playlist that did load is not stored and
                    // is reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getPackagePrefix() + "broadcast" + ".PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored only on success, so a failed load keeps the previous playlist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(FILENAME, filename);
                        loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getPackagePrefix() + "broadcast" + ".PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells why: STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING if the loader failed or was cancelled.
                        notLoadedIntent.putExtra(STATUS, status.name());
                        notLoadedIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Read once, so the whole EXPAND step works on one playlist even if
                // setLoadedPlaylist runs meanwhile.
                Playlist loadedPlaylist = Audio485102_PlaylistManager.loadedPlaylist;
                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                String filename = null;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = loadedPlaylist.id;
                    // All four resource ids are required. 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResID = intent.getIntExtra(
                            FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(
                            TITLES_RES_ID, 0);
                    int descsResID = intent.getIntExtra(
                            DESCRIPTIONS_RES_ID, 0);
                    int typesResID = intent.getIntExtra(
                            TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Copies the id, name, author, description, category and language from the
                            // stub, so the expanded playlist keeps them.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descsResID);
                                String[] trackTypes = resources.getStringArray(typesResID);
                                expander.author = loadedPlaylist.author;
                                expander.description = loadedPlaylist.description;
                                expander.category = loadedPlaylist.category;
                                expander.language = loadedPlaylist.language;
                                expander.ownerName = loadedPlaylist.ownerName;
                                playlist = expander.expand(filenames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                }
                if (loadedPlaylist == null)
                    ;  // Already broadcast error.
                else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getPackagePrefix() + "broadcast" + ".PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The stub is replaced before the broadcast, so receivers calling
                        // getLoadedPlaylist get the expanded playlist.
                        Audio485102_PlaylistManager.loadedPlaylist = playlist;
                        expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving follows the PLAYLIST_EXPANDED broadcast. The status moves from
                    // EXPANDED to SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                // Saves whatever playlist is stored at this moment. If none is stored, the result
                // is ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach a job the worker
     * thread is busy with. CANCEL is still queued, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Set even while saving, unlike onDestroy.
                    loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
                }
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
