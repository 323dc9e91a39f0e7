package com.renvafen.josadab;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links to the apps that open them.
 */
final class UrlLauncher {
	private UrlLauncher() {
	}

	static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		context.startActivity(intent);
	}

	/**
	 * A message to the link's number, with its body= text when it has one.
	 */
	static Intent createSmsIntent(Uri uri, String scheme) {
		String part = uri.getEncodedSchemeSpecificPart();
		int query = part.indexOf('?');
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (query >= 0 ? part.substring(0, query) : part)));
		if (query >= 0) {
			String body = Uri.parse("sms://x?" + part.substring(query + 1)).getQueryParameter("body");
			if (body != null) {
				intent.putExtra("sms_body", body);
			}
		}
		return intent;
	}

	/**
	 * Opens the app's screen that andromo://ScreenName names; false when there is none.
	 */
	static boolean openAppUri(Context context, Uri uri) {
		String screen = uri.getHost();
		if (screen == null || screen.length() == 0) {
			return false;
		}
		Intent intent = new Intent();
		intent.setClassName(context, context.getPackageName() + "." + screen);
		if (context.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
