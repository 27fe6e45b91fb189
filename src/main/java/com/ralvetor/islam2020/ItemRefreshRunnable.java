/*
 * Fills the activity's info fields for one item from its title and pcmonly flag alone, blanking
 * the rest, then replaces dialog 3 with dialog 2.
 */
package com.ralvetor.islam2020;

final class ItemRefreshRunnable implements Runnable {
	final AudioplayerActivity activity;

	final AudioItem item;

	ItemRefreshRunnable(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();

		activity.resetInfoDialog();

		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoPcmonly = item.pcmonly;

		activity.updateInfoDialog();

		// Marked ready only after updateInfoDialog has filled the dialog.
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
