/*
 * Removes dialog 3 from the player, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.ralvetor.islam2020;

import android.widget.Toast;

final class Audioplayer_1599041210_f1f84a67a1ErrorToastRunnable
	implements Runnable
{
	final Audioplayer_1599041210_f1f84a67a1 outer;

	Audioplayer_1599041210_f1f84a67a1ErrorToastRunnable( final Audioplayer_1599041210_f1f84a67a1 outer )
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog( 3 );
		Toast.makeText( this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
