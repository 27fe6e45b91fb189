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
		activity.removeDialog(3);
							
		activity.resetProgress();
		
		activity.detailsTitle = item.title;
		// With no info the fields are blanked, so values from an earlier item do not remain.
		if (info != null) {
			activity.detailsArtist = info.artist;
			activity.detailsAlbum = info.album;
			activity.detailsGenre = info.genre;
		} else {
			activity.detailsArtist = "";
			activity.detailsAlbum = "";
			activity.detailsGenre = "";
		}
		activity.detailsNotes = "";
		activity.detailsUrl = item.url;
		
		// Display strings are built only after every field is set, then the dialog text is
		// updated.
		activity.loadDetailsToDisplayStrings();
		// Marked loaded before the dialog is shown.
		activity.detailsLoaded = true;
		
		activity.updateDetailsDialogTextValues();
		activity.showDialog(2);
	}

}
