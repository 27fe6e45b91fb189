/*
 * Holds a playlist and two helpers that move it between forms. PlaylistExpander turns four string
 * arrays into AudioItems and builds an expanded Playlist that carries its metadata. PlaylistLoader
 * saves a playlist to a private file as a timestamp followed by the serialized object. It reads
 * the file back in two steps: open for the timestamp, then read for the object. Both helpers keep
 * a volatile state that another thread may set to CANCELLED, and their synchronized check-and-set
 * steps never overwrite a cancellation.
 */
package com.ralvetor.islam2020;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title, metadata and tracks. A collapsed playlist has no tracks yet; a
 * PlaylistExpander adds them. A PlaylistLoader reads and writes a playlist file in the app's
 * private files: the time it was saved, then the serialized playlist.
 */
public class Playlist implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Track type of an uncompressed track, which has no tags to read. */
	static final String TRACK_TYPE_PCM = "pcm";

	final String id;
	final String title;
	String author;
	String description;
	String imageUrl;
	String language;
	String source;
	String folder;
	String album;
	/**
	 * The constructor wraps this list as unmodifiable, and a collapsed playlist gets the empty
	 * list, so adding tracks means building a new Playlist through PlaylistExpander.
	 */
	final List<AudioItem> tracks;

	Playlist(final String id, final String title) {
		this(id, title, Collections.emptyList());
	}

	private Playlist(final String id, final String title, final List<AudioItem> tracks) {
		this.id = id;
		this.title = title;
		this.tracks = Collections.unmodifiableList(tracks);
	}

	/**
	 * Loads (no-argument constructor) or saves (playlist constructor) one playlist file. The
	 * services set state to CANCELLED from another thread; a cancelled loader stops and gives
	 * nothing.
	 */
	static final class PlaylistLoader {

		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, so a cancel written by another thread is seen by the next isCancelled check
		 * without a lock.
		 */
		volatile State state = State.PENDING;

		/** When the playlist file was saved, read by open and set by save. */
		long lastSavedMillis;

		private Playlist playlist;
		private String filename;

		PlaylistLoader() {
		}

		PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() { return state == State.PENDING; }

		boolean isRunning() { return state == State.RUNNING; }

		boolean isCancelled() { return state == State.CANCELLED; }

		boolean hasFailed() { return state == State.FAILED; }

		/**
		 * Reads the file's saved time. A missing file throws FileNotFoundException.
		 */
		void open(final Context context, final String filename) throws IOException {
			// When already cancelled, open returns without setting filename, so a later read finds
			// it null and gives null.
			if (!start()) return;
			this.filename = filename;
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
				lastSavedMillis = in.readLong();
			} catch (IOException e) {
				finish(State.FAILED);
				throw e;
			}
		}

		/**
		 * Gives the playlist of the file opened before, or null when cancelled or unreadable.
		 */
		Playlist read(final Context context) {
			if (isCancelled() || filename == null) return null;
			// The stream open used is already closed, so read opens the file again and skips the
			// saved time to reach the object.
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
				in.readLong();
				playlist = (Playlist) in.readObject();
				finish(State.DONE);
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				e.printStackTrace();
				finish(State.FAILED);
			}
			// A cancel that arrives after the object was read still wins: finish kept CANCELLED,
			// and null is returned.
			return isCancelled() ? null : playlist;
		}

		/**
		 * Writes the playlist with the current time.
		 */
		void save(final Context context, final String filename) throws IOException {
			state = State.RUNNING;
			lastSavedMillis = System.currentTimeMillis();
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				// Time first, then the object: this is the order open and read expect.
				out.writeLong(lastSavedMillis);
				out.writeObject(playlist);
				finish(State.DONE);
			} catch (IOException e) {
				finish(State.FAILED);
				throw e;
			}
		}

		/**
		 * Synchronized with finish, so the cancelled check and the write of RUNNING happen as one
		 * step.
		 */
		private synchronized boolean start() {
			if (isCancelled()) return false;
			state = State.RUNNING;
			return true;
		}

		private synchronized void finish(final State end) {
			// Once CANCELLED, the state stays so; DONE or FAILED never replace it.
			if (!isCancelled()) state = end;
		}
	}

	/**
	 * Makes the expanded playlist of a collapsed one: one AudioItem per track file.
	 */
	static final class PlaylistExpander {

		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		private volatile State state = State.PENDING;

		final String id;
		String title;
		String author;
		String description;
		String imageUrl;
		String language;
		String source;
		String folder;
		String album;

		private List<AudioItem> tracks;

		PlaylistExpander(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Makes the tracks from four arrays of the same length; build gives null when they differ.
		 */
		PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
				final String[] trackTypes) {
			synchronized (this) {
				// If cancelled before starting, nothing is made, and build returns null because it
				// checks cancellation first.
				if (state == State.CANCELLED) return this;
				state = State.RUNNING;
			}
			// Cleared first, so a call with mismatched arrays cannot leave an earlier call's
			// tracks for build.
			tracks = null;
			// Example: 3 files but 2 titles fails this test, tracks stays null and build returns
			// null.
			if (files.length == titles.length && files.length == descriptions.length
					&& files.length == trackTypes.length) {
				final List<AudioItem> items = new ArrayList<>(files.length);
				// Checked on every step, so a cancel stops the loop early; the partial list is
				// still stored, but build refuses it because the state is CANCELLED.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					// The last argument is true only when the type is exactly pcm; a null type
					// gives false, since equals is called on the constant.
					items.add(new AudioItem(files[i], titles[i], descriptions[i],
							TRACK_TYPE_PCM.equals(trackTypes[i])));
				}
				tracks = items;
			}
			synchronized (this) {
				if (state != State.CANCELLED) state = State.DONE;
			}
			return this;
		}

		/**
		 * The expanded playlist, or null when cancelled or the arrays did not match.
		 */
		Playlist build() {
			// Null when cancelled, or when expand found mismatched arrays or never ran.
			if (isCancelled() || tracks == null) return null;
			// Metadata is copied field by field, since the Playlist constructor takes only id,
			// title and tracks.
			final Playlist playlist = new Playlist(id, title, tracks);
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.language = language;
			playlist.source = source;
			playlist.folder = folder;
			playlist.album = album;
			return playlist;
		}

		synchronized void cancel() { state = State.CANCELLED; }

		boolean isCancelled() { return state == State.CANCELLED; }

		boolean isPending() { return state == State.PENDING; }

		boolean isRunning() { return state == State.RUNNING; }
	}
}
