package com.pritafen.musicforstudy;

/**
 * Download listener for one item. Success is passed on to the radio together with the item.
 */
final class Radio250414$15
  implements RemoteInfoTask.DownloadListener
{
  final Radio250414 radio;
  final AudioItem item;

  Radio250414$15(Radio250414 paramRadio250414, AudioItem paramAudioItem)
  {
    this.radio = paramRadio250414;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(TrackResult paramTrackResult)
  {
    Radio250414.access$3100(this.radio, this.item, paramTrackResult);
  }

  @Override
  public final void onDownloadFailed(String html, int code)
  {
    // Only codes -3 and -1 keep the returned html. Other failures are ignored.
    if ((code == -3) || (code == -1))
      this.radio.lastRejectedHtml = html;
  }
}
