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
 * Service to load, expand and save playlists.
 * 
 * The work is done by an IntentService so that it runs in the background without blocking the UI.
 * Results are announced through local broadcasts.
 */
public class Audioplayer_1598973830_657f52bb7c_PlaylistManager extends IntentService {
	
	/**
	 * Track the current playlist status, so that it is reliably known from within the UI. 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Track the current playlist, so that it is reliably known from within the UI.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread by onStartCommand and onDestroy while onHandleIntent reads them
	 * on the worker thread, so all three are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled; // set when a cancel request arrives
	
	private LocalBroadcastManager broadcaster; // notifies the rest of the app about results

	/**
	 * Actions and broadcasts share this prefix; receivers must match these strings exactly, so
	 * changing it changes every action name.
	 */
	private static final String PREFIX = "com.example.islam2020.Audioplayer_1598973830_657f52bb7c.PlaylistManager.";
	
	/** Name of the shared preferences file that holds the status */
	private static final String PREFS_NAME = "com.example.islam2020.Audioplayer_1598973830_657f52bb7c.PlaylistManager";
	
	/** Shared preferences key of the status */
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Extra keys use their own prefix, different from PREFIX; senders and receivers must use these
	 * constants, not PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.example.islam2020.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = PREFIX +"action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX +"action.EXPAND";
	private static final String ACTION_SAVE = PREFIX +"action.SAVE";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX +"FILENAME";
	private static final String EXTRA_PLAYLIST_ID  = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +"MAX_AGE_MILLISECS";	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
	 * them.
	 */
	private static final String ACTION_PLAYLIST_SAVED = PREFIX +"broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = PREFIX +"broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX +"broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX +"broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = PREFIX +"broadcast.ERROR";

	/** Caller doesn't care how old the file is. */
	private static final long ANY_AGE_MILLISECS = 0L;
	
	/** Default maximum age of the file. */
	private static final long ONE_DAY_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Constructor.  NB The Android OS needs us to have an explicit no-args constructor */
	public Audioplayer_1598973830_657f52bb7c_PlaylistManager(){	
		
		// The name given to the IntentService worker thread.
		super("Audioplayer_1598973830_657f52bb7c_PlaylistManager");
	}
	
	/** Makes an intent to load the playlist with this service.
	 * 
	 * @param packageContext a Context of this application's package.
	 * @param playlistName the name of the file from which the playlist will be loaded
	 * @return the load intent
	 */
	static Intent load(final Context packageContext, final String playlistName) {
		
		// Explicit intent, so it reaches only this service whatever the action string.
		final Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1598973830_657f52bb7c_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ANY_AGE_MILLISECS);
		
