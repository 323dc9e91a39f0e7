/*
 * Downloads one URL per queued intent on the IntentService worker thread, saving it to a file, or
 * into a directory under a name guessed from the URL. Each stage is reported as a local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR) that carries the request's extras plus
 * the source URL. Cancel intents are acted on at once in onStartCommand on the main thread. They
 * set volatile flags that ProgressListener.onProgress returns to HttpDownloader, with fromUrl and
 * timestamp identifying the running request. A Wi-Fi lock is held during each transfer.
 */
package com.renvafen.josadab;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader
  extends IntentService
{
  /**
   * Set in onCreate, which runs before any intent is delivered, so every broadcast path can use
   * it.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because the main thread writes them in onStartCommand and onDestroy,
   * while the worker thread reads them.
   */
  private volatile boolean cancelled;
  private volatile String fromUrl;
  volatile ProgressListener progressListener;
  private volatile long timestamp;
  
  public FileDownloader()
  {
    super("FileDownloader");
  }
  
  /**
   * Returns null for a null argument, or after sending ERROR on an IOException. With overwrite
   * false, an existing file is returned without downloading. For a directory path, a URL whose
   * path ends in report.pdf is saved as report.pdf inside that directory.
   */
  private File downloadFile(String sourceUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
  {
    if ((sourceUrl == null) || (toPath == null)) {
      return null;
    }
    File file = new File(toPath);
    if (file.isDirectory())
    {
      String fileName = URLUtil.guessFileName(sourceUrl, null, null);
      if (fileName == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      file = new File(file, fileName);
    }
    if ((!overwrite) && (file.exists())) {
      return file;
    }
    // The lock is not reference counted, so the single release in finally frees it. If acquire is
    // unsupported, the download goes ahead without the lock.
    WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService("wifi")).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
    try
    {
      if (wifiLock != null)
      {
        wifiLock.setReferenceCounted(false);
        try
        {
          wifiLock.acquire();
        }
        catch (UnsupportedOperationException unsupported)
        {
          unsupported.printStackTrace();
        }
      }
      String absolutePath = file.getAbsolutePath();
      Intent downloadingIntent = new Intent();
      downloadingIntent.setAction("com.renvafen.josadab.FileDownloader.broadcast.DOWNLOADING");
      downloadingIntent.addCategory("android.intent.category.DEFAULT");
      // Copying the request's extras lets receivers match each broadcast to their own request.
      if (intent != null) {
        downloadingIntent.putExtras(intent.getExtras());
      }
      downloadingIntent.putExtra("com.renvafen.josadab.extra.FROM_URI", sourceUrl);
      downloadingIntent.putExtra("com.renvafen.josadab.extra.TO_PATH", absolutePath);
      this.broadcastManager.sendBroadcast(downloadingIntent);
      // Created before the transfer starts, so a cancel arriving during the download can reach it.
      this.progressListener = new ProgressListener(sourceUrl, new Intent(intent));
      HttpDownloader.download(sourceUrl, file, acceptHeader, unacceptableMimeTypes, this.progressListener);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      broadcastError(sourceUrl, e.getMessage(), intent);
      return null;
    }
    finally
    {
      if ((wifiLock != null) && (wifiLock.isHeld())) {
        wifiLock.release();
      }
    }
    // A download stopped by cancel still returns its file here; onHandleIntent checks cancelled
    // before looking at the result.
    return file;
  }
  
  private void broadcastCancelled(String sourceUrl, Intent intent)
  {
    Intent cancelledIntent = new Intent();
    cancelledIntent.setAction("com.renvafen.josadab.FileDownloader.broadcast.CANCELLED");
    cancelledIntent.addCategory("android.intent.category.DEFAULT");
    if (intent != null) {
      cancelledIntent.putExtras(intent.getExtras());
    }
    cancelledIntent.putExtra("com.renvafen.josadab.extra.FROM_URI", sourceUrl);
    this.broadcastManager.sendBroadcast(cancelledIntent);
  }
  
  private void broadcastError(String sourceUrl, String errorMessage, Intent intent)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.renvafen.josadab.FileDownloader.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    if (intent != null) {
      errorIntent.putExtras(intent.getExtras());
    }
    errorIntent.putExtra("com.renvafen.josadab.extra.FROM_URI", sourceUrl);
    errorIntent.putExtra("com.renvafen.josadab.extra.ERROR_MESSAGE", errorMessage);
    this.broadcastManager.sendBroadcast(errorIntent);
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    this.cancelled = true;
    if (this.progressListener != null) {
      this.progressListener.cancelled = true;
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent intent)
  {
    // A cancel was acted on in onStartCommand. It is queued only so that the service stops after
    // the requests queued before it.
    if ("com.renvafen.josadab.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    // The same service instance handles queued requests in turn, so the cancel flag is reset for
    // each new request.
    this.cancelled = false;
    this.fromUrl = intent.getStringExtra("com.renvafen.josadab.extra.FROM_URI");
    this.timestamp = intent.getLongExtra("com.renvafen.josadab.extra.TIMESTAMP", 0L);
    String toPath = intent.getStringExtra("com.renvafen.josadab.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("com.renvafen.josadab.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.renvafen.josadab.extra.UNACCEPTABLE_MIME_TYPES");
    // A missing timestamp reads as 0, which onStartCommand treats as matching any cancel; a
    // missing overwrite flag defaults to true.
    boolean overwrite = intent.getBooleanExtra("com.renvafen.josadab.extra.OVERWRITE", true);
    if ((this.fromUrl == null) || (toPath == null))
    {
      broadcastError(this.fromUrl, getString(R.string.error_invalid_parameters), intent);
      return;
    }
    File file = downloadFile(this.fromUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
    // Tested before the file result, so a cancelled download reports CANCELLED and never
    // DOWNLOADED.
    if (this.cancelled)
    {
      broadcastCancelled(this.fromUrl, intent);
      return;
    }
    if (file != null)
    {
      Intent downloadedIntent = new Intent();
      downloadedIntent.setAction("com.renvafen.josadab.FileDownloader.broadcast.DOWNLOADED");
      downloadedIntent.addCategory("android.intent.category.DEFAULT");
      if (intent != null) {
        downloadedIntent.putExtras(intent.getExtras());
      }
      downloadedIntent.putExtra("com.renvafen.josadab.extra.FROM_URI", this.fromUrl);
      downloadedIntent.putExtra("com.renvafen.josadab.extra.TO_PATH", file.getAbsolutePath());
      this.broadcastManager.sendBroadcast(downloadedIntent);
    }
  }
  
  /**
   * A cancel with no URL stops whatever is running. Otherwise the URL must equal fromUrl and the
   * cancel must not be older than the running request; an empty URL never matches. For example,
   * with a running timestamp of 1000, a cancel stamped 900 is ignored, while one stamped 1000 or 0
   * is accepted.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ((action != null) && (action.equals("com.renvafen.josadab.FileDownloader.action.CANCEL")))
      {
        String sourceUrl = intent.getStringExtra("com.renvafen.josadab.extra.FROM_URI");
        long cancelTimestamp = intent.getLongExtra("com.renvafen.josadab.extra.TIMESTAMP", 0L);
        // A cancel request older than the running download is ignored.
        boolean current = (cancelTimestamp == 0L) || (this.timestamp == 0L) || (cancelTimestamp >= this.timestamp);
        if ((sourceUrl == null) || ((sourceUrl.length() > 0) && (sourceUrl.equals(this.fromUrl)) && (current)))
        {
          this.cancelled = true;
          if (this.progressListener != null) {
            this.progressListener.cancelled = true;
          }
          broadcastCancelled(this.fromUrl, intent);
        }
      }
    }
    // Every intent, including a cancel, is still queued for onHandleIntent, so the service stops
    // only after the requests ahead of it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  private final class ProgressListener
    implements HttpDownloader.ProgressCallback
  {
    volatile boolean cancelled;
    private String fromUri;
    private Intent intent;
    private long totalBytes;
    
    ProgressListener(String fromUri, Intent intent)
    {
      this.fromUri = fromUri;
      this.intent = intent;
    }
    
    @Override
    public final int getProgressInterval()
    {
      // Reports every max(5% of totalBytes, 2097152). A total of 100,000,000 gives 5,000,000; a
      // total of 10,000,000 gives 500,000, so 2,097,152 is used. Before setTotalBytes is called
      // the total is 0, which also gives 2,097,152.
      return Math.max((int)(this.totalBytes * 0.05D), 2097152);
    }
    
    @Override
    public final boolean onProgress(long progressBytes)
    {
      if (!this.cancelled)
      {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.renvafen.josadab.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory("android.intent.category.DEFAULT");
        if (this.intent != null) {
          progressIntent.putExtras(this.intent.getExtras());
        }
        progressIntent.putExtra("com.renvafen.josadab.extra.FROM_URI", this.fromUri);
        progressIntent.putExtra("com.renvafen.josadab.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.renvafen.josadab.extra.TOTAL_BYTES", this.totalBytes);
        FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
      }
      return this.cancelled;
    }
    
    @Override
    public final void setTotalBytes(long totalBytes)
    {
      this.totalBytes = totalBytes;
    }
  }
}
