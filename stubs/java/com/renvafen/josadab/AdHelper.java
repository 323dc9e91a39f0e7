// Stand-in for the ad service, which is not rebuilt here: it shows no ad and keeps the ad
// space out of the way, so the screens run without one.
package com.renvafen.josadab;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {
	private AdHelper() {
	}

	static void loadAd(Activity activity, LinearLayout layout, AdConfig.Position position) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	static void refresh() {
	}
}
