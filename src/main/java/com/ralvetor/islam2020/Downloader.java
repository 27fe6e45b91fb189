/*
 * A per-screen client of AudioCacheService. The constructor registers a local broadcast receiver
 * and binds to the service. Requests made before the binding completes wait in downloads and are
 * started in onServiceConnected, once the screen's cache has been selected. Each url holds one
 * listener, which is removed and told exactly once when a DOWNLOADED, ALREADY_IN_CACHE, CANCELLED
 * or matching ERROR broadcast ends it. release must be called when the screen goes away.
 */
package com.ralvetor.islam2020;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A screen's client of the audio cache: it binds to AudioCacheService, selects the screen's cache
 * file, downloads tracks into it and tells each track's listener how its download ended.
 */
final class Downloader {

	/**
	 * Told of a download's result, and of its messages: code -1 is a failed download, -3 one that
	 * could not start, 0 one that is running (the message is then the file's path).
	 */
	interface DownloadListener {
		void onDownloadResult(DownloadResult downloadResult);

		void onDownloadMessage(String message, int code);
	}

	private static final String BROADCAST = "com.example.islam2020.AudioCache.broadcast.";
	private static final String EXTRA = "com.example.islam2020.extra.";

	private final Context context;
	private final String cacheName;
	/**
	 * Pending downloads by url in request order; asking again for the same url replaces the
	 * earlier listener.
	 */
	private final Map<String, DownloadListener> downloads = new LinkedHashMap<>();
	/**
	 * Kept so that release unbinds only after bindService succeeded.
	 */
	private final boolean bound;
	private AudioCacheController cache;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			cache = ((ServiceBinder<? extends AudioCacheController>) binder).getService();
			// The cache is selected before anything starts, so downloads land in this screen's
			// cache file.
			cache.selectCache(cacheName);
			// The loop runs over a copy because start can remove a url through fail.
			for (final String url : new ArrayList<>(downloads.keySet())) start(url);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Pending listeners stay in downloads and are started again only if onServiceConnected
			// runs again.
			cache = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String url = intent.getStringExtra(EXTRA + "FROM_URI");
			// Either success ends the request: the listener is removed and then given the path
			// from TO_PATH.
			if ((BROADCAST + "DOWNLOADED").equals(action) || (BROADCAST + "ALREADY_IN_CACHE").equals(action)) {
				final DownloadListener listener = downloads.remove(url);
				if (listener != null) listener.onDownloadResult(new DownloadResult(url, intent.getStringExtra(EXTRA + "TO_PATH")));
			} else if ((BROADCAST + "DOWNLOADING").equals(action)) {
				// This uses get rather than remove because the download is still running and its
				// final result is still to come.
				final DownloadListener listener = downloads.get(url);
				if (listener != null) listener.onDownloadMessage(intent.getStringExtra(EXTRA + "TO_PATH"), 0);
			} else if ((BROADCAST + "STATUS_CHANGE").equals(action)) {
				final String key = intent.getStringExtra(EXTRA + "FILE");
				// Only CANCELLED ends a request here, and for this action the url comes from FILE
				// rather than FROM_URI.
				if (CacheItem.Status.CANCELLED.name().equals(intent.getStringExtra(EXTRA + "STATUS"))
						&& downloads.containsKey(key)) {
					fail(key, context.getString(R.string.download_cancelled, key), -1);
				}
			} else if ((BROADCAST + "ERROR").equals(action)) {
				// A download's error names no url: its message does.
				final String message = intent.getStringExtra(EXTRA + "FILE");
				for (final String key : new ArrayList<>(downloads.keySet())) {
					// Every pending url whose text appears in the message fails. For example, a
					// message containing the url ending in a.mp3 fails that request, and would
					// also fail any pending url that is a prefix of it.
					if (message != null && message.contains(key)) fail(key, message, -1);
				}
			}
		}
	};

	Downloader(final Context context, final String cacheName) {
		this.context = context;
		this.cacheName = cacheName;
		final IntentFilter filter = new IntentFilter();
		for (final String result : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR" }) {
			filter.addAction(BROADCAST + result);
		}
		// An intent matches a filter only if all its categories are in that filter, so the
		// answers' CATEGORY_DEFAULT must be listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		bound = context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
	}

	/** Downloads the url, or gives the file already cached; the listener hears the result. */
	void download(final String url, final DownloadListener listener) {
		// The listener is stored first, so a url requested before binding is started by
		// onServiceConnected.
		downloads.put(url, listener);
		if (cache != null) start(url);
	}

	/** Stops listening and unbinds; downloads go on in the cache service. */
	void release() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		if (bound) context.unbindService(connection);
		cache = null;
		// Pending listeners are dropped without being told.
		downloads.clear();
	}

	private void start(final String url) {
		// Requests never overwrite and never autoplay; a false return fails the url at once with
		// code -3.
		if (!cache.startDownload(url, false, false, null)) {
			fail(url, context.getString(R.string.download_not_started, url), -3);
		}
	}

	private void fail(final String url, final String message, final int code) {
		// Removing first means any later broadcast for the url finds no listener; the message is
		// sent before the null-path result.
		final DownloadListener listener = downloads.remove(url);
		if (listener != null) {
			listener.onDownloadMessage(message, code);
			listener.onDownloadResult(new DownloadResult(url, null));
		}
	}
}
