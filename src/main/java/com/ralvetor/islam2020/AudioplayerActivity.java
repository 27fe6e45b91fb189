/*
 * Player screen for one playlist. It passes its playlist manager class, action prefix, extra
 * prefix, cache name and string and array resources to PlaylistScreen, and forwards getting,
 * setting and loading the playlist to static calls on that manager. A click downloads the track
 * through the shared downloader and hands the result to play. A long click passes requestTrackInfo
 * a callback, a refresh runnable and an error runnable built from this screen. The details text
 * becomes visible to PlaylistScreen only once infoReady is set.
 */
package com.ralvetor.islam2020;

import android.content.Intent;

/**
 * The player screen of playlist 1598973830, served by Audioplayer_1598973830_657f52bb7c_PlaylistManager.
 */
public class AudioplayerActivity extends PlaylistScreen {

	/** The message of the last failed download, set by ItemDownloadListener. */
	String downloadErrorMessage;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	boolean infoPcmonly;
	/**
	 * While this is false, getDetailsText returns null whatever infoText holds.
	 */
	boolean infoReady;
	private String infoText;

	public AudioplayerActivity() {
		super(Audioplayer_1598973830_657f52bb7c_PlaylistManager.class,
				Audioplayer_1598973830_657f52bb7c_PlaylistManager.getPrefix(),
				"com.example.islam2020.PlaylistManager.extra.", "Audioplayer_1598973830_657f52bb7c",
				R.string.title_1598973830, R.array.files_1598973830, R.array.titles_1598973830,
				R.array.descriptions_1598973830, R.array.track_types_1598973830);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1598973830_657f52bb7c_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCollapsedPlaylist(final Playlist playlist) {
		Audioplayer_1598973830_657f52bb7c_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audioplayer_1598973830_657f52bb7c_PlaylistManager.load(this, filename);
	}

	@Override
	void onTrackClick(final AudioItem item) {
		downloader.download(item.url, new ItemDownloadListener(this, item));
	}

	@Override
	void onTrackLongClick(final AudioItem item) {
		requestTrackInfo(item, new ItemTrackInfoCallback(this, item), new ItemRefreshRunnable(this, item),
				new ItemTrackInfoErrorRunnable(this));
	}

	void handleDownloadResult(final AudioItem item, final DownloadResult result) {
		play(result, downloadErrorMessage);
	}

	void cancelTrackInfoRequest() {
		dropTrackInfoRequest();
	}

	void resetInfoDialog() {
		dropDetailsDialog();
	}

	void updateInfoDialog() {
		// Labels and values alternate in pairs; the PCM line gets the yes string only for a
		// pcmonly track, and an empty value otherwise.
		infoText = detailLines(R.string.label_title, infoTitle, R.string.label_artist, infoArtist,
				R.string.label_album, infoAlbum, R.string.label_genre, infoGenre,
				R.string.label_comment, infoComment, R.string.label_pcm, infoPcmonly ? getString(R.string.yes) : "");
		// The text is stored before it is shown, so getDetailsText can return it later.
		setDetailsDialogText(infoText);
	}

	@Override
	CharSequence getDetailsText() {
		// infoText may already hold text built before infoReady was set, so the flag alone
		// decides.
		return infoReady ? infoText : null;
	}
}
