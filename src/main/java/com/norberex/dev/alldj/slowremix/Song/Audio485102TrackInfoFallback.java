/*
 * Runnable that opens the Audio485102 screen's track-info dialog for one AudioItem when no tags
 * are available. It fills the title and description from the item alone.
 */
package com.norberex.dev.alldj.slowremix.Song;

final class Audio485102TrackInfoFallback
	implements Runnable
{
	final Audio485102 outer;
	final AudioItem item;

	Audio485102TrackInfoFallback(Audio485102 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same display as the null-TrackInfo case, but here supplementCurrentInfo runs before the
		// fields are set rather than after.
		outer.removeDialog(Audio485102.DIALOG_TRACK_INFO_PROGRESS);
		outer.updateCurrentInfo();
		outer.supplementCurrentInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.cleanUpTrackInfo();
		// The flag is set before the dialog opens, so the screen knows the dialog is showing track
		// info.
		outer.showingTrackInfo = true;
		outer.showDialog(Audio485102.DIALOG_TRACK_INFO);
	}
}
