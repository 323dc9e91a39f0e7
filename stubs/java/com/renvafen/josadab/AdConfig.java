// Stand-in for the ad service's settings: the places a screen can show an ad.
package com.renvafen.josadab;

final class AdConfig {
	enum Position {
		CONTENT
	}

	private AdConfig() {
	}
}
