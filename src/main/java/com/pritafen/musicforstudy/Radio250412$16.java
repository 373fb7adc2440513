package com.pritafen.musicforstudy;

final class Radio250412$16 implements TrackInfoCallback {
    final Radio250412 activity;
    final AudioItem item;

    Radio250412$16(Radio250412 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed first. All fields are set before setTrackPosSummaryText and
        // showDialog(2), which run after them.
        this.activity.removeDialog(3);
        this.activity.setRetryButtonEnabled();
        this.activity.trackInfoTitle = this.item.title;
        // Null info still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.setTrackPosSummaryText();
        this.activity.showingTrackInfo = true;
        this.activity.toggleTrackInfo();
        this.activity.showDialog(2);
    }
}
