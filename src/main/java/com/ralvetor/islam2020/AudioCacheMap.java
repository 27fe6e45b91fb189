/*
 * Keeps cache entries in a LinkedHashMap in insertion order, so iteration starts at the oldest
 * entry. Every mutator ends by calling trim, which evicts the first unpinned entries until the
 * size fits the capacity. Changes to the map run under its own lock, while listener calls and file
 * deletion run outside it. Any setter creates a missing entry, while reads of a missing key return
 * defaults. The whole map is serialised as one ArrayList of CacheItem copies.
 */
package com.ralvetor.islam2020;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The items of one audio cache file, kept under their urls, oldest first. Past its capacity the map
 * drops its oldest unpinned entry and deletes that entry's file. Its files live in getDirectory().
 */
class AudioCacheMap {

	/** Told when the map drops an entry and deletes its file. */
	interface CacheEventListener {
		/**
		 * success is true when the file was deleted or was already gone.
		 */
		void onFileDeleted(String key, String file, boolean success);
	}

	/** A map that holds nothing, for where no cache is current. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Each use reads this field once into a local, so a concurrent change cannot null it between
	 * the check and the call.
	 */
	volatile AudioCacheController.StatusListener statusListener;
	volatile CacheEventListener eventListener;

	/**
	 * A capacity of zero or less turns eviction off, as for EMPTY.
	 */
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(final int capacity, final CacheEventListener eventListener) {
		this.capacity = capacity;
		this.eventListener = eventListener;
	}

	/** Copies the given map's entries into this one; where both hold a key, the given one wins. */
	void mergeFrom(final AudioCacheMap other) {
		// Copies are taken under the other map's lock, and this map's lock is taken only
		// afterwards, so the two locks are never held at once.
		final List<CacheItem> merged = other.copyItems();
		synchronized (this) {
			for (final CacheItem item : merged) {
				// Removing before putting moves the key to the newest end; a plain put would keep
				// the entry's old position.
				items.remove(item.key);
				items.put(item.key, item);
			}
		}
		trim();
	}

	void setStatus(final String key, final CacheItem.Status status) {
		update(key, null, status);
	}

	void setPriority(final String key, final int priority) {
		update(key, priority, null);
	}

	void setPriorityAndStatus(final String key, final int priority, final CacheItem.Status status) {
		update(key, priority, status);
	}

	/** Sets what is not null and tells the status listener of a changed status. */
	private void update(final String key, final Integer priority, final CacheItem.Status status) {
		final boolean changed;
		synchronized (this) {
			final CacheItem item = entry(key);
			if (priority != null) item.priority = priority;
			// Only a real change notifies, so setting DOWNLOADED on an item that is already
			// DOWNLOADED is silent.
			changed = status != null && item.status != status;
			if (changed) item.status = status;
		}
		// Updates do not move an entry, so trim may evict the very entry just changed if it is the
		// oldest unpinned one.
		trim();
		final AudioCacheController.StatusListener listener = statusListener;
		if (changed && listener != null) listener.onStatusChanged(key, status);
	}

	synchronized CacheItem.Status getStatus(final String key) {
		final CacheItem item = items.get(key);
		// A key with no entry reads as READY, the same status a fresh CacheItem starts with.
		return item != null ? item.status : CacheItem.Status.READY;
	}

	void setPinned(final String key, final boolean pinned) {
		synchronized (this) {
			entry(key).pinned = pinned;
		}
		trim();
	}

	void setFileName(final String key, final String fileName) {
		synchronized (this) {
			// A null name is stored as an empty name, which isCached and getPath read as not
			// cached.
			entry(key).fileName = fileName != null ? fileName : "";
		}
		trim();
	}

	/** A new file name for the url, keeping the extension of its last path segment. */
	String createFileName(final String url) {
		// For example, the url ending in track.mp3?x=1 gives the name track.mp3?x=1 and dot 5, so
		// the extension .mp3?x=1 is cleaned to .mp3x1.
		final String name = url.substring(url.lastIndexOf('/') + 1);
		final int dot = name.lastIndexOf('.');
		// A name without a dot gives a bare random UUID.
		final String extension = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
		return UUID.randomUUID() + extension;
	}

	synchronized String getFileName(final String key) {
		final CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	/** The directory and the file name of the item, or "" while it is not cached. */
	String getPath(final String key) {
		final String fileName = getFileName(key);
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	/** The app's temporary files directory, which Android sets to the app's cache directory. */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	synchronized boolean hasEntry(final String key) {
		return items.containsKey(key);
	}

	boolean isCached(final String key) {
		return getFileName(key).length() > 0;
	}

	/** A copy of the item, or CacheItem.empty() when the map has no entry for the key. */
	synchronized CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		// Callers get a copy, so changing it leaves the map untouched.
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	void writeTo(final ObjectOutputStream out) throws IOException {
		// Only copies are written, so serialising needs no lock beyond the one copyItems takes.
		out.writeObject(new ArrayList<>(copyItems()));
	}

	void readFrom(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		@SuppressWarnings("unchecked")
		final List<CacheItem> read = (List<CacheItem>) in.readObject();
		synchronized (this) {
			// Read keys keep the file's order, but a key already present is replaced in place
			// without moving. No trim runs here, so a freshly read map can exceed its capacity
			// until the next change.
			for (final CacheItem item : read) items.put(item.key, item);
		}
	}

	private synchronized List<CacheItem> copyItems() {
		final List<CacheItem> copies = new ArrayList<>(items.size());
		for (final CacheItem item : items.values()) copies.add(new CacheItem(item));
		return copies;
	}

	/**
	 * Callers must hold the lock. A new entry goes to the newest end with default fields.
	 */
	private CacheItem entry(final String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	/** Drops the oldest unpinned entries while the map is past its capacity, deleting their files. */
	private void trim() {
		while (true) {
			final String key;
			final String path;
			synchronized (this) {
				if (capacity <= 0 || items.size() <= capacity) return;
				CacheItem oldest = null;
				// The first unpinned entry in iteration order is the oldest one that may go;
				// pinned entries are skipped but keep their place. For example, with capacity 2
				// and entries A (pinned), B and C, B is dropped and A and C remain.
				for (final CacheItem item : items.values()) {
					if (!item.pinned) {
						oldest = item;
						break;
					}
				}
				// When every entry is pinned, the map stays past its capacity.
				if (oldest == null) return;
				key = oldest.key;
				// The path must be read before the removal, because getPath looks the entry up
				// again; re-entering the lock here is allowed because Java monitors are reentrant.
				path = getPath(key);
				items.remove(key);
			}
			// Entries with no file are dropped without a delete or an event.
			if (path.length() > 0) {
				final File file = new File(path);
				// A file that is already missing counts as deleted.
				final boolean success = file.delete() || !file.exists();
				final CacheEventListener listener = eventListener;
				if (listener != null) listener.onFileDeleted(key, path, success);
			}
		}
	}
}
