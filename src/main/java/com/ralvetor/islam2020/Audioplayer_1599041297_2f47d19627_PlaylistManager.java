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
 * An IntentService subclass for handling asynchronous playlist
 * loading/expanding/saving requests in a service on a separate handler thread.
 */
public class Audioplayer_1599041297_2f47d19627_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
     * receivers can match the broadcasts sent here.
     */
    private static final String ACTION_PREFIX = "com.example.islam2020.Audioplayer_1599041297_2f47d19627.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The status is stored in shared preferences so the static isLoading, isSaving and isExpanding
     * helpers can read it without a reference to a running service.
     */
    private static final String SHARED_PREF_NAME = "com.example.islam2020.Audioplayer_1599041297_2f47d19627.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The file name to use for saving/loading the play list.
     * <p/>
     * This parameter must be a String.
     */
    private static final String EXTRA_FILENAME = "com.example.islam2020.PlaylistManager.extra.FILENAME";

    /**
     * A resource ID parameter for the string array of track files.
     * <p/>
     * This parameter must be an int resource ID.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.islam2020.PlaylistManager.extra.FILES_RES_ID";

    /**
     * A resource ID parameter for the string array of track titles.
     * <p/>
     * This parameter must be an int resource ID.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.example.islam2020.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * A resource ID parameter for the string array of track descriptions.
     * <p/>
     * This parameter must be an int resource ID.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.islam2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * A resource ID parameter for the string array of track types.
     * <p/>
     * This parameter must be an int resource ID.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.islam2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The play list ID.
     * <p/>
     * This parameter must be a String.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.example.islam2020.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * An optional maximum age of the playlist being loaded.  If the playlist file is older
     * than the specified age (duration), then it is not loaded.
     * <p/>
     * If this parameter is not present, a maximum age of one day is used.
     * A value of 0 or less disables the age check.
     * <p/>
     * This parameter is of type {@code long}, and is interpreted as
     * the maximum age of the file in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.islam2020.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Holds PlaylistStatus.name() on ERROR and PLAYLIST_NOT_LOADED broadcasts, so receivers can
     * tell which failure occurred.
     */
    private static final String EXTRA_STATUS = "com.example.islam2020.PlaylistManager.extra.STATUS";

    /**
     * A parameter that is of type {@code boolean}, which applies only
     * to play list expanding, and indicates that the expanded play list
     * should be saved to file using the name specified by the
     * parameter {@link #EXTRA_FILENAME}.  Default is {@code false}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.islam2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread, so these shared fields are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Only a CANCEL intent sets this, and nothing in this class clears it, so it stays set for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * This is static so the playlist outlives each service instance, which stops once its queue is
     * empty, and stays reachable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an {@code Intent} to load a play list file from a file.
     * <p/>
     * The maximum age is set to 0, so the age of the file is not checked.
     *
     * @param context
     *         a valid context to which this intent is to be
     *         sent after fully constructing it.
     *
     * @param filename
     *         file name or path of the play list file.
     *
     * @return a new intent for loading a play list from a file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599041297_2f47d19627_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check; without this extra, onHandleIntent would use a
        // default of one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable, and sets the
     * status to match each case.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The new loader is kept in the field so a CANCEL intent or onDestroy can mark it
        // cancelled while open or read is running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before open so that time spent opening does not count toward
                // the file's age.
                long timeBeforeReadOrSkip = System.currentTimeMillis();
                loader.open(this, filename);

                //  if the loader is cancelled or failed then bail at this point.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // This is the file's age. For example, saved at 1,000 and read at 5,000 gives
                // 4,000 ms. A negative age means the saved time is later than now.
                long age = timeBeforeReadOrSkip - loader.lastSavedMillis;

                //  if the playlist file is too old, then ignore it.
                //  for this to work, the max age value must be positive.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // The file is read only after the age check passes, so stale files are never
                // parsed.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status of the current playlist in the {@link #SHARED_PREF_NAME}
     * for this class.
     *
     * @return the saved play list status, or {@link PlaylistStatus#UNKNOWN}
     * when no status value is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper appContext) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPref = appContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (statusPref != null) {
            if (statusPref.contains(PREF_STATUS)) {
                String playlistStatusStr = statusPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant, so renaming a constant breaks values stored under the old name.
                playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
            }
        }

        return playlistStatus;
    }

    /**
     * Returns the prefix used for actions in this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the save and ends in ERROR_SAVING plus an
     * error broadcast. A failed save does the same.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            // SAVING is set before the write so that onDestroy leaves the loader running until the
            // file is written.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // On success this returns before reaching the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field supplies the status for broadcasts, and the preference serves the static query
     * helpers, so both must change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void saveStatusPref(String prefName, PlaylistStatus prefValue) {
        SharedPreferences statusPref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (statusPref != null) {
            SharedPreferences.Editor editor = statusPref.edit();
            if (editor != null) {
                editor.putString(prefName, prefValue.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the following broadcast goes out.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the current global {@code static} playlist instance object.
     * <p/>
     * This will return {@code null}, when there is no current playlist.
     *
     * @return the current playlist object.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper appContext) {
        return readStatus(appContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper appContext) {
        PlaylistStatus playlistStatus = readStatus(appContext);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand can end
        // with a save.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper appContext) {
        PlaylistStatus playlistStatus = readStatus(appContext);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1599041297_2f47d19627_PlaylistManager() {
        super("Audioplayer_1599041297_2f47d19627_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled, so the file is never left half written.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is set first so isLoading reports true during the whole read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                //the file name must be specified for the load operation.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);

                    //if we were cancelled, then broadcast and return.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers the NOT_FOUND, STALE and ERROR_LOADING cases; the
                        // status extra tells them apart.
                        if (playlist == null) {
                            //if the playlist is not loaded, it probably does not exist.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            //save the global current playlist for this service.
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The global playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist currentDisplayPlaylist = currentPlaylist;

                String playlistID = null;
                // Expanding needs a current playlist. Without one, this ends in ERROR_EXPANDING
                // with neither a file name nor an ID.
                if (currentDisplayPlaylist != null) {
                    playlistID = currentDisplayPlaylist.id;

                    // A missing resource ID arrives as 0, which getStringArray rejects with
                    // Resources.NotFoundException, so all four array extras must be supplied.
                    int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns off the save. A null name passes this check, but
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveExpanded = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    //if immediately cancelled, then broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentDisplayPlaylist.id);
                        return;
                    } else {
                        //expand the current play list from the resource arrays.
                        if (currentDisplayPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlist = expandPlist(playlistID, filesResourceID, titlesResourceID,
                                        descriptionsResourceID, trackTypesResourceID, currentDisplayPlaylist, resources);
                            }
                        }
                    }

                    //if we were cancelled, then broadcast and return.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            //save the global current playlist for this service.
                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The global playlist is replaced before the broadcast so
                                // receivers see the expanded playlist.
                                currentPlaylist = playlist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The save runs after the EXPANDED broadcast, and its status replaces
                            // EXPANDED with SAVED or ERROR_SAVING.
                            if (saveExpanded) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread as soon as the intent is delivered, so the volatile
            // flags reach the worker during a running job.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent. Skipping it would stop load, expand
        // and save from ever running.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist expandPlist(
            String playlistID,
            int filesResourceID,
            int titlesResourceID,
            int descriptionsResourceID,
            int trackTypesResourceID,
            Playlist currentDisplayPlaylist,
            Resources resources) {

        Playlist playlist;
        // The expander is kept in the field so a CANCEL intent or onDestroy can cancel it. It
        // copies the ID, title and metadata of the current playlist.
        expander = new Playlist.PlaylistExpander(currentDisplayPlaylist.id, currentDisplayPlaylist.title);

        if (expander != null) {
            String[] filenameList = resources.getStringArray(filesResourceID);

            String[] titlesList = resources.getStringArray(titlesResourceID);
            String[] descriptionsList = resources.getStringArray(descriptionsResourceID);
            String[] trackTypesList = resources.getStringArray(trackTypesResourceID);

            expander.description = currentDisplayPlaylist.description;
            expander.source = currentDisplayPlaylist.source;
            expander.folder = currentDisplayPlaylist.folder;
            expander.imageUrl = currentDisplayPlaylist.imageUrl;

            playlist = expander
                    .expand(filenameList, titlesList, descriptionsList, trackTypesList)
                    .build();
        } else {
            playlist = null;
        }

        return playlist;
    }

}
