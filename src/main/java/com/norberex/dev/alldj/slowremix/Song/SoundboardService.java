/*
 * Soundboard form of AudioService: it supplies notification and channel ids, its own action
 * strings, and audio-focus handling. onStartCommand maps each incoming action to a playback call;
 * a play action first seeks a playing clip back to 0. Focus is requested as transient gain that
 * may duck, built once and reused for release, with a legacy STREAM_MUSIC path before Android O.
 * focusState guards both directions, so a repeated request or release does nothing.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest audioFocusRequest = null;


    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getChannelId() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.norberex.dev.alldj.slowremix.Song.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.norberex.dev.alldj.slowremix.Song.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.norberex.dev.alldj.slowremix.Song.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.norberex.dev.alldj.slowremix.Song.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.norberex.dev.alldj.slowremix.Song.soundboard.action.REWIND";
    }


    @Override
    protected final void onTrackLoaded(String uri, long startPosition) {
        // nothing to do.
    }

    @Override
    final void restartPlayback(Intent intent) {
        // The seek happens only while playing and only when the helper supports SEEK_TO, so a
        // replayed clip starts from its beginning before the base restart runs.
        if (playerState == State.Playing && playerHelper != null && playerHelper.isCommandSupported(PlayerCommands.MediaCommand.SEEK_TO)) {
            playerHelper.seekTo(0);
        }

        super.restartPlayback(intent);
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // Built lazily and cached so releaseFocus passes the same request object that requestFocus
        // used.
        if (audioFocusRequest == null) {
            // setWillPauseWhenDucked(true) tells the system the app pauses when it would be
            // ducked, instead of being lowered in volume automatically.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(buildAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusListener).build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestFocus() {
        // AudioFocusRequest exists only from API 26, hence the separate legacy stream-based path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState changes only when the request succeeds, so a failed or missing listener
            // leaves it unfocused and a later call tries again.
            if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestAudioFocus(buildFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else {
            if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestLegacyAudioFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void releaseFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only a successful abandon resets focusState, so a failed release can be retried.
            if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonAudioFocus(buildFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        } else {
            if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonLegacyAudioFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    @Override
    protected final void onSeekComplete() {

    }

    @Override
    protected final void onBufferingUpdate() {

    }

    @Override
    protected final void onTrackError(String path) {

    }

    @Override
    protected final void onPlaybackError() {

    }

    @Override
    protected final void onAudioBecomingNoisy() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Once prepared, the state becomes Playing and the notification text becomes the track
        // name plus the audio_notification_playing label in parentheses, then refreshNotification
        // shows it.
        setPlayerState(State.Playing);

        updateNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");

        refreshNotification();
    }

    // Dispatches the soundboard actions sent to this service.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any unmatched action fall through with no playback call.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                restartPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.norberex.dev.alldj.slowremix.Song.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.norberex.dev.alldj.slowremix.Song.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.norberex.dev.alldj.slowremix.Song.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another command arrives.
        return START_NOT_STICKY;
    }
}
