/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.ralvetor.islam2020;

import android.widget.Toast;

final class ItemTrackInfoErrorRunnable implements Runnable {
	final AudioplayerActivity activity;

	ItemTrackInfoErrorRunnable(AudioplayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
