/*
 * Keeps an in-memory map of cached audio items for the current cache file and drives separate
 * services that download, save, load and update those items, talking to them through local
 * broadcasts. download() hands a path to FileDownloader and enters the foreground;
 * FileDownloaderReceiver turns the downloader's DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and
 * ERROR broadcasts into status changes, progress notifications and re-broadcasts, and leaves the
 * foreground when activeDownloads falls to zero. The status listener stamps lastChangeTime and a
 * confirmed save advances lastSaveTime, so saveIfChanged starts a save only after a change.
 * Switching cache files saves the current map, then adopts a map from the static cacheMaps
 * registry or a fresh one that a load fills in. Cache files merged into the current one are
 * deleted and marked not found in shared preferences so they are not merged again.
 */
package com.mivorio.dev601399.app666070;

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
 * Two ways in: started clients send action intents that onStartCommand maps onto the same methods,
 * and bound clients get a ServiceBinder from onBind and call the CacheServiceApi methods directly.
 * Both act on whichever map cacheMap holds at the time, so a setCacheFile call changes what every
 * later call sees.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheServiceApi {

    /**
     * Set in onCreate; every broadcast this class sends or receives goes through it, so they stay
     * inside the app process and are delivered on the main thread.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and shared by the foreground notification and the
     * progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheLoaderReceiver loadReceiver;
    private AudioCacheSaverReceiver saveReceiver;
    private AudioCacheUpdaterReceiver updateReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Optional extra listener; cacheStatusListener calls it after sending its own STATUS_CHANGE
     * broadcast.
     */
    private CacheServiceApi.StatusListener statusListener;
    /**
     * Source paths the downloader has reported or been handed, used to match later outcomes to
     * downloads this service counted. Kept null rather than empty: every removal resets it to null
     * once the last entry goes, so isPendingDownload checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground requests made by showForegroundNotification and not yet settled. Each
     * settled download lowers it; it is clamped at zero, and reaching zero saves if needed and
     * leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Wall-clock millis of the last status change or load, stamped by cacheStatusListener and the
     * loader receiver. A save is due while it is later than lastSaveTime; both start at 0, so
     * nothing counts as changed until the first stamp.
     */
    private long lastChangeTime;
    /**
     * Set only from saveStartTime when the matching SAVED broadcast arrives.
     */
    private long lastSaveTime;
    /**
     * When the save in flight started; a change after it is not in that save.
     */
    private long saveStartTime;
    /**
     * Name of the cache file the current map belongs to; empty until setCacheFile runs. download
     * and cancelDownload stamp it on their intents, and the downloader receiver compares it with
     * the name in each broadcast to decide whether that broadcast belongs to the current file.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, empty when none. startSave will not start a second save of this
     * name, and the saver receiver ignores outcomes for any other name.
     */
    private String saveFilename;
    // cache file to load once the running save has finished
    private String pendingFilename = "";
    /**
     * Name of the load in flight, empty when none; startLoad will not restart a load of the same
     * name, and CANCELLED, FILE_NOT_FOUND and ERROR from the loader are acted on only when they
     * name it.
     */
    private String loadFilename;
    /**
     * Registry of maps keyed by cache file name; being static, it is shared by every instance and
     * kept after onDestroy. Created lazily by registerCacheMap; as a ConcurrentHashMap it takes no
     * null keys or values, which is why registerCacheMap removes the entry for a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Told by the map how a file deletion it performed turned out: success becomes a DELETED
     * broadcast with key and path, failure an ERROR broadcast carrying the unable_to_delete_file
     * message formatted with the path.
     */
    private AudioCacheMap.DeleteListener cacheListener
            = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            }
            else {
                AudioCacheService.this.broadcastErrorMessage(key,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction with the default size so accessors have a map even before onCreate;
     * onCreate replaces it only when it is null or the EMPTY sentinel, and onDestroy sets it to
     * null, after which accessors fall back to empty results.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.cacheListener);

    /**
     * Attached to every map this service adopts. Stamping lastChangeTime first is what makes
     * isSaveNeeded true, so a later saveIfChanged writes the new status; the STATUS_CHANGE
     * broadcast carries the status by its enum name and the key under FILE.
     */
    private CacheServiceApi.StatusListener cacheStatusListener
            = new CacheServiceApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev601399.app666070.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev601399.app666070.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev601399.app666070.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Turns FileDownloader broadcasts into map updates. A broadcast updates the current map when
     * its cache file name equals currentFilename or the current map already holds the key; the
     * counting of foreground downloads instead uses isCurrent or pendingDownloads, so downloads
     * started before a switch still settle. The action tests are separate ifs, but an intent
     * carries one action, so one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stays false when the broadcast carries no cache file name, so such a broadcast
            // counts only through the key checks below.
            boolean isCurrent = false;
            String filename = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.AUDIO_CACHE_FILENAME");
            if (filename != null) {
                isCurrent = filename.equals(AudioCacheService.this.currentFilename);
            }
            if ("com.mivorio.dev601399.app666070.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 &&
                        (isCurrent || AudioCacheService.this.cacheMap.containsKey(filepath))) {
                    String path = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(filepath, CacheItem.Status.DOWNLOADING);
                    // Recorded here as well as in download, so downloads this service did not
                    // start itself are also matched later; the set ignores a second add of the
                    // same path.
                    AudioCacheService.this.addPendingDownload(filepath);
                    AudioCacheService.this.broadcastDownloading(filepath, path);
                }
            }
            if ("com.mivorio.dev601399.app666070.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.containsKey(filepath)) {
                        String path = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.TO_PATH");
                        // The file flag is set before the status, so a status listener reacting to
                        // DOWNLOADED already finds hasFile true.
                        AudioCacheService.this.cacheMap.setHasFile(filepath, true);
                        AudioCacheService.this.cacheMap.setStatus(filepath, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires here only for downloads that belong to the current map; a
                        // CanceledException from the PendingIntent is swallowed so the download
                        // still settles below.
                        if (intent.getBooleanExtra("com.mivorio.dev601399.app666070.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev601399.app666070.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                    ;
                                }
                            }
                        }
                        // Read before the removal below, which would otherwise make
                        // isPendingDownload false for this very path.
                        boolean isPending = isCurrent || AudioCacheService.this.isPendingDownload(filepath);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(filepath);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(filepath, path);
                        // Example: two downloads started leave activeDownloads at 2; the first
                        // DOWNLOADED brings it to 1 and the notification stays; the second brings
                        // it to 0, the map is saved if changed and stopForeground(true) removes
                        // the notification.
                        if (isPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                // Saving before leaving the foreground writes the hasFile and
                                // status changes the downloads just made.
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // the download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.TO_PATH");
                        // The forward needs the cache file name, the key and the local path; a
                        // broadcast missing any of them is dropped.
                        if (filename == null || filename.isEmpty() ||
                                filepath == null || filepath.isEmpty() ||
                                path == null || path.isEmpty()) {
                            ;
                        } else {
                            // The updater is started explicitly with the downloader's extras
                            // copied over, so AUTOPLAY and AUTOPLAY_INTENT travel with it, and
                            // then the cache file name, key and path are put under their own
                            // extras.
                            Intent updaterIntent = new Intent("com.mivorio.dev601399.app666070.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev601399.app666070.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev601399.app666070.extra.KEY", filepath);
                            updaterIntent.putExtra("com.mivorio.dev601399.app666070.extra.PATH", path);
                            // Started with startForegroundService, which on Android O and later
                            // obliges the updater to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev601399.app666070.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 &&
                        (isCurrent || AudioCacheService.this.cacheMap.containsKey(filepath))) {

                    // Missing byte counts read as 0; both are narrowed to int for setProgress.
                    long progress = intent.getLongExtra("com.mivorio.dev601399.app666070.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev601399.app666070.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.TO_PATH");
                    // The display name is the part after the last '/', or after the last backslash
                    // when there is no '/': "/sdcard/a/b.mp3" gives pos 9 and "b.mp3"; a path
                    // without separators is shown whole, and a null path shows an empty text.
                    String displayName = "";
                    if( path != null ) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos < 0) {
                            displayName = path;
                        }
                        else {
                            displayName = path.substring(pos + 1);
                        }
                    }

                    // The shared builder keeps its title and flags, so only the text and the bar
                    // change.
                    Notification notification =
                            AudioCacheService.this.getNotificationBuilder()
                                    .setContentText(displayName)
                                    .setProgress((int)total, (int)progress, false)
                                    .build();
                    // Posting under the foreground notification's id replaces its content, so the
                    // one notification shows the latest file and progress rather than a second one
                    // appearing.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev601399.app666070.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 &&
                        (isCurrent || AudioCacheService.this.cacheMap.containsKey(filepath))) {
                    // The status changes only in the current map; the counting below also covers a
                    // path known only through pendingDownloads.
                    AudioCacheService.this.cacheMap.setStatus(filepath, CacheItem.Status.CANCELLED);
                }
                // A download started before a switch to another cache file is still counted here.
                if (filepath != null && filepath.length() > 0) {
                    if (isCurrent || AudioCacheService.this.isPendingDownload(filepath)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(filepath);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev601399.app666070.FileDownloader.broadcast.ERROR".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FROM_URI");
                if (filepath != null && filepath.length() > 0 &&
                        (isCurrent || AudioCacheService.this.cacheMap.containsKey(filepath))) {
                    AudioCacheService.this.cacheMap.setStatus(filepath, CacheItem.Status.ERROR);
                    // With a message, the ERROR broadcast carries the key and the downloader's
                    // text; without one, broadcastError sends the bare error with no file name.
                    String message = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.ERROR_MESSAGE");
                    if (message == null || message.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    }
                    else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev601399.app666070.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev601399.app666070.extra.FILE", filepath);
                        errorIntent.putExtra("com.mivorio.dev601399.app666070.extra.ERROR_MESSAGE", message);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    }
                }
                // A download started before a switch to another cache file is still counted here.
                if (filepath != null && filepath.length() > 0) {
                    if (isCurrent || AudioCacheService.this.isPendingDownload(filepath)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(filepath);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the save in flight only; a broadcast naming any other
     * file, or arriving after saveFilename was cleared, is ignored. Each outcome clears
     * saveFilename so the same file can be saved again, then starts the load waiting in
     * pendingFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev601399.app666070.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.saveFilename)) {
                    // Only a confirmed save advances lastSaveTime, to the time it started. After a
                    // cancel or an error, isSaveNeeded keeps returning true.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.saveFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        // startLoad empties pendingFilename when it starts that name; the
                        // assignment below also empties it when startLoad skips the name because
                        // that load is already in flight.
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev601399.app666070.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.saveFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.saveFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev601399.app666070.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.saveFilename)) {
                    // A save error goes out as the bare error broadcast, which names no file.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saveFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes. A plain LOADED completes the switch to the current file;
     * a LOADED marked MERGE_AND_DELETE folds another cache file into the current one. Errors of
     * merge loads produce no broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev601399.app666070.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev601399.app666070.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache into the current one, then delete its file
                        boolean modified = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(AudioCacheService.this.currentFilename)) {
                                // The loaded map is looked up under the merged file's own name;
                                // when none is registered nothing is merged, deleted or broadcast.
                                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                                if (map != null) {
                                    if (map != null) {
                                        map.deleteListener = AudioCacheService.this.cacheListener;
                                        map.statusListener = AudioCacheService.this.cacheStatusListener;
                                        // mergeFrom is called on the loaded map with the current
                                        // one as argument, and the loaded map then replaces
                                        // cacheMap and is registered under currentFilename, so the
                                        // result belongs to the current file. The identity check
                                        // keeps a map from being merged into itself.
                                        if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                            map.mergeFrom(AudioCacheService.this.cacheMap);
                                        }
                                        AudioCacheService.this.cacheMap = map;
                                        AudioCacheService.registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where cache files are kept by name.
                                    final File file = AudioCacheService.this.getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The delete runs asynchronously and its result is not
                                        // used; the file is marked not found either way.
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean result) {
                                                ;
                                            }
                                        });
                                        deleteTask.execute(path);
                                    }
                                    // The mark makes later mergeCacheFile calls skip this file,
                                    // and removing the registry entry drops the map under its old
                                    // name, since it now serves the current file.
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                    if (AudioCacheService.cacheMaps != null)
                                        AudioCacheService.cacheMaps.remove(filename);
                                    modified = true;
                                }
                            }
                        }
                        // Stamping lastChangeTime makes the next saveIfChanged write the merged
                        // map to the current file.
                        if (modified) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED for a file switched away from is ignored. If the registry holds
                        // a map for the file, switchToFile adopts it and merges the in-memory map
                        // into it; otherwise it registers the in-memory map, and its startLoad
                        // does nothing because loadFilename still names this file until it is
                        // cleared below.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheService.this.switchToFile(filename, true);
                            if (filename.equals(AudioCacheService.this.pendingFilename)) {
                                AudioCacheService.this.pendingFilename = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            AudioCacheService.this.loadFilename = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev601399.app666070.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadFilename = "";
                }
            }
            else if ("com.mivorio.dev601399.app666070.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FILENAME");
                // For a merge load, a missing file is marked not found so mergeCacheFile stops
                // asking for it; only the load in flight gets an error broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev601399.app666070.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(AudioCacheService.this.loadFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadFilename = "";
                }
            }
            else if ("com.mivorio.dev601399.app666070.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev601399.app666070.extra.MERGE_AND_DELETE", false)) {
                    ;
                }
                else if (filename != null && filename.equals(AudioCacheService.this.loadFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadFilename = "";
                }
            }
        }
    }

    /**
     * Handles outcomes from AudioCacheUpdater, which records downloads that belong to another
     * cache file. Only a key still in pendingDownloads lowers activeDownloads, as in the
     * downloader receiver; SAVED also fires the autoplay intent and always broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev601399.app666070.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.KEY");
                if (filepath != null && filepath.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev601399.app666070.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev601399.app666070.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                ;
                            }
                        }
                    }
                    // There is no cache file name to compare here, so only pending paths are
                    // counted.
                    boolean isPending = AudioCacheService.this.isPendingDownload(filepath);
                    if (isPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(filepath);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(filepath, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        // A download not counted here is still announced, so listeners learn the
                        // file exists.
                        AudioCacheService.this.broadcastDownloaded(filepath, path);
                    }
                }
            }
            else if ("com.mivorio.dev601399.app666070.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.KEY");
                if (filepath != null && filepath.length() > 0) {
                    boolean isPending = AudioCacheService.this.isPendingDownload(filepath);
                    if (isPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(filepath);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev601399.app666070.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filepath = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.KEY");
                if (filepath != null && filepath.length() > 0) {
                    boolean isPending = AudioCacheService.this.isPendingDownload(filepath);
                    if (isPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(filepath);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up the notification channel, the map and the four receivers. Each receiver is
     * registered only when its field is null, and onDestroy nulls each after unregistering, so one
     * instance never registers a receiver twice.
     */
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; this low-importance channel is hidden on
        // the lock screen and has no badge, light or vibration, so progress updates stay quiet.
        // Its id matches the one in getNotificationBuilder.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A map made by the field initializer is kept; only null or the EMPTY sentinel are
        // replaced.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.cacheListener);
        }
        // Attaching the status listener here makes every status change the map reports stamp
        // lastChangeTime and broadcast.
        this.cacheMap.statusListener = this.cacheStatusListener;
        if (this.downloadReceiver == null) {
            IntentFilter dfilter = new IntentFilter("com.mivorio.dev601399.app666070.FileDownloader.broadcast.DOWNLOADED");
            dfilter.addAction("com.mivorio.dev601399.app666070.FileDownloader.broadcast.DOWNLOADING");
            dfilter.addAction("com.mivorio.dev601399.app666070.FileDownloader.broadcast.PROGRESS");
            dfilter.addAction("com.mivorio.dev601399.app666070.FileDownloader.broadcast.CANCELLED");
            dfilter.addAction("com.mivorio.dev601399.app666070.FileDownloader.broadcast.ERROR");
            dfilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloadReceiver = new FileDownloaderReceiver();
            if (this.downloadReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloadReceiver, dfilter);
            }
        }

        if (this.saveReceiver == null) {
            IntentFilter ssfilter = new IntentFilter("com.mivorio.dev601399.app666070.AudioCacheSaver.broadcast.SAVED");
            ssfilter.addAction("com.mivorio.dev601399.app666070.AudioCacheSaver.broadcast.CANCELLED");
            ssfilter.addAction("com.mivorio.dev601399.app666070.AudioCacheSaver.broadcast.ERROR");
            ssfilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saveReceiver = new AudioCacheSaverReceiver();
            if (this.saveReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saveReceiver, ssfilter);
                this.saveFilename = "";
            }
        }

        if (this.loadReceiver == null) {
            IntentFilter lfilter = new IntentFilter("com.mivorio.dev601399.app666070.AudioCacheLoader.broadcast.LOADED");
            lfilter.addAction("com.mivorio.dev601399.app666070.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            lfilter.addAction("com.mivorio.dev601399.app666070.AudioCacheLoader.broadcast.CANCELLED");
            lfilter.addAction("com.mivorio.dev601399.app666070.AudioCacheLoader.broadcast.ERROR");
            lfilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loadReceiver = new AudioCacheLoaderReceiver();
            if (this.loadReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loadReceiver, lfilter);
                this.loadFilename = "";
            }
        }

        if (this.updateReceiver == null) {
            IntentFilter ufilter = new IntentFilter("com.mivorio.dev601399.app666070.AudioCacheUpdater.broadcast.SAVED");
            ufilter.addAction("com.mivorio.dev601399.app666070.AudioCacheUpdater.broadcast.CANCELLED");
            ufilter.addAction("com.mivorio.dev601399.app666070.AudioCacheUpdater.broadcast.ERROR");
            ufilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updateReceiver = new AudioCacheUpdaterReceiver();
            if (this.updateReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updateReceiver, ufilter);
            }
        }
    }

    /**
     * Maps started intents onto the service methods. Every intent must carry an action: a null
     * intent or action would throw here. START only keeps the service started, SET_ITEM does
     * nothing and unknown actions are ignored. START_NOT_STICKY means the system does not restart
     * the service with a null intent after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.mivorio.dev601399.app666070.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev601399.app666070.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FILENAME");
                // With no FILENAME the current file is used; if that is empty too, startSave
                // ignores the name.
                if (filename == null || filename.length() == 0) {
                    if (this.currentFilename != null && this.currentFilename.length() > 0) {
                        filename = this.currentFilename;
                    }
                }
                // ONLY_IF_CHANGED limits the save to a map changed since the last confirmed save;
                // without it the save always starts, subject to startSave's guards.
                if (!intent.getBooleanExtra("com.mivorio.dev601399.app666070.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
                    saveCache(filename);
                }
            }
            else if (action.equals("com.mivorio.dev601399.app666070.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FILENAME");
                // Same fallback as for saving; with no name at all, startLoad does nothing.
                if (filename == null || filename.length() == 0) {
                    if (this.currentFilename != null && this.currentFilename.length() > 0) {
                        filename = this.currentFilename;
                    }
                }
                startLoad(filename);
            }
            else if (action.equals("com.mivorio.dev601399.app666070.AudioCache.action.SET_ITEM")) {
                ;
            }
            else if (action.equals("com.mivorio.dev601399.app666070.AudioCache.action.DOWNLOAD")) {
                // The DOWNLOAD extras map onto download's parameters; a missing OVERWRITE or
                // AUTOPLAY reads as false and a missing AUTOPLAY_INTENT as null.
                download(intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FROM_URI"),
                        intent.getBooleanExtra("com.mivorio.dev601399.app666070.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.mivorio.dev601399.app666070.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.mivorio.dev601399.app666070.extra.AUTOPLAY_INTENT"));
            }
            else if (action.equals("com.mivorio.dev601399.app666070.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.mivorio.dev601399.app666070.extra.FROM_URI"));
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Each call uses the same notification id, so repeated downloads replace one notification
     * rather than stacking them.
     */
    private void showForegroundNotification(Notification notification) {
        // Every download() call that hands a file to the downloader comes through here, so
        // activeDownloads counts foreground requests. The DOWNLOADED, CANCELLED and ERROR paths
        // decrement it and leave the foreground once it reaches zero.
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFilename only when it changed since the last confirmed
     * save; before a cache file is set, the empty name makes startSave do nothing.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSave(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Saves the current map under the given name, changed or not.
     */
    private void saveCache(String filename) {
        startSave(filename, this.cacheMap);
    }

    /**
     * Starts AudioCacheSaver unless the name is empty, the map is null or a save of that same name
     * is in flight; the map is registered under the name first. A save of another name while one
     * is in flight replaces saveFilename, so outcomes of the earlier save are then ignored.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
                filename.equals(this.saveFilename) == false) {
            Intent ssintent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            ssintent.putExtra("com.mivorio.dev601399.app666070.extra.FILENAME", filename);
            this.saveFilename = filename;
            // Example: a change at 1000, a save starting at 1500 and another change at 1700; SAVED
            // sets lastSaveTime to 1500, and 1700 > 1500 keeps isSaveNeeded true, so the later
            // change is written by the next save.
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, ssintent);
        }
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or the same load is already in flight; its
     * broadcasts come back to the loader receiver. A load that has started no longer waits, so a
     * matching pendingFilename is cleared.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if( filename.equals(this.loadFilename) == false ) {
                Intent lintent = new Intent(this, AudioCacheLoader.class);
                lintent.putExtra("com.mivorio.dev601399.app666070.extra.FILENAME", filename);
                this.loadFilename = filename;
                startService(lintent);
                if( filename.equals(this.pendingFilename) ) {
                    this.pendingFilename = "";
                }
            }
        }
    }

    /**
     * Registers or, for a null map, unregisters the map for a cache file name; an empty or null
     * name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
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
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE, so the loader receiver
     * merges it into the current map and deletes it. Files marked not found and the current file
     * are skipped; filename must not be null.
     */
    public final void mergeCacheFile(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename) && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev601399.app666070.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev601399.app666070.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Registers the current map under its name, then saves it whether or not it changed.
     */
    private void saveCurrent() {
        registerCacheMap(this.currentFilename, this.cacheMap);
        saveCache(this.currentFilename);
    }

    /**
     * With no registered map for the file, the map in memory (a fresh one unless load is true) is
     * registered and a load is started. Its LOADED broadcast calls back here with load set to true.
     * Either way, currentFilename is updated last.
     */
    private void switchToFile(String filename, boolean load) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // With load set and a map present, the in-memory map is kept so the items it holds
            // carry over into the new file; otherwise the new file starts from an empty map.
            if (!load || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.cacheListener);
            }
            this.cacheMap.statusListener = this.cacheStatusListener;
            registerCacheMap(filename, this.cacheMap);
            startLoad(filename);
        } else {
            map.deleteListener = this.cacheListener;
            map.statusListener = this.cacheStatusListener;
            if( load ) {
                if (this.cacheMap != null && map != this.cacheMap) {
                    // The registered map receives the in-memory map's items through mergeFrom
                    // before it replaces cacheMap.
                    map.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = map;
        }
        this.currentFilename = filename;
    }

    /**
     * Example: with no file yet, setCacheFile("a") calls switchToFile("a", true) and keeps the
     * in-memory items; a later setCacheFile("b") saves "a" first and calls switchToFile("b",
     * false), which starts "b" from a fresh map unless one is registered. The same name again does
     * nothing, and a null cacheMap after onDestroy takes the no-merge path. filename must not be
     * null.
     */
    public final void setCacheFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    this.saveCurrent();
                    this.switchToFile(filename, false);
                    return;
                }

                this.switchToFile(filename, true);
            } else {
                this.switchToFile(filename, false);
            }
        }
    }

    /**
     * True while a status change or load is newer than the start of the last confirmed save.
     */
    private boolean isSaveNeeded() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Each broadcast adds CATEGORY_DEFAULT, as the filters in onCreate do; a receiver's filter
     * must include that category to match.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app666070.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app666070.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file and after a merge, with the loaded file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app666070.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app666070.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; only the file name tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app666070.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app666070.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download settles for the current map and from the updater receiver for other
     * cache files.
     */
    final void broadcastDownloaded(String fromuri, String touri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app666070.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app666070.extra.FROM_URI", fromuri);
        intent.putExtra("com.mivorio.dev601399.app666070.extra.TO_PATH", touri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set lazily, since every removal drops it to null once empty; an ArraySet keeps a
     * few paths compact.
     */
    private void addPendingDownload(String filepath) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(filepath);
    }

    private void broadcastDownloading(String fromuri, String touri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app666070.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app666070.extra.FROM_URI", fromuri);
        intent.putExtra("com.mivorio.dev601399.app666070.extra.TO_PATH", touri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the map's delete listener and by deleteCachedFile's callback.
     */
    final void broadcastDeleted(String fromuri, String touri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app666070.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app666070.extra.FROM_URI", fromuri);
        intent.putExtra("com.mivorio.dev601399.app666070.extra.TO_PATH", touri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download finds the file already on disk, with the local path as TO_PATH.
     */
    private void broadcastAlreadyInCache(String fromuri, String touri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app666070.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app666070.extra.FROM_URI", fromuri);
        intent.putExtra("com.mivorio.dev601399.app666070.extra.TO_PATH", touri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The bare error for failed saves, loads and messageless download errors; it carries no file
     * name.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app666070.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app666070.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a readable message and, under FILE, the key it concerns.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app666070.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app666070.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev601399.app666070.extra.FILE", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False when nothing is pending or the path is null, so callers need no null checks.
     */
    final boolean isPendingDownload(String filepath) {
        return (this.pendingDownloads != null && filepath != null && this.pendingDownloads.contains(filepath));
    }

    /**
     * Downloads without overwrite or autoplay; same return rules as the full overload.
     */
    public final boolean download(String filepath) {
        return download(filepath, false, false, null);
    }

    /**
     * Built once with the download title and the system download icon on the audio_cache channel;
     * setOnlyAlertOnce keeps progress updates silent and setOngoing keeps the notification from
     * being swiped away. Callers set the content text each time because the builder is shared.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if( this.notificationBuilder == null ) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the path is already pending, already cached on disk, or handed to the
     * downloader. Returns false when there is no map, the path is empty, or the network is
     * unavailable. Only a call that hands the file to the downloader enters the foreground.
     */
    public final boolean download(String filepath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the null test; isPendingDownload itself handles a null path.
        if (isPendingDownload(filepath)) {
            return true;
        }
        if (this.cacheMap == null ||
                filepath == null ||
                filepath.length() <= 0) {
            return false;
        }
        // Without overwrite, a file the map knows and the disk still holds is reported at once as
        // READY and ALREADY_IN_CACHE with no network use. If the map says hasFile but the file is
        // gone, the code falls through and downloads it again.
        if (overwrite == false && this.cacheMap.hasFile(filepath)) {
            String localPath = this.cacheMap.getLocalPath(filepath);
            File file = new File(localPath);
            if (file.exists()) {
                this.cacheMap.setStatus(filepath, CacheItem.Status.READY);
                broadcastAlreadyInCache(filepath, localPath);
                return true;
            }
        }
        // Nothing is queued while offline; the status stays as it was and false is returned.
        if (NetworkUtils.isNetworkAvailable()) {
            this.cacheMap.setStatus(filepath, CacheItem.Status.QUEUED);
            String cacheDir = this.cacheMap.getCacheDir();
            (new File(cacheDir)).mkdirs();
            String fromUrl = this.cacheMap.getFromUrl(filepath);
            this.cacheMap.setFromUrl(filepath, fromUrl);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev601399.app666070.extra.FROM_URI", filepath);
            intent.putExtra("com.mivorio.dev601399.app666070.extra.TO_PATH", this.cacheMap.getLocalPath(filepath));
            intent.putExtra("com.mivorio.dev601399.app666070.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev601399.app666070.extra.AUTOPLAY", autoplay);
            // The downloader receiver reads this name back from the downloader's broadcasts to
            // decide whether they belong to the current file or to one switched away from.
            intent.putExtra("com.mivorio.dev601399.app666070.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            intent.putExtra("com.mivorio.dev601399.app666070.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.mivorio.dev601399.app666070.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // OVERWRITE is sent as false whatever the parameter; the parameter only decides
            // whether the already-cached check above runs.
            intent.putExtra("com.mivorio.dev601399.app666070.extra.OVERWRITE", false);
            ArrayList<String> invalidTypes = new ArrayList<>();
            invalidTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev601399.app666070.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);
            // Content text is cleared because the shared builder may still hold the last
            // download's file name.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The foreground starts, and activeDownloads rises, before the downloader starts; the
            // path is added to pendingDownloads last, so a repeat call for it returns true at
            // once.
            showForegroundNotification(notification);
            startService(intent);
            addPendingDownload(filepath);
            return true;
        }
        return false;
    }

    /**
     * Sends CANCEL to the downloader only while the item is QUEUED or DOWNLOADING; the status
     * change arrives later with the downloader's CANCELLED broadcast. Invalid input or a missing
     * map does nothing.
     */
    public final void cancelDownload(String filepath) {
        if (this.cacheMap == null || filepath == null || filepath.length() <= 0) {
            ;
        }
        else {
            CacheItem.Status status = this.cacheMap.getStatus(filepath);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev601399.app666070.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev601399.app666070.extra.FROM_URI", filepath);
                intent.putExtra("com.mivorio.dev601399.app666070.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev601399.app666070.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false without a map, for an empty path, while the network is unavailable, or when
     * the map records no file; otherwise true, even before the asynchronous delete finishes.
     */
    public final boolean deleteCachedFile(final String filepath) {
        if (this.cacheMap == null ||
                filepath == null ||
                filepath.length() <= 0 ||
                NetworkUtils.isNetworkAvailable() == false) {
            return false;
        }
        boolean hasFile = this.cacheMap.hasFile(filepath);
        if (hasFile) {
            final String localPath = this.cacheMap.getLocalPath(filepath);
            if (localPath != null && localPath.length() > 0) {
                File file = new File(localPath);
                if (file.exists()) {
                    // The entry is updated only after the asynchronous delete reports back, in the
                    // map it was started on, which outlives onDestroy. A failure is reported
                    // through broadcastErrorMessage.
                    final AudioCacheMap map = this.cacheMap;
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean result) {
                            if (result) {
                                map.setHasFile(filepath, false);
                                map.setStatus(filepath, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(filepath, localPath);
                            }
                            else {
                                AudioCacheService.this.broadcastErrorMessage(filepath,
                                        AudioCacheService.this.getString(R.string.unable_to_delete_file, localPath));
                            }
                        }
                    });
                    deleteTask.execute(localPath);
                }
                else {
                    // A file already gone from disk is cleared in the map at once, with no DELETED
                    // broadcast.
                    this.cacheMap.setHasFile(filepath, false);
                    this.cacheMap.setStatus(filepath, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The accessors below delegate to the current map and fall back to empty results once
     * onDestroy has set it to null.
     */
    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getCacheDir();
        }
        return "";
    }

    public final CacheItem getItem(String filepath) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(filepath);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String filepath) {
        if (this.cacheMap != null) {
            return this.cacheMap.containsKey(filepath);
        }
        return false;
    }

    public final boolean hasFile(String filename) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasFile(filename);
        }
        return false;
    }

    public final void setHasFile(String filepath, boolean hasFile) {
        if (this.cacheMap != null) {
            this.cacheMap.setHasFile(filepath, hasFile);
        }
    }

    public final void setVolume(String filepath, int volume) {
        if (this.cacheMap != null) {
            this.cacheMap.setVolume(filepath, volume);
        }
    }

    public final void setStatus(String filepath, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(filepath, status);
        }
    }

    public final void setVolumeAndStatus(String filepath, int volume, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setVolumeAndStatus(filepath, volume, status);
        }
    }

    public final String getLocalPath(String filepath) {
        if (this.cacheMap != null) {
            return this.cacheMap.getLocalPath(filepath);
        }
        return "";
    }

    public final String getFileName(String filepath) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileName(filepath);
        }
        return "";
    }

    /**
     * Unregisters the receivers first, so no broadcast reaches the service while it is torn down,
     * and resets the in-flight names with them; the save started next therefore gets no
     * confirmation here. Listeners are detached because the map may stay in the static registry
     * and would otherwise call back into this destroyed service.
     */
    public void onDestroy() {
        if (this.downloadReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }
        if (this.saveReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saveReceiver);
            this.saveReceiver = null;
            this.saveFilename = "";
        }
        if (this.loadReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loadReceiver);
            this.loadReceiver = null;
            this.loadFilename = "";
        }
        if (this.updateReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updateReceiver);
            this.updateReceiver = null;
        }
        this.saveIfChanged();
        if (this.cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind wraps this service in a new ServiceBinder, through which clients reach the
     * CacheServiceApi methods.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static, so the field initializer can call it before onCreate.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Stores a true flag under "notfound_" plus the file name in the private AudioCacheService
     * preferences; apply writes to disk asynchronously. Empty or null names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes; false for empty names or names never marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }
}
