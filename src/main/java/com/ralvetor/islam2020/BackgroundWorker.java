/*
 * Lazily starts one shared HandlerThread and hands out Handlers on its looper, starting a new
 * thread if the old one has died.
 */
package com.ralvetor.islam2020;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One thread of the app's own for short work off the UI thread: deleting a file, reading a track's
 * tags.
 */
final class BackgroundWorker {

	private static HandlerThread thread;

	private BackgroundWorker() {
	}

	static synchronized Handler handler() {
		if (thread == null || !thread.isAlive()) {
			thread = new HandlerThread("BackgroundWorker");
			thread.start();
		}
		// Every call returns a new Handler, but all of them post to one queue, so posted work runs
		// one task at a time in order.
		return new Handler(thread.getLooper());
	}
}
