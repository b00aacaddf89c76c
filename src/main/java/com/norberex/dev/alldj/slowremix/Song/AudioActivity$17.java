package com.norberex.dev.alldj.slowremix.Song;

final class AudioActivity$17 implements TrackInfoCallback
{
	final AudioActivity outer;
	final AudioItem item;

	AudioActivity$17(AudioActivity activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is dismissed before the fields are filled and dialog 2 is shown. A null
		// TrackInfo leaves artist, album and year empty but still shows title and description.
		outer.removeDialog(3);
		outer.clearTrackInfo();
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
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfo();
		outer.showDialog(2);
	}
}
