package com.pritafen.musicforstudy;

final class Radio250410$16
  implements TrackInfoCallback
{
  final Radio250410 this$0;
  final AudioItem val$item;

  Radio250410$16(Radio250410 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  /**
   * A null trackInfo still shows the dialog, with artist, album and year blanked. Title and
   * description always come from the item, and the shoutcast field is always cleared.
   */
  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Radio250410.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio250410.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio250410.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
