package com.norberex.dev.alldj.slowremix.Song;

/**
 * Shows track details without fetched info. It blanks the artist, album, year and shoutcast fields
 * so an earlier track's values do not remain, then opens dialog 2.
 */
final class Audio485113$18 implements Runnable {

    final Audio485113 audio;
    final AudioItem item;


    Audio485113$18(Audio485113 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.cancelTrackInfoTask();
        audio.resetTrackInfoDialog();
        audio.trackTitle = item.track;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.desc;
        audio.refreshTrackDetails();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
