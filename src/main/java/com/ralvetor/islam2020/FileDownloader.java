/*
 * An IntentService that runs queued downloads one at a time on its worker thread. It writes each
 * body to a .part file and renames it to the target only after the whole body was read. Cancels
 * skip the queue: onStartCommand adds the url to a concurrent set on the main thread, and the
 * worker checks that set before starting and after each read. Every outcome is a local broadcast
 * carrying the request's extras.
 */
package com.ralvetor.islam2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras. action.CANCEL for FROM_URI stops a queued
 * or running download of that url.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.example.islam2020.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.example.islam2020.FileDownloader.broadcast.";
	private static final String EXTRA = "com.example.islam2020.extra.";

	/** Urls whose download is to stop; filled on the main thread, read on the worker. */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A cancel is handled here because the worker may be busy with the very download it stops;
		// the cancel intent is still queued and later ignored.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			final String url = intent.getStringExtra(EXTRA + "FROM_URI");
			if (url != null) cancelled.add(url);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		final String from = intent.getStringExtra(EXTRA + "FROM_URI");
		final String to = intent.getStringExtra(EXTRA + "TO_PATH");
		if (from == null || to == null) return;
		// A cancel that arrived while this request waited in the queue ends it before any
		// connection is made.
		if (cancelled.remove(from)) {
			answer("CANCELLED", intent);
			return;
		}
		answer("DOWNLOADING", intent);
		final File target = new File(to);
		final File part = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			// OVERWRITE defaults to false, so an existing target makes the request end as ERROR.
			if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
				throw new IOException("file exists: " + to);
			}
			connection = (HttpURLConnection) new URL(from).openConnection();
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			// Any code of 400 or more becomes an error whose message reads, for example, HTTP 404.
			if (code >= 400) throw new IOException("HTTP " + code);
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException(type);
			}
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			final long total = connection.getContentLength();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				final byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (cancelled.remove(from)) {
						// The partial file is closed and removed and the target is left untouched.
						out.close();
						part.delete();
						answer("CANCELLED", intent);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// One PROGRESS broadcast goes out per read of up to 16384 bytes; for example,
					// a 100000-byte body gives at least seven, the last with PROGRESS_BYTES
					// 100000.
					final Intent progress = new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
							.putExtra(EXTRA + "TOTAL_BYTES", total);
					answer("PROGRESS", progress.putExtras(intent));
				}
			}
			// Only a complete body reaches the target path, and a failed rename is reported as an
			// error.
			if (!part.renameTo(target)) throw new IOException("unable to write " + to);
			answer("DOWNLOADED", intent);
		} catch (IOException | RuntimeException e) {
			// This also covers non-HTTP urls, whose cast fails with a RuntimeException, and the
			// part file is deleted after any failure.
			part.delete();
			final Intent error = new Intent().putExtra(EXTRA + "ERROR_MESSAGE",
					getString(R.string.unable_to_download, from, e.getMessage()));
			answer("ERROR", error.putExtras(intent));
		} finally {
			// The connection is closed on every path, including the early return after a cancel.
			if (connection != null) connection.disconnect();
		}
	}

	private void answer(final String result, final Intent extras) {
		final Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
