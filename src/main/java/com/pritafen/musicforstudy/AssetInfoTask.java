/*
 * Hands an asset's bytes to the MediaMetadataRetriever for TagInfoTask.
 */
package com.pritafen.musicforstudy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of an asset file, from the descriptor the screen opened. */
public class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    /** The retriever takes its own copy of the descriptor, so the task closes the screen's. */
    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        try {
            // The offset and length pick the asset's own bytes out of the file the descriptor
            // opens.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            // The finally block closes the descriptor even when setDataSource throws; a failed
            // close is only printed, so the retriever's result or exception passes through.
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
