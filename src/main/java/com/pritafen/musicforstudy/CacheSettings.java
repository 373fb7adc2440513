/*
 * The flags are static and volatile, so a change made on one thread is seen by readers on any
 * other, and package-private, so only this package can set them.
 */
package com.pritafen.musicforstudy;

/** The audio cache's switches: the cache is on and tracks are not downloaded by themselves, unless changed. */
public final class CacheSettings {
    static volatile boolean enabled = true;
    static volatile boolean autoDownload = false;

    private CacheSettings() {
    }

    /** True when tracks may be downloaded into the cache. */
    public static boolean isEnabled() {
        return enabled;
    }

    /** True when the screens download the queued tracks by themselves. */
    public static boolean isAutoDownloadEnabled() {
        return autoDownload;
    }
}
