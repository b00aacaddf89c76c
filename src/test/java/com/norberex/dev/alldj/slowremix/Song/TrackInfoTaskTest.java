package com.norberex.dev.alldj.slowremix.Song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private static final String REMOTE = "http://localhost:8089/audio/slow_tone.wav";

    private final List<TrackInfo> results = new ArrayList<>();
    private final TrackInfoListener listener = results::add;

    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Slow Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Norberex");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    private void assertTags() {
        TrackInfo info = results.get(0);
        assertEquals("Slow Tone", info.title);
        assertEquals("Tones", info.album);
        assertEquals("Norberex", info.artist);
        assertEquals("2019", info.year);
    }

    @Test
    public void readsTheTagsOfARemoteFile() throws Exception {
        addTags(DataSource.toDataSource(REMOTE, new HashMap<String, String>()));
        TrackInfoTask task = new TrackInfoTask(listener);
        task.execute(REMOTE);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTags();
    }

    @Test
    public void readsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/slow_tone.wav");
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
        task.execute(asset);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTags();
    }

    @Test
    public void deliversNullWhenTheTagsCannotBeRead() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        TrackInfoTask task = new TrackInfoTask(listener);
        task.execute(REMOTE);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
