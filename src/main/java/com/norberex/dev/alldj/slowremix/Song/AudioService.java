/*
 * Plays tracks in a service that screens bind to and send intents to. onStartCommand hands each
 * action to a method. A play request either plays from the current playlist or sends the
 * playlist's load intent; the manager's call back arrives through the static waitingService and is
 * posted to the main thread. playCurrent builds a new MediaPlayer for each track, picks its source
 * and prepares it asynchronously. onPrepared then starts it, and onCompletion asks the playlist
 * what comes next. setPlayerState is the one place that starts or pauses the player, copies the
 * state into the playlist, registers or drops the headphone receiver and tells the screens.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;

/**
 * Plays the tracks of a playlist that it shares with the screens: asset files from the playlist's
 * folder, the cached copy of a remote file when the cache has one, and remote files and live
 * streams from their addresses. The screens bind with the START action and start it with the
 * play, pause, stop, previous and next actions; it tells them of its state, position, track and
 * errors through local broadcasts. It holds audio focus and a notification while it has a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or onError. Stopped means no player is
     * held.
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    enum FocusState { FOCUSED, NO_FOCUS }

    private static final String EXTRA = "com.norberex.dev.alldj.slowremix.Song.extra.";
    private static final String BROADCAST = "com.norberex.dev.alldj.slowremix.Song.broadcast.";
    /** The cache file the screens select; its map knows which remote tracks are downloaded. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The service that sent a playlist's load intent and waits for the manager to load it. */
    private static volatile AudioService waitingService;

    /** Where the next prepared track starts, in ms; used once. */
    public int startIndex;

    State playerState = State.Stopped;
    /** The player of the current track; null while stopped. */
    MediaPlayerHelper playerHelper;
    FocusState focusState = FocusState.NO_FOCUS;
    FocusListener focusListener;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True when a non-asset track has no cached copy and plays from its address.
     */
    private boolean streaming;
    /** Resume when focus comes back after it was lost for a while. */
    private boolean autoStart;
    /**
     * Taken from the PLAYER_TYPE extra of any start intent; the last value is kept when the extra
     * is absent. It is sent with every STATE_CHANGED broadcast.
     */
    private int playerType;
    private String notificationText = "";
    /**
     * Set when a play request must wait for its playlist to load; cleared when deliverPlaylist
     * plays it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private Handler handler;
    /**
     * Keeps unregisterReceiver from being called on a receiver that is not registered, which
     * throws IllegalArgumentException.
     */
    private boolean noisyReceiverRegistered;

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAudioBecomingNoisy();
        }
    };

    /** A playlist's manager loaded it: a play request that waits for it plays now. */
    static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /** Called on the manager's worker thread; the play runs on the service's. */
    private static void deliverPlaylist(final Playlist playlist) {
        // Reads the volatile field once, so the check and the post use the same service.
        final AudioService service = waitingService;
        if (service != null && playlist != null && playlist.id != null
                && playlist.id.equals(service.pendingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread: a newer play request or onDestroy may have
                    // changed or cleared the wait between the post and this run.
                    if (waitingService == service && playlist.id.equals(service.pendingPlaylistId)) {
                        waitingService = null;
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        // A pending index of -1 plays the playlist's current track.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // deliverPlaylist posts to this main-thread handler, so playlist and player changes run on
        // the thread that runs onStartCommand.
        handler = new Handler(Looper.getMainLooper());
        focusListener = new FocusListener((AudioManager) getSystemService(Context.AUDIO_SERVICE));
    }

    @Override
    public void onDestroy() {
        // Clears the static wait, so a playlist that loads later is not handed to a destroyed
        // service.
        if (waitingService == this) {
            waitingService = null;
        }
        // The player is released first, so setPlayerState below neither starts nor pauses it. It
        // still drops the headphone receiver if that is registered.
        releasePlayer();
        setPlayerState(State.Stopped);
        releaseFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                restartPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            } else if (getNextAction().equals(action)) {
                skip();
            }
        }
        // The system does not recreate the service after killing it; a screen must send a new
        // intent.
        return START_NOT_STICKY;
    }

    //region Actions and notification
    public String getPlayAction() {
        return "com.norberex.dev.alldj.slowremix.Song.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.norberex.dev.alldj.slowremix.Song.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.norberex.dev.alldj.slowremix.Song.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.norberex.dev.alldj.slowremix.Song.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.norberex.dev.alldj.slowremix.Song.audio.action.NEXT";
    }

    /** Skipping is moving on to the next track. */
    public String getSkipAction() {
        // Next and skip share one action string, so both reach skip() in onStartCommand.
        return getNextAction();
    }

    /** Rewinding is going back to the previous track. */
    public String getRewindAction() {
        return getPreviousAction();
    }

    int getNotificationId() {
        // Used both as the foreground notification's id and as the request code of its
        // PendingIntent.
        return 2;
    }

    int getChannelId() {
        return 1;
    }

    void updateNotificationText(String text) {
        notificationText = text;
    }

    /** Shows the notification of the current track; it opens the screen that owns the list. */
    void refreshNotification() {
        String channelId = String.valueOf(getChannelId());
        // Notification channels exist from Android O. Creating a channel with an id that already
        // exists only updates it, so calling this on every refresh is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(channelId,
                            getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playerState == State.Playing);
        if (playlist != null && playlist.ownerName != null) {
            // ownerName is taken as a class name in this package, so the intent opens that exact
            // screen.
            Intent screen = new Intent().setClassName(this, playlist.ownerName)
                    .putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT makes an earlier PendingIntent with the same request code take
            // this intent's extras.
            builder.setContentIntent(PendingIntent.getActivity(this, getNotificationId(), screen,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Calling startForeground again with the same id replaces the notification that is shown.
        startForeground(getNotificationId(), builder.build());
    }
    //endregion

    //region Playback
    /**
     * Plays TRACK_INDEX of the playlist (-1: its current track). A track that is already loaded
     * goes on where it is. A PLAYLIST_ID that is not the service's playlist is first loaded by the
     * PLAYLIST_LOAD_INTENT that comes with it.
     */
    void restartPlayback(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A request without PLAYLIST_ID, or with the id of the loaded playlist, plays at once. Any
        // other id must wait for its playlist to load.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Without a load intent nothing is played.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                waitingService = this;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    waitingService = null;
                }
            }
            // Both paths return here; playback starts later, in deliverPlaylist.
            return;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Math.max turns a negative current index into the first track. For example,
            // currentIndex() of -1 gives 0.
            index = Math.max(playlist.currentIndex(), 0);
        }
        // The same index and the same uri with a player already held means the track is loaded. It
        // is resumed if paused, keeping its position; while playing or preparing, the request does
        // nothing.
        if (playerHelper != null && playlist.isCurrentIndex(index)
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            if (playerState == State.Paused) {
                requestFocus();
                startPlaying();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /** Loads the playlist's current track into a new player; stops when there is none. */
    private void playCurrent() {
        // Releases the old player first, so at most one MediaPlayer is ever held.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.currentItem() : null;
        if (item == null) {
            // No current track, as at the end of the list, stops the whole service.
            stop();
            return;
        }
        currentItem = item;
        streaming = false;
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(buildAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnBufferingUpdateListener(this);
        // A live stream gets a helper that refuses seeking.
        playerHelper = new MediaPlayerHelper(player, item.source.isLive());
        try {
            if (item.isAsset()) {
                // The asset's path is the playlist's folder plus its uri. For example, folder
                // "songs" and uri "a.mp3" open "songs/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                String path = getCachedFilePath(item);
                // streaming is true only when the cache has no copy; the address is then given to
                // the player.
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
        } catch (IOException | RuntimeException e) {
            failTrack();
            return;
        }
        // startIndex is only reported here; onPrepared is what seeks to it.
        onTrackLoaded(item.uri, startIndex);
        requestFocus();
        setPlayerState(State.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
        // Returns at once. Playback continues in onPrepared, or in onError if preparing fails.
        player.prepareAsync();
    }

    /** The downloaded copy of a remote file, or null to stream it. */
    private String getCachedFilePath(AudioItem item) {
        // With no map for this file, every remote track streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // Only FILE tracks are looked up; a LIVE track always streams.
        if (item.isDownloadable() && cache != null && cache.hasFile(item.uri)) {
            return cache.getFilePath(item.uri);
        }
        return null;
    }

    private void startPlaying() {
        setPlayerState(State.Playing);
        updateNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
    }

    private void failTrack() {
        // The uri is read before stop() clears currentItem.
        String uri = currentItem.uri;
        stop();
        onTrackError(uri);
    }

    private void releasePlayer() {
        if (playerHelper != null) {
            playerHelper.player.release();
            playerHelper = null;
        }
    }

    /** Moves to the given state, starting or pausing the player, and tells the screens. */
    void setPlayerState(State state) {
        // start() runs only on the move into Playing, and pause() only on the move out of Playing.
        // Setting the same state twice does not call the player again.
        if (playerHelper != null && state == State.Playing && playerState != State.Playing) {
            playerHelper.player.start();
        } else if (playerHelper != null && state == State.Paused && playerState == State.Playing) {
            playerHelper.player.pause();
        }
        playerState = state;
        if (playlist != null) {
            // Copied into the shared playlist, so screens that read it see the same state.
            playlist.playerState = state;
        }
        // Headphone unplug events are only listened for while playing.
        if (state == State.Playing && !noisyReceiverRegistered) {
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            noisyReceiverRegistered = true;
        } else if (state != State.Playing && noisyReceiverRegistered) {
            unregisterReceiver(noisyReceiver);
            noisyReceiverRegistered = false;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    /** Sends a local broadcast to the screens. */
    private void broadcast(Intent intent) {
        // Receivers get these only if their filters list CATEGORY_DEFAULT, since an intent with a
        // category matches only filters that name it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Pauses a playing track; a pause that is not for a while also gives up audio focus. */
    void pause(boolean releaseFocus) {
        // When not playing, only the focus step below has any effect.
        if (playerState == State.Playing) {
            setPlayerState(State.Paused);
            updateNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_paused) + ")");
            refreshNotification();
        }
        if (releaseFocus) {
            releaseFocus();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            // With the same playlist and index, restartPlayback reaches play(), which resumes the
            // paused player.
            restartPlayback(intent);
        }
    }

    void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setPlayerState(State.Stopped);
        releaseFocus();
        // Removes the notification and asks the service to end. A screen that is still bound keeps
        // it alive until it unbinds.
        stopForeground(true);
        stopSelf();
    }

    /** The next track in the playlist's order. */
    void skip() {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            // Reloads the track even when the playlist stays on the same one, so it starts again
            // from the beginning.
            playCurrent();
        }
    }

    /** The previous track in the playlist's order. */
    void rewind() {
        if (playlist != null) {
            playlist.previous();
            playCurrent();
        }
    }

    /** Plays the intent's data address as a list of its own. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // Replaces the shared playlist with a one-track FILE list, so the address may still
            // play from the cache.
            setPlaylist(new Playlist(Collections.singletonList(
                    new AudioItem(url, null, null, AudioItem.Source.FILE))));
            play(0);
        }
    }

    public void seekTo(int position) {
        // Seeking is ignored before preparation and for live streams.
        if ((isPlaying() || isPaused())
                && playerHelper.isCommandSupported(PlayerCommands.MediaCommand.SEEK_TO)) {
            playerHelper.seekTo(position);
        }
    }
    //endregion

    //region Player events
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Live tracks ignore startIndex. Resetting it to 0 makes it apply to one track only.
        if (startIndex > 0 && playerHelper.isCommandSupported(PlayerCommands.MediaCommand.SEEK_TO)) {
            playerHelper.seekTo(startIndex);
        }
        startIndex = 0;
        startPlaying();
    }

    /** The playlist says what comes next: the same track, the next one, or nothing. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            // When the playlist returns no current track, playCurrent stops the service; with no
            // playlist at all it stops too.
            playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        }
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A failure while preparing is a track error that names the uri; a later one is a general
        // playback error. Both stop the service first.
        if (playerState == State.Preparing) {
            failTrack();
        } else {
            stop();
            onPlaybackError();
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        onSeekComplete();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        onBufferingUpdate();
    }

    /** A track is in the player and about to be prepared, to start at the given position. */
    protected void onTrackLoaded(String uri, long startPosition) {
        // The uri and start position are not put into the broadcast; a subclass that overrides
        // this can use them.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
    }

    protected void onSeekComplete() {
        // SEEK_POSITION is the player's position once the seek has completed.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", getPosition()));
    }

    protected void onBufferingUpdate() {
    }

    protected void onTrackError(String path) {
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_track, path)));
    }

    protected void onPlaybackError() {
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playback)));
    }

    /** Headphones were unplugged: the track must not go on through the speaker. */
    protected void onAudioBecomingNoisy() {
        pause(true);
    }
    //endregion

    //region Audio focus
    AudioAttributes buildAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest buildFocusRequest() {
        // AUDIOFOCUS_GAIN asks for focus for as long as the track plays.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(buildAudioAttributes())
                .setOnAudioFocusChangeListener(focusListener)
                .build();
    }

    void requestFocus() {
        // Asks only when not already focused, and records FOCUSED only when the request is
        // granted. From Android O a request object is used; before that, the music stream is used.
        if (focusState != FocusState.FOCUSED && focusListener != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestAudioFocus(buildFocusRequest())
                : focusListener.requestLegacyAudioFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void releaseFocus() {
        // focusState stays FOCUSED if the abandon is not granted.
        if (focusState == FocusState.FOCUSED && focusListener != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonAudioFocus(buildFocusRequest())
                : focusListener.abandonLegacyAudioFocus())) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    /** Asks the AudioManager for focus and follows its changes. */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestAudioFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestLegacyAudioFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonLegacyAudioFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /** A loss for a while pauses and resumes on the gain; a lasting loss pauses for good. */
        @Override
        public void onAudioFocusChange(int focusChange) {
            // For example, a call sends a transient loss, which pauses and sets autoStart; the
            // gain after the call resumes the track. A gain with autoStart unset does not start
            // anything.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                if (autoStart && isPaused()) {
                    startPlaying();
                }
                autoStart = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                autoStart = false;
                pause(true);
            } else if (isPlaying()) {
                pause(false);
                autoStart = true;
            }
        }
    }
    //endregion

    //region State for the screens
    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The current player is left alone; the next play compares its track with the new list.
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        // Lets a screen arm a resume for the next focus gain.
        this.autoStart = autoStart;
    }

    public State getState() {
        return playerState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, "" without one. */
    public String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** The current track's title, or the file name of its address when it has none. */
    String getTrackName() {
        // A title that is present is used; with no current item this returns "".
        if (currentItem == null || !TextUtils.isEmpty(currentItem.title)) {
            return getTrackTitle();
        }
        // For example, an address ending in /a/song.mp3 gives "song.mp3". With no path segment,
        // the whole uri is used.
        String name = Uri.parse(currentItem.uri).getLastPathSegment();
        return name != null ? name : currentItem.uri;
    }

    public boolean hasTrack() {
        // True from load until release, so it includes Preparing.
        return playerHelper != null;
    }

    public boolean isPlaying() {
        return playerState == State.Playing;
    }

    public boolean isPaused() {
        return playerState == State.Paused;
    }

    /** Free for a new track: nothing is loaded, playing or paused. */
    public boolean isStopped() {
        return playerState == State.Stopped;
    }

    /** The current track comes from the network, not from the app or the cache. */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat is OFF and shuffle is SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The track's length in ms; -1 before it is prepared and for a live stream. */
    public int getDuration() {
        // Also -1 while preparing, because the player has no length yet.
        return (isPlaying() || isPaused())
                && playerHelper.isCommandSupported(PlayerCommands.MediaCommand.SEEK_TO)
                ? playerHelper.player.getDuration() : -1;
    }

    /** The position in the track in ms; -1 before it is prepared. */
    public int getPosition() {
        return isPlaying() || isPaused() ? playerHelper.player.getCurrentPosition() : -1;
    }
    //endregion

    /** The player of the current track, and what it can do with it. */
    static class MediaPlayerHelper {
        final MediaPlayer player;
        private final boolean live;

        MediaPlayerHelper(MediaPlayer player, boolean live) {
            this.player = player;
            this.live = live;
        }

        /** A live stream has no length to seek in. */
        boolean isCommandSupported(PlayerCommands.MediaCommand command) {
            // SEEK_TO is the only command ever supported, and only for a track that is not live.
            return command == PlayerCommands.MediaCommand.SEEK_TO && !live;
        }

        void seekTo(int position) {
            player.seekTo(position);
        }
    }
}
