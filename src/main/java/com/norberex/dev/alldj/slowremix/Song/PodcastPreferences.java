/*
 * Static access to the default SharedPreferences: a string saved under a key is turned back into
 * the PlaylistSource enum.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, in the app's default preferences.
 */
public final class PodcastPreferences {
    /** The preference key of the playlist source, a PlaylistSource name. */
    static final String PLAYLIST_SOURCE = "playlist_source";

    private PodcastPreferences() {
    }

    /** Where the playlists come from; STREAM unless the preference says otherwise. */
    public static PlaylistSource getPlaylistSource(Context context) {
        // The default applies only when the key is absent; a stored string that names no constant
        // makes valueOf throw IllegalArgumentException.
        return PlaylistSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYLIST_SOURCE, PlaylistSource.STREAM.name()));
    }
}
