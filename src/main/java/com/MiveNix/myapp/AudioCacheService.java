/*
 * Runs the app's audio download cache as an Android service that keeps one current AudioCacheMap,
 * keyed by a cache filename in currentKey, and hands out its entries to callers. Loading, saving,
 * downloading and cross-file updates are done by the AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater services, which this service starts by intent. Their
 * results come back as local broadcasts to four inner receivers, which update the map, the
 * in-flight bookkeeping fields and the foreground count, then re-broadcast AudioCache.broadcast.*
 * events to the app. Maps are passed between this service and its helpers through the static
 * registry that putCacheMap and getCacheMap use. Every download request takes a foreground slot,
 * and the last slot released saves unsaved changes and leaves the foreground.
 */
package com.MiveNix.myapp;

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
 * Also serves as the CacheStatusListener whose setItem* methods write straight into whichever map
 * is current, so callers never hold a reference to the map itself.
 */
public class AudioCacheService extends Service implements CacheStatusListener
{
    /**
     * Static registry of maps by cache filename, created lazily by putCacheMap. Because it is
     * static, a registered map stays reachable after this service instance is destroyed.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Filename of the cache file that the cache field belongs to. It is empty until the first
     * setCurrentFile, and saveCacheIfChanged saves under it.
     */
    private String currentKey = "";
    /**
     * Filename whose load is held back until the running save ends. The saver receiver starts it
     * on any terminal save result, and startLoader clears it once that name starts loading.
     */
    private String queuedKey = "";
    /**
     * Name of the one save in flight. The saver receiver ignores results for any other name, and
     * startSaver skips a second save of this same name.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Number of outstanding download requests holding the foreground notification. It is raised by
     * startForegroundNotification and lowered, never below zero, as each request ends.
     */
    private int foregroundCount;
    /**
     * Set to the start time of the last successful save rather than its end time, so changes made
     * while that save was running still count as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Time of the last change to the current map. hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs with a download this service is tracking, or null when there are none. isPending treats
     * null as empty.
     */
    private Set<String> pendingUrls;
    /**
     * Optional extra receiver of item status changes. statusListener forwards to it only when it
     * is non-null.
     */
    private CacheStatusListener.CacheStatusCallback listener;

