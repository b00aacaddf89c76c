// Placeholder until the playback work lands; replaced by the full AudioService.
package com.norberex.dev.alldj.slowremix.Song;

public class AudioService extends android.app.Service { public enum State { Preparing, Stopped, Playing, Paused } static void onPlaylistLoaded(Playlist p) {} static void onPlaylistExpanded(Playlist p) {} public android.os.IBinder onBind(android.content.Intent i) { return null; } }
