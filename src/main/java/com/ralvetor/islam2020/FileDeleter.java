/*
 * Deletes one file on the BackgroundWorker thread and posts the outcome to the main looper, so the
 * callback always runs on the UI thread.
 */
package com.ralvetor.islam2020;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the UI thread and tells its callback on the UI thread whether it is gone.
 */
final class FileDeleter {

	interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleter(final DeleteCallback callback) {
		this.callback = callback;
	}

	void execute(final String path) {
		final Handler ui = new Handler(Looper.getMainLooper());
		BackgroundWorker.handler().post(new Runnable() {
			@Override
			public void run() {
				final File file = new File(path);
				// A file that is already gone counts as success.
				final boolean success = file.delete() || !file.exists();
				ui.post(new Runnable() {
					@Override
					public void run() {
						callback.onDeleted(success);
					}
				});
			}
		});
	}
}
