/*
 * Drives the Audio485094 screen end to end under Robolectric. ScreenHost starts the activity from
 * its launcher intent and runs the services it starts, while one StubServer on port 8089 serves
 * the files under src/main/assets/audio for the remote rows. Each test acts through views, toolbar
 * items and row context menus, then waits with runServices for a condition on the screen or on the
 * AudioService the host holds. After every recreate or relaunch the screen and its list are
 * fetched again, because the old ones belong to a finished activity.
 */
package com.norberex.dev.alldj.slowremix.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio485094 run by ScreenHost. Rows: 0 asset, 1 remote file, 2 live stream, 3 the feed's track. */
@RunWith(RobolectricTestRunner.class)
public class Audio485094Test {
    private static final String S = "com.norberex.dev.alldj.slowremix.Song.";
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the started activities and the services they start, keyed by class name in its
     * services map; audio() and the cache lookups read from there.
     */
    private final ScreenHost host = new ScreenHost();
    /**
     * launch() replaces it, while recreate() keeps the same controller but gives it a new
     * activity, which is why screen and list are read again after either.
     */
    private ActivityController<? extends Activity> controller;
    private Audio485094 screen;
    private RecyclerView list;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(8089, new File("src/main/assets/audio"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Both static calls run before every launch, so each test starts from the same cache
        // registration and with no loaded playlist left by an earlier test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Audio485094_PlaylistManager.setLoadedPlaylist(null);
        // Asset tracks reach the metadata shadow as a file descriptor, and this maps each one to
        // the key "asset@" plus its start offset. That is the same key showsTrackInfo registers
        // tags under, so the tags are found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        launch();
    }

    @After
    public void tearDown() {
        host.finish(controller);
    }

    @Test
    public void playsFromItsRowsControlsAndMenu() throws Exception {
        // Before anything plays, the title reads "No track" and every control and toolbar action
        // is present.
        assertEquals("Slow Remixes 2", screen.getTitle().toString());
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("No track", text(R.id.track_title));
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertTrue(shown(id));
        }
        for (int id : new int[] {R.id.share, R.id.refresh, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode}) {
            assertTrue(actionMenu().findItem(id).isVisible());
        }

        // Tapping the asset row starts playback in AudioService, and the wait ends once it reports
        // playing.
        list.getChildAt(0).performClick();
        runServices(() -> audio().isPlaying());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The two-second asset gives a total of 0:02 and a seek bar maximum of 2000 ms.
        assertEquals("Slow tone 0:02 2000", text(R.id.track_title) + " " + text(R.id.time_total) + " " + bar.getMax());
        // Advancing the main looper clock by 1000 ms lets the progress updates run, so progress
        // reaches at least 1000 and the current time shows 0:01.
        idle(1000);
        assertTrue(bar.getProgress() >= 1000 && text(R.id.time_current).equals("0:01"));
        // A user drag to 1500 (fromUser true) must move the player, so its position is at least
        // 1500 afterwards.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        idle(0);
        assertTrue(audio().getPosition() >= 1500);

        click(R.id.pause);
        runServices(() -> audio().isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused, the current time blinks, so its visibility read 500 ms apart must differ.
        idle(500);
        int shown = screen.findViewById(R.id.time_current).getVisibility();
        idle(500);
        assertNotEquals(shown, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        runServices(() -> audio().isPlaying());
        assertTrue(shown(R.id.pause) && shown(R.id.time_current));

        // Next from row 0 reaches row 1, the download, and prev returns to row 0.
        click(R.id.next);
        runServices(() -> text(R.id.track_title).equals("Slow tone (download)"));
        click(R.id.prev);
        runServices(() -> text(R.id.track_title).equals("Slow tone"));
        // The repeat indicator cycles through modes: one click from the start gives repeat one, as
        // the rotation test's toast shows, and a second click gives repeat all, which is what lets
        // prev wrap from the first track.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.prev); // wraps to the last track
        runServices(() -> audio().getCurrentItem() == audio().getPlaylist().getItem(3) && audio().isPlaying());

        // Share starts an ACTION_SEND whose text holds the title of the track now playing.
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(audio().getTrackTitle()));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        menu(R.id.stop);
        runServices(() -> audio().isStopped());
        // After stop the title is empty, so the joined string begins with a space, and the time
        // and progress are back at zero.
        assertEquals(" 0:00 0", text(R.id.track_title) + " " + text(R.id.time_current) + " " + bar.getProgress());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void keepsModesAndTrackAcrossRotationAndRestart() throws Exception {
        // The shuffle indicator's color filter is the visible sign of the mode, so it must differ
        // once shuffle is on.
        Object off = shuffleColor();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffleColor());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // Playing row 2 gives the screen a current track to restore after the rotation.
        list.getChildAt(2).performClick();
        runServices(() -> audio().isPlaying());

        // After recreate, the title and the activated row must come back for row 2, and the
        // shuffle indicator keeps its color.
        controller.recreate();
        screen = (Audio485094) controller.get();
        list = screen.findViewById(R.id.recycler);
        runServices(() -> list.getChildCount() > 0);
        assertEquals("Live stream", text(R.id.track_title));
        assertTrue(list.getChildAt(2).isActivated());
        assertNotEquals(off, shuffleColor());

        // A full finish and a fresh launch show the modes outlive the activity; the menu's check
        // states are set in onPrepareOptionsMenu, which is called here directly before they are
        // read.
        host.finish(controller);
        launch();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void refreshExpandsTheFeedAndStopsTheSpinner() throws Exception {
        // The item is read before the action, so the same MenuItem is checked both while the
        // spinner is expanded and after it collapses.
        MenuItem refresh = actionMenu().findItem(R.id.refresh);
        menu(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        runServices(() -> !refresh.isActionViewExpanded());
        // Once the refresh is done, row 3 holds the feed's track, titled by its file name.
        assertEquals("slow_tone.wav", row(3).title);
    }

    @Test
    public void showsTrackInfo() throws Exception {
        // Group 6 of a row's context menu opens the track info dialog; for the live stream, the
        // status text fills once the lookup answers.
        contextItem(2, 6);
        runServices(() -> dialogText(R.id.shoutcast_text).contains("Listeners"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is online") && dialogText(R.id.title_text).startsWith("Live stream"));
        closeTrackInfo();

        // Tags for the remote row are keyed by its URI with an empty header map, which must match
        // the DataSource the lookup builds for the retriever to return them.
        DataSource remote = DataSource.toDataSource(row(1).uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        contextItem(1, 6);
        runServices(() -> dialogText(R.id.title_text).equals("Tone"));
        closeTrackInfo();

        // The asset's key is built from its start offset in the same way as the transform in
        // setUp.
        try (AssetFileDescriptor asset = app.getAssets().openFd("audio/slow_tone.wav")) {
            DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Norberex");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }
        contextItem(0, 6);
        runServices(() -> dialogText(R.id.artist_text).equals("Norberex"));
        assertEquals("Slow tone", dialogText(R.id.title_text)); // no title tag: the item's
        assertEquals("2019", dialogText(R.id.year_text));
        assertEquals("A two-second tone from the app", dialogText(R.id.description_text));

        screen.showDialog(3); // with no track to look up
        idle(0);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetsInfoAskedForAcrossARotationShowsWhileTheListLoads() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running at the rotation
        screen.onContextItemSelected(item(0, 6));
        controller.recreate();
        screen = (Audio485094) controller.get();
        screen.showDialog(3); // as Android restores it
        // The dialog must still fill with the asset's title, even though the first lookup never
        // ran.
        runServices(() -> dialogText(R.id.title_text).equals("Slow tone"));
    }

    @Test
    public void downloadsAndDeletesThroughTheContextMenu() throws Exception {
        // Before caching, row 1 offers groups 11 and 12 but not 19. After the download through
        // group 12, group 19 appears, and selecting it deletes the file and brings group 12 back.
        assertTrue(item(1, 11) != null && item(1, 12) != null && item(1, 19) == null);
        contextItem(1, 12);
        runServices(() -> item(1, 19) != null);
        // The cached file's path comes from the AudioCacheService instance the host is running.
        File file = new File(((AudioCacheService) host.services.get(AudioCacheService.class.getName())).getFilePath(row(1).uri));
        assertTrue(file.exists());
        contextItem(1, 19);
        runServices(() -> !file.exists() && item(1, 12) != null);
    }

    @Test
    public void setsANotificationSoundWithPermissions() throws Exception {
        // With storage mounted and the write permission granted, group 2 on the asset row starts
        // SetRingtoneService directly. The intent carries type 2 and the row's AudioItem under
        // keys built from the package prefix S.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(0, 2);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(S + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Slow tone", ((AudioItem) intent.getParcelableExtra(S + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    /**
     * Starts the activity as the launcher would and fetches the screen and its list; both setUp
     * and the restart in the rotation test use it.
     */
    private void launch() throws Exception {
        controller = host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio485094.class.getName()));
        screen = (Audio485094) controller.get();
        list = screen.findViewById(R.id.recycler);
    }

    /**
     * host.runServices can return without the condition holding, so it is checked again here, and
     * a wait that ended without it fails as "timed out".
     */
    private void runServices(BooleanSupplier ready) throws Exception {
        host.runServices(ready);
        assertTrue("timed out", ready.getAsBoolean());
    }

    private AudioService audio() {
        return (AudioService) host.services.get(AudioService.class.getName());
    }

    private AudioItem row(int position) {
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    private boolean shown(int id) {
        // isShown also needs every ancestor to be visible, unlike a plain visibility check.
        return screen.findViewById(id).isShown();
    }

    private Object shuffleColor() {
        return ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Moves the paused main looper's clock forward and runs every task due by then; idle(0) runs
     * only what is already due.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        // The main looper runs after the click so posted UI updates land before the next
        // assertion; menu() does the same after an options item.
        screen.findViewById(id).performClick();
        idle(0);
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        idle(0);
    }

    /** The menu of the screen's toolbar. */
    private Menu actionMenu() {
        return ScreenHost.find(screen.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }

    /** The text of the view in the track info dialog, or "" while it does not show. */
    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view instanceof TextView && view.isShown() ? ((TextView) view).getText().toString() : "";
    }

    private void closeTrackInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2); // Robolectric prepares a dialog only when it creates it
    }

    /** The item of the group in the context menu that a long press on the row builds, or null. */
    private MenuItem item(int position, int group) {
        // A fresh menu is built on every call, so polling item(1, 19) sees the menu change as the
        // cache state changes.
        ContextMenu menu = new ContextMenuBuilder(screen);
        list.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void contextItem(int position, int group) {
        // Runs the main looper afterwards, so work posted by the selection, such as showing a
        // dialog, is done on return.
        screen.onContextItemSelected(item(position, group));
        idle(0);
    }
}
