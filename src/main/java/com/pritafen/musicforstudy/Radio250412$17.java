package com.pritafen.musicforstudy;

final class Radio250412$17 implements Runnable {
    final Radio250412 activity;
    final AudioItem item;

    Radio250412$17(Radio250412 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same dialog as the info callback, with blank artist, album and year. Here
        // toggleTrackInfo runs before the fields are set.
        this.activity.removeDialog(3);
        this.activity.setRetryButtonEnabled();
        this.activity.toggleTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setTrackPosSummaryText();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
