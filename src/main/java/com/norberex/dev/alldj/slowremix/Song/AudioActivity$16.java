package com.norberex.dev.alldj.slowremix.Song;

final class AudioActivity$16 implements StreamMetadataFetcher.ResultCallback
{
	final AudioActivity outer;
	final AudioItem item;

	AudioActivity$16(AudioActivity activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	/**
	 * Shows the fetched stream metadata for the item this callback was made for.
	 */
	@Override
	public final void onResult(StreamMetadata streammetadata)
	{
		outer.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -1 and -3 keep the returned text in lastPageHtml; every other code is
		// ignored.
		switch(i)
		{
		case -1: 
		case -3: 
			outer.lastPageHtml = s;
			// fall through

		default:
			return;
		}
	}
}
