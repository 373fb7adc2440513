package com.pritafen.musicforstudy;

/**
 * Bound to one item. Results are shown for that item; errors only keep the html for the two codes
 * below.
 */
final class Radio250411$15 implements TrackInfoFetcher.Listener {
	final Radio250411 outer;

	Radio250411$15(Radio250411 outerParam, AudioItem itemParam) {
		outer = outerParam;
		item = itemParam;
	}
	
	@Override
	public final void onResult(TrackResult trackResult)
	{
		outer.showTrackInfo(item, trackResult);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only the text for error codes -3 and -1 is kept.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = html;
		}
	}
	
	private final AudioItem item;
}
