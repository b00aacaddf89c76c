/*
 * Plugs Audio485027_PlaylistManager into the tests it inherits from PlaylistManagerJobs, since it
 * declares none of its own. Each override gives the shared code one thing: the service class, its
 * action prefix, the four resource arrays of track files, titles, descriptions and types, and the
 * static calls that set and read the current playlist and read the saved status.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio485027_PlaylistManagerTest extends PlaylistManagerJobs {
    @Override
    Class<? extends Service> manager() {
        return Audio485027_PlaylistManager.class;
    }

    @Override
    String prefix() {
        return Audio485027_PlaylistManager.getActionPrefix();
    }

    @Override
    int[] arrays() {
        return new int[] {R.array.Audio485027_track_files, R.array.Audio485027_track_titles,
                R.array.Audio485027_track_descriptions, R.array.Audio485027_track_types};
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio485027_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audio485027_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaylistStatus status(Context context) {
        // getStatus takes a ContextWrapper, so the inherited tests must pass one, or this cast
        // throws ClassCastException.
        return Audio485027_PlaylistManager.getStatus((ContextWrapper) context);
    }
}
