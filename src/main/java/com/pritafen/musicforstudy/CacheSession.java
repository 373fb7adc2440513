/*
 * Declares only a nested callback, which gets the uri of the changed item and its new state.
 */
package com.pritafen.musicforstudy;

/** What the audio cache service offers its clients: the screens hold it under this type. */
public interface CacheSession {

    /** Told when an item of the cache changes. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
