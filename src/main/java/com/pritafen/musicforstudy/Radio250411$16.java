package com.pritafen.musicforstudy;

/**
 * Swaps dialog 3 for dialog 2. A null info blanks artist, album and year so earlier values are not
 * shown. showingTrackInfo is already true when displayMetadata runs.
 */
final class Radio250411$16 implements TrackInfoListener {
	final Radio250411 outer;

	Radio250411$16(Radio250411 outerParam, AudioItem itemParam) {
		outer = outerParam;
		item = itemParam;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.removeTrackInfoView();
		
		// Update the track information.
		outer.trackInfoTitle = item.title;
		if (null != info) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showTrackInfo();
		
		outer.showingTrackInfo = true;
		outer.displayMetadata();
		
		outer.showDialog(2);
	}
	
	private final AudioItem item;
}
