package com.ralvetor.islam2020;

/**
 * Call back used to remove the waiting dialog and show the details dialog when the
 * track info has been retrieved.
 */
final class 
AudioItemTrackInfoCallback implements TrackInfoCallback {

	final Audioplayer_1599028724_ba78b1a1a3 activity;
	final AudioItem item;
	
	AudioItemTrackInfoCallback(final Audioplayer_1599028724_ba78b1a1a3 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		final Audioplayer_1599028724_ba78b1a1a3 a = activity;
		a.removeDialog(3);
							
		a.resetProgress();
		
		a.detailsTitle = item.title;
		// With no info the fields are blanked, so values from an earlier item do not remain.
		if (info != null) {
			a.detailsArtist = info.artist;
			a.detailsAlbum = info.album;
			a.detailsGenre = info.genre;
		} else {
			a.detailsArtist = "";
			a.detailsAlbum = "";
			a.detailsGenre = "";
		}
		a.detailsNotes = "";
		a.detailsUrl = item.url;
		
		// Display strings are built only after every field is set, then the dialog text is
		// updated.
		a.loadDetailsToDisplayStrings();
		// Marked loaded before the dialog is shown.
		a.detailsLoaded = true;
		
		a.updateDetailsDialogTextValues();
		a.showDialog(2);
	}

}
