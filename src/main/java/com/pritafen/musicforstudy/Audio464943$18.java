package com.pritafen.musicforstudy;

final class  Audio464943$18 implements Runnable {

    Audio464943$18(Audio464943 audio464943, AudioItem audiodata) {
        audio = audio464943;
        item = audiodata;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The views are refreshed right after clearing, before title and description are set.
        audio.updateTrackInfoViews();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.überspieleDurchDebugView();
        audio.trackInfoRequested = true;
        audio.showDialog(2);
    }

    final Audio464943 audio;
    final AudioItem item;
}
