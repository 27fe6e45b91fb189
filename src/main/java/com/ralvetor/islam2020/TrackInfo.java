/*
 * Reads a track's artist, album, genre and year with MediaMetadataRetriever, which read opens and
 * always releases.
 */
package com.ralvetor.islam2020;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track: artist, album, genre and year.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String genre;
	final String year;

	private TrackInfo(final MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/**
	 * Reads the tags of the track at the url or path; null when it has none. Takes time: call it off
	 * the UI thread. Throws when the track cannot be read.
	 */
	static TrackInfo read(final String url) throws IOException {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Network addresses go through the overload that takes a header map, here empty;
			// anything else is treated as a local path.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			final TrackInfo info = new TrackInfo(retriever);
			// A track with none of the four tags gives null rather than an empty object.
			return info.artist == null && info.album == null && info.genre == null && info.year == null ? null : info;
		} catch (RuntimeException e) {
			// Retriever failures surface as IOException with the url as the message, which is the
			// only failure callers catch.
			throw new IOException(url, e);
		} finally {
			retriever.release();
		}
	}
}
