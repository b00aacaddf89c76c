/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback through a bound AudioService while an AudioCacheService tracks each row's
 * download state. The playlist is either built inline from resource arrays or, when those arrays
 * need expanding, loaded, expanded and saved by the playlist manager service. That service hands
 * its result back through a static current-playlist slot plus a local broadcast. Both services are
 * bound and four local broadcast receivers registered in onStart, then all are released in onStop,
 * so every field that points at a service or receiver is valid only between those calls. Shuffle
 * and repeat choices live in a named preferences file and are reapplied to every playlist that
 * gets loaded. Each row's context menu leads to a track info dialog filled by background lookups,
 * sharing, setting the track as ringtone, notification or alarm after permission steps, and cache
 * downloads.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Activity that shows the audio playlist together with the music controls.
 */
public class Audio485027 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemSelectedListener, PlaylistAdapter.ContextMenuListener {

    //region Constants and Variables
    /** The key for storing Shuffle in SharedPreferences */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /** The key for storing RepeatMode in SharedPreferences */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /** Request code to use when asking for permission to write system settings */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /** Request code to use when checking for permission to write a file */
    private static final int REQUEST_WRITE_FILE_RINGTONE = 1;

    /** Request code to use when checking for permission to write a file */
    private static final int REQUEST_WRITE_FILE_NOTIFICATION = 2;

    /** Request code to use when checking for permission to write a file */
    private static final int REQUEST_WRITE_FILE_ALARM = 3;

    /** The name of the playlist file */
    private static final String FILENAME = "Audio485027_playlist.json";
    /**
     * Shared cache file that the cache service selects when it connects; the class-specific file
     * below is merged into it at that moment.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The name of the cache file for this class */
    private static final String CLASS_CACHE_FILENAME = "Audio485027_cache.dat";

    /**
     * Ids of the two managed dialogs: DIALOG_TRACK_INFO shows the collected fields, while
     * preparing DIALOG_PENDING_TRACK_INFO, a progress dialog, is what starts the lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PENDING_TRACK_INFO = 3;

    private static boolean enabledByDefault = true;

    /**
     * Shared by every instance; isParentReachable passes it this activity and the string
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** The current Playlist */
    private Playlist playlist;

    /** This is a reference to the Toolbar color for music controls */
    private int toolbarColor;

    /** Index of track to play when the service is ready */
    private int autoPlayTrack = -1;

    /** Flag to differentiate permission request types */
    private int pendingPermissionType = -1;

    /** Track index value to use after getting permission */
    private int pendingTrackIndex = -1;

    /** Type of Playlist data source, from preferences */
    private PlaylistSource playlistSource = PlaylistSource.STREAM;

    /** Simple toast for user alerts */
    private Toast toast = null;

    /** Active color for UI */
    private int activeColor = -536870913;

    /** Inactive color for UI */
    private int inactiveColor = -536870913;

    /**
     * Text last put in the track title, kept by setTrackTitleText even when the view is missing,
     * saved across rotation and compared with the no_track string to decide whether a title may be
     * replaced or blanked.
     */
    private String statusText;

    /**
     * True when the resource arrays need the playlist manager to expand them; then the list is
     * loaded from or expanded into FILENAME and saved in onStop, otherwise it is rebuilt inline
     * from resources.
     */
    private boolean playlistExpandable;

    /** True flag indicates whether first track should be autoplayed */
    private boolean autoPlayFirst;

    /** Flag to indicate whether the activity is retaining its instance */
    private boolean retainingInstance;

    /** RecyclerView for playlist */
    protected RecyclerView recyclerView;

    /** LinearLayoutManager */
    protected LinearLayoutManager layoutManager;

    /** Refresh action */
    private MenuItem refreshMenuItem;

    /** Flag for progress indicator pending */
    private boolean refreshPending;

    /** Flag to indicate refresh is needed */
    private boolean refreshNeeded;
    //endregion

    //region Track Info
    /** View for track info dialog */
    private View trackInfoView;

    /** Dialog box for track info */
    boolean showingTrackInfo;

    /** Saves track info scroll position so it can be positioned on restore */
    int trackInfoScrollY;

    // Track information pending display as dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; saved as a parcelable in onSaveInstanceState so a
     * recreated activity can show the lookup again, and cleared when results arrive or the lookup
     * is cancelled.
     */
    AudioItem pendingTrackInfoItem;

    // Track information task
    InfoTask currentTask;
    /**
     * Address whose metadata lookup was recorded as failed; hasNewHtml compares against it so the
     * same address is not fetched again, and volatile makes a write from another thread visible to
     * the UI thread.
     */
    volatile String lastBadHtml;
    //endregion

    //region Member Variables
    int defaultTitleId = -1;

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /** Storage for last display orientation. */
    private int lastRotation = -1;

    /** Controls for the MusicController */
    private ImageButton pauseButton, playButton;

    /**
     * Track title
     */
    private TextView trackTitleText;
    /**
     * Both time labels are looked up on first use by their setters and then cached.
     */
    private TextView totalTimeText;
    private TextView currentTimeText;

    /**
     * playlist and playlist information
     */
    private AudioService audioService;
    /**
     * audioServiceBound is true from onServiceConnected until a disconnect or onStop;
     * audioServiceBinding is true from the bindService call until onStop, so together they keep
     * onStart and playTrackAt from binding twice.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * All five flags start true and are only read in this class; they gate the ringtone,
     * notification, alarm and share context entries and the share toolbar action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /** Total track time bar */
    private SeekBar seekBar;

    /** Cache service */
    private boolean cacheServiceBound;

    /** Save files receiver */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Manager Playlist receiver */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Manager Playlist cache service */
    private AudioCacheService cacheService;

    /** Local broadcast manager for persistent connections */
    private LocalBroadcastManager localBroadcastManager;

    /** Cache state listener, released when the cache service disconnects */
    private CacheStateListener cacheStateListener;

    /** Background task to update cached files for playlist */
    private PlaylistCacheTask cacheTask;

    /** Cache events receiver */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    //endregion

    /** Toggles the visibility of the current time text */
    private boolean blinkVisible = false;

