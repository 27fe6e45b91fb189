/*
 * Fills the player's track fields when track info arrives: title and URL come from the AudioItem,
 * while artist, album and year come from the info, or are blank when it is null. It clears the
 * pending request first, then refreshes views and controls and shows dialog 2 after removing
 * dialog 3.
 */
package com.ralvetor.islam2020;

final class Audioplayer_1599041210_f1f84a67a1TrackInfoCallback implements TrackInfoCallback
{
	final Audioplayer_1599041210_f1f84a67a1 outer;
	final AudioItem item;

	Audioplayer_1599041210_f1f84a67a1TrackInfoCallback( final Audioplayer_1599041210_f1f84a67a1 outer, final AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo info )
	{
		this.outer.removeDialog( 3 );
		this.outer.resetTrackInfoRequest();
		this.outer.trackTitle = item.title;

		if( info != null )
		{
			this.outer.trackArtist = info.artist;
			this.outer.trackAlbum = info.album;
			this.outer.trackYear = info.year;
		}
		else
		{
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}

		this.outer.trackComment = "";
		this.outer.trackUrl = item.url;
		this.outer.setViewFields();
		this.outer.trackInfoShown = true;
		this.outer.updateControls();
		this.outer.showDialog( 2 );
	}
}
