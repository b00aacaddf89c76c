/*
 * Repeats an action on the main thread every half second. It does this with a runnable that posts
 * itself again to a handler on the main looper.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread at once and then every half second, until stopped.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Reposting after the action keeps the chain going, and each delay starts only
                // once the action has returned.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts the ticks; a blinker that is already running starts over. */
    public void start() {
        // Dropping any queued tick first keeps a single chain; two chains would fire twice per
        // interval.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
