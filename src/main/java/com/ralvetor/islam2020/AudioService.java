/*
 * A started service that plays a local file with MediaPlayer. Each start command that carries a
 * path releases the old player, looks the track up by url in the shared playlist, and then
 * prepares and starts a new player synchronously on the main thread. The playlist is a static
 * volatile field shared by all instances and set only through the two static hooks. Binding is not
 * supported.
 */
package com.ralvetor.islam2020;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's player. Its start command plays a downloaded track's file, releasing the player of the
 * track before. The playlist services hand it the playlist it plays from.
 */
public class AudioService extends Service {

	static final String EXTRA_PATH = "com.example.islam2020.AudioService.extra.PATH";
	static final String EXTRA_URL = "com.example.islam2020.AudioService.extra.URL";

	/** The playlist the tracks are played from, kept by the two hooks. */
	private static volatile Playlist playlist;

	private MediaPlayer player;

	/** The track being played, found in the kept playlist by its link; null when not listed. */
	AudioItem nowPlaying;

	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}

	static Intent createPlayIntent(final Context context, final String url, final String path) {
		return new Intent(context, AudioService.class).putExtra(EXTRA_URL, url).putExtra(EXTRA_PATH, path);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent, or one without a path, leaves the current playback as it is.
		final String path = intent != null ? intent.getStringExtra(EXTRA_PATH) : null;
		if (path != null) {
			release();
			// The lookup comes after release, since release clears nowPlaying; the result is null
			// when the url is not in the playlist.
			nowPlaying = findTrack(intent.getStringExtra(EXTRA_URL));
			player = new MediaPlayer();
			try {
				player.setDataSource(path);
				player.prepare();
				player.start();
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				release();
			}
		}
		// Not sticky, so the system does not restart the service with a null intent after the
		// process dies.
		return START_NOT_STICKY;
	}

	boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	private static AudioItem findTrack(final String url) {
		final Playlist current = playlist;
		if (current != null && url != null) {
			for (final AudioItem item : current.tracks) {
				if (url.equals(item.url)) return item;
			}
		}
		return null;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		nowPlaying = null;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
