package com.norberex.dev.alldj.slowremix.Song;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The rules the now-playing times rest on: their format, and the paused time's blinking. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingHelpersTest {

    @Test
    public void timesShowMinutesAndSecondsAndHoursFromAnHourOn() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }

    @Test
    public void blinkerTicksEveryHalfSecondUntilStopped() {
        final int[] ticks = {0};
        Blinker blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks[0]);

        blinker.stop();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks[0]);
    }
}
