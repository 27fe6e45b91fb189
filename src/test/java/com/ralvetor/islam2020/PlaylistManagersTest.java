/*
 * Runs one set of tests against each of four IntentService playlist managers. A Manager row
 * carries what differs between them: the action prefix, the extra prefix and the static accessors.
 * Each test clears the manager's static current playlist and builds the service. It then passes
 * intents from intent, load and expand through handle, which calls onHandleIntent directly and
 * idles the main looper so local broadcasts reach the collected list. assertAnswer checks the
 * broadcast action, the status that readStatus finds and, for failures, the STATUS extra. The last
 * test checks that AudioService sees both an expanded and a reloaded playlist.
 */
package com.ralvetor.islam2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The four playlist services, each through its own intents and broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	/** What differs between the four services. */
	static final class Manager {
		final Class<? extends IntentService> type;
		final String prefix;
		final String extra;
		/**
		 * Getter for the manager's static current playlist; setCurrent is its setter, used to
		 * clear or seed it.
		 */
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;
		/**
		 * Reads the status the manager stored in its shared preferences, as
		 * statusHelpersReadTheStoredStatus shows by writing STATUS there.
		 */
		final Function<ContextWrapper, PlaylistStatus> readStatus;
		/**
		 * Three predicates, in the order expanding, loading, saving; the test table expects all
		 * three to be true while the stored status is EXPANDING.
		 */
		final List<Predicate<ContextWrapper>> expandingLoadingSaving;

		/**
		 * The varargs are a generic Predicate type, so the annotation is needed to avoid a
		 * heap-pollution warning at each call site.
		 */
		@SafeVarargs
		Manager(final Class<? extends IntentService> type, final String prefix, final String extra, final Supplier<Playlist> current,
				final Consumer<Playlist> setCurrent, final Function<ContextWrapper, PlaylistStatus> readStatus,
				final Predicate<ContextWrapper>... expandingLoadingSaving) {
			this.type = type;
			this.prefix = prefix;
			this.extra = extra;
			this.current = current;
			this.setCurrent = setCurrent;
			this.readStatus = readStatus;
			// Callers must pass exactly three predicates, because the status test reads indexes 0
			// to 2.
			this.expandingLoadingSaving = Arrays.asList(expandingLoadingSaving);
		}

		@Override
		public String toString() {
			// The simple class name becomes the parameter's test name through the "{0}" pattern.
			return type.getSimpleName();
		}
	}

	/**
	 * Extra-key prefix shared by three of the managers; the third row below passes its own prefix
	 * instead.
	 */
	private static final String EXTRA = "com.example.islam2020.PlaylistManager.extra.";

	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{ new Manager(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(), EXTRA,
						AudioplayerPlaylistManager::getLoadedPlaylist, AudioplayerPlaylistManager::setLoadedPlaylist,
						AudioplayerPlaylistManager::readStatus, AudioplayerPlaylistManager::isExpanding,
						AudioplayerPlaylistManager::isLoadingOrExpanding, AudioplayerPlaylistManager::isSavingOrExpanding) },
				{ new Manager(Audioplayer_1598973830_657f52bb7c_PlaylistManager.class,
						Audioplayer_1598973830_657f52bb7c_PlaylistManager.getPrefix(), EXTRA,
						Audioplayer_1598973830_657f52bb7c_PlaylistManager::getCurrentPlaylist,
						Audioplayer_1598973830_657f52bb7c_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1598973830_657f52bb7c_PlaylistManager::readStatus,
						Audioplayer_1598973830_657f52bb7c_PlaylistManager::isExpanding,
						Audioplayer_1598973830_657f52bb7c_PlaylistManager::isLoading,
						Audioplayer_1598973830_657f52bb7c_PlaylistManager::isSaving) },
				{ new Manager(Audioplayer_1599028724_ba78b1a1a3_PlaylistManager.class,
						Audioplayer_1599028724_ba78b1a1a3_PlaylistManager.getActionPrefix(),
						"com.exampledev.islam2020.PlaylistManager.extra.",
						Audioplayer_1599028724_ba78b1a1a3_PlaylistManager::getPlaylist,
						Audioplayer_1599028724_ba78b1a1a3_PlaylistManager::setPlaylist,
						Audioplayer_1599028724_ba78b1a1a3_PlaylistManager::readStatus,
						Audioplayer_1599028724_ba78b1a1a3_PlaylistManager::isExpanding,
						Audioplayer_1599028724_ba78b1a1a3_PlaylistManager::isLoadingOrExpanding,
						Audioplayer_1599028724_ba78b1a1a3_PlaylistManager::isSavingOrExpanding) },
				{ new Manager(Audioplayer_1599041297_2f47d19627_PlaylistManager.class,
						Audioplayer_1599041297_2f47d19627_PlaylistManager.getActionPrefix(), EXTRA,
						Audioplayer_1599041297_2f47d19627_PlaylistManager::getCurrentPlaylist,
						Audioplayer_1599041297_2f47d19627_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1599041297_2f47d19627_PlaylistManager::readStatus,
						Audioplayer_1599041297_2f47d19627_PlaylistManager::isExpanding,
						Audioplayer_1599041297_2f47d19627_PlaylistManager::isLoading,
						Audioplayer_1599041297_2f47d19627_PlaylistManager::isSaving) } });
	}

	private final Manager manager;
	/**
	 * The application context is the component context for every intent built here.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * This is the live list filled by the receiver registered in setUp; handle clears it before
	 * each intent, so it holds only that intent's broadcasts.
	 */
	private List<Intent> broadcasts;
	private IntentService service;

	public PlaylistManagersTest(final Manager manager) {
		this.manager = manager;
	}

	@Before
	public void setUp() {
		// The current playlist is static and outlives a test, so each test starts with none.
		manager.setCurrent.accept(null);
		// Drops the receivers from earlier tests so the same broadcast is not collected by several
		// lists.
		ServicePump.resetBroadcasts();
		// Only onCreate runs here; intents reach the service through handle, apart from CANCEL,
		// which goes through onStartCommand.
		service = Robolectric.buildService(manager.type).create().get();
		// Listens for the five answer names under prefix + "broadcast.", e.g. prefix +
		// "broadcast.PLAYLIST_SAVED".
		broadcasts = ServicePump.collectBroadcasts(manager.prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
				"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
	}

	private Intent intent(final String action) {
		// The action is prefix + "action." + the name, and the intent is addressed explicitly to
		// the manager class.
		return new Intent(manager.prefix + "action." + action, null, app, manager.type);
	}

	private Intent load(final String filename) {
		// The tests expect FRESH with this 0, so 0 does not reject a file that was just saved.
		return intent("LOAD").putExtra(manager.extra + "FILENAME", filename).putExtra(manager.extra + "MAX_AGE_MILLISECS", 0L);
	}

	private Intent expand(final int titles, final String filename) {
		// Only the titles array varies; files, descriptions and track types always come from the
		// _1599028724 arrays. SAVE_AFTER_EXPANDING makes a successful expand also save under the
		// filename.
		return intent("EXPAND").putExtra(manager.extra + "FILES_RES_ID", R.array.files_1599028724)
				.putExtra(manager.extra + "TITLES_RES_ID", titles)
				.putExtra(manager.extra + "DESCRIPTIONS_RES_ID", R.array.descriptions_1599028724)
				.putExtra(manager.extra + "TRACK_TYPES_RES_ID", R.array.track_types_1599028724)
				.putExtra(manager.extra + "FILENAME", filename).putExtra(manager.extra + "SAVE_AFTER_EXPANDING", true);
	}

	/** Runs the intent as the service's worker does and returns the last broadcast it sent. */
	private Intent handle(final Intent intent) throws Exception {
		broadcasts.clear();
		// onHandleIntent is protected and abstract in IntentService; invoking it reflectively
		// dispatches to the manager's override on the test thread.
		final java.lang.reflect.Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		// LocalBroadcastManager delivers through the main looper, so the list stays empty until
		// the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the intent sent nothing.
		return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
	}

	private void assertAnswer(final String broadcast, final PlaylistStatus status, final Intent answer) {
		assertEquals(manager.prefix + "broadcast." + broadcast, answer.getAction());
		// The status must also be stored where readStatus finds it, not only sent in the
		// broadcast.
		assertEquals(status, manager.readStatus.apply(service));
		// These checks read the STATUS extra only on the two failure broadcasts.
		if (broadcast.equals("ERROR") || broadcast.equals("PLAYLIST_NOT_LOADED")) {
			assertEquals(status.name(), answer.getStringExtra(manager.extra + "STATUS"));
		}
	}

	private void saveCollapsed(final String filename) throws Exception {
		// SAVE writes the current playlist, so one built from only an id and a title is set first.
		manager.setCurrent.accept(new Playlist("list-1", "List one"));
		assertAnswer("PLAYLIST_SAVED", PlaylistStatus.SAVED, handle(intent("SAVE").putExtra(manager.extra + "FILENAME", filename)));
	}

	@Test
	public void loadsASavedPlaylist() throws Exception {
		saveCollapsed("one.playlist");
		// Clearing the in-memory playlist means the load must read the file.
		manager.setCurrent.accept(null);

		final Intent answer = handle(load("one.playlist"));

		assertAnswer("PLAYLIST_LOADED", PlaylistStatus.FRESH, answer);
		// The loaded broadcast names the playlist through its PLAYLIST_ID extra.
		assertEquals("list-1", answer.getStringExtra(manager.extra + "PLAYLIST_ID"));
		assertEquals("List one", manager.current.get().title);
	}

	@Test
	public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
		assertAnswer("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, handle(load("missing.playlist")));

		saveCollapsed("old.playlist");
		// After sleeping 20 ms, a 10 ms limit leaves the file at least twice as old as allowed, so
		// the load reports STALE.
		Thread.sleep(20);
		assertAnswer("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE,
				handle(load("old.playlist").putExtra(manager.extra + "MAX_AGE_MILLISECS", 10L)));

		// An empty filename is reported as an ERROR_LOADING error, not as NOT_FOUND.
		assertAnswer("ERROR", PlaylistStatus.ERROR_LOADING, handle(load("")));
	}

	@Test
	public void expandsSavesAndReloadsThePlaylist() throws Exception {
		manager.setCurrent.accept(new Playlist("list-2", "List two"));

		// handle returns the last broadcast, which is the save's, because SAVE_AFTER_EXPANDING is
		// set.
		final Intent expanded = handle(expand(R.array.titles_1599028724, "two.playlist"));

		// The first broadcast is EXPANDED and carries the id of the playlist that was current
		// before the expand.
		assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals("list-2", broadcasts.get(0).getStringExtra(manager.extra + "PLAYLIST_ID"));
		assertAnswer("PLAYLIST_SAVED", PlaylistStatus.SAVED, expanded);
		// Expanding fills the tracks of the current playlist from the arrays; the track types
		// array makes index 2 PCM-only and index 1 not.
		final List<AudioItem> tracks = manager.current.get().tracks;
		assertEquals(3, tracks.size());
		assertEquals("https://example.com/audio/1599028724/lecture.mp3", tracks.get(1).url);
		assertEquals("Lecture", tracks.get(1).title);
		assertEquals("The main lecture", tracks.get(1).description);
		assertFalse(tracks.get(1).pcmonly);
		assertTrue(tracks.get(2).pcmonly);

		manager.setCurrent.accept(null);
		// Reloading from the file after clearing shows that the expanded tracks were saved.
		assertAnswer("PLAYLIST_LOADED", PlaylistStatus.FRESH, handle(load("two.playlist")));
		assertEquals("Closing", manager.current.get().tracks.get(2).title);
	}

	@Test
	public void expandFailsWithArraysOfOtherLengthsOrNoPlaylist() throws Exception {
		manager.setCurrent.accept(new Playlist("list-3", "List three"));
		// The titles array from another set has a different length from the other arrays, so the
		// expand fails.
		assertAnswer("ERROR", PlaylistStatus.ERROR_EXPANDING, handle(expand(R.array.titles_1599041210, "three.playlist")));
		// Even a failed expand names the current playlist in its first broadcast.
		assertEquals("list-3", broadcasts.get(0).getStringExtra(manager.extra + "PLAYLIST_ID"));

		manager.setCurrent.accept(null);
		// With no current playlist, the expand fails even when the arrays match.
		assertAnswer("ERROR", PlaylistStatus.ERROR_EXPANDING, handle(expand(R.array.titles_1599028724, "three.playlist")));
	}

	@Test
	public void saveFailsWithoutPlaylistOrName() throws Exception {
		// No current playlist is set, so there is nothing to save.
		assertAnswer("ERROR", PlaylistStatus.ERROR_SAVING, handle(intent("SAVE").putExtra(manager.extra + "FILENAME", "four.playlist")));

		manager.setCurrent.accept(new Playlist("list-4", "List four"));
		// A playlist is set now, so only the empty filename causes this failure.
		assertAnswer("ERROR", PlaylistStatus.ERROR_SAVING, handle(intent("SAVE").putExtra(manager.extra + "FILENAME", "")));
	}

	@Test
	public void cancelEndsLoadingAndExpanding() throws Exception {
		final Playlist collapsed = new Playlist("list-5", "List five");
		manager.setCurrent.accept(collapsed);
		// CANCEL goes through onStartCommand ahead of the handled intents, and it still holds for
		// both the load and the expand below.
		service.onStartCommand(intent("CANCEL"), 0, 1);

		assertAnswer("ERROR", PlaylistStatus.CANCELLED_LOADING, handle(load("five.playlist")));
		assertAnswer("ERROR", PlaylistStatus.CANCELLED_EXPANDING, handle(expand(R.array.titles_1599028724, "five.playlist")));
		// handle cleared the list before the expand, so one broadcast means the cancelled expand
		// sent only its error, with no EXPANDED or SAVED.
		assertEquals(1, broadcasts.size());
		// The cancelled work leaves the same playlist object in place.
		assertSame(collapsed, manager.current.get());
	}

	@Test
	public void statusHelpersReadTheStoredStatus() {
		final String[] statuses = { "UNKNOWN", "EXPANDING", "LOADING", "SAVING" };
		// Rows follow statuses and columns follow the three helpers; for example, LOADING gives
		// {false, true, false}, so only the loading helper is true.
		final boolean[][] expected = { { false, false, false }, { true, true, true }, { false, true, false }, { false, false, true } };
		for (int i = 0; i < statuses.length; i++) {
			if (i > 0) {
				// The preferences file is named by the prefix minus its last character; round 0
				// writes nothing, so a missing STATUS must read as UNKNOWN.
				app.getSharedPreferences(manager.prefix.substring(0, manager.prefix.length() - 1), Context.MODE_PRIVATE)
						.edit().putString("STATUS", statuses[i]).commit();
			}
			assertEquals(PlaylistStatus.valueOf(statuses[i]), manager.readStatus.apply(service));
			for (int helper = 0; helper < 3; helper++) {
				// The assertion message names the status and the helper index that failed.
				assertEquals(statuses[i] + " " + helper, expected[i][helper], manager.expandingLoadingSaving.get(helper).test(service));
			}
		}
	}

	@Test
	public void theExpandedAndTheLoadedPlaylistReachThePlayer() throws Exception {
		// AudioService keeps the delivered playlist statically; passing null clears what an
		// earlier test left.
		AudioService.onPlaylistLoaded(null);
		manager.setCurrent.accept(new Playlist("list-6", "List six"));
		final AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// Registers the local file with a 1000 ms duration and no preparation delay, so the player
		// can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/tracks/opening.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The play intent pairs a track's remote URL with its local file path.
		final Intent play = AudioService.createPlayIntent(app, "https://example.com/audio/1599028724/opening.mp3", "/tracks/opening.mp3");

		// The expand alone must hand the playlist to the player, whose track matching the URL is
		// titled Opening.
		handle(expand(R.array.titles_1599028724, "six.playlist"));
		player.onStartCommand(play, 0, 1);
		assertNotNull(player.nowPlaying);
		assertEquals("Opening", player.nowPlaying.title);

		// Clearing again means the title found after this load must come from the loaded playlist;
		// the next start uses a new start id, 2.
		AudioService.onPlaylistLoaded(null);
		handle(load("six.playlist"));
		player.onStartCommand(play, 0, 2);
		assertTrue(player.isPlaying());
		assertEquals("Opening", player.nowPlaying.title);
	}
}
