/*
 * Receives the tags read for one AudioItem and shows them on the Audio485094 screen. Title and
 * description come from the item, and artist, album and year come from the tags.
 */
package com.norberex.dev.alldj.slowremix.Song;

/**
 * Closes dialog 3, fills the track detail fields, then shows dialog 2. The fields must be set
 * before cleanUpTrackInfo so that dialog 2 shows them.
 */
final class Audio485113TrackInfoCallback implements TrackInfoListener {
    final Audio485094 audio;
    final AudioItem item;


    Audio485113TrackInfoCallback(Audio485094 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.updateCurrentInfo();
        audio.trackInfoTitle = item.title;
        // A null TrackInfo, which AssetTrackInfoTask passes when the tags cannot be read, blanks
        // artist, album and year.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.cleanUpTrackInfo();
        audio.showingTrackInfo = true;
        // supplementCurrentInfo runs after cleanUpTrackInfo and just before the dialog opens.
        audio.supplementCurrentInfo();
        audio.showDialog(2);
    }

}
