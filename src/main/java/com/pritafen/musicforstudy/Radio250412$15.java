package com.pritafen.musicforstudy;

final class Radio250412$15 implements TrackInfoDownloader.DownloadListener {
    final Radio250412 activity;
    final AudioItem item;

    Radio250412$15(Radio250412 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        this.activity.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; all other responses are ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
