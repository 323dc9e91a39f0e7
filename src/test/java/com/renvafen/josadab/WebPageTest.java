/*
 * Tests the Facebook67858 web screen: which page it loads, how its WebViewClient routes links, the
 * blank-page retry, refresh and back, downloads and location requests. Setup opens the screen and
 * takes its WebView and client through the shadow, so tests call the client's callbacks directly
 * as the WebView would. installAppFor registers a fake app for given links; with
 * checkActivities(true), starting an intent that no app resolves fails, and the screen then shows
 * a toast instead. opened asserts that the client took over a link and returns what it started, or
 * null if nothing started.
 */
package com.renvafen.josadab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
	private ActivityController<Facebook67858> controller;
	private Facebook67858 activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void openScreen() {
		new Host(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(Facebook67858.class).setup();
		activity = controller.get();
		webView = (WebView) activity.findViewById(R.id.webView1);
		client = shadowOf(webView).getWebViewClient();
	}

	/**
	 * Apps on the device that take these links.
	 */
	private static void installAppFor(String... links) {
		// Each link gets the action the screen uses for its scheme: tel gives ACTION_DIAL, smsto
		// ACTION_SENDTO and anything else ACTION_VIEW, with http links also marked BROWSABLE. All
		// links resolve to the same fake activity.
		for (String link : links) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "some.app";
			info.activityInfo.name = "some.app.Main";
			String action = link.startsWith("tel") ? Intent.ACTION_DIAL : link.startsWith("smsto") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
			Intent intent = new Intent(action, Uri.parse(link));
			if (link.startsWith("http")) {
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
			}
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
		}
	}

	private Intent opened(String url) {
		assertTrue(client.shouldOverrideUrlLoading(webView, url));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensTheContentWithItsSettingsOrTheNavigationPageOrTheSavedState() {
		assertEquals("Web Page", activity.getTitle().toString());
		// Without extras the screen loads index.html from its asset folder, with JavaScript, DOM
		// storage and pinch zoom on and the on-screen zoom buttons off.
		assertEquals("file:///android_asset/Facebook67858/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		assertTrue(webView.getSettings().getBuiltInZoomControls());
		assertFalse(webView.getSettings().getDisplayZoomControls());

		Intent page = new Intent(activity, Facebook67858.class).putExtra("com.renvafen.josadab.NAVIGATION_PAGE", "/about.html");
		WebView pageView = (WebView) Robolectric.buildActivity(Facebook67858.class, page).setup().get().findViewById(R.id.webView1);
		assertEquals("file:///android_asset/Facebook67858/about.html", shadowOf(pageView).getLastLoadedUrl());

		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// Rebuilding from a saved bundle loads no URL at all.
		WebView restored = (WebView) Robolectric.buildActivity(Facebook67858.class).setup(state).get().findViewById(R.id.webView1);
		assertNull(shadowOf(restored).getLastLoadedUrl());
	}

	@Test
	public void linksGoToTheAppsThatTakeThem() {
		// From here on, starting an intent that no installed app takes fails instead of being
		// recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		installAppFor("tel:5551234", "smsto:555", "mailto:a@example.com", "geo:1,2", "vnd.youtube:abc");
		// https links are not taken over, so the WebView loads them itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/page"));
		assertEquals(Intent.ACTION_DIAL + " tel:5551234", describe(opened("tel://5551234")));
		// An sms link becomes a SENDTO intent to smsto with the same number, and its body query
		// goes into the sms_body extra.
		Intent sms = opened("sms:555?body=hi");
		assertEquals(Intent.ACTION_SENDTO + " smsto:555 hi", describe(sms) + " " + sms.getStringExtra("sms_body"));
		assertEquals(Intent.ACTION_VIEW + " mailto:a@example.com", describe(opened("mailto:a@example.com")));
		assertEquals(Intent.ACTION_VIEW + " geo:1,2", describe(opened("geo:1,2")));
		assertEquals(Intent.ACTION_VIEW + " vnd.youtube:abc", describe(opened("vnd.youtube:abc")));
		// A link in the app's own scheme opens the screen whose class name it carries; an unknown
		// name starts nothing and shows a toast.
		assertEquals(Audio500819.class.getName(), opened("andromo://Audio500819").getComponent().getClassName());
		assertNull(opened("andromo://Nothing"));
		assertEquals("Failed to open andromo://Nothing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStoreLinkReachesAnAppWithTheStoreFilter() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName store = new ComponentName("org.example.store", "org.example.store.Details");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The fake store takes VIEW intents in the default category for the market scheme and the
		// details host, so the opened intent must resolve to it.
		packages.addActivityIfNotPresent(store);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		filter.addDataAuthority("details", null);
		packages.addIntentFilterForActivity(store, filter);
		Intent opened = opened("market://details?id=org.example.game");
		assertEquals(store, RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(opened, 0).activityInfo.getComponentName());
	}

	@Test
	public void aMessageBodyArrivesAsWritten() {
		// The body is percent-decoded once: %26 gives &, %20 a space, %23 #, %3D =, and %2B gives
		// a plus that stays a plus.
		assertEquals("fish&chips", opened("sms:5550100?body=fish%26chips").getStringExtra("sms_body"));
		assertEquals("Room #5", opened("sms:5550100?body=Room%20%235").getStringExtra("sms_body"));
		assertEquals("1+1=2", opened("sms:5550100?body=1%2B1%3D2").getStringExtra("sms_body"));
	}

	private static String describe(Intent intent) {
		return intent.getAction() + " " + intent.getData();
	}

	@Test
	public void withoutAnAppEachLinkShowsItsToast() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With no apps installed, each link scheme shows its own toast; youtube and sms links
		// share the generic one.
		String[][] linkAndToast = { { "tel:1", "No dialer available" }, { "mailto:a@b", "No email app is set up" }, { "geo:0,0", "No app found to open the map location" },
				{ "market://x", "No app found to open the store link" }, { "vnd.youtube:x", "No app found to open the link" }, { "sms:1", "No app found to open the link" } };
		for (String[] pair : linkAndToast) {
			assertTrue(client.shouldOverrideUrlLoading(webView, pair[0]));
			assertEquals(pair[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aBlankPageRetriesASpecialLinkOrReloadsTheLastPage() {
		// The https page is remembered as the last page, so about:blank reloads it.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/a"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());
		// After a special link, about:blank starts that link's intent again instead of reloading.
		opened("tel:42");
		assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertEquals("tel:42", shadowOf(activity).getNextStartedActivity().getData().toString());
		// An empty URL is taken over too, and here reloads the last https page.
		assertTrue(client.shouldOverrideUrlLoading(webView, ""));
		assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsWithProgressAndBackStepsThroughHistory() {
		android.view.MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		// The refresh item's action view is expanded while a page loads and collapsed when it
		// finishes.
		client.onPageStarted(webView, "https://example.com/", null);
		assertTrue(refresh.isActionViewExpanded());
		client.onPageFinished(webView, "https://example.com/");
		assertFalse(refresh.isActionViewExpanded());
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		shadowOf(webView).setCanGoBack(true);
		// Back goes back in the WebView's history only while it can; otherwise the go-back count
		// stays at 1.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		shadowOf(webView).setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void aDownloadGoesToAnAppForItsTypeElseToTheBrowser() {
		// Without activity checks, the download opens an intent carrying the MIME type and the
		// file URL.
		shadowOf(webView).getDownloadListener().onDownloadStart("https://example.com/a.mp3", "", "", "audio/mpeg", 10);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals("audio/mpeg https://example.com/a.mp3", viewer.getType() + " " + viewer.getData());
		// Now only a BROWSABLE view of the URL resolves, so the typed intent fails and the screen
		// falls back to a browser intent without a type.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		installAppFor("https://example.com/a.mp3");
		shadowOf(webView).getDownloadListener().onDownloadStart("https://example.com/a.mp3", "", "", "audio/mpeg", 10);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(browser.getType());
	}

	@Test
	public void locationIsRefusedAndAPendingRequestIsAnsweredOnce() {
		List<String> answers = new ArrayList<String>();
		// Records each answer as origin and allow flag.
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
		// A page's location prompt is answered at once with allow false.
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
		assertEquals(List.of("https://maps.example false"), answers);
		// Fields are set by reflection to stand for a location request awaiting the user's answer.
		ReflectionHelpers.setField(activity, "geoCallback", callback);
		ReflectionHelpers.setField(activity, "geoOrigin", "https://here.example");
		// The grant arrives twice with request code 1, yet only one true answer for the pending
		// origin is recorded.
		activity.onRequestPermissionsResult(1, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, new int[] { 0, 0 });
		activity.onRequestPermissionsResult(1, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, new int[] { 0, 0 });
		assertEquals(List.of("https://maps.example false", "https://here.example true"), answers);
	}
}
