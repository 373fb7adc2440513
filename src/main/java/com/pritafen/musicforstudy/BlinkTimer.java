/*
 * Repeats the caller's tick on the main looper: an inner runnable runs the tick and then posts
 * itself again, so ticks continue until stop() removes the pending post.
 */
package com.pritafen.musicforstudy;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 500 ms, from start() until stop(), e.g. to blink a label. */
public class BlinkTimer {
    private static final int INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The tick runs before the next post is queued, so every tick is followed by exactly
            // one pending repost.
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start keeps one blink going, not two.
        handler.removeCallbacks(loop);
        // The first tick comes one interval after start(), not at once.
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
