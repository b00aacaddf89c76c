/*
 * Runnable for a failed track-info request. It closes the progress dialog on the Audio485102
 * screen and shows a long toast saying the info could not be got.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.widget.Toast;

final class Audio485102UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio485102 outer;

	Audio485102UnableToGetTrackInfoRunnable(Audio485102 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audio485102.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
