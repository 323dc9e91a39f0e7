package com.renvafen.josadab;

import android.net.Uri;

/**
 * Rewrites links before another app gets them. The flags are a bit set: 0x10 turns
 * scheme://rest into scheme:rest, the form that dialers and messaging apps read. A store link
 * keeps market://, since stores take the scheme market with the host details.
 */
final class UriFormatter {
	static final int FLAG_OPAQUE = 0x10;

	private UriFormatter() {
	}

	static Uri format(Uri uri, int flags) {
		Uri normalized = normalize(uri);
		String text = normalized.toString();
		String scheme = normalized.getScheme();
		if ((flags & FLAG_OPAQUE) != 0 && scheme != null && !"market".equals(scheme) && text.startsWith(scheme + "://")) {
			return Uri.parse(scheme + ":" + text.substring(scheme.length() + 3));
		}
		return normalized;
	}

	/**
	 * Trimmed, with a lower-case scheme; http:// is assumed for an address without one.
	 */
	static Uri normalize(Uri uri) {
		String text = uri.toString().trim();
		String scheme = Uri.parse(text).getScheme();
		if (scheme == null) {
			return Uri.parse("http://" + text);
		}
		return Uri.parse(scheme.toLowerCase() + text.substring(scheme.length()));
	}
}
