package com.norberex.dev.alldj.slowremix.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsTheAssetAsEachSoundType() {
        AudioItem item = new AudioItem("slow_tone.wav", "Slow tone", null, AudioItem.Source.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

        for (int i = 0; i < types.length; i++) {
            setSound(item, types[i]);

            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(i));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Cursor row = app.getContentResolver().query(uri, columns, null, null, null);
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertEquals(dirs[i], copy.getParentFile().getName());
            assertEquals(new File("src/main/assets/audio/slow_tone.wav").length(), copy.length());
            // Only the flag of the type asked for is set.
            for (int t = 0; t < types.length; t++) {
                assertEquals(t == i ? 1 : 0, row.getInt(t + 1));
            }
            row.close();
        }
    }

    @Test
    public void aRemoteFileIsTakenFromTheCacheElseFetched() throws Exception {
        StubServer server = new StubServer(0, new File("src/main/assets/audio"));
        server.start();
        String address = "http://127.0.0.1:" + server.getPort() + "/audio/";
        // The server has no cached.wav: only the cached copy can be set.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        String cacheDirectory = AudioCacheMap.cacheDirectory;
        AudioCacheMap.cacheDirectory = new File("src/main/assets/audio").getAbsolutePath();
        cacheMap.setFilename(address + "cached.wav", "slow_tone.wav");
        cacheMap.setDownloaded(address + "cached.wav", true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
        try {
            for (String name : new String[]{"cached.wav", "slow_tone.wav"}) {
                setSound(new AudioItem(address + name, name, null, AudioItem.Source.FILE), RingtoneManager.TYPE_RINGTONE);

                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
                Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                assertTrue(row.moveToFirst());
                assertEquals(new File("src/main/assets/audio/slow_tone.wav").length(), new File(row.getString(0)).length());
                row.close();
            }
            assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_RINGTONE_SET), broadcasts);
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
            AudioCacheMap.cacheDirectory = cacheDirectory;
            server.stop();
        }
    }

    @Test
    public void aFailingCopySendsErrorAndSetsNothing() {
        setSound(new AudioItem("missing.wav", "Missing", null, AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
