package com.pritafen.musicforstudy;

import android.widget.Toast;

final class Audio465002$19 implements Runnable {
    final Audio465002 outer;

    Audio465002$19(Audio465002 audio465002) {
        outer = audio465002;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first either way.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
