/*
 * Resolves the package's launcher activities, builds each with a copy of the launcher intent set
 * to that class, settles it, then walks the decor view for visible texts and draws the window into
 * a bitmap. NATIVE graphics mode makes the draw produce real pixels for the PNG. FileOutputStream
 * does not create directories, so target/ must exist before the run.
 */
package com.renvafen.josadab;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts each launcher activity of the manifest as Android would, lets it settle, prints its
 * title and the texts on screen and saves a PNG of its window under target/.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void startEachScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host(app);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			// The launcher intent is copied, so setting the class name here leaves it unchanged
			// for the next activity.
			Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClassName(app, type.getName())).setup().get();
			host.settle();
			View window = activity.getWindow().getDecorView();
			StringBuilder texts = new StringBuilder();
			collectTexts(window, texts);
			System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")" + texts);
			// The window must already be laid out: Bitmap.createBitmap throws
			// IllegalArgumentException for a zero width or height.
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(new File("target", type.getSimpleName() + ".png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	/**
	 * Depth-first, in child order: a view that is not VISIBLE is skipped along with its whole
	 * subtree, and each non-empty TextView, buttons included, adds a new line indented by three
	 * spaces.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n   ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
