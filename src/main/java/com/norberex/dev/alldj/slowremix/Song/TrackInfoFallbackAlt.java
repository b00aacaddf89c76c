/*
 * Shows track info for an item that has no fetched details, using the Audio485094 activity. Dialog
 * 3 is removed, the item's title and description are used, the other fields are cleared, and
 * dialog 2 is shown.
 */
package com.norberex.dev.alldj.slowremix.Song;

final class TrackInfoFallbackAlt implements Runnable {
    final Audio485094 activity;

    final AudioItem item;

    TrackInfoFallbackAlt(Audio485094 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.updateCurrentInfo();
        activity.supplementCurrentInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.cleanUpTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
