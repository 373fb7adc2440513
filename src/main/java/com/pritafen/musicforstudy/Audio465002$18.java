package com.pritafen.musicforstudy;

/**
 * Fallback that opens the same track-info dialog with only title and description; artist, album
 * and year stay blank.
 */
final class Audio465002$18 implements Runnable {
    final Audio465002 outer;
    final AudioItem item;

    Audio465002$18(Audio465002 audio465002, AudioItem audioitem) {
        outer = audio465002;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideTrackInfoPanel();
        outer.refreshTrackInfoPanel();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum  = "";
        outer.trackInfoYear   = "";
        outer.trackInfoShoutcast     = "";
        outer.trackInfoDescription   = item.description;
        outer.bindTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
