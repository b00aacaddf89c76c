/*
 * Receives the tags read for one AudioItem and fills the Audio485102 screen's track-info fields.
 * Title and description come from the item, and artist, album and year come from the tags.
 */
package com.norberex.dev.alldj.slowremix.Song;

final class Audio485102TrackInfoCallback implements TrackInfoListener
{
	final Audio485102 outer;
	final AudioItem item;

	Audio485102TrackInfoCallback(Audio485102 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is dismissed before the fields are filled and dialog 2 is shown. A null
		// TrackInfo leaves artist, album and year empty but still shows title and description.
		outer.removeDialog(Audio485102.DIALOG_TRACK_INFO_PROGRESS);
		outer.updateCurrentInfo();
		outer.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always blanked on this path, so a value left from an earlier
		// stream does not show.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// cleanUpTrackInfo runs only once every field is set, and the dialog opens last so that it
		// shows the final values.
		outer.cleanUpTrackInfo();
		outer.showingTrackInfo = true;
		outer.supplementCurrentInfo();
		outer.showDialog(Audio485102.DIALOG_TRACK_INFO);
	}
}
