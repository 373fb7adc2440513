package com.pritafen.musicforstudy;

final class Audio464943$16 implements RemoteInfoTask.DownloadListener {

    Audio464943$16(Audio464943 audio464943, AudioItem audiodata) {
        audio = audio464943;
        item = audiodata;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        audio.onTrackResult(item, trackresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // The message is stored as the download error only for status codes -3 and -1; other
        // statuses are ignored.
        if (i == -3 || i == -1) {
            audio.downloadErrorMessage = s;
        }
    }

    final Audio464943 audio;
    final AudioItem item;
}
