package com.norberex.dev.alldj.slowremix.Song;

final class AudioActivity$18
	implements Runnable
{
	final AudioActivity outer;
	final AudioItem item;

	AudioActivity$18(AudioActivity activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same display as the null-TrackInfo case, but here prepareTrackInfo runs before the
		// fields are set rather than after.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
