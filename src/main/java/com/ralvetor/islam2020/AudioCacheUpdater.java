/*
 * A service started in the foreground that marks one url as downloaded in a named cache file. It
 * takes the registered in-memory map if there is one, otherwise reads the file, otherwise starts
 * from an empty map. It then sets the entry and writes the whole map back.
 */
package com.ralvetor.islam2020;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME that KEY was downloaded to PATH, for a download that
 * finished after that file stopped being the current one. Answers SAVED, with the request's extras,
 * or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

	private static final String EXTRA = "com.example.islam2020.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		final String path = intent.getStringExtra(EXTRA + "PATH");
		String result = "ERROR";
		try {
			// A map still registered in memory is the one that will be saved again: update it too.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = readCacheFile(filename);
				} catch (FileNotFoundException e) {
					// A missing file is not an error: the entry becomes the first one of a new
					// file.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Only the file's name is stored, and getPath joins it to the map's own directory.
			map.setFileName(key, new File(path).getName());
			// Once pinned, the entry is skipped by trim in later changes to this map.
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			writeCacheFile(filename, map);
			result = "SAVED";
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			e.printStackTrace();
		}
		answer(result, intent);
	}
}
