/*
 * Resolves every launcher activity of the package, expects exactly three, and builds each one to
 * check that its title matches its string resource and that its layout holds both its own key view
 * and the toolbar; the map below holds the title resource and view id for each activity class
 * name.
 */
package com.renvafen.josadab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void eachLauncherScreenStartsWithItsLayoutAndTitle() throws Exception {
		Map<String, int[]> expected = new HashMap<String, int[]>();
		expected.put(Audio500819.class.getName(), new int[] { R.string.Audio500819_activity_title, R.id.music_controls });
		expected.put(Audio500817.class.getName(), new int[] { R.string.Audio500817_activity_title, R.id.recycler });
		expected.put(Facebook67858.class.getName(), new int[] { R.string.Facebook67858_activity_title, R.id.webView1 });
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.renvafen.josadab");
		new Host(RuntimeEnvironment.getApplication());
		List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		// A launcher activity missing from the map would make expected.get return null and fail on
		// the title check below.
		assertEquals(3, screens.size());
		for (ResolveInfo screen : screens) {
			Activity activity = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class)).setup().get();
			int[] titleAndView = expected.get(screen.activityInfo.name);
			assertEquals(activity.getString(titleAndView[0]), activity.getTitle().toString());
			assertNotNull(activity.findViewById(titleAndView[1]));
			assertNotNull(activity.findViewById(R.id.toolbar));
		}
	}
}
