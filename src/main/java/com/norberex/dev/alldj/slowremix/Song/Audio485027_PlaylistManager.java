/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome as a local broadcast. Progress is kept as a PlaylistStatus, written both to a volatile
 * field and to private SharedPreferences, so other components can poll it through getStatus,
 * isLoading, isSaving and isExpanding. A loaded or expanded playlist is held in the static
 * currentPlaylist. Later EXPAND and SAVE requests read it, so EXPAND needs a playlist that was
 * loaded or set first. CANCEL is handled in onStartCommand on the main thread, which sets a flag
 * and cancels the active loader or expander.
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

public class Audio485027_PlaylistManager extends IntentService {
    /**
     * setStatus keeps this field in step with the stored preference. It is written on the worker
     * thread, read by onDestroy on the main thread, and put into broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and read by onHandleIntent on the worker thread.
     * Once set, it stays true for this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Loader and expander of the request in progress, kept so that a cancel or onDestroy on the
     * main thread can stop them. Each new request replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a service instance; IntentService stops itself once its queue is
     * empty. LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio485027_PlaylistManager() {
        super("Audio485027_PlaylistManager");
    }

    /**
     * Shared prefix of every action and broadcast name. It is a static method so the static
     * initializers below can call it.
     */
    public static String getActionPrefix() {
        return "com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager.";
    }
    
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";
    static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a different prefix from the action names. Senders and receivers must use
     * these same constants.
     */
    static final String EXTRA_STATUS = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file that holds the last status under PREFERENCES_KEY_STATUS, so other
     * components can read it through getStatus.
     */
    static final String PREFERENCES_NAME = "com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager";
    static final String PREFERENCES_KEY_STATUS = "STATUS";


    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. It is used only when a LOAD intent has no
     * max-age extra.
     */
    static final long DEFAULT_MAX_AGE = 24L * 60L * 60L * 1000L;


    /**
     * Builds a LOAD request with max age 0, which turns off the staleness check in loadPlaylist,
     * so any existing file is read regardless of age.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio485027_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }


    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it returns the enum whose name
     * setStatus wrote last.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );
        if (prefs != null && prefs.contains(PREFERENCES_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here and also counts as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field and the stored copy. commit returns only after the write, so a receiver
     * that calls getStatus after a later broadcast reads this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts reach only receivers inside this app, and every result below is sent
        // through this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so an ongoing write is not stopped. A
        // running or pending load is cancelled, and so is an expand in any status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, before it is queued, so a cancel
        // reaches a request still running on the worker thread. super still queues the CANCEL
        // intent, and onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.action = Playlist.PlaylistLoader.LoaderAction.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receivers tell the kind of failure from EXTRA_STATUS, which holds the current status name.
     * The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Construct an Intent object to broadcast;
        // set the Intent's action to "ERROR_BROADCAST"
        Intent i = new Intent();
        i.setAction(ERROR_BROADCAST);
        // Puts the category DEFAULT into the Intent
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent to receivers in this app.
        broadcaster.sendBroadcast(i);
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error broadcast.
     * Success ends in SAVED, with PLAYLIST_SAVED_BROADCAST carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Intent was malformed
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The new loader is stored in the field while status is SAVING, so onDestroy leaves it
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Construct an Intent object to broadcast;
                // set the Intent's action to "PLAYLIST_SAVED_BROADCAST"
                Intent i = new Intent();
                i.setAction(PLAYLIST_SAVED_BROADCAST);
                // Puts the category CATEGORY_DEFAULT into the Intent
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns the playlist that was read, or null. The status set here (FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING) tells the caller's broadcast what happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return newPlaylist;
        }
        try {
            // Current time, used to determine the file's age.
            long currentTimeMillis = System.currentTimeMillis();
            // The time is taken before the open, so time spent opening the file does not add to
            // its age.
            loader.open(this, filename);
            // A cancelled open returns null without setting a new status, and the caller detects
            // cancellation from the flags. A failed one ends in ERROR_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return newPlaylist;
            }
            // Check if the file is too old.
            long fileAgeMillisecs = currentTimeMillis - loader.lastModified;
            // A negative age also counts as stale.
            if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 ||
                    fileAgeMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return newPlaylist;
            }
            // AudioService is told of the new playlist before the caller stores it in
            // currentPlaylist and broadcasts.
            newPlaylist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time in arrival order. LOAD,
     * EXPAND and SAVE each set a status first, so isLoading and isSaving reflect the request while
     * it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means DEFAULT_MAX_AGE, but createLoadIntent always sends 0.
            final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE
            );

            if (filename == null || "".equals(filename)) {
                // Intent was malformed
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel takes precedence over the result, even when a playlist was read. An
            // expander cancelled by an earlier EXPAND also counts as a cancel.
            if (cancelled || loader != null && loader.isCancelled() ||
                    expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // On success the playlist becomes currentPlaylist, which later EXPAND and SAVE
            // requests use.
            if (newPlaylist != null) {
                currentPlaylist = newPlaylist;
                if (newPlaylist != null) {
                    // Construct an Intent object to broadcast;
                    // set the Intent's action to "PLAYLIST_LOADED_BROADCAST"
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_LOADED_BROADCAST);
                    // Puts the category CATEGORY_DEFAULT into the Intent
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(i);
                }
            } else {
                // Apart from a malformed intent or a cancel, load failures are sent here, with the
                // status from loadPlaylist (such as STALE or NOT_FOUND) in EXTRA_STATUS.
                Intent i = new Intent();
                i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist from an earlier LOAD or from setCurrentPlaylist.
            // Without one, it ends in ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each array resource id defaults to 0 when missing. getStringArray is called for all
            // four, so callers pass all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a non-empty name. A null filename passes this test,
            // and savePlaylist then ends in ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander starts from the current playlist's id and name and copies its
                    // other metadata before expanding with the four arrays.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.language = playlist.language;
                        expander.ownerName = playlist.ownerName;
                        expandedPlaylist = expander.
                                expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during the expand discards any result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // On success the status becomes EXPANDED, the new playlist replaces currentPlaylist,
            // and the broadcast carries only its id. With saveAfterExpanding, the status then
            // moves on to SAVING, and then to SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist, before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    // Construct an Intent object to broadcast;
                    // set the Intent's action to "PLAYLIST_EXPANDED_BROADCAST"
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    // Puts the category CATEGORY_DEFAULT into the Intent
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(i);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // A null result without a cancel ends in ERROR_EXPANDING, including when
                // getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, and it treats a null currentPlaylist or filename as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
}
