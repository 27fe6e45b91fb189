/*
 * Exercises AudioCacheService through its action intents, its public methods and its local
 * broadcasts, with tracks served by TrackServer. Each test starts with tracks.cache selected and
 * an empty broadcast list. Intents go to ServicePump, and run is called before the asserts.
 * results reduces the collected broadcasts to their names in order, and last gives the newest
 * intent with a given name.
 */
package com.ralvetor.islam2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService through its own intents and its binder, with tracks from a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Broadcast actions are this prefix plus a result name; all extras share the EXTRA prefix.
	 */
	private static final String BROADCAST = "com.example.islam2020.AudioCache.broadcast.";
	private static final String EXTRA = "com.example.islam2020.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;
	private ServicePump pump;
	private AudioCacheService cache;
	private TrackServer server;

	@Before
	public void setUp() throws Exception {
		server = new TrackServer();
		pump = new ServicePump();
		cache = pump.service(AudioCacheService.class);
		// Collects only these broadcast names; STATUS_CHANGE arrives too, but results hides it.
		broadcasts = ServicePump.collectBroadcasts(BROADCAST, "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
				"SAVED", "LOADED", "STATUS_CHANGE");
		cache.selectCache("tracks.cache");
		pump.run();
		// Broadcasts from the initial selection are dropped, so each test sees only its own.
		broadcasts.clear();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private Intent command(final String action, final String extra, final Object value) {
		final Intent intent = new Intent("com.example.islam2020.AudioCache.action." + action, null, app, AudioCacheService.class);
		// Only String and Boolean values become extras; any other value sends the action without
		// an extra.
		if (value instanceof String) intent.putExtra(EXTRA + extra, (String) value);
		if (value instanceof Boolean) intent.putExtra(EXTRA + extra, (Boolean) value);
		return intent;
	}

	private void send(final String action, final String extra, final Object value) {
		pump.start(command(action, extra, value));
		pump.run();
	}

	/** The broadcasts received, by name, status changes left out. */
	private List<String> results() {
		final List<String> names = new ArrayList<>();
		for (final Intent intent : broadcasts) {
			// Example: an action ending in broadcast.DOWNLOADED yields "DOWNLOADED"; the order of
			// arrival is kept.
			if (!intent.getAction().endsWith("STATUS_CHANGE")) names.add(intent.getAction().substring(BROADCAST.length()));
		}
		return names;
	}

	private Intent last(final String name) {
		Intent found = null;
		for (final Intent intent : broadcasts) {
			// Later matches replace earlier ones, so the newest of that name wins; the result is
			// null when none arrived.
			if (intent.getAction().equals(BROADCAST + name)) found = intent;
		}
		return found;
	}

	private String download(final String path) {
		final String url = server.url(path);
		send("DOWNLOAD", "FROM_URI", url);
		return url;
	}

	@Test
	public void downloadsATrackOnce() {
		final String url = download("/track1.mp3");

		// A fresh download broadcasts DOWNLOADING, then DOWNLOADED, then SAVED as the cache file
		// is written.
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), results());
		final File file = new File(last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(TrackServer.TRACK_SIZE, file.length());
		assertEquals(cache.getCacheDirectory(), file.getParent());
		assertEquals(file.getPath(), cache.getItemPath(url));
		assertTrue(cache.isItemCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
		// A download requested by intent leaves the item pinned.
		assertTrue(cache.getCacheItem(url).pinned);

		broadcasts.clear();
		send("DOWNLOAD", "FROM_URI", url);
		// The second request finds the file cached and downloads nothing.
		assertEquals(List.of("ALREADY_IN_CACHE"), results());
		assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// The foreground state ends even when nothing was downloaded.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aWebPageOrAnHttpErrorIsNoDownload() {
		// An HTML page and a missing file both end as ERROR, and no file is left at the item path.
		for (final String path : new String[] { "/page.html", "/missing.mp3" }) {
			broadcasts.clear();
			final String url = download(path);

			assertEquals(List.of("DOWNLOADING", "ERROR", "SAVED"), results());
			assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains(url));
			assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url).status);
			assertFalse(new File(cache.getItemPath(url)).exists());
		}
	}

	@Test
	public void cancelStopsAQueuedDownload() {
		final String url = server.url("/track2.mp3");
		// Queued by a method call, then cancelled before any of the started services runs.
		assertTrue(cache.startDownload(url, false, false, null));
		cache.cancelDownload(url);
		// The intents the two calls started are taken from the application and handed to the pump
		// in order.
		pump.start(shadowOf(app).getNextStartedService());
		pump.start(shadowOf(app).getNextStartedService());
		pump.run();

		assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
		assertFalse(results().contains("DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheFile() {
		final String url = download("/track3.mp3");
		final String path = cache.getItemPath(url);

		send("DELETE", "FROM_URI", url);

		assertEquals(url, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(new File(path).exists());
		assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);
		assertFalse(cache.getCacheItem(url).pinned);

		// The service is destroyed before the file is gone: its map still learns of it.
		final String other = download("/track6.mp3");
		final String otherPath = cache.getItemPath(other);
		pump.start(command("DELETE", "FROM_URI", other));
		cache.onDestroy();
		pump.run();
		assertFalse(new File(otherPath).exists());
		assertFalse(AudioCacheService.getCacheMap("tracks.cache").getItem(other).pinned);
	}

	@Test
	public void savesTheCacheFileOnlyIfChangedWhenAsked() throws Exception {
		cache.setItemPriority("key", 1);
		cache.setItemStatus("key", CacheItem.Status.QUEUED);
		// Setting the item marked the map as changed, so even an only-if-changed save writes the
		// file.
		send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		assertEquals("tracks.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.getFileStreamPath("tracks.cache").exists());

		broadcasts.clear();
		send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		// Nothing has changed since, so the only-if-changed save is skipped; without
		// ONLY_IF_CHANGED, as below with an empty FILENAME extra, the save happens regardless.
		assertNull(last("SAVED"));
		send("SAVE_CACHE", "FILENAME", "");
		assertNotNull(last("SAVED"));

		// A change made after the saver wrote the file, before its answer arrives, stays due.
		pump.start(command("SAVE_CACHE", "FILENAME", ""));
		pump.start(shadowOf(app).getNextStartedService());
		pump.runWorkers();
		// The pause places the status change after the write in time.
		Thread.sleep(5);
		cache.setItemStatus("key", CacheItem.Status.DOWNLOADING);
		pump.run();
		broadcasts.clear();
		// The change must still count as unsaved, so this save writes again.
		send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		assertNotNull(last("SAVED"));
	}

	@Test
	public void selectingASavedCacheLoadsItsItems() {
		// This service is built apart from the pump: an item set before any cache is selected
		// survives the selection of a new cache.
		final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.setItemPriority("early", 2);
		fresh.selectCache("fresh.cache");
		pump.run();
		assertEquals(2, fresh.getCacheItem("early").priority);

		cache.setItemPriority("key", 7);
		cache.selectCache("other.cache");
		pump.run();
		// Dropping the registered map for tracks.cache makes the next selection read the saved
		// file.
		AudioCacheService.registerCacheMap("tracks.cache", null);
		broadcasts.clear();

		cache.selectCache("tracks.cache");
		pump.run();

		assertEquals("tracks.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		// The priority 7 that was set before switching away came back from the file.
		assertEquals(7, cache.getCacheItem("key").priority);

		broadcasts.clear();
		send("LOAD_CACHE", "FILENAME", "nothing.cache");
		// A file that does not exist answers with ERROR alone.
		assertEquals(List.of("ERROR"), results());
	}

	@Test
	public void mergesAnotherCacheFileOnce() {
		cache.selectCache("merged.cache");
		cache.setItemPriority("merged-key", 3);
		cache.selectCache("tracks.cache");
		pump.run();
		AudioCacheService.registerCacheMap("merged.cache", null);
		// Switching away from merged.cache saved it to disk.
		assertTrue(app.getFileStreamPath("merged.cache").exists());
		broadcasts.clear();

		cache.mergeCacheFile("merged.cache");
		pump.run();

		assertEquals("merged.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(3, cache.getCacheItem("merged-key").priority);
		// Merging consumes the file: it is deleted, and a second merge starts no service.
		assertFalse(app.getFileStreamPath("merged.cache").exists());
		cache.mergeCacheFile("merged.cache");
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() {
		final String url = server.url("/track4.mp3");
		// The autoplay broadcast is expected once the download completes.
		final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		assertTrue(cache.startDownload(url, false, true, autoplay));
		// The selection changes before the download runs, so the result must go to the cache file
		// the download began under.
		cache.selectCache("later.cache");

		pump.run();

		assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(AudioCacheService.getCacheMap("tracks.cache").isCached(url));
		// The current cache, later.cache, gets no entry for it.
		assertFalse(cache.hasItemEntry(url));
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// One that fails after another file is selected ends the foreground all the same.
		assertTrue(cache.startDownload(server.url("/missing.mp3"), false, false, null));
		cache.selectCache("third.cache");
		pump.run();
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void itemSettersBroadcastStatusChanges() {
		cache.setItemStatus("item", CacheItem.Status.QUEUED);
		cache.setItemPinned("item", true);
		cache.setItemPriority("item", 4);
		// The setters' broadcasts are delivered only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("item", broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
		assertEquals("QUEUED", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		final CacheItem item = cache.getCacheItem("item");
		assertEquals(CacheItem.Status.QUEUED, item.status);
		assertTrue(item.pinned);
		assertEquals(4, item.priority);
		assertFalse(cache.isItemCached("item"));
		// An item that is not cached reports an empty path.
		assertEquals("", cache.getItemPath("item"));
	}

	@Test
	public void progressShowsInTheOngoingNotification() {
		// A progress broadcast as the download worker sends it, with 500 of 1000 bytes done.
		final Intent progress = new Intent("com.example.islam2020.FileDownloader.broadcast.PROGRESS")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", "http://127.0.0.1/x.mp3")
				.putExtra(EXTRA + "TO_PATH", "/cache/x.mp3").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "tracks.cache")
				.putExtra(EXTRA + "PROGRESS_BYTES", 500L).putExtra(EXTRA + "TOTAL_BYTES", 1000L);
		LocalBroadcastManager.getInstance(app).sendBroadcast(progress);
		shadowOf(Looper.getMainLooper()).idle();

		final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
		// The notification shows the file's name, x.mp3, and the progress of 500 out of 1000.
		assertEquals("x.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(500, notification.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(1000, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
	}

	@Test
	public void aFullCacheDropsItsOldestUnpinnedFile() {
		final String url = download("/track5.mp3");
		final String path = cache.getItemPath(url);
		// Once unpinned, the downloaded file can be evicted.
		cache.setItemPinned(url, false);

		// Filling the map with as many new entries as the default size makes the cache full, so
		// the oldest unpinned entry, the download, is evicted together with its file.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) cache.setItemPriority("key" + i, i);
		pump.run();

		assertEquals(url, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(new File(path).exists());
		assertFalse(cache.hasItemEntry(url));
	}
}
