package com.norberex.dev.alldj.slowremix.Song;

final class AudioActivity$16 implements MetadataFetchTask.ResultCallback
{
	final Audio485102 outer;
	final AudioItem item;

	AudioActivity$16(Audio485102 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	/**
	 * Shows the fetched stream metadata for the item this callback was made for.
	 */
	@Override
	public final void onMetadata(StreamMetadata streammetadata)
	{
		outer.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onFailure(String s, int i)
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
