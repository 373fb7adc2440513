package com.pritafen.musicforstudy;

final class Audio465005$17 implements TrackInfoCallback {
    final Audio465005 outer;
    final AudioItem item;

    Audio465005$17(Audio465005 audio465005, AudioItem audioitem) {
        outer = audio465005;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed first and dialog 2 shown last, only after every track-info field is
        // set and the views are bound.
        outer.removeDialog(3);
        outer.hideTrackInfoPanel();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum  = trackinfo.album;
            outer.trackInfoYear   = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum  = "";
            outer.trackInfoYear   = "";
        }
        outer.trackInfoShoutcast     = "";
        outer.trackInfoDescription   = item.description;
        outer.bindTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoPanel();
        outer.showDialog(2);
    }
}
