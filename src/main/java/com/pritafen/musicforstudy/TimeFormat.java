/*
 * Formats playback times. Seconds are truncated, not rounded (1999 ms gives 0:01), and minutes
 * grow past 59 (3600000 gives 60:00).
 */
package com.pritafen.musicforstudy;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /** A time in milliseconds as minutes and seconds, "m:ss" (e.g. 75000 gives "1:15"). */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
