/*
 * Run as a task, it removes dialog 3, resets progress, fills the activity's details from the item
 * and then shows dialog 2.
 */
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
		activity.removeDialog(3);

		activity.resetProgress();

		// Only the title and URL come from the item; the other fields are blanked because no track
		// info is used.
		activity.detailsTitle = item.title;
		activity.detailsArtist = "";
		activity.detailsAlbum = "";
		activity.detailsGenre = "";
		activity.detailsNotes = "";
		activity.detailsUrl = item.url;
		
		activity.loadDetailsToDisplayStrings();
		activity.detailsLoaded = true;
		
		activity.updateDetailsDialogTextValues();
		activity.showDialog(2);
	}
}
