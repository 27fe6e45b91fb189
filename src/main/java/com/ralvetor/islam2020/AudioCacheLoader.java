/*
 * Loads one cache file into memory, hands the map to AudioCacheService.registerCacheMap, and
 * broadcasts the outcome with the request's extras echoed back.
 */
package com.ralvetor.islam2020;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new cache map, registers it under that name and answers
 * LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheFileService {

	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			// Registration happens only after the whole file was read, so a failed read never
			// registers a partial map.
			AudioCacheService.registerCacheMap(filename, readCacheFile(filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The whole request intent serves as extras, so the caller's own extras come back in the
		// answer.
		answer(result, intent);
	}
}
