package com.ralvetor.islam2020;

/**
 * Shows the details dialog with only the audio item's own values, without track info.
 */
final class 
AudioItemTrackInfoRunnable implements Runnable {
	
	final Audioplayer_1599028724_ba78b1a1a3 activity;
	final AudioItem item;

	AudioItemTrackInfoRunnable(final Audioplayer_1599028724_ba78b1a1a3 activity,
			final AudioItem item) {
		
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		final Audioplayer_1599028724_ba78b1a1a3 a = activity;
		a.removeDialog(3);

		a.resetProgress();

		a.detailsTitle = item.title;
		// Cleared so the dialog shows no values left from an earlier item.
		a.detailsArtist = "";
		a.detailsAlbum = "";
		a.detailsGenre = "";
		a.detailsNotes = "";
		a.detailsUrl = item.url;
		
		a.loadDetailsToDisplayStrings();
		// Marked loaded even though only the item's own title and URL are known.
		a.detailsLoaded = true;
		
		a.updateDetailsDialogTextValues();
		a.showDialog(2);
	}
}
