/*
 * Exercises AudioService and SoundboardService under Robolectric, where the shadow MediaPlayer
 * plays only the data sources registered in setUp, each with a set duration and preparation delay.
 * The service is built, bound and given a playlist as the screens do, then driven by start
 * intents; each local broadcast it sends is recorded in heard as a short ACTION:value string.
 * Playback time passes only when a test advances the main looper clock through idle, and
 * preparation, track ends and scheduled errors happen then.
 */
package com.norberex.dev.alldj.slowremix.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String S = "com.norberex.dev.alldj.slowremix.Song.";
    /**
     * Soundboard actions are sent without a component and reach SoundboardService only through its
     * controller.
     */
    private static final String SB = S + "soundboard.action.";
    /**
     * These URLs are never fetched; they only key the media info and the error registered for the
     * shadow player.
     */
    private static final String WAV = "http://localhost:8089/audio/slow_tone.wav";
    private static final String STREAM = "http://localhost:8089/stream";
    private static final String MISSING = "http://localhost:8089/audio/missing.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The action loses its S + "broadcast." prefix, and the value is the STATE extra, else the
     * first extra present, else empty; so a play gives entries like "STATE_CHANGED:Playing" and
     * "TRACK_CHANGED:".
     */
    private final List<String> heard = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // Registered with no map, so the first remote play in the cache test comes from the
        // network URL.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Robolectric's player plays what is registered: the asset by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = app.getAssets().openFd("audio/slow_tone.wav")) {
            // MediaInfo takes duration then preparation delay in milliseconds: the asset lasts
            // 2000 ms and is ready at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + asset.getStartOffset()),
                    new MediaInfo(2000, 0));
        }
        for (String url : new String[] {WAV, WAV + "?2", WAV + "?3"}) {
            // Remote copies also last 2000 ms but need 100 ms to prepare, which is why tests idle
            // 100 ms after starting one.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(2000, 100));
        }
        // One hour long, so the 60 s idle in the cache test cannot reach its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(3_600_000, 100));
        // Setting this source throws, so playing the MISSING item fails before any playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MISSING), new IOException("404"));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(S + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                String key = intent.hasExtra(S + "extra.STATE") ? S + "extra.STATE"
                        : extras == null ? null : extras.keySet().iterator().next();
                // substring skips S plus the ten characters of "broadcast.".
                heard.add(intent.getAction().substring(S.length() + 10) + ":" + (key == null ? "" : extras.get(key)));
            }
        }, filter);

        // Indexes 0 to 3 are the asset, the remote file, the live stream and the failing file,
        // which the tests pick by number.
        playlist = playlist("p", item("slow_tone.wav", "Tone", AudioItem.Source.ASSET),
                item(WAV, "Remote", AudioItem.Source.FILE), item(STREAM, "Live", AudioItem.Source.LIVE),
                item(MISSING, "Missing", AudioItem.Source.FILE));
        // The notification's content intent targets this class name, as the first test checks.
        playlist.ownerName = "com.norberex.dev.alldj.slowremix.Song.Audio485027";

        // As the screens do it: bind with START, hand over the playlist, then start with actions.
        Intent start = new Intent(S + "audio.action.START", null, app, AudioService.class)
                .putExtra(S + "extra.PLAYER_TYPE", 0);
        // Built with the START intent so the service and its binder see PLAYER_TYPE 0, as when a
        // screen binds.
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((AudioServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoStart(false);
    }

    private static AudioItem item(String uri, String title, AudioItem.Source source) {
        return new AudioItem(uri, title, null, source);
    }

    private static Playlist playlist(String id, AudioItem... items) {
        Playlist playlist = new Playlist(Arrays.asList(items));
        playlist.id = id;
        return playlist;
    }

    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    private void play(int trackIndex) {
        send(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(S + "extra.TRACK_INDEX", trackIndex));
    }

    private void send(Intent intent) {
        // Every send runs the command and then the posted main-looper work, so the broadcasts it
        // causes are already in heard afterwards.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // Moves the paused main looper clock forward and runs whatever falls due, including the
        // shadow player's events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MediaPlayer player() {
        return service.playerHelper.player;
    }

    @Test
    public void playsAnAssetPausesResumesSeeksAndStops() {
        play(0);
        // With no preparation delay the asset goes from Preparing to Playing inside the send; the
        // title broadcast comes between them.
        assertEquals(Arrays.asList("TRACK_CHANGED:", "STATE_CHANGED:Preparing",
                "NOW_PLAYING_TEXT_CHANGED:Tone", "STATE_CHANGED:Playing"), heard);
        assertEquals("Tone", service.getTrackTitle());
        assertTrue(player().isPlaying());
        assertEquals(2000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone (playing)", shadowOf(notification).getContentText().toString());
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(playlist.ownerName, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        idle(500);
        send(service.getPauseAction());
        assertEquals(state("Paused"), heard.get(heard.size() - 1));
        assertFalse(player().isPlaying());
        // The asset started at 0 ms and the clock moved 500 ms, so the paused position is 500.
        assertEquals(500, service.getPosition());

        MediaPlayer paused = player();
        // Index -1 resumes the paused track on the same MediaPlayer rather than building a new
        // one.
        play(-1);
        assertTrue(service.isPlaying());
        assertTrue(paused == player() && paused.isPlaying());

        heard.clear();
        service.seekTo(1200);
        idle(0);
        assertEquals(Arrays.asList("POSITION_CHANGED:1200"), heard);

        send(service.getStopAction());
        assertEquals(state("Stopped"), heard.get(heard.size() - 1));
        assertFalse(service.hasTrack());
        // After stop there is no track, the position reads -1 and the foreground notification is
        // removed.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private static String state(String name) {
        return "STATE_CHANGED:" + name;
    }

    @Test
    public void playsRemoteFilesFromTheCacheOrTheNetworkAndLiveStreams() {
        play(1);
        // The 100 ms preparation delay has to pass before the remote file counts as playing.
        idle(100);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(DataSource.toDataSource(WAV), shadowOf(player()).getDataSource());

        AudioCacheMap cache = new AudioCacheMap(null);
        // Marking WAV downloaded under tone.wav and registering the map makes the next play use
        // the cached path instead of the URL.
        cache.setFilename(WAV, "tone.wav");
        cache.setDownloaded(WAV, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        // The cached path gets no preparation delay, so play(1) is already playing without an
        // idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(WAV)), new MediaInfo(2000, 0));
        send(service.getStopAction());
        play(1);
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(DataSource.toDataSource(cache.getFilePath(WAV)), shadowOf(player()).getDataSource());

        send(service.getNextAction());
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals("Live", service.getTrackTitle());
        // The live stream reports -1 as its duration and keeps playing after 60 s.
        assertEquals(-1, service.getDuration());
        idle(60000);
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextPreviousAndTrackEndsFollowTheRepeatMode() {
        Playlist remote = playlist("r", item(WAV, "1", AudioItem.Source.FILE),
                item(WAV + "?2", "2", AudioItem.Source.FILE), item(WAV + "?3", "3", AudioItem.Source.FILE));
        service.setPlaylist(remote);
        play(0);
        idle(100);
        send(service.getNextAction());
        assertEquals(1, remote.currentIndex());
        send(service.getPreviousAction());
        assertEquals(0, remote.currentIndex());

        // 100 ms preparation plus 2000 ms of playback plus 10 ms of margin ends track "1", so
        // track "2" is current.
        idle(100 + 2000 + 10);
        assertEquals("2", service.getTrackTitle());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the same span replays track "2" instead of moving on.
        idle(100 + 2000 + 10);
        assertEquals("2", service.getTrackTitle());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Two such spans cover the end of track "2" and the whole of track "3"; with OFF the list
        // then stops and its index goes back to -1.
        idle(2 * (100 + 2000 + 10));
        assertEquals(state("Stopped"), heard.get(heard.size() - 1));
        assertEquals(-1, remote.currentIndex());
    }

    @Test
    public void aTrackThatFailsIsReportedWithError() {
        play(3);
        // The failing source gives a Stopped state followed by an ERROR carrying the URL.
        assertEquals(Arrays.asList(state("Stopped"), "ERROR:Unable to play " + MISSING), heard);

        MediaInfo breaks = new MediaInfo(2000, 0);
        // Replaces WAV's media info with one that fails 500 ms in with no preparation delay, so
        // idle(600) passes the error point.
        breaks.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WAV), breaks);
        play(1);
        idle(600);
        assertEquals(state("Stopped"), heard.get(heard.size() - 2));
        assertEquals("ERROR:Playback stopped by an error", heard.get(heard.size() - 1));
    }

    @Test
    public void audioFocusLostForAWhilePausesUntilItComesBack() {
        play(0);
        // The focus listener the service gave the shadow AudioManager is called directly to play
        // out each kind of focus change.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                        .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // A transient loss or a permanent loss both pause, but only the permanent loss drops the
        // focus state to NO_FOCUS.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
    }

    @Test
    public void thePlayIntentWithALoadIntentLoadsThatPlaylistAndPlaysTheIndex() throws IOException {
        new Playlist.PlaylistLoader(playlist).writePlaylist(app, "Audio485027_playlist.json");
        // With no playlist set, the service has to use the load intent carried by PLAY to get one.
        service.setPlaylist(null);
        Intent load = Audio485027_PlaylistManager.createLoadIntent(app, "Audio485027_playlist.json");
        Intent play = new Intent(S + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(S + "extra.TRACK_INDEX", 1)
                .putExtra(S + "extra.PLAYER_TYPE", 0)
                .putExtra(S + "extra.PLAYLIST_ID", "p")
                .putExtra(S + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        send(play);
        // Firing the PendingIntent only queues the load intent, so the test checks it and runs the
        // manager itself.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());

        // handleIntent runs the IntentService's work on the test thread; idle(100) then covers the
        // remote track's preparation.
        Robolectric.buildIntentService(Audio485027_PlaylistManager.class, sent).create().handleIntent();
        idle(100);
        assertEquals("p", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().currentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Remote", service.getTrackTitle());
    }

    @Test
    public void soundboardPlaysPausesSkipsRewindsStopsAndPlaysAUrl() {
        ServiceController<SoundboardService> board = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService soundboard = board.get();
        soundboard.setPlaylist(playlist("s", item("slow_tone.wav", "Tone", AudioItem.Source.ASSET),
                item(WAV, "Remote", AudioItem.Source.FILE)));
        // Started with plain actions, not the getXxxAction methods used for AudioService.
        board.withIntent(new Intent(SB + "PLAY").putExtra(S + "extra.TRACK_INDEX", 0)).startCommand(0, 1);
        idle(700);
        assertTrue(soundboard.isPlaying());
        assertEquals("Tone (playing)", shadowOf(shadowOf(soundboard).getLastForegroundNotification())
                .getContentText().toString());
        board.withIntent(new Intent(SB + "PLAY")).startCommand(0, 1);
        // PLAY without a track index restarts the current track from position 0.
        assertEquals(0, soundboard.getPosition());

        board.withIntent(new Intent(SB + "PAUSE")).startCommand(0, 1);
        assertTrue(soundboard.isPaused());
        board.withIntent(new Intent(SB + "SKIP")).startCommand(0, 1);
        // SKIP moves to the remote file, which needs its 100 ms to prepare.
        idle(100);
        assertEquals("Remote", soundboard.getTrackTitle());
        board.withIntent(new Intent(SB + "REWIND")).startCommand(0, 1);
        idle(0);
        assertEquals("Tone", soundboard.getTrackTitle());
        board.withIntent(new Intent(SB + "STOP")).startCommand(0, 1);
        assertFalse(soundboard.hasTrack());

        // URL plays the intent's data URI directly, outside the playlist.
        board.withIntent(new Intent(SB + "URL", Uri.parse(WAV + "?3"))).startCommand(0, 1);
        idle(100);
        assertTrue(soundboard.isPlaying());
        assertEquals(DataSource.toDataSource(WAV + "?3"), shadowOf(soundboard.playerHelper.player).getDataSource());
    }
}
