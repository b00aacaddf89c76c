/*
 * Runs the shared PlaylistManagerJobs tests under Robolectric against Audio485102_PlaylistManager.
 * Each hook is answered from that manager: the service class, its package prefix, its four track
 * resource arrays, and its static loaded-playlist accessors and status reader.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio485102_PlaylistManagerTest extends PlaylistManagerJobs {
    @Override
    Class<? extends Service> manager() {
        return Audio485102_PlaylistManager.class;
    }

    @Override
    String prefix() {
        return Audio485102_PlaylistManager.getPackagePrefix();
    }

    @Override
    int[] arrays() {
        return new int[] {R.array.Audio485102_track_files, R.array.Audio485102_track_titles,
                R.array.Audio485102_track_descriptions, R.array.Audio485102_track_types};
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio485102_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audio485102_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    PlaylistStatus status(Context context) {
        // The cast throws ClassCastException unless the context handed in is a ContextWrapper.
        return Audio485102_PlaylistManager.readStatus((ContextWrapper) context);
    }
}
