/*
 * Checks TimeFormat's minutes-and-seconds text and BlinkTimer's half-second ticks, advancing the
 * main looper's clock by hand.
 */
package com.pritafen.musicforstudy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlayerTimeTest {

    @Test
    public void timeReadsAsMinutesAndSecondsAndThePausedTimeBlinksEveryHalfSecond() {
        assertEquals("0:00", TimeFormat.format(0));
        // 65,999 ms holds 65 whole seconds, so seconds are truncated, not rounded up: 1:05.
        assertEquals("1:05", TimeFormat.format(65999));
        // 4,500,000 ms is 75 minutes, shown as minutes with no hour field.
        assertEquals("75:00", TimeFormat.format(4500000));

        final AtomicInteger ticks = new AtomicInteger();
        BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks.incrementAndGet();
            }
        });
        blinker.start();
        // A second start must not add a second tick chain: two ticks in 1000 ms means one tick
        // every 500 ms.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
    }
}
