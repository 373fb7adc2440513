package com.pritafen.musicforstudy;

final class Radio250410$15
  implements RemoteInfoTask.DownloadListener
{
  final Radio250410 this$0;
  final AudioItem val$item;

  Radio250410$15(Radio250410 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onTrackResolved(TrackResult trackResult)
  {
    Radio250410.access$3100(this.this$0, this.val$item, trackResult);
  }

  @Override
  public final void onFetchError(String html, int code)
  {
    // Only fetch errors with code -3 or -1 keep the returned HTML; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = html;
  }
}
