package com.pritafen.musicforstudy;

import android.widget.Toast;

final class Radio250410$18
  implements Runnable
{
  final Radio250410 this$0;

  Radio250410$18(Radio250410 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The duration argument 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
