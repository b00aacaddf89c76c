/*
 * Runnable that opens the Audio485094 screen's track-info dialog for one AudioItem when no tags
 * are to be read. It uses only the item's title and description.
 */
package com.norberex.dev.alldj.slowremix.Song;

/**
 * Shows track details without fetched info. It blanks the artist, album, year and shoutcast fields
 * so an earlier track's values do not remain, then opens dialog 2.
 */
final class Audio485113TrackInfoFallback implements Runnable {

    final Audio485094 audio;
    final AudioItem item;


    Audio485113TrackInfoFallback(Audio485094 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.updateCurrentInfo();
        // Here supplementCurrentInfo runs before the fields are set, whereas the TrackInfo
        // callback calls it after cleanUpTrackInfo.
        audio.supplementCurrentInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.cleanUpTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
