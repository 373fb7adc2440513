/*
 * Plain holder with public fields whose defaults already describe an unknown track: not
 * downloaded, no file name, state NONE and position 0.
 */
package com.pritafen.musicforstudy;

/** A copy of one entry of the audio cache, as the screens read it. */
public class CacheItem {

    public enum CacheState {
        /**
         * The states cover both the download side and the player side of one entry.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True when the track's file is in the cache directory. */
    public boolean downloaded;
    /** The name of the track's file in the cache directory, "" when it has none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** The position to resume playing at, in ms. */
    public int value;

    /** The item of a track the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
