package com.ralvetor.islam2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * An {@link android.content.IntentFilter}-style action for
	 * {@link android.content.Intent}s received locally by {@link LocalBroadcastManager}, that a
	 * Playlist has been loaded. The location of the serialized Playlist
	 * is provided in the extra data, in the parameter
	 * {@link #EXTRA_PLAYLIST_FILENAME}.
	 */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * An {@link android.content.IntentFilter}-style action for
	 * {@link android.content.Intent}s received locally by {@link LocalBroadcastManager}, that a
	 * Playlist has been saved. The location of the serialized Playlist
	 * file is provided in the extra data, in the parameter {@link #EXTRA_PLAYLIST_FILENAME}.
	 */
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * An {@link android.content.IntentFilter}-style action for
	 * {@link android.content.Intent}s received locally by {@link LocalBroadcastManager}, that a
	 * Playlist has been expanded. The new (expanded) Playlist ID is
	 * provided in the extra data, in the parameter
	 * {@link #EXTRA_PLAYLIST_ID}.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * An {@link android.content.IntentFilter}-style action for
	 * {@link android.content.Intent}s received locally by {@link LocalBroadcastManager}, that a
	 * Playlist has not been loaded. The status code is provided in the extra
	 * data, in the parameter {@link #EXTRA_STATUS}.
	 * 
	 * @see PlaylistStatus
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * An {@link android.content.IntentFilter}-style action for
	 * {@link android.content.Intent}s received locally by {@link LocalBroadcastManager}, that an
	 * error has occured while working with a Playlist. The error
	 * status code is provided in the extra data, in the parameter
	 * {@link #EXTRA_STATUS}.
	 * <p>
	 * <b>NOTE</b>: This action is used more generically that the
	 * {@link #ACTION_PLAYLIST_NOT_LOADED} action, and may describe an
	 * error from the Expanding task, or any other task of this service.
	 * 
	 * @see PlaylistStatus
	 */
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Requests a load. EXTRA_FILENAME must be non-empty. EXTRA_MAX_AGE_MILLISECS defaults to one
	 * day when absent, and a value of zero or less skips the age check.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Acted on in onStartCommand on the main thread, so it reaches a task already running on the
	 * worker thread. onHandleIntent ignores it.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Same key string as EXTRA_PLAYLIST_FILENAME, so either constant reads and writes the same
	 * extra.
	 */
	public static final String EXTRA_FILENAME = "com.example.islam2020.PlaylistManager.extra.FILENAME";
	
	/**
	 * The maximum age (in milliseconds) of a stored Playlist, before
	 * it's considered stale. Data type: long.
	 * 
	 * @see #ACTION_LOAD
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.islam2020.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Needs a cached playlist. The four resource-id extras default to 0 when missing.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	public static final String EXTRA_FILES_RES_ID = "com.example.islam2020.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.example.islam2020.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.islam2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.islam2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_PLAYLIST_FILENAME = "com.example.islam2020.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_STATUS = "com.example.islam2020.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_PLAYLIST_ID = "com.example.islam2020.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Honoured only when the filename extra is not an empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.islam2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	// Shared preference keys	
	private static final String PREFS_NAME = "com.example.islam2020.Audioplayer_1599041210_f1f84a67a1.PlaylistManager";
	
	/**
	 * setStatus writes the enum name under this key, and readStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// ******* STATIC fields ****************************************

	private static Playlist loadedPlaylist = null;
	
	// ******* INSTANCE fields **************************************
	
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	private LocalBroadcastManager localBroadcaster = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Never reset within this instance, so once a cancel arrives, later load and expand requests
	 * on it report cancellation.
	 */
	private volatile boolean cancelled = false;

	// ******** STATIC methods **************************************
	
	/**
	 * Creates an intent that loads the given Playlist file, regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist skip the staleness test.
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the last known status of the PlaylistManager service as a value
	 * of type {@link PlaylistStatus}, as stored in the shared preferences.
	 * 
	 * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus name.
		// Only setStatus writes this key.
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, so it still reports the last task after the service has
		// stopped.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "com.example.islam2020.Audioplayer_1599041210_f1f84a67a1.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	// ******* CONSTRUCTORS *****************************************
	
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1599041210_f1f84a67a1_PlaylistManager");
	}

	// ******* OVERRIDDEN methods ***********************************
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the playlist being written, so it is not marked
		// cancelled. Only loads are.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending())
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation wins over a returned playlist. A cancel seen on the flag, the
					// loader or the expander yields CANCELLED_LOADING sent as ACTION_ERROR.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null) {
						if (playlist != null) {
							// If we have a valid Playlist, broadcast receipt and return
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Cache the freshly-loaded Playlist (but not the stale, old one)
							loadedPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(localIntent);
						}
						
						return;
					}
				}
				
				// Reached with an empty filename or a null playlist. In the null case the status
				// is whatever loadPlaylist set, for example STALE, NOT_FOUND or ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Intent localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					localBroadcaster.sendBroadcast(localIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Consistency check: There has to be a loaded Playlist.
				Playlist loadedPlaylist = AudioplayerPlaylistManager.loadedPlaylist;
				
				// The local copy keeps the same source playlist for the whole expansion, even if
				// the static cache changes meanwhile.
				if (loadedPlaylist != null) {
					final String oldPlaylistId = loadedPlaylist.id;
					
					// Gather all the metadata resources
					int fileLinksId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpand = ! "".equals(filename) ? 
	                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						// Read all the metadata 
						Resources resources = this.getResources();
						
						if (resources != null) {
							// Id and title come from the cached playlist. Title, author,
							// description and image URL are copied below.
							this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						
							if (this.playlistExpander != null) { 
								// All four resource ids must be supplied. A missing one is 0, and
								// getStringArray throws Resources.NotFoundException for it.
								final String[] fileLinks = resources.getStringArray(fileLinksId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);

								playlistExpander.title = loadedPlaylist.title;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.imageUrl = loadedPlaylist.imageUrl;

								// The call to expand() blocks until everything's done.
								// Information for each file has to be provided: link, title,
								// description and track type.

								// Return the expanded Playlist
								playlist = playlistExpander.expand(fileLinks, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand returns. On cancel the cached playlist stays the
					// unexpanded one.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService gets the expanded playlist. The cache is replaced with it
							// only below.
							AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Cache the expanded Playlist (but not the old one)
								AudioplayerPlaylistManager.loadedPlaylist = playlist;
								
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcaster.sendBroadcast(localIntent);
							}
							
							// Save the playlist, if required, after the expanded Playlist was broadcast.
							if (saveAfterExpand)
								savePlaylist(playlist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is cached. A null cache or an empty filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so the flag, loader and expander see the cancel while
		// onHandleIntent is still busy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel();
			
			// Ends the service after the current task, so intents still queued behind it are not
			// handled.
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId); 
	}
	
	// ******* Other methods ****************************************
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		// Always re-create the loader.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Taken before open(), so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
	
				playlistLoader.open(this, filename);
				
				// If the loader got cancelled, do not return a playlist.				
				if (! (playlistLoader.isCancelled() || playlistLoader.hasFailed()))
				{
					// We have a playlist, but is it considered a fresh or a stale playlist?
					
					// The time difference (in milliseconds) between now and when we last saved
					// the playlist to disk.
					long deltaMillis = now - playlistLoader.lastSavedMillis;
					// If the difference exceeds the expiry time (given via the intent extra, or the default
					// expiry time is one day in milliseconds), consider it too old and stale.
					if (maxAgeMillis > 0 && (deltaMillis < 0 || deltaMillis > maxAgeMillis))
					{
						// Example: with a max age of 86,400,000 (one day), a save 90,000,000 ms
						// ago is stale. A save time in the future (negative delta) is also treated
						// as stale.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else
					{
						// It's a fresh Playlist. Get it.
						result = playlistLoader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// Only a fresh playlist is announced to AudioService. Stale or failed
						// loads are not.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, so a missing file gets
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = playlist != null && filename != null && ! "".equals(filename);
		
		if (success) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a cancel arriving during the save targets this saver.
			// onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			success = playlistLoader != null;
			
			if (success) {
				try {
					playlistLoader.save(this, filename);
				}
				catch (IOException e) {
					success = false;
					e.printStackTrace();
				}						
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so readStatus in other components sees the new
				// status once setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at call time, so every caller sets the status first.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcaster.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		localBroadcaster.sendBroadcast(localIntent);
	}

	private void setStatus(PlaylistStatus status) {
		// The field drives broadcasts in this instance, and the preference serves readStatus
		// callers elsewhere.
		this.status = status; 
		storeStatus(PREF_STATUS, status); 
	}
}
