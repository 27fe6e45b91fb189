/*
 * Receives read results; the info may be null for an untagged track.
 */
package com.ralvetor.islam2020;

/**
 * Takes a track's info on the UI thread; null when the track has none.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
