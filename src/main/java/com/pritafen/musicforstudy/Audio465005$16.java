package com.pritafen.musicforstudy;

/**
 * Routes one track's download result to the activity's track-info display; failures only record
 * the response text, with nothing shown.
 */
final class Audio465005$16 implements Downloader.DownloadListener {
    final Audio465005 outer;
    final AudioItem item;

    Audio465005$16(Audio465005 audio465005, AudioItem audioitem) {
        outer = audio465005;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // keep the response text for these error codes
        if (i == -3 || i == -1)
            outer.lastHtml = s;
    }
}
