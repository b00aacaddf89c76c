/*
 * Names the player commands as an enum inside a holder class that cannot be instantiated.
 */
package com.norberex.dev.alldj.slowremix.Song;

/**
 * The commands a player may or may not support for its current track.
 */
public final class PlayerCommands {
    public enum MediaCommand {
        /** Moving to a position, which a live stream has not. */
        SEEK_TO
    }

    private PlayerCommands() {
    }
}
