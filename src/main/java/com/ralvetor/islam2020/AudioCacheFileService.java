/*
 * Base for IntentServices that read or write one audio cache file. Each handles one request on its
 * worker thread and reads or writes the map with Java object streams in app-private storage. It
 * then sends a local broadcast whose action is a per-service prefix plus a result word, with the
 * request's extras copied in so receivers can match answers to requests. Subclasses that callers
 * start with startForegroundService post a notification as soon as they are created.
 */
package com.ralvetor.islam2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * What the services that read and write an audio cache file share: the file format, the answers
 * they broadcast and the notification of those started in the foreground.
 */
abstract class AudioCacheFileService extends IntentService {

	static final String EXTRA_FILENAME = "com.example.islam2020.extra.FILENAME";

	private final String broadcastPrefix;
	private final boolean startedInForeground;

	/**
	 * @param startedInForeground whether its callers start it with startForegroundService, so that it
	 *         must call startForeground
	 */
	AudioCacheFileService(final String name, final boolean startedInForeground) {
		super(name);
		// Each subclass gets its own action namespace, so for example ERROR from AudioCacheLoader
		// and ERROR from AudioCacheSaver arrive as different actions.
		broadcastPrefix = "com.example.islam2020." + name + ".broadcast.";
		this.startedInForeground = startedInForeground;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This runs in onCreate, before any onHandleIntent, because a service started with
		// startForegroundService that never calls startForeground is stopped by the system.
		if (startedInForeground) startForeground(R.id.audio_cache_file_notification,
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setContentTitle(getString(R.string.audio_manager_notification_channel))
						.build());
	}

	/** The cache map in the named app file; FileNotFoundException when there is none. */
	final AudioCacheMap readCacheFile(final String filename) throws IOException, ClassNotFoundException {
		// The map is built without an event listener, so nobody hears about entries that later
		// calls on this map drop.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
			map.readFrom(in);
		}
		return map;
	}

	final void writeCacheFile(final String filename, final AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces whatever the file held before with the whole map.
		try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
			map.writeTo(out);
		}
	}

	/** Broadcasts the result with the given extras. */
	final void answer(final String result, final Intent extras) {
		final Intent broadcast = new Intent(broadcastPrefix + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

}
