/*
 * Base activity for a playlist screen that drives a playlist service through intents and local
 * broadcasts. onCreate registers for the loaded, expanded and not-loaded answers, then asks the
 * service to load the playlist file. A not-loaded answer makes the screen hand over a collapsed
 * playlist and ask for expansion from its four arrays, with saving afterwards. A loaded or
 * expanded answer shows the service's tracks in the grid. Track info requests run on the
 * background worker and come back to the UI thread only while their token is still current.
 */
package com.ralvetor.islam2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * What the three player screens share: the track grid of the playlist their playlist service loads
 * (or, on the first run, expands from the screen's arrays and saves), the Downloader, the track info
 * read off the UI thread, and dialogs 2 (the track's details) and 3 (getting track info).
 */
abstract class PlaylistScreen extends Activity {

	private final Class<? extends Service> playlistService;
	private final String actionPrefix;
	private final String extraPrefix;
	private final String playlistId;
	private final int titleId;
	/**
	 * Four resource ids in a fixed order: files, titles, descriptions, track types; expandPlaylist
	 * reads indices 0 to 3, so passing fewer than four throws.
	 */
	private final int[] arrayIds;

	Downloader downloader;
	RecyclerView trackList;
	private List<AudioItem> tracks = Collections.emptyList();
	/**
	 * Token of the latest track info request; a new request or dropTrackInfoRequest replaces it,
	 * which silences any older answer still in flight.
	 */
	private Object trackInfoRequest;
	private AlertDialog detailsDialog;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Any other registered action, loaded or expanded, means the service holds a playlist
			// to show.
			if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else {
				final Playlist playlist = getPlaylist();
				if (playlist != null) showTracks(playlist.tracks);
			}
		}
	};

	/**
	 * @param arrayIds the string arrays of the playlist's track files, titles, descriptions and types
	 */
	PlaylistScreen(final Class<? extends Service> playlistService, final String actionPrefix, final String extraPrefix,
			final String playlistId, final int titleId, final int... arrayIds) {
		this.playlistService = playlistService;
		this.actionPrefix = actionPrefix;
		this.extraPrefix = extraPrefix;
		this.playlistId = playlistId;
		this.titleId = titleId;
		this.arrayIds = arrayIds;
	}

	/** The playlist service's current playlist. */
	abstract Playlist getPlaylist();

	/** Hands the playlist service the collapsed playlist to expand. */
	abstract void setCollapsedPlaylist(Playlist playlist);

	abstract Intent createLoadIntent(String filename);

	abstract void onTrackClick(AudioItem item);

	abstract void onTrackLongClick(AudioItem item);

	/** The text of dialog 2, or null while no details are loaded. */
	abstract CharSequence getDetailsText();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist_screen);
		setTitle(titleId);
		trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.track_columns)));
		trackList.setAdapter(new TrackAdapter());

		final IntentFilter filter = new IntentFilter();
		// Registered before the load intent is sent, so the service's answer cannot arrive before
		// the receiver exists.
		for (final String result : new String[] { "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED" }) {
			filter.addAction(actionPrefix + "broadcast." + result);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Each playlist gets its own download cache file, named from its id.
		downloader = new Downloader(this, playlistId + ".cache");
		startService(createLoadIntent(playlistFile()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		downloader.release();
		super.onDestroy();
	}

	private String playlistFile() {
		return playlistId + ".playlist";
	}

	private void expandPlaylist() {
		// The collapsed playlist carries only the id and title; the service adds the tracks from
		// the arrays named in the extras below.
		setCollapsedPlaylist(new Playlist(playlistId, getString(titleId)));
		final Intent expand = new Intent(actionPrefix + "action.EXPAND", null, this, playlistService);
		expand.putExtra(extraPrefix + "FILES_RES_ID", arrayIds[0]);
		expand.putExtra(extraPrefix + "TITLES_RES_ID", arrayIds[1]);
		expand.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", arrayIds[2]);
		expand.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", arrayIds[3]);
		// The playlist is saved under the same file name the load intent uses, so the next launch
		// loads it instead of expanding again.
		expand.putExtra(extraPrefix + "FILENAME", playlistFile());
		expand.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	final void showTracks(final List<AudioItem> tracks) {
		this.tracks = tracks;
		// The adapter reads the tracks field directly, so swapping the list and notifying is the
		// whole refresh.
		trackList.getAdapter().notifyDataSetChanged();
	}

	/** Plays the downloaded file, or shows the failure's message. */
	final void play(final DownloadResult result, final String failureMessage) {
		// A null path marks a failed download; the caller supplies the message that is shown.
		if (result.path != null) {
			startService(AudioService.createPlayIntent(this, result.url, result.path));
		} else {
			Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows dialog 3 and reads the track's info off the UI thread, then runs on the UI thread the
	 * callback, the runnable of a pcm track (nothing to read) or the error runnable. A request dropped
	 * before its result arrives runs nothing.
	 */
	final void requestTrackInfo(final AudioItem item, final TrackInfoCallback callback, final Runnable pcmRunnable,
			final Runnable errorRunnable) {
		// Shown before the work is posted, so it is already up even if the answer comes back at
		// once.
		showDialog(3);
		// A fresh object on each call, so identity alone tells this request from any later one.
		final Object request = new Object();
		trackInfoRequest = request;
		BackgroundWorker.handler().post(new Runnable() {
			@Override
			public void run() {
				// A pcm-only track skips reading, and pcmRunnable becomes the answer.
				Runnable result = pcmRunnable;
				if (!item.pcmonly) {
					try {
						// read may give null for a track without tags; the callback then receives
						// null.
						final TrackInfo info = TrackInfo.read(item.url);
						result = new Runnable() {
							@Override
							public void run() {
								callback.onTrackInfo(info);
							}
						};
					} catch (IOException e) {
						// Only IOException selects the error runnable; read wraps the retriever's
						// runtime failures into one.
						result = errorRunnable;
					}
				}
				final Runnable answer = result;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked on the UI thread, where the token is also written, so a request
						// replaced or dropped in the meantime runs nothing.
						if (trackInfoRequest == request) answer.run();
					}
				});
			}
		});
	}

	/** Drops the pending track info request. */
	final void dropTrackInfoRequest() {
		trackInfoRequest = null;
	}

	/** Drops the built dialog 2, so that the next one is built anew. */
	final void dropDetailsDialog() {
		// removeDialog discards the cached dialog, so onCreateDialog builds dialog 2 again the
		// next time it is shown.
		removeDialog(2);
		detailsDialog = null;
	}

	final void setDetailsDialogText(final CharSequence text) {
		if (detailsDialog != null) detailsDialog.setMessage(text);
	}

	/** One line per label and value, leaving out empty values. */
	final String detailLines(final Object... labelIdsAndValues) {
		final StringBuilder lines = new StringBuilder();
		for (int i = 0; i + 1 < labelIdsAndValues.length; i += 2) {
			final Object value = labelIdsAndValues[i + 1];
			if (value != null && !"".equals(value)) {
				if (lines.length() > 0) lines.append('\n');
				// Each label must be a string resource id boxed as Integer, or the cast throws.
				lines.append(getString(R.string.detail_line, getString((Integer) labelIdsAndValues[i]), value));
			}
		}
		return lines.toString();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		}
		// Without details text, no dialog 2 is built here and the call falls through to the base
		// class.
		if (id == 2 && getDetailsText() != null) {
			detailsDialog = new AlertDialog.Builder(this).setTitle(R.string.track_details)
					.setMessage(getDetailsText()).setPositiveButton(android.R.string.ok, null).create();
			return detailsDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// showDialog reuses a dialog once it is created, so its text is refreshed here on every
		// show.
		if (id == 2) ((AlertDialog) dialog).setMessage(getDetailsText());
	}

	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_1, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			// The item is captured at each bind, so the listeners of a recycled view act on the
			// track it now shows.
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					onTrackClick(item);
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					onTrackLongClick(item);
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
