package com.pritafen.musicforstudy;

final class  Audio464943$17 implements TrackInfoCallback {

    Audio464943$17(Audio464943 audio464943, AudioItem audiodata) {
        audio = audio464943;
        item = audiodata;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is closed before the fields are reset.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.infoTitle = item.title;
        // A null result still opens dialog 2, with title and description taken from the item and
        // the other fields left blank.
        if (trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.überspieleDurchDebugView();
        audio.trackInfoRequested = true;
        audio.updateTrackInfoViews();
        audio.showDialog(2);
    }

    final Audio464943 audio;
    final AudioItem item;
}
