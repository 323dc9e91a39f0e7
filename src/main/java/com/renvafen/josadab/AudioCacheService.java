/*
 * Tracks locally cached copies of audio files: one active AudioCacheMap, keyed by source URI and
 * tied to a cache file name, plus a static registry of maps by file name that other components can
 * read. Requests arrive through onStartCommand actions or through methods called by bound clients.
 * The service starts FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater with
 * intents, and four local broadcast receivers, registered in onCreate, turn their results into
 * item status changes and AudioCache broadcasts. activeDownloads counts started downloads and
 * holds the service in the foreground; when it reaches zero, a modified map is saved and the
 * notification is removed. The two change timestamps decide what counts as unsaved, and the
 * loading and saving names keep at most one loader and one saver per file name in flight.
 */
package com.renvafen.josadab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service class for managing audio cache, downloads and so on.
 */
public class AudioCacheService
extends Service
implements AudioCacheListener
{
    /**
     * Source URIs of downloads started here whose end has not been seen yet. It is set back to
     * null whenever its last entry is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache file the active map belongs to; empty until changeFile picks one. It is the default
     * name for SAVE_CACHE and LOAD_CACHE and is sent as AUDIO_CACHE_FILENAME with each download,
     * so results can be matched back to this map.
     */
    private String currentFilename = "";
    /**
     * A cache file whose load waits for the running save; when non-empty, the saver receiver
     * starts its loader after SAVED, CANCELLED or ERROR and then clears it.
     */
    private String pendingFilename = "";
    /**
     * Name given to the running normal loader. startLoader refuses a second loader for the same
     * name, and loader CANCELLED, FILE_NOT_FOUND and ERROR results only count when they match it.
     */
    private String loadingFileName;
    /**
     * Name given to the running saver; startSaver skips a second save of the same name, and saver
     * results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Wall-clock millis of the last item status change or of the last adopted load; compared with
     * lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Wall-clock millis of the last SAVED result for savingFileName.
     */
    private long lastSaveTime;
    /**
     * Downloads holding the foreground notification. startDownload adds one; each end of a pending
     * download, or releaseDownload, takes one away, and the value is clamped back to zero rather
     * than going negative.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by createNotificationBuilder and reused, so progress updates only change text and
     * progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra receiver of status changes; statusListener forwards to it when it is
     * non-null.
     */
    private AudioCacheListener.StatusListener listener;

    /**
     * The four receivers are registered in onCreate and unregistered in onDestroy; a null field
     * means that receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate; every broadcast sent or received here goes through it, so no broadcast
     * method may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Registry shared by all instances, keyed by cache file name. It is created on first put.
     * ConcurrentHashMap lets more than one thread read and write it without outside locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers map under filename, or removes that entry when map is null, since
     * ConcurrentHashMap rejects null values. A null or empty name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Called when the last download ends and in onDestroy, so the active map is only written when
     * something changed after the last save.
     */
    private void saveIfModified() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFilename, this.audioCacheMap);
        }
    }

    /**
     * Sets a persistent "notfound_" + filename flag in the "AudioCacheService" preferences. A null
     * or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // mergeAndDelete reads this same key and starts no merge loader for a flagged
                    // name; this class never clears the flag. apply writes it in the background.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts; it is attached to every map
     * the service adopts, so deletes from any of them are reported.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDelete(String itemKey, String filePath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(itemKey, filePath);
            }
            else {
                AudioCacheService.this.broadcastErrorMessage(itemKey, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Initial active map, created with the instance; onCreate replaces it when it is null or
     * AudioCacheMap.EMPTY.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(mapListener);

    /**
     * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true until the next
     * SAVED result, then broadcasts STATUS_CHANGE with the status name and item key.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.renvafen.josadab.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.renvafen.josadab.extra.STATUS", status.name());
            statusIntent.putExtra("com.renvafen.josadab.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * AudioCacheSaver only gets a file name in its intent, so the map is registered under that
     * name first; the saver looks it up there. A save already running for the same name makes this
     * a no-op until its result clears savingFileName.
     */
    private void startSaver(String mapFilename, AudioCacheMap audioMap)
    {
        if (mapFilename != null && mapFilename.length() > 0 && audioMap != null && !mapFilename.equals(this.savingFileName))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(mapFilename, audioMap);
            saveIntent.putExtra("com.renvafen.josadab.extra.FILENAME", mapFilename);
            this.savingFileName = mapFilename;
            // startForegroundService is used for the saver, while loaders and downloads are
            // started with plain startService.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Makes newFilename the active map. If no map is registered under that name yet, the map in
     * use (with startFresh) or an empty one is registered and used right away, and a loader is
     * started to fill it. When the loader reports LOADED for this name, this runs again with
     * startFresh true. If the registered map is then a different object from the one in use,
     * entries gathered in the meantime are merged into it before it takes over.
     */
    private void setCurrentFile(String newFilename, boolean startFresh) {
        AudioCacheMap map = AudioCacheService.getCacheMap(newFilename);
        if (map == null) {
            // With startFresh false, a new empty map replaces the active one, so entries of the
            // previous file are not carried into the new file; with startFresh true, the active
            // map's entries are kept.
            if (!startFresh || this.audioCacheMap == null) {
                this.audioCacheMap = new AudioCacheMap(this.mapListener);
            }
            this.audioCacheMap.statusListener = this.statusListener;
            // Registered before the loader starts, so a later LOADED for this name finds a map in
            // the registry even if the loader put none there.
            AudioCacheService.putCacheMap(newFilename, this.audioCacheMap);
            this.startLoader(newFilename);
        }
        else {
            // Listeners are attached on each adoption, since a map created by the loader has none
            // of this service's listeners.
            map.deleteListener = this.mapListener;
            map.statusListener = this.statusListener;
            if (startFresh && this.audioCacheMap != null && map != this.audioCacheMap) {
                // Make new map inherit these mappings
                map.mergeFrom(this.audioCacheMap);
            }
            this.audioCacheMap = map;
        }
        this.currentFilename = newFilename;
    }

    /**
     * Strictly greater: a change and a save in the same millisecond count as saved. Example:
     * change at 5000 and save at 4990 gives true; a later save at 5010 gives false.
     */
    private boolean hasUnsavedChanges() {
        return(this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Uses the audio_cache channel, which onCreate creates on Android O and later; the same
     * builder serves the foreground start and every progress update.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(this.getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE; used when no message is
     * available.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.renvafen.josadab.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.renvafen.josadab.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * FROM_URI holds the item key (the source URI) and TO_PATH the local file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.renvafen.josadab.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.renvafen.josadab.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.renvafen.josadab.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sent for both map-initiated and deleteCached deletions; FROM_URI carries the item key.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.renvafen.josadab.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.renvafen.josadab.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.renvafen.josadab.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Same ERROR action as broadcastError, with the file or key and a readable message.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.renvafen.josadab.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.renvafen.josadab.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.renvafen.josadab.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Tells listeners the given cache file is now the active map's content.
     */
    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.renvafen.josadab.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.renvafen.josadab.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used for both loader and saver cancellations; the FILENAME extra tells which file.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.renvafen.josadab.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.renvafen.josadab.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Handles AudioCacheSaver results. Each outcome is ignored unless its file name equals
     * savingFileName; each accepted outcome clears savingFileName, so a new save of that name may
     * start, and then starts any waiting loader.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvafen.josadab.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.josadab.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // Only a successful save stamps lastSaveTime; changes after this instant make
                    // hasUnsavedChanges true again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.renvafen.josadab.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.renvafen.josadab.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";

                    // The load is started only after the save has finished, so the loader reads
                    // the file after the saver wrote it.
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
            else if ("com.renvafen.josadab.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.josadab.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
            else if ("com.renvafen.josadab.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.josadab.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. LOADED has two modes chosen by MERGE_AND_DELETE: merging
     * another file's map into the active one, or adopting the freshly loaded map of the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvafen.josadab.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.josadab.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean deleteDone = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.renvafen.josadab.extra.MERGE_AND_DELETE", false);
                    // Merge mode: the map loaded from the other file receives the active map's
                    // entries, becomes the active map, is registered under the current file name,
                    // and the other file is deleted, flagged as not found and dropped from the
                    // registry.
                    if (mergeAndDelete) {
                        // The current file is never merged into itself; with that name nothing
                        // happens and deleteDone stays false.
                        if (!filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap audioMap = AudioCacheService.getCacheMap(filename);
                            if (audioMap != null) {
                                audioMap.deleteListener = AudioCacheService.this.mapListener;
                                audioMap.statusListener = AudioCacheService.this.statusListener;

                                if (audioMap != AudioCacheService.this.audioCacheMap && AudioCacheService.this.audioCacheMap != null) {
                                    // Make new map inherit these mappings
                                    audioMap.mergeFrom(AudioCacheService.this.audioCacheMap);
                                }
                                AudioCacheService.this.audioCacheMap = audioMap;

                                // Registering under currentFilename replaces the earlier active
                                // map there, so the next save of the current file writes the
                                // merged entries.
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.audioCacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs as a FileDeleteTask and its
                                // outcome does not change any state.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                            // Result is ignored
                                        }
                                    }).execute(path);
                                }

                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                // Removes the merged file's own entry; the same map object stays
                                // registered under the current file name.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleteDone = true;
                            }
                        }
                    }

                    if (deleteDone) {
                        // Stamping a change marks the merged content as unsaved, so the next
                        // saveIfModified writes it.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                    else if(!mergeAndDelete && filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFilename)) {
                            AudioCacheService.this.pendingFilename = "";
                        }
                        // Stamped as a change so the merged result is saved by the next
                        // saveIfModified.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            else if ("com.renvafen.josadab.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the loader named in loadingFileName counts; merge loaders never set that
                // name.
                String filename = intent.getStringExtra("com.renvafen.josadab.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.renvafen.josadab.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A merge source that does not exist is flagged so mergeAndDelete does not try it
                // again; a missing current file becomes a generic error, and the empty map
                // registered by setCurrentFile stays active.
                String filename = intent.getStringExtra("com.renvafen.josadab.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.renvafen.josadab.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.renvafen.josadab.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.josadab.extra.FILENAME");
                // Merge loader errors are dropped without a broadcast.
                boolean mergeAndDelete = intent.getBooleanExtra("com.renvafen.josadab.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A URI is handled when its download was tagged with the
     * current file name or the active map already has that item; for DOWNLOADED, a download for
     * another cache file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.renvafen.josadab.extra.AUDIO_CACHE_FILENAME");
            // startDownload and cancelDownload put currentFilename into AUDIO_CACHE_FILENAME, so
            // false here means the download was started for a different or no cache file.
            boolean isCurrentMap = (filename != null && filename.equals(AudioCacheService.this.currentFilename));

            if ("com.renvafen.josadab.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.josadab.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap || AudioCacheService.this.audioCacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.renvafen.josadab.extra.TO_PATH");
                    AudioCacheService.this.audioCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Also added for downloads this service did not start itself, so their end
                    // later releases a slot through the pending checks.
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.renvafen.josadab.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.renvafen.josadab.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.renvafen.josadab.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.renvafen.josadab.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.josadab.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || AudioCacheService.this.audioCacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.renvafen.josadab.extra.TO_PATH");
                        // Marks the item cached before setting DOWNLOADED, so listeners reacting
                        // to the status change see the file as cached.
                        AudioCacheService.this.audioCacheMap.setCached(fromUri, true);
                        AudioCacheService.this.audioCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.renvafen.josadab.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent is skipped without an error; playback just
                            // does not start.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.josadab.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try{
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI leaves pendingDownloads below; afterwards isPending
                        // would be false and the slot would never be released.
                        boolean pending = (isCurrentMap || AudioCacheService.this.isPending(fromUri));

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // The last ending download saves a modified map and removes the foreground
                        // notification; activeDownloads is clamped at zero.
                        if (pending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfModified();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, that file's map is updated by
                    // AudioCacheUpdater. Both this branch and the one above run when the active
                    // map also has the item.
                    if (!isCurrentMap) {
                        String toPath = intent.getStringExtra("com.renvafen.josadab.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // Start background task for updating cache map
                            Intent updateIntent = new Intent("com.renvafen.josadab.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras are copied, AUTOPLAY and AUTOPLAY_INTENT included, so
                                // the updater can hand them back in its SAVED result; the three
                                // puts below then set the keys the updater reads.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.renvafen.josadab.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.renvafen.josadab.extra.KEY", fromUri);
                            updateIntent.putExtra("com.renvafen.josadab.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.renvafen.josadab.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.josadab.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap || AudioCacheService.this.audioCacheMap.hasItem(fromUri))) {
                    long progress = intent.getLongExtra("com.renvafen.josadab.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.renvafen.josadab.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.renvafen.josadab.extra.TO_PATH");
                    String displayName = "";
                    if (filePath != null) {
                        // Strip away any path part, so that we show only file name
                        int lastSlash = filePath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            // Also handle Windows-style path separators
                            lastSlash = filePath.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            filePath = filePath.substring(lastSlash + 1);
                        }
                        displayName = filePath;
                    }

                    // setProgress takes ints, so byte counts are narrowed with a cast.
                    Notification notification = AudioCacheService.this.createNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int) total, (int) progress, false)
                        .build();

                    // Same id as the startForeground call in startDownload, so this replaces the
                    // foreground notification rather than adding another.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.renvafen.josadab.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.josadab.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap || AudioCacheService.this.audioCacheMap.hasItem(fromUri))) {
                    // The status is set even when no slot is held; the slot and pending entry are
                    // only released for a pending or current-file download.
                    AudioCacheService.this.audioCacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean pending = (isCurrentMap || AudioCacheService.this.isPending(fromUri));
                    if (pending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.renvafen.josadab.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.renvafen.josadab.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentMap || AudioCacheService.this.audioCacheMap.hasItem(fromUri))) {
                    AudioCacheService.this.audioCacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.renvafen.josadab.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on without a FILE extra; without a
                    // message the generic error is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.renvafen.josadab.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.renvafen.josadab.extra.ERROR_MESSAGE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }

                    boolean pending = (isCurrentMap || AudioCacheService.this.isPending(fromUri));
                    if (pending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads written into a map other than the active
     * one. The slot is only released for a URI still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvafen.josadab.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.renvafen.josadab.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.renvafen.josadab.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.renvafen.josadab.extra.AUTOPLAY", false);
                    // The autoplay intent travels through the updater in the copied extras, so
                    // playback starts once that map is updated.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.josadab.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // A key still pending releases its download slot; DOWNLOADED is broadcast
                    // either way.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.renvafen.josadab.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String key = intent.getStringExtra("com.renvafen.josadab.extra.KEY");
                // Here, the key is the source URI
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfModified();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.renvafen.josadab.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.renvafen.josadab.extra.KEY");
                // Here, the key is the source URI
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfModified();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Starts a loader only for a non-empty name that is not already loading, and records it in
     * loadingFileName so loader results can be matched. A waiting load of the same name is
     * cleared, since this call satisfies it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.renvafen.josadab.extra.FILENAME", filename);
            this.loadingFileName = filename;
            this.startService(loadIntent);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * The broadcast manager is fetched first, since every receiver registers with it; the channel
     * exists before any notification is posted. Each receiver is registered only while its field
     * is null, so a second onCreate on the same instance does not register it twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
           NotificationChannel channel = new NotificationChannel("audio_cache",
               getString(R.string.audio_manager_notification_channel),
               NotificationManager.IMPORTANCE_LOW);
           channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
           channel.setShowBadge(false);
           channel.enableLights(false);
           channel.enableVibration(false);
           this.notificationManager.createNotificationChannel(channel);
        }

        // A null or EMPTY map is replaced so later setters and the listeners work on a map of this
        // service's own.
        if (this.audioCacheMap == null || this.audioCacheMap == AudioCacheMap.EMPTY) {
            this.audioCacheMap = new AudioCacheMap(this.mapListener);
        }
        this.audioCacheMap.statusListener = this.statusListener;

        if (this.downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.renvafen.josadab.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.renvafen.josadab.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.renvafen.josadab.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.renvafen.josadab.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.renvafen.josadab.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloadFilter);
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.renvafen.josadab.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.renvafen.josadab.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.renvafen.josadab.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
            // No save runs when the receiver starts listening, so results left from an earlier
            // instance do not match.
            this.savingFileName = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.renvafen.josadab.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.renvafen.josadab.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.renvafen.josadab.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.renvafen.josadab.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
            // Likewise, no load is in progress for the new receiver.
            this.loadingFileName = "";
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.renvafen.josadab.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.renvafen.josadab.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.renvafen.josadab.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the final save below, so this instance handles no
        // results from that save.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFileName keeps a save already in flight for the current name from
            // blocking the final save.
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Saves the active map if it changed; the saver runs as its own service after this one is
        // gone.
        this.saveIfModified();

        // The map may stay in the static registry, so its listeners are cleared to stop it calling
        // into this destroyed service.
        if (this.audioCacheMap != null) {
            this.audioCacheMap.statusListener = null;
            this.audioCacheMap.deleteListener = null;
        }
        this.audioCacheMap = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing here. START_NOT_STICKY
     * keeps the system from restarting the service with a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.renvafen.josadab.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.renvafen.josadab.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.renvafen.josadab.extra.FILENAME");
            // An empty FILENAME falls back to the current file; with no current file either,
            // saveCache gets an empty name and startSaver does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                // Default to current map
                filename = this.currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.renvafen.josadab.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, nothing is saved unless a change came after the last save.
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(filename);
            }
        }
        else if (action.equals("com.renvafen.josadab.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.renvafen.josadab.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                // Default to current map
                filename = this.currentFilename;
            }
            // The same fallback applies; an empty result makes startLoader do nothing.
            this.startLoader(filename);
        }
        else if (action.equals("com.renvafen.josadab.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.renvafen.josadab.AudioCache.action.DOWNLOAD")) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.josadab.extra.AUTOPLAY_INTENT");
            // Missing OVERWRITE and AUTOPLAY extras default to false; a missing AUTOPLAY_INTENT is
            // passed as null.
            this.startDownload(intent.getStringExtra("com.renvafen.josadab.extra.FROM_URI"), intent.getBooleanExtra("com.renvafen.josadab.extra.OVERWRITE", false), intent.getBooleanExtra("com.renvafen.josadab.extra.AUTOPLAY", false), autoplayIntent);
        }
        else if (action.equals("com.renvafen.josadab.AudioCache.action.DELETE")) {
            this.deleteCached(intent.getStringExtra("com.renvafen.josadab.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The set is created on first use; adding a URI already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return(this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri));
    }

    /**
     * Three cases: the same name is ignored; with a current file, the old map is registered and
     * saved and a new empty map is started for the new name; with none, the entries gathered so
     * far are kept for the new file.
     */
    public final void changeFile(String filename)
    {
        if (filename.length() > 0) {
            if (this.audioCacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    // No change, ignore call
                    return;
                }
                else if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    // Registered before saving so the saver finds the old map under the old name
                    // even after setCurrentFile below replaces the active map.
                    AudioCacheService.putCacheMap(this.currentFilename, this.audioCacheMap);
                    this.saveCache(this.currentFilename);
                }
                else {
                    // Keeps the active map's entries as the new file's starting content, then
                    // loads the file into it.
                    this.setCurrentFile(filename, true);
                    return;
                }
            }
            this.setCurrentFile(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE, so the loader
     * receiver folds its entries into the active map and deletes the file. Names flagged not found
     * and the current file are skipped, and loadingFileName is not touched, so this can run beside
     * a normal load.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean noCache = false;
            SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                noCache = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!noCache && !filename.equals(this.currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.renvafen.josadab.extra.FILENAME", filename);
                loadIntent.putExtra("com.renvafen.josadab.extra.MERGE_AND_DELETE", true);
                this.startService(loadIntent);
            }
        }
    }

    /**
     * The three setters do nothing while no active map exists, as after onDestroy.
     */
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (this.audioCacheMap != null) {
            this.audioCacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (this.audioCacheMap != null) {
            this.audioCacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemSaved(String fromUri, boolean saved) {
        if (this.audioCacheMap != null) {
            this.audioCacheMap.setCached(fromUri, saved);
        }
    }

    /**
     * Always saves the active map under the given name, changed or not.
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.audioCacheMap);
    }

    /**
     * A slot is taken and the service goes foreground before any check. Every later path either
     * keeps the slot for a started download or gives it back through releaseDownload. A URI
     * already pending returns true without taking a slot. False means no map, an empty URI, or an
     * unavailable cache.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPending(fromUri)) {
            return true;
        }
        Notification notification = this.createNotificationBuilder()
            .setContentText("")
            .build();
        this.activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);

        if (this.audioCacheMap != null && fromUri != null && fromUri.length() > 0) {
            // If not overwrite, check if cached already
            if (overwrite == false && this.audioCacheMap.isCached(fromUri)) {
                String filePath = this.audioCacheMap.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()){
                   this.audioCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                   Intent cachedIntent = new Intent();
                   cachedIntent.setAction("com.renvafen.josadab.AudioCache.broadcast.ALREADY_IN_CACHE");
                   cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                   cachedIntent.putExtra("com.renvafen.josadab.extra.FROM_URI", fromUri);
                   cachedIntent.putExtra("com.renvafen.josadab.extra.TO_PATH", filePath);
                   this.localBroadcastManager.sendBroadcast(cachedIntent);
                   this.releaseDownload();
                   return true;
                }
            }

            if (CachePreferences.isCacheAvailable()) {
                this.audioCacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // mkdirs' result is not checked; an existing directory is fine.
                File dir = new File(this.audioCacheMap.getDirectory());
                dir.mkdirs();

                // The file name is stored before TO_PATH is read, so getFilePath returns the path
                // of this new name.
                String fileName = this.audioCacheMap.createFileName(fromUri);
                this.audioCacheMap.setFileName(fromUri, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.renvafen.josadab.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.renvafen.josadab.extra.TO_PATH", this.audioCacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.renvafen.josadab.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.renvafen.josadab.extra.AUTOPLAY", autoplay);
                // Pass reference to which map to update
                downloadIntent.putExtra("com.renvafen.josadab.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloadIntent.putExtra("com.renvafen.josadab.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.renvafen.josadab.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite parameter only affects
                // the cached check above.
                downloadIntent.putExtra("com.renvafen.josadab.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<String>();
                // Lists text/html as an unacceptable MIME type for the downloader.
                unacceptable.add("text/html");

                downloadIntent.putStringArrayListExtra("com.renvafen.josadab.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                this.startService(downloadIntent);

                // Marked pending so a repeated request returns early and the end of this download
                // releases its slot.
                this.addPendingDownload(fromUri);
                return true;
            }
        }
        this.releaseDownload();
        return false;
    }

    /**
     * Gives back the activeDownloads slot of a startDownload that started no downloader.
     */
    private void releaseDownload() {
        this.activeDownloads--;
        // Clamped so a slot count never goes below zero; at zero the notification is removed
        // without saving.
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.stopForeground(true);
        }
    }

    public final boolean downloadFile(String uri)
    {
        // Downloads without overwrite or autoplay; returns startDownload's result.
        return this.startDownload(uri, false, false, null);
    }

    public final void cancelDownload(String uri) {
        if (this.audioCacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = this.audioCacheMap.getStatus(uri);
            // Only queued or downloading items get a cancel request; its CANCELLED result then
            // releases the download slot.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.renvafen.josadab.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.renvafen.josadab.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.renvafen.josadab.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.renvafen.josadab.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when the item was cached: its file is then deleted in the background, or the
     * map is cleared when the file is already gone. Returns false with no map, an empty URI, an
     * unavailable cache or an uncached item.
     */
    public final boolean deleteCached(final String uri)
    {
        if (this.audioCacheMap != null){
            if(uri != null && uri.length() > 0) {
                if (CachePreferences.isCacheAvailable()) {
                    if (this.audioCacheMap.isCached(uri)) {
                        // Delete from disk and remove file reference from map
                        final String path = this.audioCacheMap.getFilePath(uri);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The map is captured so the callback updates the map that held
                                // the item, even if the active map changes before the delete
                                // finishes.
                                final AudioCacheMap map = this.audioCacheMap;
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean result) {
                                        if (result) {
                                            map.setCached(uri, false);
                                            map.setStatus(uri, CacheItem.Status.READY);
                                            AudioCacheService.this.broadcastDeleted(uri, path);
                                        }
                                        else {
                                            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                                // True here means deletion started; its outcome comes later as
                                // DELETED or ERROR.
                                return true;
                            }
                            else {
                                // Make sure it's removed from the map, since no file exists
                                this.audioCacheMap.setCached(uri, false);
                                this.audioCacheMap.setStatus(uri, CacheItem.Status.READY);
                            }
                        }
                        // Also reached with an empty stored path, where nothing is changed.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Without an active map, CacheItem.empty() is returned.
     */
    public final CacheItem getCacheItem(String uri) {
        if(this.audioCacheMap!=null){
           return this.audioCacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if(this.audioCacheMap != null){
            return this.audioCacheMap.hasItem(uri);
        }
        return false;
    }

    public final boolean isCached(String uri)
    {
        if(this.audioCacheMap != null){
           return this.audioCacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * An empty string, not null, when no map exists.
     */
    public final String getFilePath(String uri)
    {
        if(this.audioCacheMap != null){
           return this.audioCacheMap.getFilePath(uri);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built with this service, for bound clients to
        // reach its public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }
}
