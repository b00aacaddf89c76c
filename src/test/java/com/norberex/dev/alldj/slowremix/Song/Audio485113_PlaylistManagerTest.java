/*
 * Runs the same PlaylistManagerJobs tests against Audio485113_PlaylistManager, answering the hooks
 * from its action prefix, current-playlist accessors and status reader. The extra-key prefix is a
 * fixed literal, and the track arrays are the Audio485094 ones, so neither value is read from this
 * manager.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio485113_PlaylistManagerTest extends PlaylistManagerJobs {
    @Override
    String extraPrefix() {
        return "com.sampledev.dev.alldj.slowremix.Song.PlaylistManager.extra.";
    }

    @Override
    Class<? extends Service> manager() {
        return Audio485113_PlaylistManager.class;
    }

    @Override
    String prefix() {
        return Audio485113_PlaylistManager.getActionPrefix();
    }

    @Override
    int[] arrays() {
        // Order is files, titles, descriptions, types, as in the other manager tests.
        return new int[] {R.array.Audio485094_track_files, R.array.Audio485094_track_titles,
                R.array.Audio485094_track_descriptions, R.array.Audio485094_track_types};
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio485113_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audio485113_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus status(Context context) {
        return Audio485113_PlaylistManager.readStatus((ContextWrapper) context);
    }
}
