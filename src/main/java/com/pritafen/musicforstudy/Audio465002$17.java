package com.pritafen.musicforstudy;

final class Audio465002$17 implements TrackInfoCallback {
    final Audio465002 outer;
    final AudioItem item;

    Audio465002$17(Audio465002 audio465002, AudioItem audioitem) {
        outer = audio465002;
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
