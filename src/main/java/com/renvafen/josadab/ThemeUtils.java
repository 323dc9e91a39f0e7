package com.renvafen.josadab;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from the current theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The color an attribute resolves to, directly or through a color (state list) resource; 0
	 * when the theme does not set it.
	 */
	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return value.resourceId != 0 ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : 0;
	}

	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context wrapTheme(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text color, or the given color when the theme has none.
	 */
	static int getSecondaryColor(Context context, int color) {
		int secondary = resolveColor(context, android.R.attr.textColorSecondary);
		return secondary != 0 ? secondary : color;
	}
}
