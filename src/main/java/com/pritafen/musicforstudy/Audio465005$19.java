package com.pritafen.musicforstudy;

import android.widget.Toast;

final class Audio465005$19 implements Runnable {
    final Audio465005 outer;

    Audio465005$19(Audio465005 audio465005) {
        outer = audio465005;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first either way.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
