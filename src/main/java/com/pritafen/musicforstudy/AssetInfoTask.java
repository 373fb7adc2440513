package com.pritafen.musicforstudy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** The tags of an asset file, from the descriptor the screen opened. */
public class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }
}
