package com.pritafen.musicforstudy;

import android.widget.Toast;

final class  Audio464943$19 implements Runnable {

    Audio464943$19(Audio464943 audio464943) {
        audio = audio464943;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast saying track info could not be fetched.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio464943 audio;
}
