/*
 * Plugs Audio485094_PlaylistManager into the tests it inherits from PlaylistManagerJobs, since it
 * declares none of its own. The overrides supply the service class, its action prefix, the four
 * track resource arrays, and the static calls setLoadedPlaylist, getLoadedPlaylist and readStatus
 * that the shared code uses to set, read and check the playlist.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio485094_PlaylistManagerTest extends PlaylistManagerJobs {
    @Override
    Class<? extends Service> manager() {
        return Audio485094_PlaylistManager.class;
    }

    @Override
    String prefix() {
        return Audio485094_PlaylistManager.getActionPrefix();
    }

    @Override
    int[] arrays() {
        return new int[] {R.array.Audio485094_track_files, R.array.Audio485094_track_titles,
                R.array.Audio485094_track_descriptions, R.array.Audio485094_track_types};
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio485094_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audio485094_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    PlaylistStatus status(Context context) {
        // readStatus takes a ContextWrapper, so the context the inherited tests pass must be one,
        // or the cast throws ClassCastException.
        return Audio485094_PlaylistManager.readStatus((ContextWrapper) context);
    }
}
