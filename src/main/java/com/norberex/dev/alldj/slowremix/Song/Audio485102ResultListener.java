/*
 * Callback tied to one Audio485102 screen and one AudioItem for a metadata fetch. A success shows
 * that item's track info on the screen. A failure may store the returned page text in the screen's
 * lastPageHtml field.
 */
package com.norberex.dev.alldj.slowremix.Song;

final class Audio485102ResultListener implements MetadataFetchTask.ResultCallback
{
	final Audio485102 outer;
	final AudioItem item;

	Audio485102ResultListener(Audio485102 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	/**
	 * Shows the fetched stream metadata for the item this callback was made for.
	 */
	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFailure(String html, int responseCode)
	{
		// Only codes -1 and -3 keep the returned text in lastPageHtml; every other code is
		// ignored.
		switch(responseCode)
		{
		case -1: 
		case -3: 
			outer.lastPageHtml = html;
			// fall through

		default:
			return;
		}
	}
}
