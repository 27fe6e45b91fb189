/*
 * A mutable, serialisable entry of AudioCacheMap; the copy constructor lets the map hand out and
 * write snapshots instead of its live entries.
 */
package com.ralvetor.islam2020;

import java.io.Serializable;

/**
 * One entry of an audio cache map: the url it is kept under, the name of its file in the cache
 * directory (empty while not cached), its status, whether it is pinned and its priority.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Java serialises enum constants by name, and Downloader compares broadcast statuses against
	 * name(), so renaming a constant affects both.
	 */
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	final String key;
	String fileName = "";
	Status status = Status.READY;
	boolean pinned;
	int priority;

	CacheItem(final String key) {
		this.key = key;
	}

	CacheItem(final CacheItem other) {
		this(other.key);
		fileName = other.fileName;
		status = other.status;
		pinned = other.pinned;
		priority = other.priority;
	}

	static CacheItem empty() {
		return new CacheItem("");
	}
}
