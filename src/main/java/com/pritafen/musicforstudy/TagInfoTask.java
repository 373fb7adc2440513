/*
 * Acts as a template for tag look-ups. doInBackground has the subclass set the source, reads four
 * tags, and then releases the retriever. onPostExecute hands the result, possibly null, to the
 * callback.
 */
package com.pritafen.musicforstudy;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a file's title, artist, album and year with MediaMetadataRetriever and gives them to the
 * callback on the main thread, or null when the file can't be read. Its kinds differ only in how
 * they name the file to the retriever.
 */
abstract class TagInfoTask<P> extends TrackInfoTask<P, TrackInfo> {
    private final TrackInfoCallback callback;

    TagInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the file; a RuntimeException when it can't. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P file);

    @Override
    protected TrackInfo doInBackground(P... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Stays null unless the source is set and all four reads succeed. A failure therefore
        // gives the callback null, never half-read tags.
        TrackInfo info = null;
        try {
            setDataSource(retriever, files[0]);
            TrackInfo tags = new TrackInfo();
            tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info = tags;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            // Runs on both paths, so the retriever is freed even when its source could not be set.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Called even with null, so the callback hears once for each task that is not cancelled.
        callback.onTrackInfo(info);
    }
}
