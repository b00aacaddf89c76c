/*
 * Shows a playlist of tracks as a scrolling list with play controls, and drives a bound audio
 * playback service and a bound audio cache service. The playlist is built straight from resource
 * arrays, or, when it needs expansion, requested from Audio485102_PlaylistManager, which loads,
 * expands and saves it and answers through local broadcasts. Receivers registered in onStart and
 * removed in onStop copy player state, position and titles onto the controls, swap in playlists
 * from the manager, and start a background task that reconciles cache entries with the rows.
 * Shuffle and repeat choices are kept in shared preferences and pushed to both the local and the
 * service playlist. Row context menus set a track as a sound, share it, show track info, control
 * playback and manage cached downloads, and permission requests resume through the result
 * callbacks.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the click listener for the control buttons and the selection and
 * context-menu listener for PlaylistAdapter rows, so all three input paths end in methods of this
 * class.
 */
public class Audio485102 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemSelectedListener, PlaylistAdapter.ContextMenuListener {
    //
    // Local types
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the player service's local broadcasts. The playlist check comes first, so
         * broadcasts about a list other than the one this screen shows never touch these controls.
         */
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.norberex.dev.alldj.slowremix.Song.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.STATE");
                intent.getIntExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYER_TYPE", 0);
                // valueOf() throws if the STATE extra is missing or is not a State name,
                // so senders must always include it.
                AudioService.State state = AudioService.State.valueOf(sState);
                // Preparing and Stopped both reset the seek bar and the elapsed time to 0:00.
                // Playing reloads everything through refreshControls, and Paused only swaps the
                // buttons and starts the elapsed-time blink.
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets the seekBar field to null, so it is looked up again here
                        // before the reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it does not already show the no-track
                        // string, so the "no track" text that refreshControls sets is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // refreshControls sets the seek bar maximum and the total time, and it
                        // also schedules progressUpdater while the service is playing.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The blink runs until a later Preparing, Stopped or Playing broadcast, or
                        // refreshControls on an idle list, calls stopBlink.
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change rebinds all rows, so the adapter can redraw each row against
                // the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.norberex.dev.alldj.slowremix.Song.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // refreshControls sets the seek bar maximum from the service's getDuration, so
                    // this position extra is used in the same units without conversion.
                    int seekPosition = intent.getIntExtra("com.norberex.dev.alldj.slowremix.Song.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.norberex.dev.alldj.slowremix.Song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track string. Non-empty text is replaced by
                // an empty title when the service is stopped and the title is not already the
                // no-track string, which matches the Stopped branch above. For example, a stopped
                // service sending a track name while the title is blank leaves the title blank.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if ((audioService != null) && audioService.getState() == AudioService.State.Stopped && (statusText != null) && (! statusText.equals(getString(R.string.no_track))))
                    text = "";
                setTrackTitle(text);
            } else if ("com.norberex.dev.alldj.slowremix.Song.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title as it is.
                String text = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions. Both branches
     * are empty, so setting a sound changes nothing on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update.
            } else if ("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update.
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED take the playlist that the manager
     * stored in its static slot, NOT_LOADED starts an expansion, and ERROR hides the refresh
     * indicator after a failed or cancelled expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is swapped, because isSameAs() must compare the
                // service's playlist with the playlist this screen showed until now. After the
                // swap it would compare against the new one. A null service playlist also counts
                // as replaceable.
                boolean serviceToReplace = false;
                if ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    serviceToReplace = true;

                // Restore user playlist settings that haven't been saved yet.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // The modes come from preferences, not from the loaded playlist, so the user's
                // latest shuffle and repeat choice overrides whatever the stored playlist holds.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Swap in the new playlist
                Playlist newPlaylist = Audio485102_PlaylistManager.getLoadedPlaylist();
                // A null playlist from the manager leaves the current list, the adapter and the
                // service as they were.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist copies the service's current track and player state onto the
                    // new list, then hands the new list to the service when it is the same
                    // playlist.
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Update user playlist settings
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Only the LOADED branch saves. The expansion request sent by expandPlaylist
                    // already asks the manager to save after expanding.
                    savePlaylist();

                    // The flag was computed against the playlist shown before the swap. Every
                    // setPlaylist call in this class is followed by startIndex = 0.
                    if (serviceToReplace) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    // refreshControls never starts the blink, so it is restarted here when the
                    // service is paused on this list.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                        startBlink();
                }
            } else if ("com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, the list is rebuilt from the resource
                // arrays, and the manager answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the LOADED branch: the replace test runs against the old playlist
                // before the swap.
                boolean serviceToReplace = false;
                if ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    serviceToReplace = true;

                // Restore user playlist settings that haven't been saved yet.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Swap in the new playlist
                Playlist newPlaylist = Audio485102_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Update user playlist settings
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (serviceToReplace) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh indicator is hidden even when no playlist came back. ERROR_EXPANDING
                // and CANCELLED_EXPANDING hide it too, so it never stays on after an expansion ends.
                hideRefreshAction();
            } else if ("com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here...
            } else if ("com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus name. A missing extra is ignored, but
                // valueOf throws on a name that is not a PlaylistStatus.
                String sStatus = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        // Only the two expansion outcomes hide the refresh indicator. Saving and
                        // loading errors change nothing on screen.
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the cache service's status-change, loaded, downloaded and deleted broadcasts.
     * Each of them asks for a new sync, and startCacheTask drops the request while a sync is still
     * running.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            // A cache entry changed: reconcile the rows' statuses again.
            startCacheTask();
        }
    }

    /**
     * Reconciles cache entries with the rows on a background thread. It reads the playlist and
     * both services through the activity field, updates entries through the cache service's
     * setters, and returns whether anything changed. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * startCacheTask sets this field before execute. doInBackground dereferences it, so a task
         * must never run without it.
         */
        Audio485102 activity;

        @Override // AsyncTask
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both preferences are read once per run, so a change made during a run takes
                // effect on the next sync.
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, the empty item stands in for its
                    // current track. Every test below that uses currentMatch also requires
                    // serviceMatch.
                    boolean serviceMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = (serviceMatch) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // isCancelled is checked before each row, so cancel(true) from onStop ends the
                    // loop between rows.
                    for (int index = 0; (index < itemCount) && (! isCancelled()); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentMatch = audioItem.isSameTrack(serviceItem);

                            // Only rows that have a cache entry get the file checks. Rows without
                            // an entry can still get the player-state status below.
                            if (activity.audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An in-use entry is dropped when caching is off or its file is
                                // gone. A DOWNLOADED entry not yet in use is either put to use or
                                // reset. For example, with caching disabled a DOWNLOADED entry
                                // becomes NONE and dataChanged turns true.
                                if (cacheItem.inUse) {
                                    // Stop using cached files that are no longer available.
                                    if (! (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setInUse(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Use downloaded files that are still available,
                                    // otherwise reset their status.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setInUse(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.Status cacheStatus = cacheItem.status;
                                // Queued rows start downloading only with auto download on, and
                                // only for downloadable tracks that are not live. Otherwise a
                                // PLAYING or STREAMING row that is not the service's current track
                                // on this list is set back to STOPPED.
                                if ((autoDownload) && (cacheStatus == CacheItem.Status.QUEUED)) {
                                    if (audioItem.isDownloadable() && ! audioItem.source.isLive())
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                } else if (((cacheStatus == CacheItem.Status.PLAYING) || (cacheStatus == CacheItem.Status.STREAMING)) && ((! serviceMatch) || (! currentMatch))) {
                                    // Reset playing or streaming entries that aren't the current track.
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The current row of the service's list takes STREAMING, PLAYING or
                            // PAUSED from the player. A stopped player leaves the row's status as
                            // it is.
                            if ((serviceMatch) && (currentMatch)) {
                                // Mirror the player state on the current track.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player only the file availability rules run, and no playback
                    // status is touched.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; (index < itemCount) && (! isCancelled()); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.inUse) {
                                    // Stop using cached files that are no longer available.
                                    if (! (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setInUse(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Use downloaded files that are still available,
                                    // otherwise reset their status.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
                                        activity.audioCacheService.setInUse(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(dataChanged);
        }

        @Override // AsyncTask
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. The rows are rebound only when this run changed an entry and
            // the task was not cancelled.
            Boolean dataChanged = (Boolean) result;
            if ((! isCancelled()) && (dataChanged) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Cancellation simply drops the result, and the next startCacheTask creates a new task.
         */
        @Override // AsyncTask
        protected final void onCancelled() {
        }
    }

    //
    // Local (static) variables
    //

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog. Opening the progress dialog starts the lookup in onPrepareDialog,
     * and the info dialog shows the trackInfo fields that the lookup filled in.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Group IDs select the action in onContextItemSelected. The menu item ID carries the playlist
     * position (see onCreateContextMenu).
     */
    private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXTMENU_GROUP_ALARM = 3;
    private static final int CONTEXTMENU_GROUP_SHARE = 4;
    /**
     * The playback and cache actions use literal group ids 11 to 19 in onCreateContextMenu and
     * onContextItemSelected, so they must stay apart from these five values.
     */
    private static final int CONTEXTMENU_GROUP_INFO = 6;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance shares one checker. isParentReachable passes it this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //
    // Local (instance) variables
    //

    // Layout references
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up once in onCreate. Both share paths use it for the fallback text when nothing
     * better can be described.
     */
    int defaultTitleId = -1;
    private PlaylistSource playlistSource = PlaylistSource.STREAM;
    /**
     * A single reused toast, so a quick series of mode changes replaces the shown message instead
     * of queueing toasts.
     */
    private Toast toast = null;

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance, and the playlist receiver may swap it.
     */
    private Playlist playlist;
    /**
     * Mirrors the title text even while the title view is missing. It is saved across recreation
     * and compared against the no-track string to decide when a title may be overwritten.
     */
    private String statusText;
    /**
     * True when the resource tracks need expansion through the manager. It picks the loading path
     * in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item in the menu, and progressPending records a show request made
     * before that item existed.
     */
    private boolean needRefresh;
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    private boolean shareActionEnabled = true;
    /**
     * autoPlayTrack is a row index from the start intent, and -1 means none. Whichever autoplay
     * path runs clears both fields so playback starts at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * playerBound is set on connection. playerBinding is set whenever bindService is called, and
     * onStop unbinds based on it.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private boolean cacheBound;
    private int displayRotation = -1;
    private boolean retainingConfig;
    /**
     * Toggled on each blink tick to switch the elapsed time between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Null until the player connects and again after onDestroy. Most uses check it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ActivityPlaylistState cacheConnectionBinding;

    /**
     * View references found lazily by the setters. onStop clears titleView and seekBar so they are
     * looked up again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Track info dialog state. It is written to the saved instance state and read back in
     * onCreate, so the dialog and its scroll position survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    volatile String lastPageHtml;
    private View trackInfoView;
    /**
     * pendingItem is the row whose info is being fetched, and pendingTask is the lookup that the
     * progress dialog's cancel and onDestroy can cancel.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;

    /**
     * Each receiver is non-null exactly while registered. onStart registers only null ones and
     * onStop unregisters and clears them.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Connection to the player service. It copies the service's state into the controls, settles
     * which playlist object both sides use, and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override // ServiceConnection
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from a reference held by the binder. Later steps check it for
            // null before using it.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
            playerBound = true;

            // Controls are refreshed before the playlist is settled, so they show whatever the
            // service is doing right away.
            refreshControls();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                startBlink();

            if (playlist != null && audioService != null) {
                // Restore the playlist used by the service,
                // if it has an available playlist of the same type.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this playlist, the screen adopts the
                    // service's instance and passes it to the adapter. Both then share one object,
                    // with its current index and player state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // Auto start on the service is switched off whenever this screen hands it a
                        // playlist or starts playback.
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // If the service has no playlist, or an empty one, it gets this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Autoplay runs only after the playlist is in place on the service. An explicit
                // track index from the start intent wins over the pending flag, and both are
                // cleared so it fires once. As on refresh, it never interrupts a track that is
                // playing: it starts only when the player is stopped, or paused on another list.
                boolean mayPlay = (audioService.isStopped())
                        || ((audioService.isPaused()) && (! playlist.isSameAs(audioService.getPlaylist())));
                // For example, an intent with AutoPlayTrack 3 while the service is stopped plays
                // row 3, then both autoplay fields are cleared.
                if (autoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from preferences after the service connects, whichever
            // list it ended up holding.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override // ServiceConnection
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy clears
            // it.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override // ServiceConnection
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service reference comes through the same binder type as the player's.
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();

            cacheBound = true;
            // The cache file calls come before the sync task, so the first sync runs after both
            // have completed.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio485102_cache.dat");
            startCacheTask();
        }

        @Override // ServiceConnection
        public final void onServiceDisconnected(ComponentName name) {
            // The binding field is cleared together with the bound flag. The next onStart binds
            // again.
            cacheBound = false;
            cacheConnectionBinding = null;
        }
    };

    private CacheSyncTask cacheTask;
    /**
     * Remembers a pending sound-setting request across permission dialogs. The codes are 1
     * ringtone, 2 notification and 3 alarm, the row index is the playlist position, and -1 means
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Each flag gates both adding its entry in onCreateContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;

    //
    // Local methods.
    //

    /** Starts the cache sync, unless one is still running. */
    private void startCacheTask() {
        // A task still PENDING or RUNNING blocks a new one, so a request arriving mid-sync is
        // dropped, not queued. An AsyncTask runs only once, so a finished one is replaced with a
        // new instance.
        if ((cacheTask == null) || (cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so older
     * versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing telephony manager counts as having phone service. Otherwise only PHONE_TYPE_NONE
     * reports a device without it.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return true;
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age it should accept.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.action.LOAD", null, this, Audio485102_PlaylistManager.class);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILENAME", "Audio485102_playlist.json");
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The progress shows as the refresh item's expanded action view. Before the options menu
     * exists the request is only remembered, and onCreateOptionsMenu carries it out.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu will
     * not show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Preferences named for the audio screen hold REPEAT_MODE and PLAYLIST_MODE. This is a
     * separate file from getPreferences, which holds the scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norberex.dev.alldj.slowremix.Song.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF, and a stored name that is not a RepeatMode makes valueOf throw. The
     * playlist, service and OFF fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // An appropriate default value.
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Pushes the mode to the service, the local playlist and the indicator, then stores it with a
     * synchronous commit so the next getSavedRepeatMode reads it. An empty or null message shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
            showToast(toastMsg);
    }

    /**
     * Same lookup as the repeat mode, with SEQUENTIAL as the default when the key is missing.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // An appropriate default value.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The local list is reshuffled whenever SHUFFLE is chosen. The service's list is reshuffled
     * only when it lacks the local list's items, so a list with the same items, such as the shared
     * instance, is shuffled only once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (! servicePlaylist.hasSameItems(playlist))))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
            showToast(toastMsg);
    }

    /**
     * The playlist goes to the manager through its static slot before the SAVE request starts. The
     * manager's PLAYLIST_SAVED answer is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.action.SAVE", null, this, Audio485102_PlaylistManager.class);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILENAME", "Audio485102_playlist.json");
        Audio485102_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves an empty playlist with this screen's id, type, saved modes and owner in the manager's
     * slot, and sends the four resource array ids for the manager to fill it from. The refresh
     * indicator shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        // The expansion runs against the application context, so the service component depends
        // only on the package, not on this activity instance.
        Intent intent = new Intent("com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio485102_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio485102/playlist_916288_495624_485102";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerName = getClass().getName();
        Audio485102_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILES_RES_ID", R.array.Audio485102_track_files);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio485102_track_titles);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio485102_track_descriptions);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio485102_track_types);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILENAME", "Audio485102_playlist.json");
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Prepares newPlaylist as the service's playlist when the service has none, holds this same
     * object, or holds the same playlist, carrying over the current track and player state first.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // A service list other than newPlaylist itself gets its current track carried
                // over, but when it is not the same playlist as newPlaylist, the method returns
                // without calling setPlaylist. That leaves the other playback untouched.
                if (servicePlaylist != newPlaylist) {
                    if (! servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Carry the current track over to the new playlist.
                    int index = servicePlaylist.currentIndex();
                    // The service list's own index is used when it still points at the service's
                    // current track. Otherwise the track is searched in newPlaylist, first as an
                    // item and then by uri. For example, if the service's index is 2 but its
                    // current item is found at 7, index 7 is applied, and if the track is not
                    // found the new list keeps its own index.
                    if ((index == -1) || (! AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied even when servicePlaylist is newPlaylist itself.
                newPlaylist.playerState = audioService.getState();
            }
            // With no service playlist, newPlaylist is handed over without any carry-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The adapter is created once with this activity as its three listeners, and after that only
     * its playlist is replaced. The scroll position saved by savePlaylistState is restored
     * afterwards.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio485102));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay follows the same rule as in onServiceConnected: it plays only when the service
        // is stopped, or paused on another list. autoPlayPending is cleared only when one of the
        // two autoplay paths ran.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean serviceMatch = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (! serviceMatch)))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean serviceMatch = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (! serviceMatch)))
                    playTrack(0);
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the title still survives
     * recreation through the saved state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    private void setCurrentTime(String currTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currTime);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Play and pause are never shown together: pause only when the service is playing this
     * screen's list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean mPlaying = (isPlaying) && (isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (mPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (mPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The tint applied at the end decides the final color: the accent color for ONE_TRACK and
     * ALL_TRACKS, iconColor for OFF and anything else.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int mColor = iconColor;

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    mColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    mColor = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            repeatIndicator.setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the drawable already shown and only switches the tint to the accent color.
     * Every other mode sets the shuffle icon with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int mColor = iconColor;

        ImageButton randomIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (randomIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    randomIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    mColor = accentColor;
                    break;
                default:
                    randomIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            randomIndicator.setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local index moves first, so the row is marked even when nothing is sent. The playlist
     * and TRACK_INDEX go to the service only when the adapter has an item at that index and the
     * service is connected. recyclerView must already exist.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playAudioIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TRACK_INDEX", index);
            startService(playAudioIntent);

            // Clearing the view reference makes the next setTrackTitle look up the title view
            // again.
            titleView = null;

            // If the player is not yet bound, the play intent also binds it, and
            // onServiceConnected refreshes the controls. Otherwise they are refreshed right away.
            if (!playerBound) {
                playerBinding = true;
                bindService(playAudioIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Needs the storage permission before setting a sound. The code and index are stored first,
     * because the answer arrives later in onRequestPermissionsResult or through the rationale
     * dialog, which both read them from the fields.
     */
    private void saveWithPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then ask again if approved.
                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is sent with the request so
                                // onRequestPermissionsResult can map it back to the sound type.
                                ActivityCompat.requestPermissions(Audio485102.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                // Ask for permission via a dialog.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }

            // The result arrives in onRequestPermissionsResult().
            return;
        }

        // With the permission already granted, the codes map directly: 1 ringtone, 2 notification,
        // 3 alarm. Any other code does nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and phone service for ringtones. Each failure shows a long toast and stops. The
     * actual work is handed to SetRingtoneService with the item, the playlist folder and the sound
     * type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if(! Environment.MEDIA_MOUNTED.equals(state)) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure there's a playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure we can actually get at the selected item
        AudioItem playItem = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
        if (playItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Can't do anything with a live web stream
        if (playItem.source.isLive()) {
            String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones are only set on devices with phone service.
        if ((! hasPhoneService()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Create and start the required intent
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.AUDIO_ITEM", playItem);
        ringtoneIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(ringtoneIntent);
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlink() {
        // Stopping is skipped until the time view is known. Otherwise the view is made visible,
        // because the blinker may have stopped in its invisible phase.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible, so the time blinks
     * while the player is paused.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener mCancelListener) {
        // One listener serves both buttons, and callers tell OK from Cancel by the button constant
        // passed to onClick.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(mCancelListener).create().show();
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending request, then asks whether to open the system write-settings screen. The
     * flow continues in onActivityResult, and declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        // WRITE_SETTINGS permission must be granted in order to save
        // any media as a ringtone, notification sound, or alarm sound.
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens for the package named in the package: URI.
                        intent.setData(Uri.parse("package:com.norberex.dev.alldj.slowremix.Song"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        // The request resumes in onActivityResult().
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }
        , new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    private String getSoundTypeName(int soundType) {
        if (soundType == RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        } else if (soundType == RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        } else if (soundType == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        }
        // Only the three RingtoneManager types have names. Callers pass only those, and any other
        // type throws.
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. With no seek bar in
     * the layout nothing is updated. When the service is not on this list, everything resets to
     * the idle state.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if ((audioService != null) && (isPlayingCurrentPlaylist())) {
            seekBar.setEnabled(true);
            String currTime = null;
            String totalTime = null;

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the current one only when no title is known yet or
                // it is the no-track string, so a NOW_PLAYING text that arrived earlier is kept.
                if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                // A position or duration of -1 shows as 0:00. Otherwise the value is formatted
                // with TimeFormatter, the same formatter the position broadcasts use.
                int mPosition = audioService.getPosition();
                if (mPosition != -1) {
                    seekBar.setProgress(mPosition);
                    currTime = TimeFormatter.format(mPosition);
                } else {
                    seekBar.setProgress(0);
                    currTime = "0:00";
                }
                setCurrentTime(currTime);

                int mDuration = audioService.getDuration();
                if (mDuration != -1)
                    totalTime = TimeFormatter.format(mDuration);
                else
                    totalTime = "0:00";
                setTotalTime(totalTime);

                // Starts the once-per-second updater, which keeps rescheduling itself while the
                // service is playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);

            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek the service, and only when it plays this list. The elapsed time
            // label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // Rows are rebound in the idle case too, so no row keeps a playing or paused look.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its player state. A
     * paused or stopped service on this list also counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * A null or empty file name counts as unavailable. Otherwise availability means the file
     * exists at that path, the one the cache service keeps for the entry.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(fileName).exists();
    }

    /**
     * Reads the service position each second and stops rescheduling once the service no longer
     * reports playing. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTime(time);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns true only for a non-null value that differs from lastPageHtml. For example, with
     * lastPageHtml null any non-null uri counts as new, and a null value is never new.
     */
    private boolean isNewHtml(String html) {
        if ((html != null) && ! html.equals(lastPageHtml))
            return true;
        return false;
    }

    /**
     * Called when stream metadata is ready. It clears the pending lookup at once, then builds and
     * shows the dialog on the UI thread, because the dialog calls must run there.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String properties = "";
                    // The empty metadata is compared by reference. Only real metadata adds the
                    // song title and the listener and bitrate lines.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // For example, item title "A" with song title "B" gives A, two line
                        // separators, then B. An empty song title leaves just A.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        // An online value of 0 is shown as offline, and any other value as online.
                        properties = getString(((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator;
                        properties += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) + lineSeparator;
                        properties += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        properties += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        properties += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Stream items have no artist, album or year here, so those sections stay
                    // hidden in onPrepareDialog.
                    trackInfoShoutcast = properties;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** The first step of the track info callbacks: the lookup is over. */
    void updateCurrentInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /** Runs once the track info fields are set: the dialog opens scrolled to its top. */
    void cleanUpTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Nothing to add: onPrepareDialog fills the dialog's views from the fields. */
    void supplementCurrentInfo() {
    }

    /**
     * Builds the share text from title, details and uri. For example, title "Song" with no album,
     * artist "Band" and year "1999" gives "Song (Band, 1999)", plus the uri when it is shareable,
     * all wrapped in the listening_to string. Without a title only the uri is used.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            result = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            if ((hasAlbum) || (hasArtist) || (hasYear)) {
                String details = " (";

                if (hasAlbum) {
                    details += album;
                    if (hasArtist)
                        details += ", " + artist;
                    if (hasYear)
                        details += ", " + year;
                } else {
                    if (hasArtist) {
                        details += artist;
                        if (hasYear)
                            details += ", " + year;
                    } else {
                        if (hasYear)
                            details += year;
                    }
                }
                details += ")";
                result += details;
            }

            if (item.isUriShareable())
                result += ((result.length() > 0) ? " " : "") + item.uri;
        } else {
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
                result = item.uri;
        }

        // The result is always wrapped, so even an item with no title and no uri yields the
        // listening_to text with an empty argument.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * An accent of -1 means the toolbar theme's color is used. iconColor is then a contrast color
     * computed from that theme against the accent, and the controls are tinted with both.
     */
    private void applyThemeColors(int accent) {
        // Use the toolbar theme's accent color unless one is given.
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
        } else {
            accentColor = accent;
        }
        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            iconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeStyle(this, toolbarTheme), accentColor);

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null)
            txt.setTextColor(accentColor);

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null)
            txt.setTextColor(accentColor);

        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null)
            txt.setTextColor(accentColor);
    }

    final private static int ACCENT_COLOR = 0xDFFFFFFF;
    /**
     * Both colors start at ACCENT_COLOR until applyThemeColors runs in onCreate, and again when
     * the toolbar swatch is ready.
     */
    private int accentColor = ACCENT_COLOR;
    private int iconColor = ACCENT_COLOR;
    private int toolbarColor;

    //
    // Activity events
    //

    @Override // Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is stored first, since onStart and onStop register and
        // unregister all four receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio485102_activity_title);

        // Inflate the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            // Hide the stub if inflating fails
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imgBtn = (ImageButton) findViewById(R.id.prev);
        if (imgBtn != null)
            imgBtn.setOnClickListener(this);

        imgBtn = (ImageButton) findViewById(R.id.next);
        if (imgBtn != null)
            imgBtn.setOnClickListener(this);

        imgBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgBtn != null)
            imgBtn.setOnClickListener(this);

        imgBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgBtn != null)
            imgBtn.setOnClickListener(this);

        // Use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Cache the default title ID
        if (defaultTitleId == -1)
            defaultTitleId = AppTitles.getDefaultTitleId(this);

        // Initialize the app state
        boolean trackInfoRestored = false;
        // Restores what onSaveInstanceState wrote, under the same keys. trackInfoRestored is set
        // when the dialog was showing or a lookup was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRestored = showingTrackInfo;
            lastPageHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoRestored = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Accept any AutoPlayTrack value passed to the activity
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Only the AutoPlayTrack extra is kept. onServiceConnected or refreshPlaylistAdapter
            // plays that row once the playlist and service are both ready.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Set up the playlist
        if (! Audio485102_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio485102_track_types, R.array.Audio485102_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Audio playlist can be refreshed daily.
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                // The normal maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms. With track info
                // showing or restored, 0 is passed instead.
                if ((showingTrackInfo) || (trackInfoRestored))
                    maxAgeMillisecs = 0;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Built synchronously from resources with the saved modes, then shown right away
                // through refreshPlaylistAdapter.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio485102/playlist_916288_495624_485102";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio485102_track_files, R.array.Audio485102_track_titles, R.array.Audio485102_track_descriptions, R.array.Audio485102_track_types);
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, only a fresh start works out the flags. A recreated
            // activity keeps the values restored from its bundle, and the refresh indicator shows
            // if an expansion is under way.
            if (savedInstanceState == null) {
                // Service is busy, so assume we have to expand the playlist.
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio485102_track_types, R.array.Audio485102_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio485102_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Set the stream for volume controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad(s) because this isn't hosted
        // in a fragment.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // The rotation is read once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects the toolbar theme's accent. onToolbarSwatchReady calls this again later with
        // the swatch color.
        applyThemeColors(-1);
    }

    @Override // Activity
    protected void onStart() {
        // Binding, receivers and the final control refresh all belong to the started state, and
        // onStop undoes them.
        super.onStart();

        playlistSource = PodcastPreferences.getPlaylistSource(this);

        // The player is bound only once per start. The binding flag covers the gap between
        // bindService and the connection callback.
        if ((! playerBound) && (! playerBinding)) {
            playerBinding = true;
            Intent playAudioIntent = new Intent("com.norberex.dev.alldj.slowremix.Song.audio.action.START", null, this, AudioService.class);
            playAudioIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYER_TYPE", 0);
            bindService(playAudioIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // cacheBound turns true only in the connection callback, and then startCacheTask runs.
        if (! cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, matching onStop, which
        // unregisters and clears it.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norberex.dev.alldj.slowremix.Song.broadcast.STATE_CHANGED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.broadcast.POSITION_CHANGED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.broadcast.TRACK_CHANGED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.Audio485102.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.LOADED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Runs even before the player connects, so the controls first show the idle state until
        // onServiceConnected refreshes them.
        refreshControls();
    }

    @Override // Activity
    protected void onResume() {
        super.onResume();
    }

    @Override // Activity
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are written on every pause, so
        // refreshPlaylistAdapter can restore them after recreation.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override // Activity
    protected void onStop() {
        // Order matters: the playlist is saved and the sync task cancelled while the services are
        // still bound, then the services are unbound, the receivers removed and the cached views
        // cleared.
        super.onStop();

        // Save static playlist changes
        if (playlistExpandable) {
            // No save is started while the manager is already saving or expanding.
            if (! Audio485102_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancel the cache sync task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding depends on playerBinding, which is set by every bindService call from onStart
        // or playTrack, even when the connection has not arrived yet.
        if (playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // The refresh indicator is hidden and its pending flag cleared, so it does not come back
        // by itself after a restart.
        hideRefreshAction();
    }

    @Override // Activity
    protected void onDestroy() {
        // A running lookup is cancelled so its callback does not post dialogs for a destroyed
        // activity. The service reference is cleared last.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override // Activity
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override // Activity
    protected void onUserLeaveHint() {
    }

    @Override // Activity
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override // Activity
    public void onSaveInstanceState(Bundle outState) {
        // Written under the same keys that onCreate reads. The scroll position is read from the
        // live dialog view only while the info dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override // Activity
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, the manager's last status decides what happens: EXPANDED runs
        // the expansion again, and SAVED reloads with the one-day maximum age.
        if (playlistExpandable) {
            // Refresh ads.
            AdHelper.onActivityRestart();

            // Check for needed expansion after playlist reset.
            PlaylistStatus status = Audio485102_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);     // Refresh no more than once a day
            }
        }
    }

    @Override // Activity
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //
    // Menu event handlers
    //

    @Override // AndromoActivity
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes. Any shuffle mode other than
        // SEQUENTIAL checks the "on" entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS
        // checks "off".
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                menuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override // Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle entries leave isHandled false, so they also reach super. The repeat entries
        // count as handled only when a playlist exists.
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.share:
                String text = "";
                // With a track on the service, the text is listening_to with its title plus its
                // uri when shareable. Otherwise the local current row is described, and the app
                // title is the last fallback.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String mTitle = audioService.getTrackTitle();
                    if ((mTitle != null) && (mTitle.length() > 0) && (! mTitle.equals(getString(R.string.no_track))))
                        text = getString(R.string.listening_to, mTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isUriShareable()))
                        text += ((text.length() > 0) ? " " : "") + audioItem.uri;
                } else {
                    if ((playlist != null) && (playlist.currentIndex() != -1))
                        text = describeItem(playlist.currentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppTitles.getTitle(this, defaultTitleId));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                isHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                isHandled = true;
                break;

            // The scroll and playback state are saved before the expansion replaces the playlist.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;

            default:
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override // AndromoActivity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown in the toolbar with its icon.
        // Otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when a refresh is possible. A show request made before the
        // menu existed is carried out now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override // AndromoActivity
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    //
    // User interaction events
    //

    private void savePlaylistState() {
        // Save the playlist's scroll position and playback state.
        if (layoutManager != null) {
            // When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, and
            // that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override // OnClickListener
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start playing.
                    Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playAudioIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TRACK_INDEX", (playlist != null) ? playlist.currentIndex() : 0);
                    playAudioIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYER_TYPE", 0);
                    startService(playAudioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Shuffle toggles between its two modes.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
            break;
        }
    }

    @Override // PlaylistAdapter.ItemSelectedListener
    public final void onItemSelected(int position) {
        // Negative positions are ignored, so nothing plays for them.
        if (position < 0)
            return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override // PlaylistAdapter.ContextMenuListener
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || (! playlist.isValidIndex(position)))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXTMENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with phone service, matching the check in
        // setAsSound.
        if ((contextRingtoneEnabled) && (hasPhoneService()))
            menu.add(CONTEXTMENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        if (contextNotificationEnabled)
            menu.add(CONTEXTMENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

        if (contextAlarmEnabled)
            menu.add(CONTEXTMENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

        if (contextShareEnabled)
            menu.add(CONTEXTMENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

        // Playback items follow the row's state on the service, cache items its cache status.
        boolean currentRow = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
        if (currentRow && audioService.isPlaying())
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        else if (currentRow && audioService.isPaused())
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        else
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (currentRow && audioService.hasTrack())
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        CacheItem cacheItem = ((item != null) && (audioCacheService != null)) ? audioCacheService.getItem(item.uri) : null;
        // Reset position is offered for the current track on the service, or for any row whose
        // cache entry holds a saved position above 0.
        if ((currentRow && audioService.hasTrack()) || ((cacheItem != null) && (cacheItem.position > 0)))
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        // Cache entries appear only for downloadable, non-live rows that have a cache entry.
        // Queued or downloading rows can be cancelled, in-use files deleted, and the rest
        // downloaded, with or without playing afterwards.
        if ((cacheItem != null) && item.isDownloadable() && (! item.source.isLive())) {
            if ((cacheItem.status == CacheItem.Status.QUEUED) || (cacheItem.status == CacheItem.Status.DOWNLOADING)) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.inUse) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override // Activity
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the playlist position set in onCreateContextMenu. -1 means the item
        // did not come from that menu, so it goes to super.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXTMENU_GROUP_INFO:
                // Only the pending item is set here. Showing the progress dialog runs
                // onPrepareDialog, which starts the lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();

                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case CONTEXTMENU_GROUP_RINGTONE:
                // Write-settings access is checked before the storage permission. Without it, the
                // request goes through the settings screen first and resumes in onActivityResult.
                if (contextRingtoneEnabled) {
                    if (canWriteSettings())
                        saveWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;

            case CONTEXTMENU_GROUP_NOTIFICATION:
                if (contextNotificationEnabled) {
                    if (canWriteSettings())
                        saveWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;

            case CONTEXTMENU_GROUP_ALARM:
                if (contextAlarmEnabled) {
                    if (canWriteSettings())
                        saveWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;

            case CONTEXTMENU_GROUP_SHARE:
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppTitles.getTitle(this, defaultTitleId));

                            shareIntent = new Intent();
                            shareIntent.setAction(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // A play intent for the service is wrapped in a PendingIntent. A second PendingIntent
            // wrapping the manager's load intent for the playlist file travels inside it as an
            // extra, and the cache service is given the outer one to run after the download.
            case 11: // Cache the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && (! audioItem.source.isLive())) {
                        // Each PendingIntent gets its own request code from PendingIntentIds, so
                        // the system does not treat different requests as the same intent.
                        int requestCode = PendingIntentIds.next();
                        Playlist parent = playlist;
                        String title = audioItem.title;

                        Intent autoPlayItemIntent = new Intent("com.norberex.dev.alldj.slowremix.Song.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayItemIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TRACK_INDEX", position);
                        autoPlayItemIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYER_TYPE", 0);
                        if (parent != null)
                            autoPlayItemIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYLIST_ID", parent.id);
                        autoPlayItemIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYLIST_MANAGER_PREFIX", Audio485102_PlaylistManager.getPackagePrefix());
                        if ((title != null) && (! title.isEmpty()))
                            autoPlayItemIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TITLE", title);

                        Intent loadPlaylistIntent = Audio485102_PlaylistManager.createLoadIntent(this, "Audio485102_playlist.json");
                        autoPlayItemIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayItemIntent, PendingIntent.FLAG_IMMUTABLE);
                        // If no PendingIntent can be made, a toast is shown and nothing is
                        // downloaded.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // Use the bound cache service if there is one, otherwise start it.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent autoPlayCacheIntent = new Intent("com.norberex.dev.alldj.slowremix.Song.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            autoPlayCacheIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI", audioItem.uri);
                            autoPlayCacheIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY", true);
                            autoPlayCacheIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(autoPlayCacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12: // Cache the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && (! audioItem.source.isLive())) {
                        // The bound cache service is used when available. Otherwise the service is
                        // started with a DOWNLOAD intent that has AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.norberex.dev.alldj.slowremix.Song.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13: // Cancel caching
                // Cancelling needs the bound cache service. Without it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:
            case 15: // Play the track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause the current track
                // Pause and stop act only when the row is the current track of the service's copy
                // of this list, so a stale menu cannot affect another list.
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)))) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // Stop the current track
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)))) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18: // Rewind the track to the start
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // On the current track the player seeks to 0 and the cache position is reset
                    // too. On any other row only the cache entry's position is reset, which needs
                    // the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.uriAt(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.uriAt(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Without a bound cache service, deletion is requested by starting it
                            // with a DELETE intent.
                            Intent deleteIntent = new Intent("com.norberex.dev.alldj.slowremix.Song.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private static String getEventName() {
        // Lower-cases the type word and adds a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //
    // Overridable methods
    //

    @Override // AndromoActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override // AndromoActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override // AndromoActivity
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485102_activity_title);
    }

    @Override // AndromoActivity
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override // AndromoActivity
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override // AndromoActivity
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen can be reached from this activity,
        // passing the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override // AndromoActivity
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override // AndromoActivity
    protected boolean isDetailActivity() {
        return false;
    }

    //
    // Support for Toolbar and its window.
    //

    @Override // AndromoActivity
    protected void onToolbarSwatchReady(int backgroundColor, int activeColor) {
        // A background color of -1 leaves the controls' background as it is. The active color goes
        // to applyThemeColors, where -1 also means the theme default.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
            if (control != null)
                control.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(activeColor);
    }

    //
    // Dialog management methods
    //

    @Override // AndromoActivity
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog's views from the trackInfo fields. For the progress dialog it
        // starts the lookup that will later open the info dialog.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the dialog is meant to be showing and onCreateDialog
                // has inflated its view.
                if ((! showingTrackInfo) || (trackInfoView == null))
                    break;

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                    text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Each of the five detail sections is shown only when its value is non-empty.
                // Otherwise its heading, line and text are hidden together.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout is done.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams fetch metadata only for a uri that isNewHtml accepts. Otherwise
                    // the dialog opens at once with empty metadata.
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio485102ResultListener(this, item));
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Runs when the tag lookup ends. It clears the pending state, then fills
                        // the fields and swaps the progress dialog for the info dialog on the UI
                        // thread, using the item's own title when the lookup gives none.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                            trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
                                            trackInfoAlbum = (info != null) ? info.album : "";
                                            trackInfoArtist = (info != null) ? info.artist : "";
                                            trackInfoYear = (info != null) ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetTrackInfoTask fetchTask = new AssetTrackInfoTask(listener);
                            pendingTask = fetchTask;
                            try {
                                String uri = item.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty. For example, folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3".
                                String assetDir = playlist != null ? playlist.folder : null;
                                if ((assetDir != null) && (! "".equals(assetDir)))
                                    uri = assetDir + "/" + uri;
                                fetchTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the info dialog shows the item's
                                // own title and description.
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio485102TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Items that are not assets are looked up by their uri.
                            TrackInfoTask fetchTask = new TrackInfoTask(listener);
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // The pending item is gone, so close the progress dialog and say so.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio485102UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override // AndromoActivity
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save does not
                                // reopen the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and clears the pending
                // item. If no task exists, nothing is changed.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return pDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    //
    // Permission request result support
    //

    @Override // ActivityCompat.OnRequestPermissionsResultCallback
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The codes are the ones saveWithPermission sent, and the row comes from
        // permissionItemIndex. A sound is set only when the first result is a grant.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a stale index is never reused.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override // Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // When the user comes back without granting write-settings access, the pending
                // request is dropped. Otherwise it continues with the storage permission check,
                // using the remembered code and row.
                if (! canWriteSettings()) {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                } else if ((permissionRequestCode != -1) && (permissionItemIndex != -1)) {
                    saveWithPermission(permissionRequestCode, permissionItemIndex);
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
