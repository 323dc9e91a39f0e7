package com.renvafen.josadab;

import android.net.Uri;

/**
 * Tells apart the kinds of links a web page can hold.
 */
final class UriUtils {
	private static final int MAX_DISPLAY_LENGTH = 40;

	private UriUtils() {
	}

	/**
	 * A link to a screen of this app: andromo://ScreenName.
	 */
	static boolean isAppUri(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	static boolean isLoadableInWebView(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
	}

	/**
	 * The address as a person reads it, without escapes.
	 */
	static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	static String shortenUrl(String url) {
		return url.length() > MAX_DISPLAY_LENGTH ? url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026" : url;
	}

	/**
	 * tel: with the number's dial characters alone.
	 */
	static Uri toDialUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		return Uri.fromParts("tel", number != null ? number.replaceAll("[^0-9+*#,;]", "") : "", null);
	}
}
