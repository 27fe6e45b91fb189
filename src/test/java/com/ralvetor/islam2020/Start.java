/*
 * Lists each launcher screen of the package with its track titles. Each resolved launcher activity
 * goes through its full setup, a shared ServicePump runs the services it starts, and the track
 * list is laid out so that its children exist and can be printed.
 */
package com.ralvetor.islam2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, the host here: launches each screen of the launcher as the
 * launcher does, runs the services it starts, and prints its title and the track titles it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launchEachScreen() throws Exception {
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		final ServicePump services = new ServicePump();
		// The query is limited to this app's package and its launcher entries.
		for (final ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			final Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			final Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
			services.run();
			final RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.track_list);
			tracks.measure(0, 0);
			// Only the children that fit the fixed layout area are created and printed.
			tracks.layout(0, 0, 1080, 1920);
			System.out.println(screen.getTitle());
			for (int i = 0; i < tracks.getChildCount(); i++) {
				System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
			}
		}
	}
}
