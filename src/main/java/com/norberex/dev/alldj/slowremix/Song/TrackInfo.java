/*
 * An immutable holder filled by TrackInfoTask.readTags; year stays the string the retriever
 * returns.
 */
package com.norberex.dev.alldj.slowremix.Song;

/**
 * The tags of one track; a tag the file does not hold is null.
 */
public class TrackInfo {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    public TrackInfo(String title, String album, String artist, String year) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }
}
