/*
 * Shows track details built from the AudioItem alone: title and URL from the item, with artist,
 * album, year and comment blank, following the same steps in the same order as the track info
 * callback.
 */
package com.ralvetor.islam2020;

final class Audioplayer_1599041210_f1f84a67a1TrackInfoRunnable implements Runnable
{
	final Audioplayer_1599041210_f1f84a67a1 outer;
	final AudioItem item;

	Audioplayer_1599041210_f1f84a67a1TrackInfoRunnable( final Audioplayer_1599041210_f1f84a67a1 outer, final AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog( 3 );
		this.outer.resetTrackInfoRequest();
		this.outer.trackTitle = item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackComment = "";
		this.outer.trackUrl = item.url;
		this.outer.setViewFields();
		this.outer.trackInfoShown = true;
		this.outer.updateControls();
		this.outer.showDialog( 2 );
	}
}
