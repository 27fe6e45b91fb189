/*
 * Launches each of three screens through its launcher intent and drives its track list. A
 * ServicePump runs the playlist and audio services the screen starts, and a TrackServer serves
 * tracks over local HTTP. Each parameter row pairs a screen class with the titles array it should
 * show and the setter of the manager it uses, so launch can clear that manager's static playlist.
 * The tests cover expanding and then loading, the long-press details dialog, the toast for an
 * unreadable track, and playing a tapped track.
 */
package com.ralvetor.islam2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** Each of the three screens, as its launcher entry starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// AudioplayerActivity pairs with the _1598973830 manager and titles, and
		// Audioplayer_1599041210_f1f84a67a1 pairs with AudioplayerPlaylistManager.
		return Arrays.asList(new Object[][] {
				{ Audioplayer_1599028724_ba78b1a1a3.class, R.array.titles_1599028724,
						(Consumer<Playlist>) Audioplayer_1599028724_ba78b1a1a3_PlaylistManager::setPlaylist },
				{ Audioplayer_1599041210_f1f84a67a1.class, R.array.titles_1599041210,
						(Consumer<Playlist>) AudioplayerPlaylistManager::setLoadedPlaylist },
				{ AudioplayerActivity.class, R.array.titles_1598973830,
						(Consumer<Playlist>) Audioplayer_1598973830_657f52bb7c_PlaylistManager::setCurrentPlaylist } });
	}

	private final Class<? extends PlaylistScreen> type;
	private final int titles;
	private final Consumer<Playlist> setPlaylist;
	private final Application app = RuntimeEnvironment.getApplication();
	private ServicePump pump;
	private TrackServer server;
	private PlaylistScreen screen;

	public ScreensTest(final Class<? extends PlaylistScreen> type, final int titles, final Consumer<Playlist> setPlaylist) {
		this.type = type;
		this.titles = titles;
		this.setPlaylist = setPlaylist;
	}

	@Before
	public void setUp() throws Exception {
		server = new TrackServer();
		// A new pump also resets local broadcasts and registers the cache service's binder, so
		// each test starts clean.
		pump = new ServicePump();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private String playlistId() {
		// The playlist id and file name follow the screen's simple name, except for
		// AudioplayerActivity, which uses Audioplayer_1598973830_657f52bb7c.
		return type.getSimpleName().equals("AudioplayerActivity") ? "Audioplayer_1598973830_657f52bb7c" : type.getSimpleName();
	}

	private void launch() {
		// With the static playlist cleared, the screen must load it from its file or expand it.
		setPlaylist.accept(null);
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type);
		screen = Robolectric.buildActivity(type, launcher).setup().get();
		// Runs the services started during setup until they settle, so the list is filled when
		// launch returns.
		pump.run();
	}

	private View track(final int position) {
		final RecyclerView list = screen.trackList;
		list.measure(0, 0);
		// Measuring and laying out at a fixed size make the RecyclerView create child views; only
		// positions that fit in that area have a child.
		list.layout(0, 0, 1080, 1920);
		return list.getChildAt(position);
	}

	private List<String> shownTitles() {
		final List<String> shown = new ArrayList<>();
		for (int i = 0; i < screen.trackList.getAdapter().getItemCount(); i++) {
			// Each item view is a TextView showing the track's title.
			shown.add(((TextView) track(i)).getText().toString());
		}
		return shown;
	}

	/** Saves the screen's playlist with tracks on the local server, as an earlier run would have. */
	private void savePlaylistOfServerTracks() throws Exception {
		// Two mp3 tracks: TrackServer serves the first and answers 404 for the second.
		final Playlist playlist = new Playlist.PlaylistExpander(playlistId(), "Served")
				.expand(new String[] { server.url("/track1.mp3"), server.url("/missing.mp3") },
						new String[] { "Served one", "Served two" }, new String[] { "", "" }, new String[] { "mp3", "mp3" })
				.build();
		// Saved as id + ".playlist", the file the screen reads at launch.
		new Playlist.PlaylistLoader(playlist).save(app, playlistId() + ".playlist");
	}

	@Test
	public void expandsOnTheFirstRunAndLoadsAfter() {
		launch();
		assertEquals(Arrays.asList(app.getResources().getStringArray(titles)), shownTitles());
		assertTrue(screen.trackList.getLayoutManager() instanceof ColumnGridLayoutManager);
		// The first launch expands the arrays and also writes the playlist file.
		assertTrue(app.getFileStreamPath(playlistId() + ".playlist").exists());

		// The static playlist is cleared again, so this second launch must read the saved file.
		launch();
		assertEquals(Arrays.asList(app.getResources().getStringArray(titles)), shownTitles());
	}

	@Test
	public void longPressShowsTheTrackDetails() {
		launch();
		final List<AudioItem> tracks = screen.getPlaylist().tracks;
		final String url = tracks.get(0).url;
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The artist");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The album");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_GENRE, "The genre");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

		track(0).performLongClick();
		// Dialog 3 is the progress dialog shown while the details are read.
		assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
		pump.run();

		// Robolectric's managed dialogs neither dismiss a removed dialog nor prepare a shown one again:
		// dialog 2 shows the screen's details text, as onPrepareDialog sets it.
		assertNull(shadowOf(screen).getDialogById(3));
		assertTrue(shadowOf(screen).getDialogById(2).isShowing());
		final String details = screen.getDetailsText().toString();
		assertTrue(details, details.contains(tracks.get(0).title) && details.contains("The artist") && details.contains("The album"));
		// Either the genre or the year is accepted in the details.
		assertTrue(details, details.contains("The genre") || details.contains("2020"));

		final AudioItem pcm = tracks.get(tracks.size() - 1);
		// The last track is PCM-only; its URL has no registered metadata.
		assertTrue(pcm.pcmonly);
		track(tracks.size() - 1).performLongClick();
		pump.run();
		final String pcmDetails = screen.getDetailsText().toString();
		assertTrue(pcmDetails, pcmDetails.contains(pcm.title) && !pcmDetails.contains("The artist"));
		// The second long press reuses dialog 2, so its message must match the new details text.
		assertEquals(pcmDetails, shadowOf((AlertDialog) shadowOf(screen).getDialogById(2)).getMessage().toString());
	}

	@Test
	public void aTrackThatCannotBeReadShowsAToast() {
		launch();
		// A registered exception makes reading the first track's metadata fail.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(screen.getPlaylist().tracks.get(0).url),
				new IllegalArgumentException("unreadable"));

		track(0).performLongClick();
		pump.run();

		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// On failure, neither the progress dialog nor the details dialog remains.
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void tapDownloadsAndPlaysTheTrack() throws Exception {
		savePlaylistOfServerTracks();
		// Every data source reports a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		launch();

		track(0).performClick();
		pump.run();

		// This is the AudioService instance the pump created when the tap started it.
		final AudioService player = pump.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertEquals("Served one", player.nowPlaying.title);

		track(1).performClick();
		pump.run();
		// The missing track fails with a toast naming its URL and leaves the first track as now
		// playing.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(server.url("/missing.mp3")));
		assertEquals("Served one", player.nowPlaying.title);
	}
}
