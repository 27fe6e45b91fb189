/*
 * Declares what a client bound to the audio cache service can do: pick the current cache file,
 * start a download into it, and hear about item status changes.
 */
package com.ralvetor.islam2020;

import android.app.PendingIntent;

/**
 * What a client of the audio cache calls once bound to AudioCacheService.
 */
interface AudioCacheController {

	/** Told of each change of an item's status. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	/** Makes the named cache file the current one, loading it when it is not in memory. */
	void selectCache(String cacheName);

	/** Downloads the url into the current cache; false when no download could start. */
	boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
