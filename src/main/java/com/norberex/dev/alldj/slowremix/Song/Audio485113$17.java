package com.norberex.dev.alldj.slowremix.Song;

/**
 * Closes dialog 3, fills the track detail fields, then shows dialog 2. The fields must be set
 * before refreshTrackDetails so that dialog 2 shows them.
 */
final class Audio485113$17 implements TrackInfoCallback {
    final Audio485113 audio;
    final AudioItem item;


    Audio485113$17(Audio485113 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.cancelTrackInfoTask();
        audio.trackTitle = item.track;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.desc;
        audio.refreshTrackDetails();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }

}
