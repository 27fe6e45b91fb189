/*
 * A service started in the foreground that writes the in-memory map of one cache file back to disk
 * and broadcasts SAVED or ERROR with the request's extras.
 */
package com.ralvetor.islam2020;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, and answers SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {

	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// ERROR is also the answer when no map is registered under the name, and then nothing is
		// written.
		String result = "ERROR";
		if (map != null) {
			try {
				writeCacheFile(filename, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		answer(result, intent);
	}
}