    /** Timer to blink the current time */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Each run flips the current time between visible and invisible, and does nothing while
        // the view has not been looked up; stopTitleBlink makes it visible again when blinking
        // ends.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //region Overridable methods
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485027_activity_title);
    }

    /** Type of activity. */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes that may serve as this activity's parents, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Overridable routine to indicate whether this detail activity */
    @Override
    protected boolean isDetailActivity() { return false; }

    /** Overridable routine to indicate whether the Toolbar Activity or Activity */
    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * <p>Set the content view.</p>
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryActionBarColor, int primaryDarkColor) {
        // -1 means no swatch colour was found, so the controls keep their layout background and
        // only the icon colours are set, from the theme, in applyThemeColors.
        if (primaryActionBarColor != -1) {
            toolbarColor = primaryActionBarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Set drawable colors
        applyThemeColors(primaryDarkColor);
    }
    //endregion

    //region Pending Permission Routines
    /**
     * <p>Asks for permission to write external storage, or sets the
     * ringtone right away if it is already granted.</p>
     */
    private void requestRingtonePermission(int type, int index) {
        // Store the parameters for later requests, if necessary
        pendingPermissionType = type;
        // Both values are stored before any prompt because the answer arrives later, in the dialog
        // listener or onRequestPermissionsResult, and those read these fields instead of the
        // arguments.
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale should be shown, the user sees the explanation
                // first and the permission request goes out only if OK is pressed.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (1, 2 or 3), which
                                        // is how onRequestPermissionsResult later tells ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio485027.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User cancelled the dialog. Reset state.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        // User cancelled the dialog. Reset state.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User cancelled the dialog. Reset state.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
                // Maps the request code to its RingtoneManager type; an unknown code sets nothing
                // but still clears the pending state below.
                case REQUEST_WRITE_FILE_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_FILE_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_FILE_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Now that the task has been handled, reset the state.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }
    //endregion

    //region Playlist Events
    /**
     * <p>Callback started when user chooses to play a specific track</p>
     * @param index (zero-based) index of the track
     */
    @Override
    public void onItemSelected(
            int index
    ) {
        // A negative index is ignored rather than handed to playTrackAt.
        if (index < 0) {
            return;
        }

        // playTrackAt moves the local playlist cursor first and then gives the list to the service
        // with a play request for that row.
        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }
    //endregion

    //region Playlist Manager Events
    /**
     * Class to receive result of finishing setting the ringtone
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();

            if (!"com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * <p>Receives the results of the playlist manager.</p>
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();

            if ("com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced: the service counts as holding
                // this list when it has no list at all or one that isSameAs the current one, and
                // only then is its list swapped below.
                boolean isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences before the swap because the loaded list carries
                // its own saved modes, which are overwritten with the user's stored choice.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // The manager returns the result through its static slot, not through the
                // broadcast; a null result leaves the current playlist, adapter and indicators
                // untouched.
                Playlist loadedPlaylist = Audio485027_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Update the service playlist with the new data
                    syncPlaylistInline(playlist);

                    // Refresh the list content
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // For a service with no list or the same list, the loaded instance replaces
                    // the service's list and playback restarts its index base at 0.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redraws seek bar, times, title and buttons against the new list, and
                    // restarts the time blink when the service is paused on it.
                    updatePlaybackUi();

                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the remote playlist into this Playlist.
                expandPlaylist();
            } else if ("com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as for a loaded list, except that nothing is saved here and the
                // playback controls are not redrawn; expandPlaylist already asked the manager to
                // save after expanding.
                boolean isServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio485027_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Update the service playlist with the new data
                    syncPlaylistInline(playlist);

                    // Refresh the list content
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinning refresh action stops whether or not the expansion produced a
                // playlist.
                hideRefreshAction();
            } else if (!"com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only the ERROR action reaches here; the status extra must be the name of a
                // PlaylistStatus constant, since valueOf throws on any other name.
                String statusStr = intent.getStringExtra(
                        "com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion needs the spinner stopped; load and save
                        // failures change nothing on this screen.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region Audio Events
    /**
     * <p>Handler for messages from <code>AudioService</code>.</p>
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();

            // Every audio event is dropped while the service holds a different list or none, so
            // the controls only ever reflect this screen's list.
            if (!isServicePlayingPlaylist()) {
                // This broadcast is for some other activity
                return;
            }

            if ("com.norberex.dev.alldj.slowremix.Song.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.norberex.dev.alldj.slowremix.Song.extra.STATE");
                intent.getIntExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYER_TYPE", 0);

                // The state extra is an AudioService.State name; valueOf throws on null or on a
                // name that is not a constant.
                switch (AudioService.State.valueOf(playbackState)) {
                    // Preparing shows the new title and the pause button at once and zeroes
                    // progress and time before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // onStop clears seekBar, so it is looked up again before being reset to 0.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        // A real title is blanked on stop, while the no_track text, or no text at
                        // all, is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // updatePlaybackUi reloads duration, position and title and starts the
                    // once-a-second progress updater while playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused keeps the controls on screen and blinks the current time instead.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Row indicators depend on the player state, so every state change redraws all
                // rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norberex.dev.alldj.slowremix.Song.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar position
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // updatePlaybackUi sets from the service's duration.
                    int position = intent.getIntExtra("com.norberex.dev.alldj.slowremix.Song.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    // Set the timer
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.norberex.dev.alldj.slowremix.Song.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.norberex.dev.alldj.slowremix.Song.extra.NOW_PLAYING_TEXT");

                // A missing or empty text becomes the no_track string; with the service stopped
                // and a real title showing, the title is blanked instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Do not change the track title
                        nowPlayingText = "";
                    }
                }

                setTrackTitleText(nowPlayingText);
            } else if (!"com.norberex.dev.alldj.slowremix.Song.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norberex.dev.alldj.slowremix.Song.broadcast.ERROR".equals(action)) {
                // An error occurred. Report it to the user.
                String errorMessage = intent.getStringExtra(
                        "com.norberex.dev.alldj.slowremix.Song.extra.ERROR_MESSAGE");
                // An ERROR broadcast shows its message as the title; without a message the title
                // stays as it was.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * <p>Handler for messages from <code>AudioCacheService</code>.</p>
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Any of the four cache actions registered in onStart lands here; startCacheTask starts no
         * second scan while one is running, so an event arriving mid-scan may only be reflected by
         * the next scan.
         */
        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            // A cache entry changed: reconcile the rows' statuses and redraw them.
            startCacheTask();
        }
    }

    /**
     * Updates the cache statuses of the playlist items in the background and
     * refreshes the list when any of them changed.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Set by startCacheTask before execute; doInBackground reads the activity's playlist,
         * services and recycler view through it.
         */
        Audio485027 activity;

        @Override
        protected Object doInBackground(
                Object... params
        ) {
            // Turns true as soon as any cache entry is changed, which is what makes onPostExecute
            // redraw the list.
            boolean result = false;

            // With no playlist or no connected cache service there is nothing to reconcile and the
            // result stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isCachingEnabled = CachePreferences.isCachingEnabled();
                boolean isAutoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                // With the audio service connected, the current track's play status is written as
                // well; without it only the downloaded and in-use flags are reconciled.
                if (activity.audioService != null) {
                    // The service may be playing, but not necessarily this playlist
                    boolean isServicePlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service holds another list, each row is matched against an empty
                    // item instead of the service's current one.
                    AudioItem audioTrack = isServicePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Checking isCancelled on every row lets onStop's cancel end the scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String elementUri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(audioTrack);

                            if (activity.cacheService.containsEntry(elementUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(elementUri);

                                // An entry marked in use is released when caching is off or its
                                // file no longer exists on disk.
                                if (cacheItem.inUse) {
                                    if (!(isCachingEnabled && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.cacheService.setInUse(elementUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded entry not yet in use becomes in use when
                                    // caching is on and the file exists, and otherwise falls back
                                    // to NONE; either way its row changed.
                                    if (isCachingEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.cacheService.setInUse(elementUri, true);
                                    } else {
                                        activity.cacheService.setStatus(elementUri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }

                                // The status comes from the CacheItem fetched at the start of this
                                // row's checks.
                                CacheItem.Status status = cacheItem.status;

                                // With auto download on, a queued item starts downloading, but
                                // only when it is downloadable and not a live stream.
                                if (isAutoDownloadEnabled && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!isServicePlaylist || !isCurrentTrack)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    activity.cacheService.setStatus(elementUri, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's status mirrors the service: playing gives
                            // STREAMING or PLAYING by stream type, paused gives PAUSED, and any
                            // other state leaves the entry alone through continue.
                            if (isServicePlaylist && isCurrentTrack) {
                                CacheItem.Status nextStatus;

                                if (activity.audioService.isPlaying()) {
                                    nextStatus = activity.audioService.isStreaming()
                                            ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    nextStatus = CacheItem.Status.PAUSED;
                                } else {
                                    // Do not change the status
                                    continue;
                                }

                                activity.cacheService.setStatus(elementUri, nextStatus);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service the same in-use and downloaded reconciliation
                    // runs; each continue skips a row that needs no change, so that row does not
                    // set the result.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.inUse) {
                                    if (isCachingEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setInUse(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCachingEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.cacheService.setInUse(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(
                Object results
        ) {
            // Runs on the UI thread; a run that changed no entry leaves the list as it is.
            Boolean result = (Boolean) results;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // Update the statuses in the UI
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //region UI Events
    @Override
    public void onCreate(
            Bundle savedBundle
    ) {
        super.onCreate(savedBundle);

        // Save local bcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title from string resource
        setToolbarTitle(R.string.Audio485027_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID makes the inflated controls keep the id their own layout gives them instead of
        // taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayButtons swaps their visibility
            // later; the other buttons only need this activity as click listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle indicator
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Repeat indicator
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Play Row
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // Vertical list; refreshPlaylistAdapter later scrolls it through this manager to the saved
        // list position.
        recyclerView.setLayoutManager(layoutManager);

        // Record the default title for sharing later, if nec.
        if (defaultTitleId == -1) {
            // Looked up once; sharing falls back to this app title when a track yields no text.
            defaultTitleId = AppTitles.getDefaultTitleId(this);
        }

        boolean pendingTrackInfo = false;

        // If this is a rotation, restore saved state
        if (savedBundle != null) {
            // Track info state comes back under the same keys onSaveInstanceState used, so a
            // rotation keeps the dialog and any lookup that was pending.
            showingTrackInfo = savedBundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedBundle.getString("LastBad7Html");
            pendingTrackInfoItem = savedBundle.getParcelable("GettingTrackInfo");

            // Save whether there is a pending track info item
            pendingTrackInfo = pendingTrackInfoItem != null;

            trackInfoTitle = savedBundle.getString("TrackInfoTitle");
            trackInfoAlbum = savedBundle.getString("TrackInfoAlbum");
            trackInfoArtist = savedBundle.getString("TrackInfoArtist");
            trackInfoYear = savedBundle.getString("TrackInfoYear");
            trackInfoShoutcast = savedBundle.getString("TrackInfoShoutcast");
            trackInfoDescription = savedBundle.getString("TrackInfoDescription");
            // Scroll offset of the description, applied again in onPrepareDialog once the view has
            // been laid out.
            trackInfoScrollY = savedBundle.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedBundle.getString("StatusText");
            if (statusText != null) {
                // Puts the old title back at once, before the audio service reconnects.
                setTrackTitleText(statusText);
            }

            // refreshPending makes onCreateOptionsMenu spin the refresh action; refreshNeeded
            // decides whether that action exists at all.
            refreshPending = savedBundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedBundle.getBoolean("NeedRefreshAction");

            playlistExpandable = savedBundle.getBoolean("PlaylistIsExpandable");
        }

        Intent currentIntent = getIntent();
        boolean isNotificationStart = false;

        // Check whether to play a certain track when its UI is ready.
        if (currentIntent != null) {
            // A caller may ask for a given track to play once the list and service are ready; -1
            // means no request, and the request is consumed by the first check.
            autoPlayTrack = currentIntent.getIntExtra("AutoPlayTrack", -1);

            // Only a fresh launch that did not come from the notification may start the first
            // track by itself.
            isNotificationStart = currentIntent.getBooleanExtra("fromNotification", false);
        }

        // True start of the player?
        autoPlayFirst = savedBundle == null && !isNotificationStart;

        // Do we have a playlist manager in progress?
        if (!Audio485027_PlaylistManager.isLoading(this)) {
            // Decided from the track type and file arrays; an expandable list is loaded from its
            // saved file through the manager instead of built inline.
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio485027_track_types, R.array.Audio485027_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // The age goes to the manager as its maximum age in milliseconds: one day
                // normally, 0 while the track info dialog is shown or pending.
                long maxAge = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || pendingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // Just create an in-line playlist based on resources
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same id string is used for the list built in expandPlaylist.
                builder.id = "Audio485027/playlist_916288_495624_485027";

                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio485027_track_files,
                        R.array.Audio485027_track_titles,
                        R.array.Audio485027_track_descriptions,
                        R.array.Audio485027_track_types);
                // Modes come from preferences so the inline list starts with the user's last
                // choice.
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();

                // Set up the list adapter
                refreshPlaylistAdapter();
            }
        } else {
            // A manager task is in progress. It should therefore notify us when done.
            if (savedBundle == null) {
                // Only a fresh start recomputes expandability; after a rotation the restored flags
                // stand.
                playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio485027_track_types, R.array.Audio485027_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If the running manager task is an expansion, the spinner starts now;
            // showRefreshAction only records the wish when the menu does not exist yet.
            if (Audio485027_PlaylistManager.isExpanding(this)) {
                // Make the Refresh action spin
                showRefreshAction();
            }
        }

        // Hardware volume keys change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Sync the playlist
        if (playlistExpandable && !Audio485027_PlaylistManager.isSaving(this)) {
            // Expandable lists are saved on every stop unless the manager is already saving; an
            // inline list is rebuilt from resources on each create.
            savePlaylist();
        }

        // The cache scan is cancelled so it stops working on this activity's fields once the
        // screen is stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service
        if (audioServiceBinding) {
            // Both flags are reset so onStart binds again. onServiceConnected sets only the bound
            // flag, so a bind still connecting or disconnected is let go too.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            // cacheServiceBound holds bindService's result, so an unbind only follows a bind that
            // succeeded.
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Remove event receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and nulled so onStart registers fresh ones; events sent
            // while stopped are missed, and onStart reads the service state again through
            // updatePlaybackUi.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear various references
        trackTitleText = null;
        // Cleared view references are looked up again on next use; updatePlaybackUi and the
        // Stopped handler reload the seek bar.
        seekBar = null;

        // Remove the Refresh action spinning animation
        hideRefreshAction();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playlistSource = PodcastPreferences.getPlaylistSource(this);

        // Set up communication channel with AudioService
        if (!audioServiceBound && !audioServiceBinding) {
            // Marked as binding before the call so a second onStart does not bind again; the
            // intent carries the START action and player type 0.
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.norberex.dev.alldj.slowremix.Song.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the rows' download states. The connection selects the cache file.
        if (!cacheServiceBound) {
            // The cache service is bound on every start that finds it unbound; its connection
            // selects the cache file and starts a scan.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts from the service.
            IntentFilter audioFilter = new IntentFilter("com.norberex.dev.alldj.slowremix.Song.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.norberex.dev.alldj.slowremix.Song.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.norberex.dev.alldj.slowremix.Song.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.norberex.dev.alldj.slowremix.Song.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.norberex.dev.alldj.slowremix.Song.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Start receiving ringtone events
        if (setRingtoneReceiver == null) {
            IntentFilter fileFilter = new IntentFilter(
                    "com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.RINGTONE_SET");
            fileFilter.addAction("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, fileFilter);
            }
        }

        // Start receiving cache events
        if (cacheServiceReceiver == null) {
            // Status change, load, download and delete all trigger the same cache scan.
            IntentFilter cacheFilter = new IntentFilter(
                    "com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.norberex.dev.alldj.slowremix.Song.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
        }

        // Start receiving playlist events
        if (playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error results from the playlist manager all
            // reach PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter(
                    "com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Set up playback info
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Store the listIndex value from LinearLayoutManager
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // A running track info lookup is cancelled, and the pending item and service reference are
        // dropped before the base class tears down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(
        Menu menu
    ) {
        // Initialize playlist-specific options
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                // Only SEQUENTIAL checks the off entry; any other shuffle mode checks the on
                // entry.
                int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode saved = getRepeatMode();
                // OFF and any value without its own case check the off entry.
                int menuId = R.id.repeat_mode_off;
                switch (saved) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list depends on the manager: an EXPANDED status runs the expansion
        // again, a SAVED status reloads the file with the one-day age, and other statuses need
        // nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            // Find out status of playlist task
            PlaylistStatus status = Audio485027_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(
            Bundle savedInstanceState
    ) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //region Main.MenuItems
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data
    ) {
        // The system write-settings screen gives no useful result code, so canWriteSettings is
        // checked instead; when granted and a request is pending, the storage permission step
        // follows.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // The user has given permission to write to system settings
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType,
                            pendingTrackIndex);
                }
            } else {
                // Permission was denied
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Process clicks on the music controls.
     */
    @Override
    public void onClick(
            View view
    ) {
        // Do not fail on null parameter
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Play gives the service this list and starts it at the list's current index, or 0
            // without a list; without a connected service the click does nothing.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                // Pause and stop only send the service's own action; with no connected service
                // nothing happens.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service holds this list it moves back itself; otherwise only the local
                // cursor moves and the rows are redrawn, without starting playback.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Update the indicators
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                // Mirrors previous: the service skips forward when it holds this list, otherwise
                // only the local cursor advances with a MANUAL reason.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Update the indicators
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            // SEQUENTIAL toggles to SHUFFLE and any other mode to SEQUENTIAL, each with a toast
            // that says which.
            case R.id.indicator_shuffle:
                // Toggle the shuffle indicator
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Toggle the repeat indicator
                Playlist.RepeatMode saved = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a toast each time.
                switch (saved) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            int position
    ) {
        // The menu is built only for a valid row; each entry's group id names the action and its
        // item id carries the row position, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a row that yields an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // The ringtone entry appears only on a device that hasTelephony reports as a
                // phone.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Playback entries follow the row's state on the service, cache entries its cache status.
            boolean isCurrentRow = isServicePlayingPlaylist() && playlist.isCurrentIndex(position);
            // Exactly one of pause, resume or play is added; isCurrentRow is true only with a
            // non-null audioService, so these calls cannot hit a null service.
            if (isCurrentRow && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else if (isCurrentRow && audioService.isPaused()) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            // Stop is offered only on the current row, and only once the service has a track
            // loaded.
            if (isCurrentRow && audioService.hasTrack()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // cacheItem is null when the row has no item or the cache service is not connected,
            // which hides every cache entry below.
            CacheItem cacheItem = item != null && cacheService != null ? cacheService.getItem(item.uri) : null;
            // && binds tighter than ||: reset position shows for the current row with a loaded
            // track, or for any row whose cache entry stored a position above 0.
            if (isCurrentRow && audioService.hasTrack() || cacheItem != null && cacheItem.position > 0) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
            // Cache entries exist only for downloadable, non-live items: cancel while queued or
            // downloading, delete once the file is in use, and otherwise download-and-play plus
            // plain download.
            if (cacheItem != null && item.isDownloadable() && !item.source.isLive()) {
                if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.inUse) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(
            MenuItem item
    ) {
        // The item id is the row position set in onCreateContextMenu; -1 means the item did not
        // come from that menu.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info stores the item first, because showing the progress dialog runs
            // onPrepareDialog, which starts the lookup for pendingTrackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.source.isLive();
                        pendingTrackInfoItem = track;
                        showDialog(DIALOG_PENDING_TRACK_INFO);
                    }
                }

                break;
            case 4:
                if (!shareMenuEnabled) {
                    break;
                }

                // A missing playlist or row gives a toast and no share intent; otherwise the text
                // is the track description from describeTrack.
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String nowPlaying = describeTrack(audioItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    AppTitles.getTitle(this, defaultTitleId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            // Download and play: the cache service receives a PendingIntent that carries the play
            // request for this row.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Build the intent that plays the track once it is downloaded
                        int requestCode = PendingIntentIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.norberex.dev.alldj.slowremix.Song.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio485027_PlaylistManager.getActionPrefix());
                        // The title extra is sent only when it is non-empty.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TITLE", title);
                        }
                        // A second PendingIntent, which loads the saved playlist file through the
                        // manager, travels inside the play intent.
                        Intent loadIntent = Audio485027_PlaylistManager.createLoadIntent(this, FILENAME);
                        playIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        // With the cache service bound the request goes straight to it; otherwise
                        // a DOWNLOAD intent with AUTOPLAY true and the play intent attached starts
                        // the service.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.norberex.dev.alldj.slowremix.Song.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY", true);
                                serviceIntent.putExtra(
                                        "com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent means nothing can be queued, so the user gets
                            // an error toast.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download carries no autoplay intent; the intent fallback sends AUTOPLAY
            // false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.norberex.dev.alldj.slowremix.Song.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; there is no intent fallback, so without the
            // service the entry does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Delete goes to the bound service, or else as a DELETE intent to start the cache
            // service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.norberex.dev.alldj.slowremix.Song.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Resume and play share playTrackAt.
            case 15:
            case 14:
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current one of the list the service
                // holds; autostart is turned off before the action is sent.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Reset saved position for this track
                boolean didStateChange = false;

                // On the current track the service seeks to 0 and the stored cache position is
                // zeroed; on any other row only the cache position is zeroed, which needs the
                // cache service.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Restart the audio playback from zero.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.uriAt(index), 0);
                        }
                        didStateChange = true;
                    } else if (cacheService != null) {
                        // We can still reset the value
                        cacheService.setPosition(playlist.uriAt(index), 0);
                        didStateChange = true;
                    }

                    // Rows are redrawn only when a position was actually reset.
                    if (didStateChange) {
                        // Refresh the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 1:
                if (!ringtoneMenuEnabled) {
                    break;
                }

                // Two permission steps: first the system write-settings grant, then the runtime
                // storage permission, which requestRingtonePermission handles.
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_WRITE_FILE_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_FILE_RINGTONE, index);
                }
                break;
            case 2:
                if (!notificationMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_WRITE_FILE_NOTIFICATION, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_FILE_NOTIFICATION, index);
                }
                break;
            case 3:
                if (!alarmMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_WRITE_FILE_ALARM, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_FILE_ALARM, index);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(
            Menu menu
    ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share action always shows in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for lists that need expansion; keeping its reference lets
        // showRefreshAction spin it, and a spin requested before the menu existed is applied now.
        if (refreshNeeded) {
            // Record menu item for animation purposes
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item
    ) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the expansion replaces the list, then the
            // expansion starts; the spinner stops on PLAYLIST_EXPANDED or an expansion error.
            case R.id.refresh:
                // Save the current playlist index
                savePlaybackState();

                // Get remote changes, if any
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices from the menu need a playlist; without one the base class gets
                // the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text comes from the service's current title plus a shareable URI, else
                // from the local list's current item through describeTrack, else from the app
                // title; for example title T with shareable URI U gives the listening_to text for
                // T, a space, then U.
                String nowPlaying = "";

                // Show currently-playing title, if playing
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    // Include the URL
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUriShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    nowPlaying = describeTrack(playlist.currentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppTitles.getTitle(this, defaultTitleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /** Called when a dialog is opened */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(
            int id,
            Dialog dialog
    ) {
        super.onPrepareDialog(id, dialog);

        // The track info view already exists and is filled each time the dialog is shown; without
        // the showing flag or the view there is nothing to fill.
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Set the values
            TextView text;
            text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                // An empty or missing title shows the no-title string instead of a blank line.
                text.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Artist, album, year, stream status and description share one pattern: heading,
            // divider and text show with a non-empty value, and all three are hidden otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout has measured the text, since
                        // scrolling a ScrollView now would be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PENDING_TRACK_INFO) {
            // Preparing the progress dialog is the moment the lookup for pendingTrackInfoItem
            // starts.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // A live stream fetches stream metadata unless its address failed before, in which
                // case the dialog opens with empty metadata.
                if (audioItem.source.isLive()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        // The listener also records an address that fails, so it is not fetched again.
                        ResultListener listener = new ResultListener(this, audioItem);

                        // Start the AsyncTask in the background
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        // Keeping the task in currentTask lets the progress dialog's cancel and
                        // onDestroy stop this fetch.
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener callback = new TrackInfoListener() {
                        // Runs when the tag lookup finishes: it clears the task, removes the
                        // progress dialog and opens the info dialog at its top.
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Without tags (null info), artist, album and year are blanked.
                            String title = info != null ? info.title : null;
                            String album = info != null ? info.album : "";
                            String artist = info != null ? info.artist : "";
                            String year = info != null ? info.year : "";
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PENDING_TRACK_INFO);

                            // An empty or missing tag title falls back to the playlist's own
                            // title.
                            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // An asset is opened as an AssetFileDescriptor, relative to the playlist
                    // folder when one is set: folder a and uri b.mp3 open a/b.mp3.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask infoTask = new AssetTrackInfoTask(callback);
                        currentTask = infoTask;

                        // For an asset, we need an AssetFileDescriptor
                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + audioItem.uri : audioItem.uri;

                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // openFd fails, for instance, on a compressed asset; the dialog then
                            // shows only the playlist title and description, posted so it runs
                            // after this preparation returns.
                            e.printStackTrace();

                            // There is no info available
                            currentTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PENDING_TRACK_INFO);
                                        fillTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other file passes its uri to the tag lookup task.
                        TrackInfoTask infoTask = new TrackInfoTask(callback);
                        currentTask = infoTask;
                        infoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Track info cannot be retrieved, because we have no current track.
                if (handler != null) {
                    // There is nothing to look up, so the progress dialog is removed once it has
                    // been shown, and a toast says so.
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults
    ) {
        // The request code chosen in requestRingtonePermission selects the type and the track
        // comes from pendingTrackIndex; an empty grantResults array, as after an interrupted
        // request, counts as denied.
        int type;
        switch (requestCode) {
            case REQUEST_WRITE_FILE_RINGTONE:
                type = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsRingtone(pendingTrackIndex, type);
                }
                break;

            case REQUEST_WRITE_FILE_NOTIFICATION:
                type = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsRingtone(pendingTrackIndex, type);
                }
                break;

            case REQUEST_WRITE_FILE_ALARM:
                type = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsRingtone(pendingTrackIndex, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared for every request code, including codes passed to the base
        // class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(
            Bundle savedInstanceState
    ) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a lookup is pending; onCreate restores it together
        // with the dialog fields.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view so a rotation reopens the description where
        // it was.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text comes back in onCreate and is shown at once.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    //endregion

    //region Dialog Events
    @Override
    protected Dialog onCreateDialog(
            int id
    ) {
        switch (id) {
            case DIALOG_PENDING_TRACK_INFO:
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next showDialog builds and prepares a fresh one.
                ProgressDialog pendingTrackInfoDlg = new ProgressDialog(this);
                pendingTrackInfoDlg.setMessage(getString(R.string.getting_track_info));
                pendingTrackInfoDlg.setIndeterminate(true);
                pendingTrackInfoDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the current operation
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_PENDING_TRACK_INFO);
                        }
                    }
                });

                return pendingTrackInfoDlg;
            case DIALOG_TRACK_INFO:
                // A new view for each created dialog; onPrepareDialog fills trackInfoView, so it
                // has to be the view of the dialog being shown.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so
                                        // onPrepareDialog and the saved state treat the dialog as
                                        // closed.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                break;
        }
        return super.onCreateDialog(id);
    }
    //endregion

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //region Utility Routines
    /**
     * Formats a "listening to" description of the track from its title,
     * album, artist, year and, if shareable, its URL.
     */
    private String describeTrack(AudioItem audioItem) {
        // With a title, the details come in brackets: title T, album A and year Y give T (A, Y),
        // and artist R alone gives T (R); a shareable uri follows after a space, a row without a
        // title gives its uri alone, and the result is wrapped in listening_to.
        String result = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.isUriShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                result = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    private void expandPlaylist() {
        // The request goes to the manager service; the playlist itself is handed over separately
        // through the manager's static slot.
        Intent intent = new Intent("com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio485027_PlaylistManager.class);

        // The playlist is handed over through a static reference, not the intent.
        Playlist.Builder builder = new Playlist.Builder(this);
        // The builder gets the same id, type, modes and owner as the inline list but no tracks;
        // the resource array ids for files, titles, descriptions and types travel as extras.
        builder.id = "Audio485027/playlist_916288_495624_485027";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio485027_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio485027_track_files);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio485027_track_titles);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio485027_track_descriptions);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio485027_track_types);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILENAME", FILENAME);
        // The manager is asked to save to FILENAME after expanding; the EXPANDED handler calls no
        // savePlaylist of its own.
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Make the Refresh action spin
        showRefreshAction();
    }
    //endregion

    //region Private Utility Routines
    /** Creates or refreshes the list adapter and handles a pending autoplay request */
    private void refreshPlaylistAdapter() {
        // Nothing to do before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards given each new playlist, so the RecyclerView
        // keeps the same adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio485027));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Set the list to the current position, if exists
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePlaybackState in the
            // activity's own preferences, 0 when none was stored.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits for both a playlist and a connected service; the service connection
        // callback repeats the same check once it connects.
        if (playlist != null && audioService != null) {
            // A requested track wins over autoPlayFirst, and either request is consumed once
            // checked so it fires at most once; it plays only when the service is stopped or
            // paused on a different list, so a playing service is left alone.
            if (autoPlayTrack >= 0) {
                // There is a pending play request.
                boolean isServicePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /** Hands the given playlist to the service, keeping the service's current track. */
    private void syncPlaylistInline(Playlist newPlaylist) {
        // Without a connected service or a new list nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The service's own list object needs no index remapping, but a reloaded copy does.
                if (servicePlaylist != newPlaylist) {
                    // A reloaded copy of a different list is not handed over; the service keeps
                    // its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when its item is still the service's track;
                    // otherwise the new list is searched for that item, then for its uri, so a
                    // service at index -1 whose track sits at row 5 of the new list moves it to 5.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that stays -1, or is out of range, leaves the new list's cursor
                    // where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's current player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Scans the rows' cache statuses again, unless a scan is still running. */
    private void startCacheTask() {
        // A task still pending or running is left alone; an AsyncTask runs only once, so a
        // finished one is replaced by a new instance.
        if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheTask = new PlaylistCacheTask();
            // activity is set before execute because doInBackground reads everything through it.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /** Checks whether the cached file for the given path exists */
    private boolean isCachedFilePresent(String path) {
        // Requires the cache service connection as well as a non-empty path to a file that exists.
        return cacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }
    //endregion

    //region Track Information Methods
    /** Fills the track info fields from the item and the stream metadata */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;

        // Stream metadata puts the stream's song title under the track title after a blank line,
        // and builds the status block: online or offline, current and total listeners, peak,
        // maximum and bitrate, one per line.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;

            shoutcast = getString(metadata.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.totalListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here; only the tag lookup callback in
        // onPrepareDialog sets them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** The lookup is over: no task runs and no item is pending. */
    void updateCurrentInfo() {
        currentTask = null;
        pendingTrackInfoItem = null;
    }

    /** The fields are set: the new dialog opens at its top. */
    void cleanUpTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** The fields need nothing more: the inline steps add nothing before the dialog opens. */
    void supplementCurrentInfo() {
    }

    /**
     * <p>Shows the track info dialog for the item on the UI thread.</p>
     */
    void showTrackInfo(
            final AudioItem item,
            final StreamMetadata metadata
    ) {
        // The task fields are cleared at once; the dialog work is posted to the main-thread
        // handler so it runs on the UI thread whichever thread calls this.
        currentTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PENDING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Update the indicator by the current shuffle mode
     */
    private void updateShuffleIndicator(
            Playlist.ShuffleMode value
    ) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only switches to the active colour and keeps the drawable; every other mode
            // resets the shuffle icon and uses the inactive colour.
            switch (value) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Called when user changes the shuffle mode. */
    private void setShuffleMode(
            Playlist.ShuffleMode value,
            String toastMessage
    ) {
        // Apply immediately to local playlist
        if (playlist != null) {
            // Choosing SHUFFLE reorders the local list at once; SEQUENTIAL only sets the mode.
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list takes the mode too, and is reshuffled only when there is no local
        // list or hasSameItems reports that its items differ from the local list.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;

            // If the playlist has changed, reshuffle the servicePlaylist
            boolean isPlaylistChanged =
                    (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true);

            if (value == Playlist.ShuffleMode.SHUFFLE && isPlaylistChanged) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(value);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Save the shared preferences
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name and written synchronously with commit; getShuffleMode reads
                // it back with valueOf.
                editor.putString(PLAYLIST_MODE, value.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /** Update the repeat mode indicator */
    private void updateRepeatIndicator(
            Playlist.RepeatMode repeatMode
    ) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS take the active
            // colour, OFF and any other value the inactive colour.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Called when user changes the repeat mode. */
    private void setRepeatMode(
            Playlist.RepeatMode value,
            String toastMessage
    ) {
        // The service gets the mode even while it plays another list; then the local list, the
        // indicator and the preferences follow.
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }

        if (playlist != null) {
            playlist.repeatMode = value;
        }

        updateRepeatIndicator(value);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Save the shared preferences
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, value.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /** Shows a confirmation dialog with OK and Cancel buttons. */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Both buttons go to the one listener, which tells them apart by its which argument; back
        // or a touch outside the dialog reaches the cancel listener.
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /** Update the UI according to the service state */
    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only while this list is the one playing; otherwise play shows, even when the
        // service plays another list.
        boolean isThisPlaying = isPlaying && isServicePlayingPlaylist();

        // Show or hide the Play button
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isThisPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isThisPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /** Whether the given address differs from the one that recently failed */
    private boolean hasNewHtml(
            String html
    ) {
        // Null is never new, so a null address is never fetched.
        return html != null && !html.equals(lastBadHtml);
    }

    /** Asks the user to allow writing system settings */
    private void requestWriteSettingsPermission(int type, int index) {
        // Store the parameters for later requests, if required
        pendingPermissionType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package; the
                                // answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse(
                                        "package:com.norberex.dev.alldj.slowremix.Song"));

                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled the dialog. Reset state.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // User cancelled the dialog. Reset state.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled the dialog. Reset state.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /** Show toast if the message is not empty */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is kept and its text replaced, so quick toggles reuse the same toast
            // instead of creating one per tap.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Update the total time */
    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /** Apply the color to UI elements */
    private void applyThemeColors(
        int primaryDarkColor
    ) {
        // -1 means no swatch: the active colour comes from the toolbar theme when one is set, and
        // otherwise activeColor keeps its current value.
        if (primaryDarkColor == -1) {
            int attrId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);

            // Check if there is a Toolbar theme set
            if (attrId != 0) {
                primaryDarkColor = ThemeUtils.getThemeColor(
                        ThemeUtils.getThemeStyle(this, attrId));
                activeColor = primaryDarkColor;
            }
        } else {
            activeColor = primaryDarkColor;
        }
        // The inactive colour starts equal to the active one and becomes its contrast colour under
        // a toolbar theme.
        inactiveColor = activeColor;

        // Check if there is a Toolbar theme set
        int attrId = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeUtils.getContrastColor(
                    ThemeUtils.getThemeStyle(this, attrId), activeColor);
        }

        // Set all of the icon colors dynamically
        ImageView icon;
        // Transport icons, title and times take the active colour; shuffle and repeat start
        // inactive until their indicator methods colour them by mode.
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /** Call only after getting permission from the user */
    private void setAsRingtone(int trackIndex, int type) {
        // External storage must be mounted; a live stream cannot be set, and the ringtone type
        // needs telephony, each case with its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Update the current time */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /** Play the track at the specified index */
    private void playTrackAt(int trackIndex) {
        // Apply the playlist positioning
        if (playlist != null) {
            // The local cursor moves even when nothing can be played.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the adapter-specific item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row comes from the adapter; without an item or a connected service nothing starts.
        AudioItem audioItem = adapter != null
                ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.norberex.dev.alldj.slowremix.Song.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so setTrackTitleText looks the title view up again.
            trackTitleText = null;

            // An unbound service is bound with the same play intent; a bound one only needs the UI
            // refreshed.
            if (!audioServiceBound) {
                audioServiceBinding = true;

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Sync the UI
                updatePlaybackUi();
            }
        }
    }

    /**
     * Return a string with the Ringtone manager code
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE  (= 1)
     *                     RingtoneManager.TYPE_NOTIFICATION (= 2)
     *                     RingtoneManager.TYPE_ALARM (= 4)
     * @return Name of the ringtone type
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    private void setTrackTitleText(String text) {
        // statusText changes even when the view cannot be found, so saved state and title
        // comparisons see the latest text.
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /** Return a reference to the class preferences object */
    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from getPreferences,
        // which holds the list position.
        return getSharedPreferences("com.norberex.dev.alldj.slowremix.Song.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Return the current repeat mode from SharedPreferences */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode savedRepeatMode = null;

        if (prefs != null) {
            // valueOf either returns a constant or throws on an unknown stored name, so the
            // fallbacks below run only when no preferences object is returned.
            String value = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            savedRepeatMode = Playlist.RepeatMode.valueOf(value);
        }

        if (savedRepeatMode == null) {
            if (playlist != null) {
                savedRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedRepeatMode = audioService.getRepeatMode();
            } else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return savedRepeatMode;
    }

    /** Return the current shuffle mode from SharedPreferences */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode savedShuffleMode = null;

        if (prefs != null) {
            String value = prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default name.
            savedShuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        if (savedShuffleMode == null) {
            if (playlist != null) {
                savedShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedShuffleMode = audioService.getShuffleMode();
            } else {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return savedShuffleMode;
    }

    /** Loads the playlist using the PlaylistManager. */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver start an expansion.
        Intent intent = new Intent("com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager.action.LOAD",
                null, this, Audio485027_PlaylistManager.class);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.norberex.dev.alldj.slowremix.Song.Audio485027.PlaylistManager.action.SAVE",
                null, this, Audio485027_PlaylistManager.class);
        intent.putExtra("com.norberex.dev.alldj.slowremix.Song.PlaylistManager.extra.FILENAME", FILENAME);
        // The list goes through the manager's static slot, set before the service is started with
        // the SAVE request.
        Audio485027_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Remember the current position and player state. */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Store the listIndex value from LinearLayoutManager
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if (firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        // Besides the list position, the player state name and the current index
                        // are stored with the list.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /** Indicates whether the Playlist is loaded into the service */
    private boolean isServicePlayingPlaylist() {
        // True whenever the service holds this list according to isSameAs, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Update playback info such as time and progress */
    private void updatePlaybackUi() {
        // Looked up again each time because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when nothing is shown or it
                    // is the no_track text, so a text from a now-playing broadcast is kept.
                    if (trackTitleText == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    String currentTime;
                    // A position or duration of -1 means unknown and shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);

                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTime);

                    // The progress updater is posted only while playing; it posts itself again
                    // each second until the service stops playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only on this list; the time label follows the
                // thumb in either case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isServicePlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    // Always update the time
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayButtons(audioService.isPlaying());
            } else {
                // With no service, or a service on another list, the controls are blanked and the
                // title shows no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                // Hide details
                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * <p>Indicates whether this is a call capable device.</p>
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules telephony out.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Starts the animation of the Refresh menu item. */
    private void showRefreshAction() {
        // Expanding the action view makes the refresh item spin; without the item yet,
        // refreshPending asks onCreateOptionsMenu to do it later and is saved across rotation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            // Record the need for the indicator
            refreshPending = true;
        }
    }

    /** Ends the animation of the Refresh menu item. */
    private void hideRefreshAction() {
        // refreshPending is cleared even without a menu item, so a spin requested earlier is not
        // started later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private boolean canWriteSettings() {
        // Check whether the user has granted permission to write settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }
    //endregion

    //region Audio Controls
    /** Audio service connection */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service
        ) {
            // audioService may be null if serviceRef yields nothing; the null checks below allow
            // for that.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceRef.get();

            audioServiceBound = true;

            // Set up UI
            updatePlaybackUi();

            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If nec. reassign the playlist
            if (playlist != null && audioService != null) {
                // A non-empty service list that isSameAs this one replaces the local instance so
                // both share one object; a missing or empty service list is replaced by the local
                // one, and a non-empty different list keeps playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Always use the service's instance
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Refresh the list content
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Assign this one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Play the requested track, as refreshPlaylistAdapter does: only when the service
                // is stopped, or paused on a different list.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (mayPlay) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Update indicators to match service
            updateShuffleIndicator(getShuffleMode());
            // Indicators are redrawn from the stored modes once the service is known.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService itself is kept; only the bound flag drops.
            audioServiceBound = false;
        }
    };

    /** Audio cache service connection */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service
        ) {
            // The shared cache file is selected first, then the class file is merged into it, then
            // a scan reconciles the rows.
            cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectFile(CACHE_FILENAME);
            cacheService.mergeCache(CLASS_CACHE_FILENAME);
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A later onStart binds the cache service again because the flag is false.
            cacheServiceBound = false;
            cacheStateListener = null;
        }
    };

    /** Updates the seek bar and current time while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops silently once onStop has cleared seekBar or the service is gone.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Keep updating only while playing
                if (audioService.isPlaying()) {
                    // Reposting only while playing ends the loop on pause or stop.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /** Stop the blinking of the current time */
    private void stopTitleBlink() {
        // Nothing happens before the time view has been looked up; otherwise the blinker stops and
        // the time is made visible, since blinking may have ended while it was hidden.
        if (titleBlinker != null && currentTimeText != null) {
            titleBlinker.stop();

            // Make sure the time is visible
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    //endregion
}
