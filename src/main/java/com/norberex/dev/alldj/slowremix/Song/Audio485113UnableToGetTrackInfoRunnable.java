/*
 * Runnable that reports a failed track-info request on the Audio485094 screen. The progress dialog
 * is closed before the message appears.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
final class Audio485113UnableToGetTrackInfoRunnable implements Runnable {
    final Audio485094 audio;


    Audio485113UnableToGetTrackInfoRunnable(Audio485094 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        // The screen is the toast's context.
        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
