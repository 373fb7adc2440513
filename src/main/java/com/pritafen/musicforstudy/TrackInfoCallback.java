/*
 * Called once for each finished tag look-up, from TagInfoTask.onPostExecute.
 */
package com.pritafen.musicforstudy;

/** Hears the tags of a file on the main thread: null when the file could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
