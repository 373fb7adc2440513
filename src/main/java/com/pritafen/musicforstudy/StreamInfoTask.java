/*
 * Points TagInfoTask's retriever at a remote URL, so the tags are read over the network on the
 * task's background thread.
 */
package com.pritafen.musicforstudy;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** The tags of a remote file, by its URL. */
public class StreamInfoTask extends TagInfoTask<String> {

    public StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The empty map sends no extra request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
