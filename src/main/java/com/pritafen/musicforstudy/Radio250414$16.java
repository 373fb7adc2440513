package com.pritafen.musicforstudy;

final class Radio250414$16
  implements TrackInfoCallback
{
  final Radio250414 radio;
  final AudioItem item;

  Radio250414$16(Radio250414 paramRadio250414, AudioItem paramAudioItem)
  {
    this.radio = paramRadio250414;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.radio.removeDialog(3);
    Radio250414.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year, so values from a previous track never stay.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio250414.access$5000(this.radio);
    // Set before dialog 2 opens. Unlike the fallback runnable, access$5400 runs after the fields
    // are filled.
    this.radio.showingTrackInfo = true;
    Radio250414.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
