package com.norberex.dev.alldj.slowremix.Song;

final class AudioActivity$18
	implements Runnable
{
	final Audio485102 outer;
	final AudioItem item;

	AudioActivity$18(Audio485102 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same display as the null-TrackInfo case, but here supplementCurrentInfo runs before the
		// fields are set rather than after.
		outer.removeDialog(3);
		outer.updateCurrentInfo();
		outer.supplementCurrentInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.cleanUpTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
