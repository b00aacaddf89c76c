/*
 * The title and description always come from the item. Artist, album and year come from the
 * TrackInfo, or are empty strings when it is null, and the shoutcast field is always cleared.
 */
package com.norberex.dev.alldj.slowremix.Song;

/**
 * Loads one item's track info into the activity's fields, removes the progress dialog and shows
 * the info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio485027 activity;

    final AudioItem item;

    TrackInfoCallback(Audio485027 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(Audio485027.DIALOG_PENDING_TRACK_INFO);
        activity.updateCurrentInfo();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // cleanUpTrackInfo runs only after every field is set. supplementCurrentInfo then runs
        // with showingTrackInfo already true, and the dialog is shown last.
        activity.cleanUpTrackInfo();
        activity.showingTrackInfo = true;
        activity.supplementCurrentInfo();
        activity.showDialog(Audio485027.DIALOG_TRACK_INFO);
    }
}
