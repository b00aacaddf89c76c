/*
 * Robolectric tests that start Audio485027 through its launcher intent, while a StubServer on port
 * 8089 serves files from src/main/assets/audio. ScreenHost runs the services the screen starts.
 * Each step waits through run, which lets the host process services until a condition holds and
 * then asserts it. Helpers read views, adapter rows, the context menu a long press builds and the
 * latest dialog. The tests cover playback controls, playback modes across rotations and restarts,
 * sharing and refresh, the track info dialogs, cache download and delete, and setting a sound.
 */
package com.norberex.dev.alldj.slowremix.Song;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio485027 from its launcher entry, with the stand-in server, its services run by ScreenHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio485027Test {
    /**
     * Package name plus a dot, so P + "SetRingtoneService.RINGTONE_TYPE" equals the service's
     * extra key.
     */
    private static final String P = "com.norberex.dev.alldj.slowremix.Song.";
    /**
     * Port and path must match the server started in setUp.
     */
    private static final String REMOTE = "http://localhost:8089/audio/slow_tone.wav";
    private static final String LIVE = "http://localhost:8089/stream";

    /**
     * One application object per test, so granted permissions and recorded started services stay
     * for the whole test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ScreenHost host = new ScreenHost();
    private StubServer server;
    private ActivityController<? extends Activity> controller;
    private Audio485027 screen;

    @Before
    public void setUp() throws Exception {
        // The folder is a relative path, so the tests must run with the module directory as the
        // working directory.
        server = new StubServer(8089, new File("src/main/assets/audio"));
        server.start();
        // Launched after the server starts, so the screen's first load can reach it.
        launch();
    }

    @After
    public void tearDown() {
        // The screen is finished before the server stops.
        host.finish(controller);
        server.stop();
    }

    private void launch() throws Exception {
        controller = host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio485027.class.getName()));
        screen = (Audio485027) controller.get();
    }

    private void run(BooleanSupplier ready) throws Exception {
        host.runServices(ready);
        // Whatever runServices does when the condition never holds, this check fails the test with
        // "timed out".
        assertTrue("timed out", ready.getAsBoolean());
    }

    private AudioService player() {
        return (AudioService) host.services.get(AudioService.class.getName());
    }

    private boolean playing(String uri) {
        // Requires both the playing state and the uri, so a paused player or another track does
        // not satisfy it.
        return player().isPlaying() && player().getCurrentItem().uri.equals(uri);
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /** The row's context-menu item of the group, as a long press builds it; null when absent. */
    private MenuItem contextItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu calls the row's ViewHolder listener, which forwards the position to
        // the screen. The row must be laid out, or findViewHolderForAdapterPosition returns null.
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the group wins.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** A shown text of the latest dialog, "" when hidden. */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog != null ? dialog.findViewById(id) : null;
        // An absent or hidden view gives "", so conditions like startsWith keep waiting instead of
        // throwing.
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void playsPausesSeeksMovesByTheModesAndStops() throws Exception {
        // The feed's one track follows the asset, the remote file and the stream; a first launch plays the first.
        assertEquals("slow_tone.wav", ((PlaylistAdapter) list().getAdapter()).getItem(3).title);
        run(() -> playing("slow_tone.wav"));

        // The click goes through ViewHolder.onClick with the row's adapter position.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        run(() -> playing(REMOTE));
        assertEquals("Slow tone (remote)", text(R.id.track_title));
        // TimeFormatter.format(2000) gives "0:02", which is consistent with the seek bar maximum
        // checked next.
        assertEquals("0:02", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        // fromUser true makes the listener treat this as a user drag, and the player's position
        // then reaching 1500 shows the seek took effect.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        run(() -> player().getPosition() >= 1500);

        click(R.id.pause);
        run(() -> player().isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        boolean timeShown = shown(R.id.time_current);
        // While paused, the current time changes visibility within 500 ms, so it is compared
        // before and after idling the main looper.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotEquals(timeShown, shown(R.id.time_current));
        click(R.id.play);
        run(() -> playing(REMOTE));
        assertTrue(shown(R.id.time_current));

        click(R.id.next);
        run(() -> playing(LIVE));
        click(R.id.prev);
        run(() -> playing(REMOTE));
        click(R.id.prev);
        run(() -> playing("slow_tone.wav"));
        // Repeating all goes round from the first track to the last.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        click(R.id.prev);
        // The title tells the feed's last track from the asset, whose uri is also "slow_tone.wav"
        // but whose title is "Slow tone".
        run(() -> player().isPlaying() && player().getCurrentItem().title.equals("slow_tone.wav"));

        shadowOf(screen).clickMenuItem(R.id.stop);
        run(() -> player().getState() == AudioService.State.Stopped);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Stopping resets both the shown time and the seek bar to zero.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
    }

    private void rotate() throws Exception {
        controller.recreate();
        screen = (Audio485027) controller.get();
        // Waits for the recreated screen's adapter to hold all four rows again.
        run(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
    }

    private int firstRow() {
        // -1 when no row is completely visible.
        return ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Test
    public void aRotationKeepsThePlayingRowMarkedAndNextFollowsIt() throws Exception {
        run(() -> playing("slow_tone.wav"));
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        run(() -> playing(REMOTE));
        rotate();
        // The recreated adapter still marks the playing row through its activated state.
        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());
        click(R.id.next);
        run(() -> playing(LIVE));
    }

    @Test
    public void modesChangeTheIndicatorsAndAreKeptAcrossARotationAndARestart() throws Exception {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Kept to compare with the filter after the restart below.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        // Turned to landscape, where the list scrolls, and turned again there.
        RuntimeEnvironment.setQualifiers("+land");
        rotate();
        list().scrollToPosition(3);
        // scrollToPosition takes effect at the next layout, hence the wait.
        run(() -> firstRow() > 0);
        int first = firstRow();
        rotate();
        assertEquals(first, firstRow());

        // A full finish and a new launch drop all instance state, so the modes checked next must
        // come from storage.
        host.finish(controller);
        launch();
        // The new screen's shuffle filter equals the old screen's after the toggle, so shuffle
        // stayed on.
        assertEquals(((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter(), shuffle.getColorFilter());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sharesGoesToTheCurrentTrackAndRefreshes() throws Exception {
        run(() -> playing("slow_tone.wav"));
        shadowOf(screen).clickMenuItem(R.id.share);
        // The menu share sends the title only, while the row's context item below adds the
        // address.
        assertEquals("Listening to Slow tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onContextItemSelected(contextItem(1, 4));
        assertEquals("Listening to Slow tone (remote) " + REMOTE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // Taken from the toolbar's ActionMenuView, because the state checked is that item's action
        // view.
        MenuItem refresh = ScreenHost.find(screen.getWindow().getDecorView(), ActionMenuView.class)
                .getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Expanded while the refresh runs and collapsed when it ends.
        run(() -> !refresh.isActionViewExpanded());
        assertEquals("slow_tone.wav", ((PlaylistAdapter) list().getAdapter()).getItem(3).title);
    }

    /** Closes the info dialog; Robolectric's showDialog prepares a dialog only when it creates it. */
    private void closeInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        // Removing the dialog makes the next showDialog create it anew, so it is prepared for the
        // new row.
        screen.removeDialog(2);
    }

    @Test
    public void trackInfoShowsTheStreamStatusOrTheTagsOrAToast() throws Exception {
        screen.onContextItemSelected(contextItem(2, 6));
        // Waits for the status fetched from the server.
        run(() -> dialogText(R.id.shoutcast_text).startsWith("The stream is online"));
        assertTrue(dialogText(R.id.title_text).startsWith("Live stream"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: "));
        closeInfo();

        // Keyed like TrackInfoTask's setDataSource(uri, empty headers) call for http addresses, so
        // the shadow returns these tags.
        DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Norberex");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        screen.onContextItemSelected(contextItem(1, 6));
        run(() -> dialogText(R.id.title_text).equals("Tone"));
        assertEquals("Norberex", dialogText(R.id.artist_text));
        assertEquals("2019", dialogText(R.id.year_text));
        closeInfo();

        // An asset without tags shows its own title and description.
        screen.onContextItemSelected(contextItem(0, 6));
        run(() -> dialogText(R.id.title_text).equals("Slow tone"));
        assertEquals("A two-second tone from the app's assets.", dialogText(R.id.description_text));
        closeInfo();

        // A stream whose server is down is remembered, and its dialog opens without status.
        server.stop();
        screen.onContextItemSelected(contextItem(2, 6));
        // lastBadHtml holds the address of the stream whose status could not be read.
        run(() -> LIVE.equals(screen.lastBadHtml) && dialogText(R.id.title_text).equals("Live stream"));
        assertEquals("", dialogText(R.id.shoutcast_text));

        screen.showDialog(3);
        run(() -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anAssetsInfoAskedForAcrossARotationShowsWhileTheListLoads() throws Exception {
        // An executor that ignores its tasks keeps every AsyncTask started after this pending.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running at the rotation
        screen.onContextItemSelected(contextItem(0, 6));
        controller.recreate();
        screen = (Audio485027) controller.get();
        screen.showDialog(3); // as Android restores it
        run(() -> dialogText(R.id.title_text).equals("Slow tone"));
    }

    @Test
    public void downloadsAndPlaysFromTheCacheAndDeletesThroughTheContextMenu() throws Exception {
        // Waits until the row's menu offers an item of that group before choosing it.
        run(() -> contextItem(1, 11) != null);
        screen.onContextItemSelected(contextItem(1, 11));
        // Not streaming while the remote track plays shows it now plays from the cached file.
        run(() -> playing(REMOTE) && !player().isStreaming());
        AudioCacheService cache = (AudioCacheService) host.services.get(AudioCacheService.class.getName());
        File file = new File(cache.getFilePath(REMOTE));
        assertTrue(file.exists());
        run(() -> contextItem(1, 19) != null);

        screen.onContextItemSelected(contextItem(1, 19));
        // After the delete the file is gone and the row's menu offers the first group again.
        run(() -> !file.exists() && contextItem(1, 11) != null);
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void setsASoundWithThePermissionsGranted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the recorded services makes the next call return the intent started by this
        // selection, not ones from launch.
        shadowOf(app).clearStartedServices();
        screen.onContextItemSelected(contextItem(0, 3));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The asset's uri is the bare file name; SetRingtoneService.openAudio adds the folder.
        assertEquals("slow_tone.wav", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);

        screen.onContextItemSelected(contextItem(2, 2));
        // A stream row gets this toast instead of a started service.
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
    }
}
