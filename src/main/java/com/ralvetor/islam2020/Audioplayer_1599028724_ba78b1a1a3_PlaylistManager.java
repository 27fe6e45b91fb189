/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Every phase change
 * goes through setStatus, which keeps the status in a volatile field and also commits it to
 * private SharedPreferences, so the static status queries can read it from other components
 * through readStatus. A successful load or expand replaces the static sharedPlaylist, and a later
 * expand or save works on whatever that field then holds, so an expand needs a prior load or
 * setPlaylist. Cancel intents are caught in onStartCommand on the main thread, so they can flag
 * the loader or expander the worker thread is running; onDestroy does the same unless a save is
 * under way.
 */
package com.ralvetor.islam2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.ralvetor.islam2020.Playlist.PlaylistExpander;
import com.ralvetor.islam2020.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599028724_ba78b1a1a3_PlaylistManager extends IntentService
{
	/**
	 * Replaced by each load or save; volatile because onStartCommand and onDestroy, on the main
	 * thread, set its state to CANCELLED while the worker thread uses it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared here, so every load or expand this service instance
	 * handles afterwards reports a cancel.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts read it for
	 * their EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String ACTION_BASE = "com.exampledev.islam2020.Audioplayer_1599028724_ba78b1a1a3.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.exampledev.islam2020.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.islam2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.exampledev.islam2020.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.exampledev.islam2020.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.exampledev.islam2020.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.islam2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.islam2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.islam2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.exampledev.islam2020.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * ACTION_BASE without its trailing dot; readStatus and saveStatus must use the same name, or
	 * the status queries would only ever see UNKNOWN.
	 */
	private static final String PREFS_NAME = ACTION_BASE.substring( 0, ACTION_BASE.length() - 1 );

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Set by a successful load, a successful expand or setPlaylist, and read by expand and save.
	 */
	private static Playlist sharedPlaylist;

	public Audioplayer_1599028724_ba78b1a1a3_PlaylistManager()
	{
		super( "Audioplayer_1599028724_ba78b1a1a3_PlaylistManager" );
	}

	/**
	 * Returns null when the loader is cancelled or fails, or the file is stale, missing or
	 * unreadable. All but a cancel set a status here; a cancel leaves it as the caller set it.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMilliSecs )
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();

		if( loader != null )
		{
			try
			{
				// Taken before open, so the age is measured from the start of loading.
				final long startTimeMilliSecs = System.currentTimeMillis();

				loader.open( this, filename );

				if( !( loader.isCancelled() || loader.hasFailed() ) )
				{
					// A max age of zero or less turns the age check off; otherwise the save time
					// must lie in the past and within the limit. With a one-day limit (86400000)
					// and a file saved two hours ago, the age is 7200000 and the file loads; a
					// save time in the future gives a negative age and counts as STALE.
					final long ageMilliSecs = startTimeMilliSecs - loader.lastSavedMillis;
					if( maxAgeMilliSecs <= 0 || ( ageMilliSecs >= 0  &&  ageMilliSecs <= maxAgeMilliSecs ) )
					{
						playlist = loader.read( this );
						setStatus( PlaylistStatus.FRESH );

						// Hand the new playlist to AudioService.
						AudioService.onPlaylistLoaded( playlist );
					}
					else setStatus( PlaylistStatus.STALE ); // Playlist on disk is stale.
				}
				else if( loader.hasFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
			}
			catch( FileNotFoundException e ) { setStatus( PlaylistStatus.NOT_FOUND ); }
			catch( IOException ioe )
			{
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus( final ContextWrapper context )
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );

		if( prefs != null )
		{
			if( prefs.contains( Audioplayer_1599028724_ba78b1a1a3_PlaylistManager.STATUS_KEY ) )
				playlistStatus = PlaylistStatus.valueOf( prefs.getString( STATUS_KEY,
				                                                          PlaylistStatus.UNKNOWN.name() ) );
		}

		return playlistStatus;
	}

	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}

	/**
	 * Seeds the playlist that a later EXPAND or SAVE intent works on.
	 */
	static void setPlaylist( final Playlist playlist )
	{
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException each end at ERROR_SAVING with
	 * an error broadcast; only a save that completes sends PLAYLIST_SAVED, and the return keeps
	 * the error path from running after it.
	 */
	private void savePlaylist( final Playlist playlist, final String filename )
	{
		if( playlist != null  &&  filename != null  &&  !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );

			// The field now holds this save's loader, so a cancel intent targets it, while
			// onDestroy leaves it alone because the status is SAVING.
			loader = new PlaylistLoader( playlist );

			if( loader != null )
			{
				try
				{
					loader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
					return;
				}
				catch( IOException e ) { e.printStackTrace(); }
			}
		}

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * commit is synchronous, so each status change writes to disk on the calling thread before the
	 * next step runs.
	 */
	private void setStatus( final PlaylistStatus newStatus )
	{
		status = newStatus;
		saveStatus( STATUS_KEY, newStatus );
	}

	private void broadcastPlaylistSaved( final String filename )
	{
		final Intent broadcastPlaylistSaved = new Intent();

		broadcastPlaylistSaved.setAction( ACTION_PLAYLIST_SAVED );
		broadcastPlaylistSaved.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastPlaylistSaved.putExtra( EXTRA_FILENAME, filename );

		broadcastManager.sendBroadcast( broadcastPlaylistSaved );
	}

	private void saveStatus( final String id, final PlaylistStatus playlistStatus )
	{
		final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );

		if( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if( editor != null )
			{
				editor.putString( id, playlistStatus.name() );
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so setStatus must run first for the broadcast to
	 * carry the right reason; filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError( final String filename, final String playlistId )
	{
		final Intent broadcastError = new Intent();

		broadcastError.setAction( ACTION_ERROR );
		broadcastError.addCategory( Intent.CATEGORY_DEFAULT );

		broadcastError.putExtra( EXTRA_STATUS, status.name() );

		if( filename != null ) broadcastError.putExtra( EXTRA_FILENAME, filename );
		if( playlistId != null ) broadcastError.putExtra( EXTRA_PLAYLIST_ID, playlistId );

		broadcastManager.sendBroadcast( broadcastError );
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
	 * without the extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent( final Context context, final String filename )
	{
		final Intent load = new Intent( ACTION_LOAD, null, context,
		                                Audioplayer_1599028724_ba78b1a1a3_PlaylistManager.class );
		load.putExtra( EXTRA_FILENAME, filename );
		load.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

		return load;
	}

	static Playlist getPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * These queries read the stored status, not the field, so they work without a service
	 * instance; nothing in this class clears the stored value when the service stops.
	 */
	static boolean isExpanding( final ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( final ContextWrapper context )
	{
		final PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( final ContextWrapper context )
	{
		final PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// Cancel any loading currently in progress.
		if( status != PlaylistStatus.SAVING )
		{
			if( loader != null ) if( loader.isRunning()  ||  loader.isPending() )
				loader.state = PlaylistLoader.State.CANCELLED;
		}

		// Cancel any expanding currently in progress.
		if( expander != null ) if( expander.isRunning()  ||  expander.isPending() )
			expander.cancel();

		super.onDestroy();
	}

	// Remember that this code is called on a worker thread provided by IntentService
	// rather than the apps UI thread
	@Override
	protected void onHandleIntent( final Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();

			if( ACTION_LOAD.equals( action ) )
			{
				// Stored first, so isLoadingOrExpanding is true for the whole load.
				setStatus( PlaylistStatus.LOADING );

				// Playlist file name.
				final String filename = intent.getStringExtra( EXTRA_FILENAME );

				// The maximum age in milliseconds that the playlist file on disk can be from the
				// time at which we need it loaded and available.
				final long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
				                                                  DateUtils.DAY_IN_MILLIS );

				Playlist playlist = null;

				if( filename != null  &&  !"".equals( filename ) )
				{
					playlist = loadPlaylist( filename, maxAgeMilliSecs );

					// Cancel is checked before the null result, so a cancelled load is reported as
					// CANCELLED_LOADING through the error broadcast, not as PLAYLIST_NOT_LOADED.
					if( cancelled  ||
					    ( loader != null  &&  loader.isCancelled() ) ||
					    ( expander != null  &&  expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
						return;
					}
					else if( playlist == null )
					{
						// Report that the playlist wasn't loaded.
						final Intent broadcastPlaylistNotLoaded = new Intent();
						broadcastPlaylistNotLoaded.setAction( ACTION_PLAYLIST_NOT_LOADED );
						broadcastPlaylistNotLoaded.addCategory( Intent.CATEGORY_DEFAULT );
						// Carries the status loadPlaylist recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						broadcastPlaylistNotLoaded.putExtra( EXTRA_STATUS, status.name() );
						broadcastPlaylistNotLoaded.putExtra( EXTRA_FILENAME, filename );

						broadcastManager.sendBroadcast( broadcastPlaylistNotLoaded );
						return;
					}

					if( playlist != null )
					{
						final Intent broadcastPlaylistLoaded = new Intent();

						broadcastPlaylistLoaded.setAction( ACTION_PLAYLIST_LOADED );
						broadcastPlaylistLoaded.addCategory( Intent.CATEGORY_DEFAULT );

						// Replaced before the broadcast, so receivers calling getPlaylist see the
						// new playlist; the status stays FRESH.
						sharedPlaylist = playlist;
						broadcastPlaylistLoaded.putExtra( EXTRA_FILENAME, filename );
						broadcastPlaylistLoaded.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

						broadcastManager.sendBroadcast( broadcastPlaylistLoaded );
					}

					return;
				}
				else setStatus( PlaylistStatus.ERROR_LOADING );

				// Reached only for a null or empty filename.
				broadcastError( filename, null );
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
				String filename = "";

				setStatus( PlaylistStatus.EXPANDING );

				// Expands the playlist from the last load, expand or setPlaylist; with none, the
				// expand fails with ERROR_EXPANDING and an error broadcast that carries no id.
				final Playlist collapsedPlaylist = sharedPlaylist;
				if( collapsedPlaylist != null )
				{
					final String playlistId = collapsedPlaylist.id;

					// The expander needs ids of the resource arrays for the track files, titles,
					// descriptions and track types.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

					// Save after expanding only when asked to and the filename isn't empty.
					filename = intent.getStringExtra( EXTRA_FILENAME );
					// getStringExtra gives null when the extra is absent, and null is not equal to
					// "", so SAVE_AFTER_EXPANDING is still honoured and savePlaylist then ends at
					// ERROR_SAVING.
					if( !"".equals( filename ) )
						saveAfterExpanding = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING,
						                                             false );

					// Checked before the resources are read, so a cancel that came first skips the
					// expansion entirely.
					if( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, collapsedPlaylist.id );
						return;
					}
					else if( collapsedPlaylist != null )  // Yes, this is silly, but we exited if it was null before.
					{
						final Resources resources = getResources();
						if( resources != null )
						{
							// Expand it.
							expander =
									new PlaylistExpander( collapsedPlaylist.id,
									                      collapsedPlaylist.title );

							if( expander != null )
							{
								final String[] files = resources.getStringArray( filesResId );
								final String[] titles = resources.getStringArray( titlesResId );
								final String[] descriptions = resources.getStringArray( descriptionsResId );
								final String[] trackTypes = resources.getStringArray( trackTypesResId );

								// Carry the collapsed playlist's details over to the expander.
								expander.author = collapsedPlaylist.author;
								expander.description = collapsedPlaylist.description;
								expander.album = collapsedPlaylist.album;
								expander.imageUrl = collapsedPlaylist.imageUrl;

								expandedPlaylist =
										expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// A cancel that arrived during expand is reported even when expand still
					// returned a playlist.
					if( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}

					if( expandedPlaylist != null ) setStatus( PlaylistStatus.EXPANDED );
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				// Receives the expanded playlist, before sharedPlaylist is replaced below.
				AudioService.onPlaylistExpanded( expandedPlaylist );

				if( expandedPlaylist != null )
				{
					final Intent broadcastPlaylistExpanded = new Intent();

					broadcastPlaylistExpanded.setAction( ACTION_PLAYLIST_EXPANDED );
					broadcastPlaylistExpanded.addCategory( Intent.CATEGORY_DEFAULT );

					// Replaced before the broadcast, so receivers calling getPlaylist get the
					// expanded playlist.
					sharedPlaylist = expandedPlaylist;
					broadcastPlaylistExpanded.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );

					broadcastManager.sendBroadcast( broadcastPlaylistExpanded );
				}

				// Runs after the expanded broadcast; the status then moves from EXPANDED to SAVING
				// and on to SAVED or ERROR_SAVING.
				if( saveAfterExpanding )  savePlaylist( expandedPlaylist, filename );
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever sharedPlaylist holds when this intent reaches the worker, not
				// when it was sent.
				savePlaylist( sharedPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy with an earlier intent; the cancel intent still goes
	 * to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		if( intent != null )
		{
			final String action = intent.getAction();

			if( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				if( loader != null ) loader.state = PlaylistLoader.State.CANCELLED;
				if( expander != null ) expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}
}
