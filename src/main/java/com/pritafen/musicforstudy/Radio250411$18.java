package com.pritafen.musicforstudy;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast in place of the track info dialog.
 */
final class Radio250411$18 implements Runnable {
	final Radio250411 outer;

	Radio250411$18(Radio250411 outerParam) {
		outer = outerParam;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		
		Toast.makeText(outer, com.pritafen.musicforstudy.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
