/*
 * Receives a track-info result and copies it, with the item's title and pcmonly flag, into the
 * activity's info fields, then replaces dialog 3 with dialog 2.
 */
package com.ralvetor.islam2020;

final class ItemTrackInfoCallback implements TrackInfoCallback {
	final AudioplayerActivity activity;

	final AudioItem item;

	ItemTrackInfoCallback(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.infoTitle = item.title;
		
		// A null result leaves artist, album and genre empty rather than null.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		}
		else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}

		activity.infoComment = "";
		activity.infoPcmonly = item.pcmonly;
		
		activity.updateInfoDialog();

		activity.infoReady = true;
		activity.resetInfoDialog();
		activity.showDialog(2);
	}
}
