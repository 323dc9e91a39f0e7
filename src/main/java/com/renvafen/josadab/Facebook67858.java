/*
 * Runs one WebView screen and decides where each link goes. The first page comes from a bundled
 * asset named in the launch intent, from saved state, or from a configured start address. URIs
 * accepted by UriUtils.isAppUri, and the tel, sms, mailto, geo, market and vnd.youtube schemes,
 * are handed to other apps through intents. Other pages stay in the WebView unless openExternally
 * is set. The WebViewClient inner class also drives the refresh menu item as a loading indicator.
 * The WebChromeClient inner class answers geolocation prompts, keeping the pending callback in
 * fields until the permission result or the rationale dialog settles it.
 */
package com.renvafen.josadab;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook67858
  extends AndromoActivity
{
  /**
   * Static, so it is shared by every instance of this activity; isParentReachable is its only user
   * here.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Requested together under request code 1, which is the only code onRequestPermissionsResult
   * handles itself.
   */
  private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
  /**
   * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it because the
   * menu can be built after a load has already started, while refreshMenuItem was still null.
   */
  private boolean pageLoading = false;
  /**
   * Null until onCreateOptionsMenu runs; both places that expand or collapse it check for null
   * first.
   */
  MenuItem refreshMenuItem;
  WebView webView;
  /**
   * -1 means the color has not been read yet; onCreate then takes it from AppInfo.
   */
  int windowColor = -1;
  private int pendingState = -1;
  /**
   * When true, shouldOpenUrl skips the SMS intent branch. It also sends any URI that
   * UriUtils.isLoadableInWebView rejects to an external browser instead of the WebView.
   */
  private boolean openExternally = false;
  /**
   * Read in onCreate to switch on WebView geolocation, and by the chrome client; while false,
   * every geolocation prompt is denied at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * Applied to four zoom and viewport settings in onCreate; the on-screen zoom buttons stay hidden
   * either way.
   */
  private boolean zoomEnabled = true;
  /**
   * Callback and origin of a geolocation prompt that is still waiting for a runtime permission
   * answer; onRequestPermissionsResult answers and then clears both.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  
  /**
   * Looks up a public no-argument WebView method by name and calls it. Any failure to find or call
   * it, including an exception thrown inside the method, is swallowed, so the call then silently
   * does nothing.
   */
  private void invokeWebViewMethod(String methodName)
  {
    if (this.webView != null) {
      try
      {
        WebView.class.getMethod(methodName).invoke(this.webView);
        return;
      }
      catch (NoSuchMethodException noSuchMethodException) {}catch (IllegalAccessException illegalAccessException) {}catch (InvocationTargetException invocationTargetException) {}
    }
  }
  
  /**
   * Does nothing before the menu exists; pageLoading lets onCreateOptionsMenu show the indicator
   * later.
   */
  protected final void showLoadingIndicator()
  {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      return;
    }
  }
  
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Facebook67858_activity_title);
  }
  
  protected String getActivityTypeForAnalytics()
  {
    return "Website";
  }
  
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (this.windowColor == -1) {
      this.windowColor = AppInfo.getWindowColor(this);
    }
    setToolbarTitle(R.string.Facebook67858_activity_title);
    // Creates the sync manager that onResume, onPause and onPageFinished fetch with getInstance,
    // so this must run before any of them.
    CookieSyncManager.createInstance(this);
    // From here webView is non-null; onKeyDown and onSaveInstanceState use it without a check.
    this.webView = findViewById(R.id.webView1);
    this.webView.setWebChromeClient(new WebChromeClientImpl());
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new UrlOpeningWebViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Database path sits under the app's private data directory, built from the package name.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // Both calls exist only from API 21.
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    // Plugins are switched on only for API levels above ECLAIR_MR1.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // Built-in pinch zoom follows zoomEnabled, while the separate zoom buttons are always hidden
    // by the next line.
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // The WebView does not download files itself. Each download is offered to any app that can
    // view the address with its MIME type, and falls back to UrlLauncher.openInBrowser when no
    // such app exists.
    this.webView.setDownloadListener(new DownloadListener()
    {
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
      {
        Intent viewIntent = new Intent("android.intent.action.VIEW");
        viewIntent.setDataAndType(Uri.parse(url), mimeType);
        try
        {
          Facebook67858.this.startActivity(viewIntent);
          return;
        }
        catch (ActivityNotFoundException notFound)
        {
          UrlLauncher.openInBrowser(Facebook67858.this.webView.getContext(), url);
        }
      }
    });
    // getStringExtra returns null when the extra is absent, so the check below tests for both null
    // and empty.
    String page = "";
    Intent intent = getIntent();
    if (intent != null) {
      page = intent.getStringExtra("com.renvafen.josadab.NAVIGATION_PAGE");
    }
    if ((page != null) && (!page.equals("")))
    {
      String pageUrl = "file:///android_asset/Facebook67858" + page;
      this.webView.loadUrl(pageUrl);
    }
    else if (savedInstanceState != null)
    {
      this.webView.restoreState(savedInstanceState);
    }
    else
    {
      // With neither an extra nor saved state, the start address comes from a string resource.
      this.webView.loadUrl(getString(R.string.Facebook67858_webview_content));
    }
    // Loads the content ad into its layout; onDelayedAdLoad repeats the same call.
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Position.CONTENT);
  }
  
  /**
   * Stores the refresh item for the load callbacks, and shows the indicator straight away if a
   * page began loading before the menu existed.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    this.refreshMenuItem = menu.findItem(R.id.refresh);
    if (this.pageLoading) {
      showLoadingIndicator();
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Position.CONTENT);
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back steps back through the WebView history before leaving the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  /**
   * Only the refresh item is handled here; it reloads the current page and consumes the event.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    if (this.webView != null) {
      this.webView.reload();
    }
    return true;
  }
  
  /**
   * Pauses the WebView and stops cookie syncing; onResume reverses both steps in the same order.
   */
  protected void onPause()
  {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    boolean granted = true;
    // Other request codes, or a result arriving with no pending prompt, go to the base class
    // untouched.
    if ((requestCode != 1) || (this.geoCallback == null) || (this.geoOrigin == null))
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // Permission counts as granted only when every result is PERMISSION_GRANTED. An empty array,
    // as from an interrupted request, counts as denied.
    if (grantResults.length > 0)
    {
      int count = grantResults.length;
      int index = 0;
      while (index < count)
      {
        if (grantResults[index] != PackageManager.PERMISSION_GRANTED)
        {
          granted = false;
          break;
        }
        index += 1;
      }
    }
    else
    {
      granted = false;
    }
    // The third argument, retain, is false, so the WebView asks again on the next prompt. Clearing
    // both fields stops a later result from answering this prompt a second time.
    this.geoCallback.invoke(this.geoOrigin, granted, false);
    this.geoCallback = null;
    this.geoOrigin = null;
  }
  
  protected void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }
  
  /**
   * Saves the WebView history, which onCreate restores only when the intent carries no page extra.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    this.webView.saveState(outState);
  }
  
  protected void onStart()
  {
    super.onStart();
  }
  
  protected void onStop()
  {
    super.onStop();
  }
  
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }
  
  /**
   * lastUrl records the last address that was handled or loaded, so that a following about:blank
   * navigation can repeat it.
   */
  private final class UrlOpeningWebViewClient
    extends WebViewClient
  {
    String lastUrl = "";
    
    private UrlOpeningWebViewClient() {}
    
    /**
     * Records the URI, then starts the SMS intent built by UrlLauncher. Any exception gives a
     * toast and false; shouldOpenUrl ignores that result and reports the link as handled.
     */
    private boolean openIntentForUri(Uri uri, String scheme)
    {
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = UrlLauncher.createSmsIntent(uri, scheme);
        Facebook67858.this.startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        Toast.makeText(Facebook67858.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }
    
    /**
     * Returning true keeps the WebView from loading the URI; false lets it load. The cases are
     * tested in a fixed order: app URI, tel, sms or smsto, mailto, geo, market, vnd.youtube, then
     * the external-browser branch, the asset webkit folder, about:blank, and finally an ordinary
     * load. Because tel comes before openExternally, phone links dial in both modes.
     */
    private boolean shouldOpenUrl(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String url = uri.toString();
      if (UriUtils.isAppUri(uri))
      {
        // A failed app launch only shows a toast; the URI still counts as handled.
        if (!UrlLauncher.openAppUri(Facebook67858.this, uri)) {
          Toast.makeText(Facebook67858.this.getApplicationContext(), Facebook67858.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme))
      {
        // The DIAL action opens the dialer with the number filled in and does not place the call.
        launchIntent("android.intent.action.DIAL", UriFormatter.format(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      if ((!Facebook67858.this.openExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        openIntentForUri(UriFormatter.format(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme))
      {
        launchIntent("android.intent.action.VIEW", UriFormatter.format(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        launchIntent("android.intent.action.VIEW", UriFormatter.format(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        launchIntent("android.intent.action.VIEW", UriFormatter.format(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        launchIntent("android.intent.action.VIEW", UriFormatter.format(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      // In this mode only URIs the WebView can load stay inside it; anything else is normalized
      // and passed to a browser.
      if (Facebook67858.this.openExternally)
      {
        String externalUrl = null;
        Uri externalUri = null;
        try
        {
          if (UriUtils.isLoadableInWebView(uri))
          {
            this.lastUrl = url;
            return false;
          }
          externalUri = UriFormatter.normalize(uri);
          externalUrl = externalUri.toString();
          try
          {
            // The inner catch covers a missing browser. The outer catch covers failures from
            // normalize or other exceptions, which fall through to the messages below.
            UrlLauncher.openInBrowser(view.getContext(), externalUrl);
          }
          catch (ActivityNotFoundException notFound)
          {
            Toast.makeText(Facebook67858.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = externalUrl;
          return true;
        }
        catch (Exception e) {}
        // Opening the URL externally failed; report which address could not be opened.
        if (UriUtils.isLoadableInWebView(uri))
        {
          Toast.makeText(Facebook67858.this.getApplicationContext(), Facebook67858.this.getString(R.string.failed_to_open_url, UriUtils.shortenUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
          this.lastUrl = url;
          return true;
        }
        // A non-null externalUri means normalizing succeeded and the failure came afterwards, so
        // the toast shows the normalized address.
        if (externalUri != null)
        {
          Toast.makeText(Facebook67858.this.getApplicationContext(), Facebook67858.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
          this.lastUrl = externalUrl;
          return true;
        }
        Toast.makeText(Facebook67858.this.getApplicationContext(), Facebook67858.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        this.lastUrl = url;
        return true;
      }
      // The asset webkit folder always loads inside the WebView.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // A blank page after a special-scheme link: handle that link again, otherwise reload the last URL.
      if ("about:blank".equalsIgnoreCase(url))
      {
        // For example, if lastUrl is "tel:123" and the page then goes blank, the phone link is
        // handled again. If lastUrl is an ordinary web page, that page is reloaded instead.
        Uri previousUri = Uri.parse(this.lastUrl);
        boolean special = false;
        if (previousUri != null)
        {
          String previousScheme = previousUri.getScheme();
          if (("andromo".equals(previousScheme)) || ("tel".equals(previousScheme)) || ("mailto".equals(previousScheme)) || ("geo".equals(previousScheme)) || ("market".equals(previousScheme)) || ("vnd.youtube".equals(previousScheme)) || ("sms".equals(previousScheme)) || ("smsto".equals(previousScheme))) {
            special = true;
          }
        }
        if (special)
        {
          shouldOpenUrl(view, previousUri);
          return true;
        }
        view.loadUrl(this.lastUrl);
        return true;
      }
      this.lastUrl = url;
      return false;
    }
    
    /**
     * Records the URI before starting the activity, so that a following about:blank can retry it.
     * When no activity can handle the intent, a toast is shown unless errorMessageId is 0; every
     * caller here passes a message.
     */
    private boolean launchIntent(String action, Uri uri, int errorMessageId)
    {
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        Facebook67858.this.startActivity(intent);
        return true;
      }
      catch (Exception e)
      {
        if (errorMessageId != 0) {
          Toast.makeText(Facebook67858.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }
    
    public final void onLoadResource(WebView view, String url) {}
    
    /**
     * Clears the loading state, collapses the indicator and pushes the cookies to storage once
     * each page finishes.
     */
    public final void onPageFinished(WebView view, String url)
    {
      Facebook67858.this.pageLoading = false;
      if (Facebook67858.this.refreshMenuItem != null) {
        MenuItemCompat.collapseActionView(Facebook67858.this.refreshMenuItem);
      }
      CookieSyncManager.getInstance().sync();
    }
    
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      Facebook67858.this.pageLoading = true;
      Facebook67858.this.showLoadingIndicator();
    }
    
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
    
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }
    
    /**
     * API 24 and later call this overload and older versions call the string one; both end in
     * shouldOpenUrl.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return shouldOpenUrl(view, request.getUrl());
    }
    
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty address is marked as handled, so nothing is loaded.
      if ((url == null) || (url.equals("")))
      {
        this.lastUrl = url;
        return true;
      }
      return shouldOpenUrl(view, Uri.parse(url));
    }
  }
  
  private final class WebChromeClientImpl
    extends WebChromeClient
  {
    private WebChromeClientImpl() {}
    
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the estimated size; for an estimate of 1,000,000 bytes the new quota is
      // 2,000,000 bytes.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }
    
    /**
     * Denies the prompt while geolocation is off, and allows it when both location permissions are
     * already held. Otherwise it stores the prompt and either asks for the permissions directly or
     * first shows a rationale dialog.
     */
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      if (!Facebook67858.this.geolocationEnabled)
      {
        callback.invoke(origin, false, false);
        return;
      }
      // Both fine and coarse location must be held.
      if ((ContextCompat.checkSelfPermission(Facebook67858.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Facebook67858.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
      {
        callback.invoke(origin, true, false);
        return;
      }
      // Stored before any request, so that onRequestPermissionsResult and the dialog listeners can
      // answer this origin.
      Facebook67858.this.geoCallback = callback;
      Facebook67858.this.geoOrigin = origin;
      if ((!ActivityCompat.shouldShowRequestPermissionRationale(Facebook67858.this, "android.permission.ACCESS_FINE_LOCATION")) && (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook67858.this, "android.permission.ACCESS_COARSE_LOCATION")))
      {
        ActivityCompat.requestPermissions(Facebook67858.this, Facebook67858.locationPermissions, 1);
        return;
      }
      String message = Facebook67858.this.getString(R.string.location_permission_request);
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          // The negative button denies; the positive button asks for the permissions. Other
          // buttons do nothing.
          switch (which)
          {
          case DialogInterface.BUTTON_NEGATIVE: 
            Facebook67858.this.geoCallback.invoke(Facebook67858.this.geoOrigin, false, false);
            return;
          case DialogInterface.BUTTON_POSITIVE: 
            ActivityCompat.requestPermissions(Facebook67858.this, Facebook67858.locationPermissions, 1);
            return;
          default: 
            return;
          }
        }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          Facebook67858.this.geoCallback.invoke(Facebook67858.this.geoOrigin, false, false);
        }
      };
      // OK requests the permissions; Cancel, the back key or a tap outside the dialog denies the
      // prompt.
      new AlertDialog.Builder(Facebook67858.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
  }
}
