/*
 * Shows track info for an item that has no fetched details, using the Audio485027 activity. Title
 * and description come from the item, and the other fields are cleared.
 */
package com.norberex.dev.alldj.slowremix.Song;

final class TrackInfoFallback implements Runnable {
    final Audio485027 activity;

    final AudioItem item;

    TrackInfoFallback(Audio485027 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio485027.DIALOG_PENDING_TRACK_INFO);
        activity.updateCurrentInfo();
        // Unlike TrackInfoCallback, supplementCurrentInfo runs here before the fields are set and
        // before showingTrackInfo becomes true.
        activity.supplementCurrentInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.cleanUpTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio485027.DIALOG_TRACK_INFO);
    }
}
