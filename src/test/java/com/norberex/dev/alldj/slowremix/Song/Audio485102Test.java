/*
 * Exercises Audio485102 end to end under Robolectric on a 360 by 800 dp screen. ScreenHost
 * launches it from its launcher intent and runs the services it starts, and a StubServer on port
 * 8089 serves the asset audio files, so REMOTE names a real file. The server is started and
 * stopped around every test, because the track info test stops and restarts it. Tests act through
 * views, toolbar items, row context menus and broadcasts, then wait with run() on a condition;
 * after a recreate or relaunch the screen is fetched again, and list() always reads the recycler
 * from the current screen.
 */
package com.norberex.dev.alldj.slowremix.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio485102 started from its launcher entry, with the stand-in server and its services run by ScreenHost. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio485102Test {
    private static final String P = "com.norberex.dev.alldj.slowremix.Song.";
    private static final String REMOTE = "http://localhost:8089/audio/slow_tone.wav";
    private final ScreenHost host = new ScreenHost();
    /**
     * Not static, because each test gets its own server, which
     * trackInfoShowsTheStreamStatusAndTheTags stops and restarts midway.
     */
    private StubServer server;
    private ActivityController<? extends Activity> controller;
    private Audio485102 screen;

    @Before
    public void setUp() throws Exception {
        // Asset file descriptors reach the metadata shadow under "asset@" plus their start offset,
        // which is the key the track info test registers the artist tag under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        startServer();
        launch();
    }

    @After
    public void tearDown() {
        host.finish(controller);
        server.stop();
    }

    private void startServer() throws Exception {
        server = new StubServer(8089, new File("src/main/assets/audio"));
        server.start();
    }

    private void launch() throws Exception {
        controller = host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Audio485102.class.getName()));
        screen = (Audio485102) controller.get();
    }

    private void run(BooleanSupplier ready) throws Exception {
        host.runServices(ready);
        // The condition is checked again after the host returns, so a wait that ended without it
        // fails as "timed out".
        assertTrue("timed out", ready.getAsBoolean());
    }

    private Object service(Class<?> cls) {
        return host.services.get(cls.getName());
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return text(screen.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private boolean shown(int id) {
        // Only the view's own visibility is compared, so a view inside a hidden parent still
        // counts as shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // The always-true condition only gives host.runServices its turn after the click, and the
        // check itself cannot fail.
        run(() -> true);
    }

    private MenuItem menuItem(int id) {
        // Finds the toolbar's ActionMenuView in the window and looks the id up in its menu, giving
        // null when there is no such item.
        return ScreenHost.find(screen.getWindow().getDecorView(), ActionMenuView.class).getMenu().findItem(id);
    }

    /** Selects the row's context-menu item of the group, as a long press builds the menu; false if absent. */
    private boolean contextItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
        // must be on screen.
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Returns what the screen reports for the selection, and false when the row's menu
                // has no item in the group, which the cache test uses to show the download item is
                // gone.
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    @Test
    public void showsItsListPlaysPausesSeeksStepsRefreshesAndStops() throws Exception {
        assertEquals("Slow Remixes 3", screen.getTitle());
        // The podcast feed is expanded into its track.
        assertEquals(4, list().getChildCount());
        assertEquals("slow_tone.wav", text(list().getChildAt(3).findViewById(R.id.row_title)));
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && shown(R.id.indicator_shuffle) && shown(R.id.indicator_repeat));
        assertTrue(menuItem(R.id.share) != null && menuItem(R.id.repeat_mode) != null);

        // Row 0 is the asset, and playback has started once pause replaces play.
        list().getChildAt(0).performClick();
        run(() -> shown(R.id.pause));
        assertEquals("Slow tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        // One second on the main looper clock moves the current time to 0:01, and the two-second
        // track sets the seek bar maximum to 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getMax() == 2000 && seekBar.getProgress() >= 1000);
        // A user seek to 300 ms must reach AudioService, whose position then drops below 1000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
        run(() -> ((AudioService) service(AudioService.class)).getPosition() < 1000);

        click(R.id.pause);
        assertTrue(shown(R.id.play));
        boolean timeShown = shown(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals("the time blinks while paused", timeShown, shown(R.id.time_current));
        click(R.id.play);
        run(() -> shown(R.id.pause) && shown(R.id.time_current));

        // Next from row 0 gives row 1, titled "Slow tone (download)", and prev goes back.
        click(R.id.next);
        run(() -> text(R.id.track_title).equals("Slow tone (download)"));
        click(R.id.prev);
        run(() -> text(R.id.track_title).equals("Slow tone"));

        // Refresh shows the spinner while it expands the feed; the new list keeps the track for next.
        screen.onOptionsItemSelected(menuItem(R.id.refresh));
        // The refresh item shows its expanded action view while the feed is expanded, and it
        // collapses when the work is done.
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        run(() -> !menuItem(R.id.refresh).isActionViewExpanded());
        click(R.id.next);
        run(() -> text(R.id.track_title).equals("Slow tone (download)"));
        // A cancelled expansion stops the spinner too.
        screen.onOptionsItemSelected(menuItem(R.id.refresh));
        // An ERROR broadcast whose status extra is CANCELLED_EXPANDING must collapse the spinner;
        // sendBroadcastSync delivers it before returning, so the check follows at once.
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(new Intent(P + "Audio485102.PlaylistManager.broadcast.ERROR")
                .putExtra(P + "PlaylistManager.extra.STATUS", "CANCELLED_EXPANDING"));
        assertFalse(menuItem(R.id.refresh).isActionViewExpanded());

        screen.onOptionsItemSelected(menuItem(R.id.share));
        // The share text is "Listening to" followed by the title and the track's URI, here row 1
        // served at REMOTE.
        assertEquals("Listening to Slow tone (download) " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Stop brings play back and zeroes the current time and the seek bar.
        screen.onOptionsItemSelected(menuItem(R.id.stop));
        run(() -> shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());

        // After stop, the goto item finds no current track and shows a toast saying so.
        screen.onOptionsItemSelected(menuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A 400 dp high screen cannot show all four rows, so scrolling to row 3 leaves a first fully
     * visible row above 0, which the recreated list must restore.
     */
    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void modesAndListPositionAreKeptAcrossRotationAndRestart() throws Exception {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        Object off = shuffle.getColorFilter();
        // From the initial modes, one click on each indicator gives shuffle on and repeat one, as
        // the toasts say.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        list().scrollToPosition(3);
        run(() -> true);
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        // After recreate the controller holds a new activity, so screen is read again before the
        // list is checked.
        controller.recreate();
        screen = (Audio485102) controller.get();
        run(() -> list().getChildCount() > 0);
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertRepeatOneAndShuffle();

        // A finish and a fresh launch show that the modes outlive the activity.
        host.finish(controller);
        launch();
        assertRepeatOneAndShuffle();
    }

    private void assertRepeatOneAndShuffle() {
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The repeat indicator must show the repeat-one drawable; the menu check states are set by
        // onPrepareOptionsMenu, which is called here on the toolbar menu before they are read.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.onPrepareOptionsMenu(ScreenHost.find(screen.getWindow().getDecorView(), ActionMenuView.class).getMenu());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked() && menuItem(R.id.repeat_mode_single).isChecked());
    }

    private Dialog trackInfo(int row) throws Exception {
        screen.removeDialog(2); // Robolectric's showDialog prepares a dialog only when it creates it.
        assertTrue(contextItem(row, 6));
        // The dialog counts as ready once it shows and its layout holds title_text.
        run(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheTags() throws Exception {
        Dialog live = trackInfo(2);
        // For the live stream, the title view holds the item title, a blank line and the stream's
        // file name; line separators are normalized so the check holds on every platform.
        assertEquals("Live stream\n\nslow_tone.wav", text(live.findViewById(R.id.title_text)).replace(System.lineSeparator(), "\n"));
        String status = text(live.findViewById(R.id.shoutcast_text));
        // The status starts with the online line and ends with the bitrate, 128 kbps for this
        // server.
        assertTrue(status, status.startsWith("The stream is online") && status.endsWith("Bitrate: 128 kbps"));
        // A stream whose server is down is remembered: its status is not fetched again.
        server.stop();
        assertFalse(trackInfo(2).findViewById(R.id.shoutcast_text).isShown());
        startServer();
        assertFalse(trackInfo(2).findViewById(R.id.shoutcast_text).isShown());

        // The artist tag is registered under the asset's offset key, while the title and
        // description still come from the item.
        try (AssetFileDescriptor asset = screen.getAssets().openFd("audio/slow_tone.wav")) {
            DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Norberex");
        }
        Dialog asset = trackInfo(0);
        assertEquals("Slow tone", text(asset.findViewById(R.id.title_text)));
        assertEquals("Norberex", text(asset.findViewById(R.id.artist_text)));
        assertEquals("A two-second tone from the app", text(asset.findViewById(R.id.description_text)));
        // Tags for the remote row are keyed by REMOTE with an empty header map, which must match
        // the DataSource the lookup builds.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        assertEquals("Tones", text(trackInfo(1).findViewById(R.id.album_text)));

        // With no track to look up, the screen says it cannot.
        screen.showDialog(3);
        run(() -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anAssetsInfoAskedForAcrossARotationShowsWhileTheListLoads() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running at the rotation
        // Group 6 on the asset row asks for track info, but the no-op executor keeps its lookup
        // from running.
        assertTrue(contextItem(0, 6));
        controller.recreate();
        screen = (Audio485102) controller.get();
        screen.showDialog(3); // as Android restores it
        // The new activity must still show the asset's title once its list has loaded.
        run(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).equals("Slow tone"));
    }

    @Test
    public void theOpenTrackInfoDialogSurvivesARotation() throws Exception {
        Dialog before = trackInfo(2);
        controller.recreate();
        screen = (Audio485102) controller.get();
        // Robolectric's showDialog keeps its own dialogs, so here the test re-shows the dialog as Android restores it.
        screen.showDialog(2);
        // The restored dialog must be a new instance, and each of the three views must match the
        // old one in text and in whether it shows.
        run(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        for (int id : new int[] {R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            assertEquals(text(before.findViewById(id)), text(ShadowDialog.getLatestDialog().findViewById(id)));
            assertEquals(before.findViewById(id).isShown(), ShadowDialog.getLatestDialog().findViewById(id).isShown());
        }
    }

    @Test
    public void cacheDownloadAndDeleteAndRingtoneGoThroughTheContextMenu() throws Exception {
        // The cache is the AudioCacheService instance the host runs, and group 12 on row 1
        // downloads REMOTE into it.
        AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class);
        assertTrue(contextItem(1, 12));
        run(() -> cache.isCached(REMOTE));
        // getFilePath gives where the cached copy lives, so the file can be checked and deleted
        // directly.
        File file = new File(cache.getFilePath(REMOTE));
        assertTrue(file.exists());
        assertFalse("a cached track offers no download", contextItem(1, 12));
        // A file lost behind the cache's back is let go at the next cache event, and can be downloaded again.
        assertTrue(file.delete());
        // Setting the status to STOPPED is the cache event that makes isCached turn false for the
        // missing file.
        cache.setStatus(REMOTE, CacheItem.Status.STOPPED);
        run(() -> !cache.isCached(REMOTE));
        assertTrue(contextItem(1, 12));
        run(() -> cache.isCached(REMOTE));
        // Group 19 deletes the cached copy, removing both the file and the cache entry.
        assertTrue(contextItem(1, 19));
        run(() -> !file.exists() && !cache.isCached(REMOTE));

        // With WRITE_SETTINGS and storage write granted and storage mounted, group 1 on the asset
        // row starts SetRingtoneService at once. It passes type 1 and the row's AudioItem under
        // extra keys built from the package prefix P.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(contextItem(0, 1));
        Intent ringtone = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(1, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Slow tone", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void alarmWithWriteSettingsRefusedAsksForItAndSetsNothing() throws Exception {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED); // refused; reset after each test
        // Storage is ready and granted, so only the refused WRITE_SETTINGS op stands between group
        // 3 and the ringtone service.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 3 on the asset row shows an AlertDialog, and its positive button starts the system
        // write-settings screen for a result.
        assertTrue(contextItem(0, 3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(() -> true);
        // Answering that request with RESULT_CANCELED must leave SetRingtoneService unstarted, so
        // the host never records it in its services map.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        run(() -> true);
        assertFalse(host.services.containsKey(SetRingtoneService.class.getName()));
    }
}
