/*
 * A background IntentService that loads, expands and saves a playlist on its worker thread, one
 * request at a time, and reports each outcome through local broadcasts. Requests arrive as intents
 * with action strings: onHandleIntent dispatches LOAD, EXPAND and SAVE, while CANCEL is acted on
 * in onStartCommand on the main thread so it can flag work that is already running. The last
 * loaded or expanded playlist is kept in a static field, so later EXPAND and SAVE requests in the
 * same process work on it. Status changes go through setStatus, which also writes them to shared
 * preferences, so static helpers such as readStatus can be queried without an instance of the
 * service.
 */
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

public class Audio485113_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below is built from this prefix, so receivers that filter on
     * these broadcasts must use the same strings; getActionPrefix exposes it.
     */
    private final static String ACTION_PREFIX = "com.sampledev.dev.alldj.slowremix.Song.Audio485113.PlaylistManager.";
    /**
     * Names the private shared-preferences file that holds the last status under PREF_STATUS, so
     * the status outlives the service instance.
     */
    private final static String PREF_ID = "com.sampledev.dev.alldj.slowremix.Song.Audio485113.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private final static String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * These keys are used both in incoming requests and in outgoing broadcasts.
     */
    private final static String EXTRA_PREFIX = "com.sampledev.dev.alldj.slowremix.Song.PlaylistManager.extra.";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Default maximum age: 24 hours
    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Holds the loader for the current load or save. It is volatile because onStartCommand and
     * onDestroy set its action to CANCEL on the main thread while onHandleIntent runs it on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the in-memory copy of the last status set; broadcastError and the not-loaded broadcast
     * send its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set when a CANCEL request arrives and checked after loading and before expanding; no method
     * here clears it during the life of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so the playlist survives across requests; each successful load or expand replaces it,
     * and setCurrentPlaylist lets callers replace it directly.
     */
    private static Playlist currentPlaylist;

    /**
     * Puts a max age of 0, and loadPlaylist checks age only when it is above 0, so a playlist
     * loaded through this intent is accepted however old it is. The 24-hour default applies only
     * to LOAD intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio485113_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }



    /**
     * The name passed to the superclass names the worker thread that handles the queued intents
     * one after another.
     */
    public Audio485113_PlaylistManager() {
        super("Audio485113_PlaylistManager");
    }

    /**
     * Opens the file and returns null if loading was cancelled, failed or the file is too old;
     * otherwise it reads the playlist, marks it FRESH and hands it to AudioService. When null
     * comes back, the status tells which case occurred, but a cancelled open leaves LOADING for
     * onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // The time is read before opening, so the time spent opening does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // The age is not checked unless a maximum age is given.
            long millisElapsedSinceSave = now-loader.lastModified;
            // Example: with maxAgeMillis 86400000 and a file saved 25 hours ago, the elapsed time
            // is 90000000, which is above the limit, so the result is STALE. A negative elapsed
            // time, which comes from a modification time in the future, also counts as stale.
            if (maxAgeMillis>0 && (millisElapsedSinceSave<0 || millisElapsedSinceSave>maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so callers can
            // tell an absent playlist from a read failure.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it, then announces BCAST_PLAYLIST_SAVED with
     * the filename. A null playlist, a null or empty filename, or an IOException ends as
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set here as well as by the SAVE action because the EXPAND path calls this
        // method directly; onDestroy reads SAVING so it lets a running save finish instead of
        // cancelling it.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a later CANCEL or onDestroy acts on this writer.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.writePlaylist(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and stores the enum name with commit, which writes synchronously on the
     * calling worker thread, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREF_ID, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BCAST_ERROR with the current status name, which says what failed, and adds the
     * filename and playlist id only when they are not null. Callers therefore set the status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise valueOf maps the stored name
     * back, so renaming or removing a PlaylistStatus constant would make valueOf throw for a name
     * that was stored earlier.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_ID, MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            currentStatus = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPAND is included because the expand path can lead into a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every handler that reports a result uses broadcastManager, so it must be set here before
        // any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning()|| loader.isPending())) {
            loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the max age defaults to 24 hours; an intent from createLoadIntent
            // passes 0, which turns the age check off.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading and overrides the result: a playlist read
            // before CANCEL arrived is dropped and reported as CANCELLED_LOADING.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the one that later EXPAND and SAVE requests use.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            // This is reached when loadPlaylist returned null; EXTRA_STATUS then tells receivers
            // why, such as NOT_FOUND, STALE or ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }
        // EXPAND builds a new playlist from the current one plus four string-array resources named
        // by id extras, then publishes it and may save it.
        if (ACTION_EXPAND.equals(action)) {
            Playlist newPlaylist = null;
            setStatus(PlaylistStatus.EXPANDING);
            Playlist currPlaylist = Audio485113_PlaylistManager.currentPlaylist;
            String playlistId = null;
            // Without a current playlist, as before any load, expansion fails with ERROR_EXPANDING
            // and a null playlist id.
            if (currPlaylist != null) {
                playlistId = currPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // A missing id defaults to 0, and getStringArray throws Resources.NotFoundException
            // for 0, so an EXPAND request must carry all four ids.
            int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int resTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag set to true and a filename that is not empty. A missing
            // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currPlaylist.id);
                return;
            } else if (currPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander takes the current playlist's id and name, and the metadata
                    // fields below are copied into it, so these carry over while the four arrays
                    // are passed to expand.
                    expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(resFiles);
                        String[] titles = resources.getStringArray(resTitles);
                        String[] descriptions = resources.getStringArray(resDescriptions);
                        String[] types = resources.getStringArray(resTypes);
                        expander.description = currPlaylist.description;
                        expander.author = currPlaylist.author;
                        expander.category = currPlaylist.category;
                        expander.language = currPlaylist.language;
                        expander.ownerName = currPlaylist.ownerName;
                        newPlaylist = expander.expand(files, titles, descriptions, types).build();
                    }
                }
            }
            // A cancel from onStartCommand during expansion is seen here through the expander and
            // takes priority over a built playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the optional save
                    // below.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here: cancellation is handled in onStartCommand.
        }
    }



    /**
     * Returns the playlist last set by a load, an expand or setCurrentPlaylist, or null if none
     * has been set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
