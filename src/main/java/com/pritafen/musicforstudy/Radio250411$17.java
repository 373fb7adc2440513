package com.pritafen.musicforstudy;

/**
 * Shows only the item's own details. Unlike the listener version, displayMetadata runs here before
 * showingTrackInfo is set to true.
 */
final class Radio250411$17 implements Runnable {
	final Radio250411 outer;

	Radio250411$17(Radio250411 outerParam, AudioItem itemParam) {
		outer = outerParam;
		item = itemParam;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.removeTrackInfoView();
		outer.displayMetadata();
		
		// Only the item's own title and description are available here.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showTrackInfo();
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
	
	private final AudioItem item;
}
