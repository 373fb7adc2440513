package com.pritafen.musicforstudy;

final class Radio250414$17
  implements Runnable
{
  final Radio250414 radio;
  final AudioItem item;

  Radio250414$17(Radio250414 paramRadio250414, AudioItem paramAudioItem)
  {
    this.radio = paramRadio250414;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same display as the track-info callback, but with only title and description and no
    // looked-up details.
    this.radio.removeDialog(3);
    Radio250414.access$5200(this.radio);
    // Here access$5400 runs before the fields are filled.
    Radio250414.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio250414.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
