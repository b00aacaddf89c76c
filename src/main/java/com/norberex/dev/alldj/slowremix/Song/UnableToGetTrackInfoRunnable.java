package com.norberex.dev.alldj.slowremix.Song;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast. The toast needs a Looper thread.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio485027 activity;

    UnableToGetTrackInfoRunnable(Audio485027 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio485027.DIALOG_PENDING_TRACK_INFO);
        Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
