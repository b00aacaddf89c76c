/*
 * Drives AudioCacheService the way the screens do: each test binds once, then downloads, cancels,
 * deletes or merges through the bound object or through started intents. runUntil runs every
 * service the app starts: it feeds queued start intents to lazily built controllers, idles the
 * main looper and polls a condition for up to ten seconds. Local cache broadcasts pile up in one
 * list and received picks the newest of an action, so a test that waits on a repeated action
 * clears the list first.
 */
package com.norberex.dev.alldj.slowremix.Song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService as the screens use it (bound, and through DOWNLOAD/DELETE intents), with the
 * services it starts run as Android would run them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix from which every action, broadcast and extra name below is built.
     */
    private static final String P = "com.norberex.dev.alldj.slowremix.Song.";
    /**
     * The same name is registered in setUp and selected on the bound service, so downloads, saves
     * and the restart test all use this one map file.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private byte[] track;
    private Application app;
    private AudioCacheService service;
    /**
     * Keyed by class name, so a service is created once and later start intents reach the same
     * instance; tearDown destroys every entry.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Start intents for components outside P are kept here, not run; the autoplay test finds its
     * PLAY intent this way.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Counts starts of FileDownloader, so a test can prove a cached track did not start a second
     * download.
     */
    private int downloaderStarts;
    /**
     * Incremented before each delivery, so every onStartCommand gets a distinct start id beginning
     * at 1.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The served track is 60000 bytes from Random seeded 1, so its content is the same on
        // every run and can be compared byte for byte with the cached file.
        File audio = tmp.newFolder("audio");
        track = new byte[60000];
        new Random(1).nextBytes(track);
        Files.write(new File(audio, "tone.wav").toPath(), track);
        server = new StubServer(0, audio);
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An IntentFilter only matches an intent whose categories it all lists, so broadcasts
        // carrying CATEGORY_DEFAULT would be missed without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Registered before the service is created, as the restart test does again before it
        // builds a new one.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        startCacheService();
    }

    @After
    public void tearDown() {
        // Also destroys the services runUntil built on demand, then stops the server after them.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        server.stop();
    }

    /** Creates the service and binds to it as the screens do, selecting the shared cache file. */
    private void startCacheService() {
        // onBind is called directly rather than through bindService, and the instance is taken
        // from the binder's serviceRef, as a bound screen gets it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        AudioServiceBinder<?> binder = (AudioServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        service = (AudioCacheService) binder.serviceRef.get();
        service.selectFile(CACHE_FILE);
    }

    private String url(String path) {
        // Loopback address with the port the server reports once started.
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** Hands each started service its intent, as Android would, and delivers broadcasts until done. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // The condition is checked before each round, so nothing is delivered if it already holds;
        // after 10000 ms the assertion fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent;
            // Drains Robolectric's queue of started-service intents, which app.startService and
            // fired PendingIntents fill instead of running anything.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!name.startsWith(P)) {
                    otherStarts.add(intent);
                    continue;
                }
                if (name.equals(FileDownloader.class.getName())) {
                    downloaderStarts++;
                }
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    services.put(name, controller);
                }
                // Flags 0 mean a plain first delivery, not a redelivery or retry.
                controller.get().onStartCommand(intent, 0, ++startId);
            }
            // Runs work posted to the main thread, including local broadcasts, and the 10 ms sleep
            // gives the download threads time to move on before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The last broadcast of the action, or null. */
    private Intent received(String action) {
        // Later matches overwrite earlier ones, so the newest broadcast of the action wins; null
        // when none was sent.
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                last = intent;
            }
        }
        return last;
    }

    private Intent downloadIntent(String url) {
        // Explicit component, so the intent goes to AudioCacheService through runUntil; FROM_URI
        // names the track to fetch.
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    private boolean notificationShown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification counts as shown while the shadow manager still holds a
        // notification under this id.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadAndPlayFetchesTheTrackIntoTheCacheAndFiresItsIntent() throws Exception {
        String url = url("/audio/tone.wav");
        // The target class name lies outside P, so runUntil records this intent in otherStarts
        // when it fires instead of building a service.
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent("PLAY").setClassName(app, "player.Service"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(downloadIntent(url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // Waits for both the download and the autoplay intent, since either may arrive first.
        runUntil(() -> received("DOWNLOADED") != null && !otherStarts.isEmpty());

        File file = new File(received("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // TO_PATH in the broadcast gives the cached file, which must lie in the audio_cache folder
        // under the app's files directory.
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertEquals("PLAY", otherStarts.get(0).getAction());
        assertFalse(notificationShown());
    }

    @Test
    public void aCachedTrackIsNotFetchedAgainAndDeleteRemovesIt() throws Exception {
        String url = url("/audio/tone.wav");
        service.startDownload(url);
        runUntil(() -> received("DOWNLOADED") != null);
        String path = service.getFilePath(url);

        // The second request for a downloaded URL must answer ALREADY_IN_CACHE without starting
        // FileDownloader again, so downloaderStarts stays 1.
        app.startService(downloadIntent(url));
        runUntil(() -> received("ALREADY_IN_CACHE") != null);
        assertEquals(1, downloaderStarts);
        assertFalse(notificationShown());

        // Asked to overwrite, it fetches the track again.
        Files.write(new File(path).toPath(), new byte[1]);
        // Without clearing, the first DOWNLOADED broadcast would end the next wait at once.
        broadcasts.clear();
        app.startService(downloadIntent(url).putExtra(P + "extra.OVERWRITE", true));
        runUntil(() -> received("DOWNLOADED") != null);
        // The one-byte file written above is replaced by the full 60000 bytes, showing the track
        // was fetched again.
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));

        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
        runUntil(() -> received("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void cancelStopsARunningDownloadAndTheQueuedOneGoesOn() throws Exception {
        // The track at /stream is downloaded first and the tone queued behind it; the test waits
        // for its file to grow past zero bytes, so the download is running when it is cancelled.
        String url = url("/stream");
        String next = url("/audio/tone.wav");
        service.startDownload(url);
        service.startDownload(next);
        String path = service.getFilePath(url);
        runUntil(() -> new File(path).length() > 0);

        service.cancelDownload(url);
        // Passes only once the partial file is gone and the queued track has finished.
        runUntil(() -> !new File(path).exists() && received("DOWNLOADED") != null);
        // Time for the downloader to take the cancel intent up, were it queued as a download.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled entry stays in the map with CANCELLED status but is not counted as cached.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(service.isCached(url));
        assertTrue(service.isCached(next));
        assertFalse(notificationShown());
    }

    @Test
    public void aRefusedTypeOrAServerErrorEndsInErrorWithoutNotification() throws Exception {
        String page = url("/");
        String missing = url("/audio/missing.wav");
        service.startDownload(page);
        service.startDownload(missing);
        // Both requests must end in ERROR status; waiting on the statuses, not the broadcast,
        // covers both URLs.
        runUntil(() -> service.getItem(page).status == CacheItem.Status.ERROR
                && service.getItem(missing).status == CacheItem.Status.ERROR);

        // At least the latest ERROR broadcast must carry a message.
        assertNotNull(received("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(notificationShown());
    }

    @Test
    public void theCacheMapSurvivesARestart() throws Exception {
        String url = url("/audio/tone.wav");
        service.startDownload(url);
        // SAVED means the map reached the file, so it can be read back after the restart.
        runUntil(() -> received("SAVED") != null);
        // Removing the controller as it is destroyed lets startCacheService store a fresh one, and
        // tearDown never destroys this one twice.
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCacheMap(CACHE_FILE, null);

        startCacheService();
        runUntil(() -> received("LOADED") != null);
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
    }

    @Test
    public void mergeCacheTakesInAScreensCacheFileAndDeletesIt() throws Exception {
        try (OutputStream out = app.openFileOutput("Audio485027_cache.dat", Context.MODE_PRIVATE)) {
            // One entry in the same JSON shape the map file uses, with QUEUED status and an empty
            // file path.
            out.write(("{\"http://host/a.wav\":{\"status\":\"QUEUED\",\"filePath\":\"\",\"inUse\":false,"
                    + "\"progress\":0,\"position\":0}}").getBytes("UTF-8"));
        }
        service.mergeCache("Audio485027_cache.dat");
        // Merging is done once the screen's file has been deleted; the entry must then be in the
        // service's map with its status kept.
        runUntil(() -> !app.getFileStreamPath("Audio485027_cache.dat").exists());
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://host/a.wav").status);
    }
}