    /**
     * Installed as the delete listener of every map this service adopts. It turns each
     * file-deletion result into a DELETED broadcast, or into an ERROR broadcast whose message
     * carries the file path.
     */
    private AudioCacheMap.DeleteListener cacheEventListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean status) {
            if (status) {
                broadcastDeleted(key, path);
            }
            else {
                String errorMsg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, errorMsg);
            }
        }
    };

    /**
     * The current map. Field initialisation gives it a map from the start, and switchCache and the
     * LOADED merge later swap in the map registered for a filename.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheEventListener);

    /**
     * Installed as statusCallback on every adopted map. Each call counts as a change to be saved,
     * is re-broadcast as STATUS_CHANGE, and is then passed to listener.
     */
    private CacheStatusListener.CacheStatusCallback statusListener = new CacheStatusListener.CacheStatusCallback() {
        @Override
        public void setItemState(String key, CacheItem.Status status) {
            // Stamping the change time here is what makes saveCacheIfChanged and ONLY_IF_CHANGED
            // saves pick up status changes.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.setItemState(key, status);
            }
        }
    };

    /**
     * Handles the loader's results. A load has two modes: a plain load of the current file, or a
     * MERGE_AND_DELETE load started by preloadFile that folds another file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.MiveNix.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.MiveNix.myapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode: the loaded file's entries are absorbed into the current key, and
                    // its file and registry entry are then dropped.
                    if (intent.getBooleanExtra("com.MiveNix.myapp.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Loading the current file in merge mode would delete it, so that case is
                        // skipped and nothing is broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentKey)) {
                            AudioCacheMap otherMap = getCacheMap(filename);
                            if (otherMap != null) {
                                if (otherMap != null) {
                                    otherMap.deleteListener = cacheEventListener;
                                    otherMap.statusCallback = statusListener;
                                    // Entries from the live map are merged into the loaded one,
                                    // and the loaded map then becomes current. The result holds
                                    // both sets of entries, and the same map is not merged into
                                    // itself.
                                    if (otherMap != cache && cache != null) {
                                        otherMap.mergeFrom(cache);
                                    }
                                    cache = otherMap;
                                    // The merged map is registered under the current key, so later
                                    // saves and getCacheMap lookups for that key see the merged
                                    // entries.
                                    putCacheMap(currentKey, cache);
                                }
                                // The other file lives in the app's private files directory. It is
                                // removed asynchronously because its entries now live under the
                                // current key, and the delete result is not used.
                                File otherFile = getFileStreamPath(filename);
                                String otherFilePath = otherFile.getAbsolutePath();
                                if (otherFile.exists()) {
                                    FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean status) {
                                        }
                                    });
                                    t.execute(new String[]{otherFilePath});
                                }
                                // Recording the name as not found stops preloadFile from
                                // requesting a merge of this file again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // Dropping the other name from the registry leaves the merged map
                                // registered only under the current key.
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merge changed the current map, so stamping the change time makes
                            // the next saveCacheIfChanged write it under the current key.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // Plain loads count only when they are for the current key. A load that
                    // finishes after setCurrentFile has moved to another file is dropped.
                    if (filename.equals(currentKey)) {
                        // save=true merges the live map into the loaded one, so items added while
                        // the load was running are kept.
                        switchCache(filename, true);
                        if (filename.equals(queuedKey)) {
                            queuedKey = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the in-flight name lets startLoader start a new load of the
                        // same file later.
                        loadingFilename = "";
                    }
                    return;
                }
                return;
            }
            if ("com.MiveNix.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.MiveNix.myapp.extra.FILENAME");
                // Only the load in flight is reported, and clearing its name lets it be requested
                // again.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                    return;
                }
                return;
            }
            if ("com.MiveNix.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.MiveNix.myapp.extra.FILENAME");
                // A missing file in merge mode is recorded so it is never requested again. No
                // error is broadcast, because the current cache is not affected.
                if (intent.getBooleanExtra("com.MiveNix.myapp.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                    return;
                } else {
                    return;
                }
            }
            if (!"com.MiveNix.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) return;
            filename = intent.getStringExtra("com.MiveNix.myapp.extra.FILENAME");
            // Errors from merge loads are dropped without a broadcast. Only a failure of the load
            // in flight is reported and then cleared.
            if (!intent.getBooleanExtra("com.MiveNix.myapp.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                broadcastError();
                loadingFilename = "";
            }
        }
    }

    /**
     * Handles the saver's results. Each of SAVED, CANCELLED and ERROR clears savingFilename and
     * starts any queued load, so a queued load waits until the save has ended either way.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.MiveNix.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.MiveNix.myapp.extra.FILENAME");
                // Results for a name other than savingFilename are ignored. Starting a save of
                // another name replaces savingFilename, so results of the earlier save then stop
                // counting.
                if (filename == null || !filename.equals(savingFilename)) return;
                // Example: a save starts at 100 ms, an item changes at 150 ms and SAVED arrives at
                // 200 ms. lastSaveTime becomes 100, so 150 > 100 still counts as unsaved and the
                // next check saves again.
                lastSaveTime = saveStartTime;
                broadcastSaved(filename);
                savingFilename = "";
                // A load queued behind this save can start now that the file is no longer being
                // written.
                if (queuedKey != null && queuedKey.length() > 0) {
                    startLoader(queuedKey);
                    queuedKey = "";
                }
            } else if ("com.MiveNix.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.MiveNix.myapp.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;
                broadcastCancelled(filename);
                savingFilename = "";
                if (queuedKey != null && queuedKey.length() > 0) {
                    startLoader(queuedKey);
                    queuedKey = "";
                }
            } else {
                if (!"com.MiveNix.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) return;
                filename = intent.getStringExtra("com.MiveNix.myapp.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;
                broadcastError();
                savingFilename = "";
                if (queuedKey != null && queuedKey.length() > 0) {
                    startLoader(queuedKey);
                    queuedKey = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MiveNix.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.MiveNix.myapp.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.MiveNix.myapp.extra.PATH");
                    // Sends the caller's autoplay intent now that the file is recorded. A
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.MiveNix.myapp.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.MiveNix.myapp.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only URLs this service is tracking hold a foreground slot, so only they are
                    // removed from the pending set and release a slot.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        // Releasing the last slot saves the current map if it changed and removes
                        // the foreground notification. Clamping to zero keeps a stray extra
                        // release from driving the count negative.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                            return;
                        }
                        return;
                    }
                    // Untracked URLs are still reported as downloaded, but no slot is released for
                    // them.
                    broadcastDownloaded(url, path);
                    return;
                }
                return;
            }
            if ("com.MiveNix.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.MiveNix.myapp.extra.KEY");
                // Cancelled and failed updates release the slot of a tracked URL without
                // broadcasting anything.
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                        return;
                    }
                    return;
                }
                return;
            }
            if (!"com.MiveNix.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) return;
            String url = intent.getStringExtra("com.MiveNix.myapp.extra.KEY");
            if (url == null || url.length() <= 0 || !isPending(url)) return;
            if (pendingUrls != null) {
                pendingUrls.remove(url);
                if (pendingUrls.isEmpty()) {
                    pendingUrls = null;
                }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveCacheIfChanged();
                stopForeground(true);
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each event is applied to the current map when the
     * download was started for the current file or when that map already has an entry for the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // downloadFile tags each request with the current key at the time of the request. A
            // match here means the download belongs to the cache file that is still current.
            String filename = intent.getStringExtra("com.MiveNix.myapp.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (filename != null && filename.equals(currentKey));
            if ("com.MiveNix.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.MiveNix.myapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Downloads for other files still update this map when it has an item for the
                    // URL, which keeps status in step when the same URL is in several files.
                    if (isCurrentFile || cache.hasItem(url)) {
                        String path = intent.getStringExtra("com.MiveNix.myapp.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                        // Downloads that did not start in downloadFile are tracked from here on.
                        // The set ignores duplicates, and no foreground slot is taken for them.
                        addPending(url);
                        broadcastDownloading(url, path);
                    }
                }
            }
            if ("com.MiveNix.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.MiveNix.myapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cache.hasItem(url)) {
                        String path = intent.getStringExtra("com.MiveNix.myapp.extra.TO_PATH");
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.MiveNix.myapp.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.MiveNix.myapp.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Pending membership must be read before the URL is removed from the set
                        // below, otherwise a tracked download from another file would never
                        // release its slot.
                        boolean fromDownload = isCurrentFile || AudioCacheService.this.isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (fromDownload) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is passed to AudioCacheUpdater.
                    // This happens even when the current map has no entry for the URL, so that
                    // file still records the finished download.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra("com.MiveNix.myapp.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            Intent callIntent = new Intent("com.MiveNix.myapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied so that the updater's SAVED broadcast can still trigger
                                // autoplay.
                                callIntent.putExtras(intent.getExtras());
                            }
                            callIntent.putExtra("com.MiveNix.myapp.extra.AUDIO_CACHE_FILENAME", filename);
                            callIntent.putExtra("com.MiveNix.myapp.extra.KEY", url);
                            callIntent.putExtra("com.MiveNix.myapp.extra.PATH", path);
                            // On Android O and later this starts the updater as a foreground
                            // service, which must then call startForeground within a short time.
                            ContextCompat.startForegroundService(AudioCacheService.this, callIntent);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.MiveNix.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.MiveNix.myapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cache.hasItem(url)) {
                        long progress = intent.getLongExtra("com.MiveNix.myapp.extra.PROGRESS_BYTES", 0L);
                        long max = intent.getLongExtra("com.MiveNix.myapp.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.MiveNix.myapp.extra.TO_PATH");
                        // Only the last path segment is shown. For "/data/cache/a.mp3",
                        // lastIndexOf('/') is 11, so the text becomes "a.mp3". A backslash is
                        // looked for only when there is no slash, and a null path gives empty
                        // text.
                        String fileName = "";
                        if (path != null) {
                            fileName = path;
                            int index = fileName.lastIndexOf('/');
                            if (index < 0) {
                                index = fileName.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = fileName.substring(index + 1);
                            }
                        }
                        // The shared builder is reused, so each progress event overwrites the text
                        // and progress from the previous one. With TOTAL_BYTES missing, max is 0.
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id updates that notification
                        // in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                    return;
                }
                return;
            }
            if ("com.MiveNix.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.MiveNix.myapp.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cache.hasItem(url)) {
                        cache.setStatus(url, CacheItem.Status.CANCELLED);
                        // The slot is released only for downloads of the current file or tracked
                        // URLs, the same rule DOWNLOADED uses.
                        if (isCurrentFile || AudioCacheService.this.isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    return;
                }
                return;
            }
            if (!"com.MiveNix.myapp.FileDownloader.broadcast.ERROR".equals(action)) return;
            String url = intent.getStringExtra("com.MiveNix.myapp.extra.FROM_URI");
            if (url == null || url.length() <= 0) return;
            if (isCurrentFile || cache.hasItem(url)) {
                cache.setStatus(url, CacheItem.Status.ERROR);
                String error = intent.getStringExtra("com.MiveNix.myapp.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    // With a message, the ERROR broadcast names the URL in FILE. Without one,
                    // broadcastError sends a generic error with an empty FILE.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.MiveNix.myapp.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.MiveNix.myapp.extra.ERROR_MESSAGE", error);
                    broadcastIntent.putExtra("com.MiveNix.myapp.extra.FILE", url);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastError();
                }
                // A failed download ends its request just as a finished one does, so the slot is
                // released on the same terms.
                if (isCurrentFile || AudioCacheService.this.isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each call takes one slot. startForeground is repeated with the same id, which replaces the
     * notification, so only the count tracks how many requests are active.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Gives back the slot of a request that started no download, as the receivers do for a
     * download that has ended.
     */
    private void releaseForegroundNotification()
    {
        // Example: with two slots held, the first release leaves one and nothing else happens. The
        // second release reaches zero, saves any changes and stops the foreground.
        if (--this.foregroundCount <= 0)
        {
            this.foregroundCount = 0;
            this.saveCacheIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Registers a map under key, or removes key when map is null. ConcurrentHashMap rejects null
     * values, so a null map must mean removal. Null or empty keys are ignored.
     */
    public static void putCacheMap(String key, AudioCacheMap map)
    {
        if (key != null && key.length() > 0)
        {
            if (AudioCacheService.cacheMaps == null)
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();

            if (AudioCacheService.cacheMaps != null)
            {
                if (map != null)
                    AudioCacheService.cacheMaps.put(key, map);
                else
                    AudioCacheService.cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map is registered, or when key has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String key)
    {
        return key != null && key.length() > 0 && AudioCacheService.cacheMaps != null ? AudioCacheService.cacheMaps.get(key) : null;
    }

    /**
     * Persists a not-found flag for key in the private "AudioCacheService" preferences.
     * preloadFile reads the same "notfound_" + key entry.
     */
    private static void markNotFound(Context context, String key)
    {
        if (key != null && key.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putBoolean("notfound_" + key, true);
                    // apply() writes in the background, but later reads through the same
                    // preferences object see the value at once.
                    e.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for filename after registering map under it in the static registry.
     * Saves are skipped for a null or empty name, a null map, or a name already being saved.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename))
        {
            Intent i = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, map);
            i.putExtra("com.MiveNix.myapp.extra.FILENAME", filename);
            savingFilename = filename;
            // The start time is kept so that SAVED can move lastSaveTime to it, and changes made
            // while saving stay unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Makes key current. A registered map for key is adopted, and with save=true the live map is
     * merged into it. With no registered map, the code below runs and a load is started.
     */
    private void switchCache(String key, boolean save)
    {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(key);
        if (cacheMap == null)
        {
            // With no map known for key, the live one (with save) or an empty one is registered
            // first and a load is started. When LOADED arrives for this key, switchCache runs again
            // and adopts whatever map is then registered, merging the live one into it if they
            // differ.
            if (!save)
                this.cache = new AudioCacheMap(defaultCacheSize(), this.cacheEventListener);
            this.cache.statusCallback = this.statusListener;
            putCacheMap(key, this.cache);
            this.startLoader(key);
        }
        else
        {
            // The adopted map may come from a loader or from another service instance, so this
            // service's callbacks are attached before it becomes current.
            cacheMap.deleteListener = this.cacheEventListener;
            cacheMap.statusCallback = this.statusListener;
            if (save && this.cache != null && cacheMap != this.cache)
                cacheMap.mergeFrom(this.cache);

            this.cache = cacheMap;
        }

        // currentKey is set last. The LOADED handler only accepts a plain load when its filename
        // equals currentKey, which is by then the key switched to here.
        this.currentKey = key;
    }

    /**
     * Saves the current map under currentKey only when something changed since the last save
     * start. With an empty currentKey, startSaver does nothing.
     */
    private void saveCacheIfChanged()
    {
        if (this.hasUnsavedChanges())
        {
            this.startSaver(this.currentKey, this.cache);
        }
    }

    /**
     * Saves the current map under filename, whether or not it changed.
     */
    private void saveCache(String filename)
    {
        this.startSaver(filename, this.cache);
    }

    /**
     * Each broadcast helper sends a local, in-process broadcast with CATEGORY_DEFAULT, which is
     * the category the receivers' filters add.
     */
    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MiveNix.myapp.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MiveNix.myapp.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent instead of DOWNLOADED when a request finds the file already cached on disk, so no
     * download runs.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MiveNix.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * STATUS carries the enum constant's name, which receivers can turn back into CacheItem.Status
     * with valueOf.
     */
    private void broadcastStatusChange(String filename, CacheItem.Status status)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MiveNix.myapp.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra, used where no file or message is known.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MiveNix.myapp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.FILE", "");
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String filename, String message)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MiveNix.myapp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MiveNix.myapp.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MiveNix.myapp.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MiveNix.myapp.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MiveNix.myapp.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Example: lastChangeTime 150 and lastSaveTime 100 gives true. Both 0 on a fresh service gives
     * false.
     */
    private boolean hasUnsavedChanges()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused for both the foreground notification and progress updates. It uses the
     * "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        if (this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Creates the set on first use, because every removal path resets it to null when it becomes
     * empty.
     */
    private void addPending(String fromUri)
    {
        if (this.pendingUrls == null)
            this.pendingUrls = new ArraySet<>();

        this.pendingUrls.add(fromUri);
    }

    /**
     * Starts AudioCacheLoader for filename. A null or empty name, or the name already loading, is
     * skipped, so repeated requests do not start parallel loads of one file.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename))
        {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.MiveNix.myapp.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(i);
            // Starting the queued name here keeps the saver receiver from starting it a second
            // time.
            if (filename.equals(this.queuedKey))
                this.queuedKey = "";
        }
    }

    /**
     * These CacheStatusListener methods write straight into the current map and do nothing when no
     * map is set, as after onDestroy.
     */
    public final void setItemProgress(String fromUri, int progress)
    {
        if (this.cache != null)
            this.cache.setProgress(fromUri, progress);

    }

    public final void setItemProgressAndState(String fromUri, int progress, CacheItem.Status status)
    {
        if (this.cache != null)
            this.cache.setProgressAndStatus(fromUri, progress, status);

    }

    public final void setItemState(String fromUri, CacheItem.Status status)
    {
        if (this.cache != null)
            this.cache.setStatus(fromUri, status);

    }

    public final void setItemFlag(String fromUri, boolean isSet)
    {
        if (this.cache != null)
            this.cache.setDownloaded(fromUri, isSet);

    }

    /**
     * Returns true when a download is already tracked, the file is already cached, or a download
     * was started, and false otherwise. Every path that does not start a download gives its
     * foreground slot back before returning.
     */
    public final boolean downloadFile(final String fromUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URL already being tracked takes no second slot and starts no second download.
        if (this.isPending(fromUri))
        {
            return true;
        }
        else
        {
            NotificationCompat.Builder nb = this.getDownloadNotificationBuilder();
            Notification n = nb.setContentText("").build();
            // The slot is taken before any check so the service is in the foreground for the whole
            // request. The cached-file and no-network exits below release it again.
            this.startForegroundNotification(n);
            if (this.cache != null && fromUri != null && fromUri.length() > 0)
            {
                // forceDownload skips this check. A cached entry whose file is missing on disk
                // falls through and is downloaded again.
                if (!forceDownload && this.cache.isCached(fromUri))
                {
                    String path = this.cache.getPath(fromUri);
                    if ((new File(path)).exists())
                    {
                        this.cache.setStatus(fromUri, CacheItem.Status.READY);
                        this.broadcastAlreadyInCache(fromUri, path);
                        this.releaseForegroundNotification();
                        return true;
                    }
                }

                // Without a network, nothing is queued and the request ends with false after its
                // slot is released.
                if (NetworkUtils.isAvailable())
                {
                    this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    File cacheDir = new File(this.cache.getDirectory());
                    cacheDir.mkdirs();
                    // A file name is created and stored on the entry, so getPath then returns the
                    // target path passed to the downloader.
                    String filename = this.cache.createFileName(fromUri);
                    this.cache.setFileName(fromUri, filename);
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.MiveNix.myapp.extra.FROM_URI", fromUri);
                    i.putExtra("com.MiveNix.myapp.extra.TO_PATH", this.cache.getPath(fromUri));
                    i.putExtra("com.MiveNix.myapp.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.MiveNix.myapp.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current key. The downloader receiver uses this
                    // tag to tell downloads for the current file from those it forwards to
                    // AudioCacheUpdater.
                    i.putExtra("com.MiveNix.myapp.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                    i.putExtra("com.MiveNix.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        i.putExtra("com.MiveNix.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);

                    // The downloader is told not to overwrite existing files and to refuse
                    // text/html responses.
                    i.putExtra("com.MiveNix.myapp.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    i.putStringArrayListExtra("com.MiveNix.myapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(i);
                    // Tracking the URL makes later calls return early, and it keeps the slot held
                    // until a DOWNLOADED, CANCELLED or ERROR broadcast releases it.
                    this.addPending(fromUri);
                    return true;
                }
            }
            // Reached for a null map, a null or empty URL, or no network.
            this.releaseForegroundNotification();
            return false;
        }
    }

    /**
     * Moves the service to another cache file. filename must not be null, because its length is
     * read first. An empty name or the current key changes nothing.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (this.cache != null)
            {
                if (filename.equals(this.currentKey))
                    return;

                // On the first switch the live map is carried over to the new key (save=true), so
                // items added before any file was chosen are kept.
                if (this.currentKey == null || this.currentKey.length() <= 0)
                {
                    this.switchCache(filename, true);
                    return;
                }

                // The outgoing map stays registered under its key and is saved, so switching back
                // later finds it without a load.
                AudioCacheService.putCacheMap(this.currentKey, this.cache);
                this.saveCache(this.currentKey);
            }

            // save=false: the new file gets its registered map, or an empty map while its load
            // runs. The outgoing entries are not merged into it.
            this.switchCache(filename, false);
        }
    }

    public final String getCachePath()
    {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    public final boolean isInCache(final String fromUri)
    {
        return this.cache != null ? this.cache.isCached(fromUri) : false;
    }

    final boolean isPending(String fromUri)
    {
        return this.pendingUrls != null && fromUri != null ? this.pendingUrls.contains(fromUri) : false;
    }

    /**
     * Asks the loader to merge filename into the current file and then delete it. Names recorded
     * as not found and the current key are skipped. filename must not be null.
     */
    public final void preloadFile(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;
            int length = filename.length();
            if (length > 0)
            {
                SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);

                if (!notFound && !filename.equals(this.currentKey))
                {
                    Intent i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("com.MiveNix.myapp.extra.FILENAME", filename);
                    // MERGE_AND_DELETE sends the loader's result through the merge branch of the
                    // loader receiver instead of a plain load.
                    i.putExtra("com.MiveNix.myapp.extra.MERGE_AND_DELETE", true);
                    this.startService(i);
                }
            }

        }
    }

    /**
     * Plain download: the cache is used when possible, with no autoplay.
     */
    public final boolean download(String fromUri)
    {
        return this.downloadFile(fromUri, false, false, null);
    }

    /**
     * Only queued or downloading items are cancelled. The downloader's CANCELLED broadcast then
     * sets the status and releases the foreground slot.
     */
    public final void cancelDownload(final String fromUri)
    {
        if (this.cache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.Status status = this.cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent i = new Intent("com.MiveNix.myapp.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                i.putExtra("com.MiveNix.myapp.extra.FROM_URI", fromUri);
                i.putExtra("com.MiveNix.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.MiveNix.myapp.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                this.startService(i);
            }

        }
    }

    /**
     * Deletes a cached item's file and resets the entry to not downloaded with status READY.
     * Returns false when no network is available or the item is not cached. A cached item returns
     * true before the asynchronous delete has finished.
     */
    public final boolean deleteFile(final String fromUri)
    {
        if (this.cache != null && fromUri != null && fromUri.length() > 0)
        {
            if (!NetworkUtils.isAvailable())
                return false;

            if (this.cache.isCached(fromUri))
            {
                final String path = this.cache.getPath(fromUri);
                if (path != null && path.length() > 0)
                {
                    if ((new File(path)).exists())
                    {
                        // The callback reads the cache field when it runs, so it updates whichever
                        // map is current at that time.
                        FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onResult(boolean status) {
                                if (status)
                                {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                }
                                else
                                {
                                    String errorMsg = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(fromUri, errorMsg);
                                }
                            }
                        });
                        t.execute(new String[]{path});
                    }
                    else
                    {
                        // With the file already gone, the entry is reset at once and no DELETED
                        // broadcast is sent.
                        this.cache.setDownloaded(fromUri, false);
                        this.cache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * With no current map, callers get CacheItem.empty() instead of null. The other getters below
     * fall back to false or "".
     */
    public final CacheItem getCacheItem(String fromUri)
    {
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasEntry(String fromUri)
    {
        return this.cache != null ? this.cache.hasItem(fromUri) : false;
    }

    public final String getFilePath(String fromUri)
    {
        return this.cache != null ? this.cache.getPath(fromUri) : "";
    }

    public final String getFileName(String fromUri)
    {
        return this.cache != null ? this.cache.getFileName(fromUri) : "";
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Results from the helper services arrive through this local manager, so only broadcasts
        // from within this process reach the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id must match the one given to the notification builder. Low importance,
            // no lights, vibration or badge, and a hidden lock-screen entry keep progress updates
            // quiet.
            NotificationChannel c = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            c.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            c.setShowBadge(false);
            c.enableLights(false);
            c.enableVibration(false);
            this.notificationManager.createNotificationChannel(c);
        }

        // Replaces a missing map or the EMPTY placeholder, so every public method sees a real map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
            this.cache = new AudioCacheMap(defaultCacheSize(), this.cacheEventListener);

        this.cache.statusCallback = this.statusListener;
        // Each receiver is registered only once. Its filter lists exactly the actions its
        // onReceive handles, and CATEGORY_DEFAULT is added because the senders attach that
        // category.
        if (this.downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MiveNix.myapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.MiveNix.myapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.MiveNix.myapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.MiveNix.myapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.MiveNix.myapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null)
        {
            IntentFilter saverfilter = new IntentFilter("com.MiveNix.myapp.AudioCacheSaver.broadcast.SAVED");
            saverfilter.addAction("com.MiveNix.myapp.AudioCacheSaver.broadcast.CANCELLED");
            saverfilter.addAction("com.MiveNix.myapp.AudioCacheSaver.broadcast.ERROR");
            saverfilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverfilter);
                // Starting with an empty in-flight name lets the first save or load of any file go
                // ahead.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null)
        {
            IntentFilter loaderfilter = new IntentFilter("com.MiveNix.myapp.AudioCacheLoader.broadcast.LOADED");
            loaderfilter.addAction("com.MiveNix.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderfilter.addAction("com.MiveNix.myapp.AudioCacheLoader.broadcast.CANCELLED");
            loaderfilter.addAction("com.MiveNix.myapp.AudioCacheLoader.broadcast.ERROR");
            loaderfilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderfilter);
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null)
        {
            IntentFilter updaterfilter = new IntentFilter("com.MiveNix.myapp.AudioCacheUpdater.broadcast.SAVED");
            updaterfilter.addAction("com.MiveNix.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterfilter.addAction("com.MiveNix.myapp.AudioCacheUpdater.broadcast.ERROR");
            updaterfilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterfilter);
        }

    }

    /**
     * Unregisters every receiver first, so no helper result changes state during teardown. It then
     * clears the in-flight names, saves unsaved changes and detaches the current map.
     */
    @Override
    public void onDestroy()
    {
        if (this.downloaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The saver is handed the map through the static registry, which keeps the map reachable
        // after this instance sets its field to null.
        this.saveCacheIfChanged();
        if (this.cache != null)
        {
            // The map can outlive this service in the registry, so its callbacks are cleared to
            // stop it from calling back into a destroyed service.
            this.cache.statusCallback = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Handles the cache action carried by the intent passed to startService().
     *
     * @param intent  Intent object used to start service
     * @param flags Optional flags
     * @param startId Unique id to identify the service
     * @return Returns the mode of service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches by action. START and SET_ITEM only bring the service up, and an unknown
        // action does nothing.
        String action = intent.getAction();
        if (action.equals("com.MiveNix.myapp.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.MiveNix.myapp.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.MiveNix.myapp.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current key. The same rule applies to
            // LOAD_CACHE below.
            if ((filename == null || filename.length() == 0) && this.currentKey != null && this.currentKey.length() > 0)
                filename = this.currentKey;

            // ONLY_IF_CHANGED makes the save depend on hasUnsavedChanges. Without it, the save
            // always runs.
            if (!intent.getBooleanExtra("com.MiveNix.myapp.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges())
                this.saveCache(filename);
        }
        else if (action.equals("com.MiveNix.myapp.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.MiveNix.myapp.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentKey != null && this.currentKey.length() > 0)
                filename = this.currentKey;

            this.startLoader(filename);
        }
        else if (action.equals("com.MiveNix.myapp.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.MiveNix.myapp.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.MiveNix.myapp.extra.FROM_URI");
            boolean forceDownload = intent.getBooleanExtra("com.MiveNix.myapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.MiveNix.myapp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiveNix.myapp.extra.AUTOPLAY_INTENT");
            this.downloadFile(fromUri, forceDownload, autoplay, autoplayIntent);
        }
        else if (action.equals("com.MiveNix.myapp.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.MiveNix.myapp.extra.FROM_URI");
            this.deleteFile(fromUri);
        }

        // The system does not recreate the service after killing it unless new start requests are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }
}
