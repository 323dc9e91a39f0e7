package com.renvafen.josadab;

import android.content.Context;

/**
 * Names and colors the audio and web screens take from the app itself.
 */
final class AppInfo {
	private AppInfo() {
	}

	/**
	 * The string resource of the app's label, or 0 when the label is not a resource.
	 */
	static int getTitleKey(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The label for a key from getTitleKey; the app's label for 0 or less.
	 */
	static String getLabel(Context context, int titleKey) {
		if (titleKey > 0) {
			return context.getString(titleKey);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	static int getWindowColor(Context context) {
		return ThemeUtils.resolveColor(context, android.R.attr.colorBackground);
	}
}
