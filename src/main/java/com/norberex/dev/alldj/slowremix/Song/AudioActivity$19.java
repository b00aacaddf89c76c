package com.norberex.dev.alldj.slowremix.Song;

import android.widget.Toast;

final class AudioActivity$19 implements Runnable
{
	final Audio485102 outer;

	AudioActivity$19(Audio485102 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dismisses dialog 3 first; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
