package com.pritafen.musicforstudy;

import android.widget.Toast;

final class Radio250412$18 implements Runnable {
    final Radio250412 activity;

    Radio250412$18(Radio250412 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