		return intent;
	}
	
	/**
	 * Instructs the loader to fetch a playlist.  Does NOT change the active
	 * playlist.
	 * 
	 * @param fileName The name of the playlist's file.
	 * @param maxLocalFileAgeMillisecs The maximum permitted age of the file, in milliseconds; 0 or less for any age.
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(final String fileName, final long maxLocalFileAgeMillisecs) {
		
		Playlist audioPlaylist = null;
		
		// Kept in the field so that a cancel request or onDestroy can reach the running loader.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				
				// This is the current time, read before loading. Example: now 1,000,000 and
				// loader.lastSavedMillis 940,000 give an age of 60,000 ms, well within 86,400,000.
				final long now = System.currentTimeMillis();
				loader.open(this, fileName);
				
				// A cancelled loader sets no status here and returns null, and onHandleIntent
				// reports the cancel; a failed one sets ERROR_LOADING.
				boolean finished = loader.isCancelled() || loader.hasFailed();
				
				if (!finished) {
					final long age = now -  loader.lastSavedMillis;
					
					// With a limit set, a negative age (timestamp after the start time) counts as
					// stale.
					if (maxLocalFileAgeMillisecs <= 0 || (age >= 0 && age <= maxLocalFileAgeMillisecs)) {
						audioPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(audioPlaylist);
			
					}
					else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				
			} catch (FileNotFoundException fnfe) {			
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass and would otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			}  catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return audioPlaylist;
	}
	
	/**
	 * Reads the last stored status of the service.
	 * 
	 * @param context A context from which the last-updated status can be read
	 * 
	 * @return The status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				final String statusString = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());		
				// The stored string comes from name(), so renaming an enum constant makes valueOf
				// throw IllegalArgumentException for an older stored value.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		// Reads the persisted status, not the field, so it works without a service instance.
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		// EXPANDING counts as loading as well.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		// EXPANDING counts as saving too, because an expand may end with a save.
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * Static, so the playlist outlives any single service instance while the process lives.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Created here because every broadcast below relies on it being set before onHandleIntent
		// runs.
		broadcaster = LocalBroadcastManager.getInstance(this);	
	}

	
	/**
	 * Cancels unfinished loading and expanding; the loader is left alone while saving.
	 */
	@Override
	public void onDestroy() {

		// A running save is not interrupted; only loads are cancelled by setting the loader state.
		if ((status != PlaylistStatus.SAVING) && (loader != null && ((loader.isPending() || loader.isRunning())))) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if ((expander != null)&& (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	
	/** 
	 * Handles the load, expand and save requests.
	 */
   @Override
    protected void onHandleIntent(final Intent intent) {
    	
    	if (intent != null) {
			
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Set before validation so readers see LOADING even when the request is then
				// rejected.
				setStatus(PlaylistStatus.LOADING);
					
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
						
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was returned.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					
					if (playlist != null) {
						// Announce the loaded playlist
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(loadedIntent);
					}
					
				} else {
					
					// not cancelled
					final Intent errorIntent = new Intent();
					errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Here status is NOT_FOUND, STALE or ERROR_LOADING.
					errorIntent.putExtra(EXTRA_STATUS, status.name());
					errorIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(errorIntent);
				
				}
			
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Assemble a complete playlist using the parts of the current partial playlist
				final Playlist partialPlaylist = currentPlaylist;
				Playlist completePlaylist = null;
				
				if (partialPlaylist != null) {
				
					final String playlistId = partialPlaylist.id;
					
					// A missing extra leaves 0, which is not a valid resource ID; getStringArray
					// then throws Resources.NotFoundException.
					final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String localFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveToFile = (!("".equals(localFilename))) ? 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
							false;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
						return;
					} else {
						
						if (partialPlaylist != null) {
							
							final Resources resources = getResources(); 
					
							if (resources != null) {
								
								expander = new Playlist.PlaylistExpander(
										partialPlaylist.id,
										partialPlaylist.title);
								
								if (expander != null) {
							
									final String[] audioFileNames = resources.getStringArray(filesID);
									final String[] titleNames = resources.getStringArray(titlesID);
									final String[] descriptionTexts = resources.getStringArray(descriptionsID);
									final String[] trackTypes = resources.getStringArray(trackTypesID);
									
									// The expanded playlist inherits the metadata of the partial
									// one.
									expander.description = partialPlaylist.description;
									expander.language = partialPlaylist.language;
									expander.author = partialPlaylist.author; 
									expander.imageUrl = partialPlaylist.imageUrl; 
									
									completePlaylist = expander.expand(
											audioFileNames,
											titleNames, 
											descriptionTexts, 
											trackTypes).build();
								}
							}	
						}
					}
				
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (completePlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(completePlaylist);
							
							if (completePlaylist != null) { // announce the complete playlist
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Swapped in before the broadcast, as with loading.
								currentPlaylist = completePlaylist;

								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, completePlaylist.id);
														
								broadcaster.sendBroadcast(expandedIntent);
							}
							
							// Runs after the expanded broadcast; status moves from EXPANDED to
							// SAVING, then SAVED or ERROR_SAVING.
							if (saveToFile) {
								savePlaylist(completePlaylist, localFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				// Save the current playlist to the destination file.
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// A null current playlist ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, fileName);
				
			} else if (ACTION_CANCEL.equals(action)) {

				/**
				 * Cancel requests are handled in onStartCommand.
				 */

			}

    	}
    	    	
    }

    /**
     * Saves a fully expanded playlist to a file.  Status is
     * changed to SAVED or ERROR_SAVING and an Intent is broadcast.
     * 
     * @param completePlaylist
     * @param localFilename
     */
    private void savePlaylist(final Playlist completePlaylist, final String localFilename) {
        			
		// Null or empty input is refused before any file is touched.
		if (completePlaylist == null || localFilename == null || "".equals(localFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(localFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the field, so from now on cancel and onDestroy act on this saver, not on an
		// earlier loader.
		loader = new Playlist.PlaylistLoader(completePlaylist);
		
		if (loader == null) {
			return;
		}
		
		try {
			
			loader.save(this, localFilename);
								
			setStatus(PlaylistStatus.SAVED);
	
			broadcastPlaylistSaved(localFilename);
		
		} catch (final IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(localFilename, null);
		}

	}

	/**
	 * Sets the status and saves the changed value to the Shared Preferences file.
	 * 
	 * @param newStatus
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		
		// Persisted on every change so other components can read it with readStatus without
		// binding to the service.
		saveStatus(STATUS_KEY, status);
		
	}
	 
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	
    	if (intent != null) {
    		
			final String action = intent.getAction();
    		
			// Handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would only see the cancel after the current job ends.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;
				
				// Ask the loader and the expander to stop
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (expander != null)
					expander.cancel();
				
				// onDestroy then also cancels any pending or running loader and expander.
				stopSelf();
			} 
    	}
    	
    	// The super call still queues the intent; onHandleIntent does nothing for a cancel.
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast intent to tell the rest of the app that the playlist has been saved.
     */
	private void broadcastPlaylistSaved(final String localFilename) {
		final Intent savedIntent = new Intent();
		
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		savedIntent.putExtra(EXTRA_FILENAME, localFilename);
		
		broadcaster.sendBroadcast(savedIntent);
	}
	
	/** 
	 * Stores the status under the given key in the Shared Preferences file.
	 * */
	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null) {
			
			final SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
						
				editor.putString(key, newStatus.name());
				
				// commit() writes synchronously, so the status is stored before the following
				// broadcast goes out.
				editor.commit();
			}
		}
	}
	
	/**
     * Broadcast intent to tell the rest of the app that there has been an error or a cancellation. 
	 * @param fileName 
	 * @param playlistId 
     */
	private void broadcastError(String fileName, String playlistId) {
		final Intent errorIntent = new Intent();
		
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell errors from cancellations by this status.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null)
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		
		if (playlistId != null) 
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(errorIntent);
		
	}
		
	/**
	 * Lets other classes build the action names from the same prefix.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

}
