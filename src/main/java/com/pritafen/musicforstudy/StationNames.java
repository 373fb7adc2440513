/*
 * Maps a station index to its localized name through a fixed table of string resources, in station
 * order.
 */
package com.pritafen.musicforstudy;

import android.content.Context;

/** The names of the radio stations: the titles of the radio screens. */
public final class StationNames {
    private static final int[] NAMES = {R.string.Radio250409_activity_title, R.string.Radio250410_activity_title,
        R.string.Radio250411_activity_title, R.string.Radio250412_activity_title,
        R.string.Radio250414_activity_title};

    private StationNames() {
    }

    /**
     * index runs from 0 to 4; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static String getName(Context context, int index) {
        return context.getString(NAMES[index]);
    }

    /** The station a share names when it has nothing better: the first. */
    public static int getDefaultIndex(Context context) {
        // Always 0, whatever the context.
        return 0;
    }
}
