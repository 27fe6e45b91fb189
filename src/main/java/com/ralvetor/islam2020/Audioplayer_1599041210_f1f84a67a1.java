/*
 * Player screen for one playlist, served by AudioplayerPlaylistManager, whose static calls back
 * getting, setting and loading the playlist. A click downloads the track through the shared
 * downloader and plays the result. A long click starts a track info request with a callback, a
 * runnable and an error toast runnable. setViewFields builds the details text and updateControls
 * shows it, in that order.
 */
package com.ralvetor.islam2020;

import android.content.Intent;

/**
 * The player screen of playlist 1599041210, served by AudioplayerPlaylistManager.
 */
public class Audioplayer_1599041210_f1f84a67a1 extends PlaylistScreen {

	/** The message of the last failed download, set by its download listener. */
	String downloadErrorMessage;

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackUrl;
	boolean trackInfoShown;
	private String trackText;

	public Audioplayer_1599041210_f1f84a67a1() {
		// The cache name and resource ids passed here tie this screen to its own cache file and
		// track arrays.
		super(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
				"com.example.islam2020.PlaylistManager.extra.", "Audioplayer_1599041210_f1f84a67a1",
				R.string.title_1599041210, R.array.files_1599041210, R.array.titles_1599041210,
				R.array.descriptions_1599041210, R.array.track_types_1599041210);
	}

	@Override
	Playlist getPlaylist() {
		return AudioplayerPlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCollapsedPlaylist(final Playlist playlist) {
		AudioplayerPlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return AudioplayerPlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	void onTrackClick(final AudioItem item) {
		downloader.download(item.url, new Audioplayer_1599041210_f1f84a67a1DownloadListener(this, item));
	}

	@Override
	void onTrackLongClick(final AudioItem item) {
		requestTrackInfo(item, new Audioplayer_1599041210_f1f84a67a1TrackInfoCallback(this, item),
				new Audioplayer_1599041210_f1f84a67a1TrackInfoRunnable(this, item),
				new Audioplayer_1599041210_f1f84a67a1ErrorToastRunnable(this));
	}

	void handleDownloadResult(final AudioItem item, final DownloadResult result) {
		play(result, downloadErrorMessage);
	}

	void resetTrackInfoRequest() {
		dropTrackInfoRequest();
	}

	void setViewFields() {
		// Lists year where the other screens list genre; each label is followed by its value.
		trackText = detailLines(R.string.label_title, trackTitle, R.string.label_artist, trackArtist,
				R.string.label_album, trackAlbum, R.string.label_year, trackYear,
				R.string.label_comment, trackComment, R.string.label_url, trackUrl);
	}

	void updateControls() {
		// Shows only the last text built by setViewFields.
		setDetailsDialogText(trackText);
	}

	@Override
	CharSequence getDetailsText() {
		// Returns null until trackInfoShown is set.
		return trackInfoShown ? trackText : null;
	}
}
