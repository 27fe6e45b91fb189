/*
 * Launches AudioplayerActivity under given screen qualifiers and checks the span count its track
 * grid chose.
 */
package com.ralvetor.islam2020;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A screen's track grid, as the screen lays it out: landscape keeps the portrait column width. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	private PlaylistScreen screen;

	/**
	 * The services the screen starts are run so that it settles; the grid must span the whole
	 * window before its columns are counted.
	 */
	private int columnsOfLaunchedScreen() {
		final ServicePump services = new ServicePump();
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), AudioplayerActivity.class);
		screen = Robolectric.buildActivity(AudioplayerActivity.class, launcher).setup().get();
		services.run();
		assertEquals(screen.getWindow().getDecorView().getWidth(), screen.trackList.getWidth());
		return ((GridLayoutManager) screen.trackList.getLayoutManager()).getSpanCount();
	}

	@Test
	@Config(qualifiers = "w900dp-h400dp-land-mdpi")
	public void landscapeTakesMoreColumns() {
		// Columns aimed at half the 400 px portrait width: 900 / 5 = 180 px is the closest.
		assertEquals(5, columnsOfLaunchedScreen());

		// Attached again, the grid keeps its count.
		final ViewGroup parent = (ViewGroup) screen.trackList.getParent();
		// Removed and added back to the same parent, which lays the list out again.
		parent.removeView(screen.trackList);
		parent.addView(screen.trackList);
		assertEquals(5, ((GridLayoutManager) screen.trackList.getLayoutManager()).getSpanCount());
	}

	@Test
	@Config(qualifiers = "w400dp-h900dp-port-mdpi")
	public void portraitKeepsTheDefault() {
		// In portrait the width already is the portrait width, so the count stays at 2.
		assertEquals(2, columnsOfLaunchedScreen());
	}
}
