/*
 * Reads the player type from the default shared preferences under the key player_type, with STREAM
 * as the default.
 */
package com.pritafen.musicforstudy;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings, kept in the app's default preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The chosen player type, STREAM when none is chosen. */
    public static PlayerType getPlayerType(Context context) {
        // A stored string that is not the name of a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("player_type", PlayerType.STREAM.name()));
    }
}
