package com.norberex.dev.alldj.slowremix.Song;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The four tracks of Audio485027's arrays. */
    private Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app,
                R.array.Audio485027_track_files, R.array.Audio485027_track_titles,
                R.array.Audio485027_track_descriptions, R.array.Audio485027_track_types);
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(3);
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.currentIndex());
        off.setCurrentIndex(3);
        off.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, off.currentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(1, one.currentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.currentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        all.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, all.currentIndex());
    }

    @Test
    public void previousStopsAtTheFirstTrackUnlessRepeatingAll() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(1);
        off.previous();
        assertEquals(0, off.currentIndex());
        off.previous();
        assertEquals(0, off.currentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(0);
        all.previous();
        assertEquals(3, all.currentIndex());
    }

    @Test
    public void shufflePlaysEveryOtherTrackOnceBeforeTheListEnds() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
            played.add(playlist.currentIndex());
        }
        assertEquals(Set.of(0, 1, 3), played);
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, playlist.currentIndex());
    }
}
