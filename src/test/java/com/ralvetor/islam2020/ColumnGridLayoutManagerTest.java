package com.ralvetor.islam2020;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;

/** The span count follows the grid's width in landscape only. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class ColumnGridLayoutManagerTest {

	private int spansFor(final int gridWidth) {
		final Context context = RuntimeEnvironment.getApplication();
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
		final RecyclerView grid = new RecyclerView(context);
		grid.setLayoutManager(manager);
		grid.layout(0, 0, gridWidth, 400);
		manager.recyclerViewRef = new WeakReference<>(grid);
		return manager.computeSpanCount(2);
	}

	@Test
	public void landscapeTakesMoreColumnsWhenTheWidthAllows() {
		// Columns aimed at half the 800 px screen: a 1600 px grid takes 4, an 800 px grid keeps 2.
		assertEquals(4, spansFor(1600));
		assertEquals(2, spansFor(800));

		RuntimeEnvironment.setQualifiers("port");
		assertEquals(2, spansFor(1600));
	}
}
