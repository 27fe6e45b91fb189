/*
 * Player screen for one playlist. It passes its playlist manager class, action prefix, extra
 * prefix, cache name and resources to PlaylistScreen, and routes getting, setting and loading the
 * playlist through static calls on that manager. A click downloads the track and plays the result.
 * A long click passes requestTrackInfo a callback, a runnable and an error runnable built from
 * this screen. Building the details text and showing it are two separate calls that must run in
 * that order.
 */
package com.ralvetor.islam2020;

import android.content.Intent;

/**
 * The player screen of playlist 1599028724, served by Audioplayer_1599028724_ba78b1a1a3_PlaylistManager.
 */
public class Audioplayer_1599028724_ba78b1a1a3 extends PlaylistScreen {

	/** The message of the last failed download, set by AudioItemDownloadListener. */
	String downloadErrorMessage;

	String detailsTitle;
	String detailsArtist;
	String detailsAlbum;
	String detailsGenre;
	String detailsNotes;
	String detailsUrl;
	boolean detailsLoaded;
	private String detailsText;

	public Audioplayer_1599028724_ba78b1a1a3() {
		super(Audioplayer_1599028724_ba78b1a1a3_PlaylistManager.class,
				Audioplayer_1599028724_ba78b1a1a3_PlaylistManager.getActionPrefix(),
				"com.exampledev.islam2020.PlaylistManager.extra.", "Audioplayer_1599028724_ba78b1a1a3",
				R.string.title_1599028724, R.array.files_1599028724, R.array.titles_1599028724,
				R.array.descriptions_1599028724, R.array.track_types_1599028724);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1599028724_ba78b1a1a3_PlaylistManager.getPlaylist();
	}

	@Override
	void setCollapsedPlaylist(final Playlist playlist) {
		Audioplayer_1599028724_ba78b1a1a3_PlaylistManager.setPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1599028724_ba78b1a1a3_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	void onTrackClick(final AudioItem item) {
		downloader.download(item.url, new AudioItemDownloadListener(this, item));
	}

	@Override
	void onTrackLongClick(final AudioItem item) {
		requestTrackInfo(item, new AudioItemTrackInfoCallback(this, item), new AudioItemTrackInfoRunnable(this, item),
				new TrackInfoErrorRunnable(this));
	}

	/**
	 * Passes play the message last stored in downloadErrorMessage together with the result.
	 */
	void handleDownloadResult(final AudioItem item, final DownloadResult result) {
		play(result, downloadErrorMessage);
	}

	void resetProgress() {
		dropTrackInfoRequest();
	}

	void loadDetailsToDisplayStrings() {
		// This must run before updateDetailsDialogTextValues, which shows whatever detailsText
		// holds at that moment.
		detailsText = detailLines(R.string.label_title, detailsTitle, R.string.label_artist, detailsArtist,
				R.string.label_album, detailsAlbum, R.string.label_genre, detailsGenre,
				R.string.label_notes, detailsNotes, R.string.label_url, detailsUrl);
	}

	void updateDetailsDialogTextValues() {
		// Shows the text without rebuilding it; call loadDetailsToDisplayStrings first after
		// changing the details fields.
		setDetailsDialogText(detailsText);
	}

	@Override
	CharSequence getDetailsText() {
		// Returns null until detailsLoaded is set, even if text was already built.
		return detailsLoaded ? detailsText : null;
	}
}
