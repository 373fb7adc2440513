package com.pritafen.musicforstudy;

import android.widget.Toast;

final class Radio250414$18
  implements Runnable
{
  final Radio250414 radio;

  Radio250414$18(Radio250414 paramRadio250414)
  {
    this.radio = paramRadio250414;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
