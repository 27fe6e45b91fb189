package com.ralvetor.islam2020;

import android.widget.Toast;

/**
 * Informs the UI that the track info could not be retrieved.
 */
final class 
TrackInfoErrorRunnable implements Runnable {
	
	final Audioplayer_1599028724_ba78b1a1a3 currentActivity;
	
	TrackInfoErrorRunnable(final Audioplayer_1599028724_ba78b1a1a3 currentActivity) {
		
		this.currentActivity = currentActivity;
	}
	
	@Override
	public final void run() {
		
		// No details fields change here; the user sees only the long toast.
		currentActivity.removeDialog(3);
		Toast.makeText(currentActivity,
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
