package com.pritafen.musicforstudy;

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

public class AudioCacheService extends Service implements CacheSession {

    /**
     * The cache file currently being loaded. Set to an empty string when
     * the load has finished so that other load requests can be processed.
     */
    private String loadingFileName;

    /**
     * If the cache is being saved, this variable will be set to the file name.
     * When the save operation is complete, the variable will be set to an
     * empty string and others will be allowed to save.
     */
    private String savingFileName;

    /**
     * A cache file to load once the running save operation has finished.
     */
    private String pendingLoadFileName = "";

    /**
     * The file name of the cache file currently being used.
     */
    private String currentFileName = "";

    /**
     * Relays the result of a file deletion in the cache map to consumers.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDelete(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /** The cache of the current file. */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Cache maps by file name, shared by all service instances.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /** Returns the capacity of new cache maps. */
    static int getDefaultCacheSize() {
        // The capacity of every new AudioCacheMap created here.
        return 1024;
    }

    /**
     * Register a cache map under a file name, or remove the entry if the map is null.
     * @param fileName The file name to use as the index key.
     */
    public static void registerCache(String fileName, AudioCacheMap data) {
        // ConcurrentHashMap accepts no null keys or values. Empty names are ignored, and a null
        // map removes the entry.
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (data != null) {
                    cacheRegistry.put(fileName, data);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Find a map from the cache registry.
     *
     * @param  fileName The file name of the track to find a map for.
     *
     * @return The map or null if not found.
     */
    public static AudioCacheMap findCache(String fileName) {
        // Returns null for a null or empty name, and before anything has been registered.
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        }
        return null;
    }

    /**
     * Mark the cache file as not found so that it is not requested for merging again.
     */
    private static void markNotFound(Context c, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Example: the name "a.cache" is stored under "notfound_a.cache" in the
                    // private "AudioCacheService" preferences. Nothing ever clears it.
                    String propertyName = "notfound_" + fileName;
                    editor.putBoolean(propertyName, true);
                    // apply() writes asynchronously.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Check if property for file has been marked as "not found".
     */
    private static boolean isMarkedNotFound(Context c, String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String propertyName = "notfound_" + fileName;
                result = prefs.getBoolean(propertyName, false);
            }
        }
        return result;
    }

    /**
     * Set a boolean flag for an item in the current cache.
     */
    public final void setItemFlag(final String key, final boolean value) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, value);
        }
    }

    /**
     * Set a numeric value for an item in the current cache.
     */
    public final void setItemInt(final String key, final int value) {
        if (currentCache != null) {
            currentCache.setValue(key, value);
        }
    }

    /** Set the value and state for an item in the cache. */
    public final void updateItem(String key, int value, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.update(key, value, status);
        }
    }

    /** Set the state of the item. */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Returns the path of the cache directory.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /** Return an item from the cache. */
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /** Returns true if the cache contains an item under the key. */
    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    /**
     * Returns true if the item is downloaded.
     */
    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isDownloaded(key);
        }
        return false;
    }

    /**
     * Returns the target path of the item, or an empty string
     * if there is no cache.
     */
    public final String getTargetPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    /**
     * Returns the uri of the item, or an empty string
     * if there is no cache.
     */
    public final String getItemUri(String key) {
        if (currentCache != null) {
            return currentCache.getUri(key);
        }
        return "";
    }

    /** Notification builder for download notification. */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Returns a notification builder with common properties specified
     * so that it can be used when creating a notification. One must set
     * the contentText.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is built once and reused, so text and progress from the previous use remain
        // until overwritten. Callers must always set the content text. The channel id matches the
        // one created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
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
     * Download a file to the cache. The download is handed to FileDownloader
     * and its result arrives via broadcasts. The caller can supply an intent
     * that is sent when the file is ready to be played.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        /*
         * If already downloading, nothing more to do.
         */
        if (isPendingDownload(fromUri)) {
            return true;
        }

        /* Start downloading a file. */
        boolean result = false;
        if (fromUri != null && fromUri.length() > 0 && currentCache != null) {
            /* If already in cache, inform consumer (and play it if asked) and return. */
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                String toPath = currentCache.getPath(fromUri);
                File f = new File(toPath);
                // The downloaded flag alone is not trusted. If the file is gone, the item falls
                // through and is downloaded again.
                if (f.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    result = true;
                    // A cached file plays at once, as a finished download would.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
            }
            if (!result) {
                // The setting only gates new downloads. Files that are already cached are still
                // reported above.
                result = CacheSettings.isEnabled();
                if (result) {
                    // Marked QUEUED before the downloader starts. The DOWNLOADING broadcast moves
                    // it on from there.
                    currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                    /* Reference the path in the cache map, it is also the toPath
                     * for the file and though it is not downloaded yet, this way
                     * we only create the name once. Create the cache directory
                     * too. */
                    File f = new File(currentCache.getDirectory());
                    // The directory must exist before the downloader writes to the path created
                    // below.
                    f.mkdirs();
                    String filePath = currentCache.createPath(fromUri);
                    // The path is stored before downloading, so the name is created once and also
                    // travels to the downloader as TO_PATH.
                    currentCache.setPath(fromUri, filePath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", fromUri);
                    intent.putExtra("com.pritafen.musicforstudy.extra.TO_PATH", currentCache.getPath(fromUri));
                    intent.putExtra("com.pritafen.musicforstudy.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.pritafen.musicforstudy.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.pritafen.musicforstudy.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    /* Note: we handle the "already in cache" case
                     * above so don't overwrite */
                    intent.putExtra("com.pritafen.musicforstudy.extra.OVERWRITE", false);

                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    // Reject HTML responses.
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.pritafen.musicforstudy.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                    /* Run in the foreground while downloading. */
                    String message = "";
                    Notification notification = getNotificationBuilder().setContentText(message).build();
                    showForegroundNotification(notification);

                    startService(intent);
                    // Added after the request is sent. isPendingDownload then short-circuits
                    // repeat calls until a DOWNLOADED, CANCELLED or ERROR broadcast removes the
                    // uri.
                    addPendingDownload(fromUri);
                }
            }
        }
        // True when the file was already cached or a download was requested. False for a null or
        // empty uri, a missing map, or a disabled cache.
        return result;
    }

    /**
     * Download without overwriting and without autoplay.
     */
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Delete the downloaded file of an item. The deletion runs in the
     * background and its result is broadcast. Returns true if the item
     * was downloaded.
     */
    public final boolean deleteItem(final String key) {
        // Returns true whenever the item is flagged as downloaded. If the stored path is empty,
        // nothing changes. If the file is missing, the flags are reset at once. Otherwise the
        // reset and the broadcast happen later in the callback.
        boolean result = false;
        if (currentCache != null && key != null && key.length() > 0) {
            if (CacheSettings.isEnabled()) {
                if (currentCache.isDownloaded(key)) {
                    final String path = currentCache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            final FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            if (success) {
                                                AudioCacheService.this.currentCache.setDownloaded(key, false);
                                                AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.READY);
                                                AudioCacheService.this.broadcastDeleted(key, path);
                                            } else {
                                                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    }
                            );
                            task.execute(path);
                        } else {
                            currentCache.setDownloaded(key, false);
                            currentCache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Cancel a queued or running download.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(fromUri);
            // Only queued or running downloads are cancelled. The status changes when the
            // downloader's CANCELLED broadcast arrives, not here.
            if (status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.pritafen.musicforstudy.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", fromUri);
                intent.putExtra("com.pritafen.musicforstudy.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.pritafen.musicforstudy.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /** Inform consumers that item has been downloaded. */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.pritafen.musicforstudy.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", fromUri);
        i.putExtra("com.pritafen.musicforstudy.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /** Inform consumers that item is already in cache. */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.pritafen.musicforstudy.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", fromUri);
        i.putExtra("com.pritafen.musicforstudy.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /** Inform consumers that item has been deleted. */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.pritafen.musicforstudy.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", fromUri);
        i.putExtra("com.pritafen.musicforstudy.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Extracts the file name from a path: the part after the last
     * slash or backslash.
     */
    private static String getFileName(final String path) {
        String fileName = path;

        if (path == null) {
            return "";
        }
        // Backslash is looked at only when there is no forward slash. Examples: "/a/b/song.mp3"
        // gives "song.mp3", "dir\\x.mp3" gives "x.mp3", "song.mp3" stays as it is, and a trailing
        // slash gives "".
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            fileName = path.substring(index + 1);
        }
        return fileName;
    }

    /** Inform consumers that loading or saving a cache file has been cancelled. */
    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.pritafen.musicforstudy.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.pritafen.musicforstudy.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    /** Inform consumers of an error without a message. */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.pritafen.musicforstudy.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.pritafen.musicforstudy.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /** Inform consumers of an error concerning a file. */
    final void broadcastErrorMessage(String file, String message) {
        Intent i = new Intent();
        i.setAction("com.pritafen.musicforstudy.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.pritafen.musicforstudy.extra.ERROR_MESSAGE", message);
        i.putExtra("com.pritafen.musicforstudy.extra.FILE", file);
        localBroadcastManager.sendBroadcast(i);
    }

    /** A local broadcast manager for broadcasting messages.
     * All the broadcast receivers must belong to this process.
     * Created in onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /** Listener that is told of item status changes. */
    private CacheSession.StatusListener statusListener;

    /** Listener for item status changes in the cache map. */
    private CacheSession.StatusListener cacheListener = new CacheSession.StatusListener() {

        /** The item has changed. Broadcast the new status. */
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            // Updated before broadcasting so that hasUnsavedChanges, and with it saveIfModified,
            // sees the change.
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.pritafen.musicforstudy.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Sent as the enum constant name, for example "DOWNLOADED".
            i.putExtra("com.pritafen.musicforstudy.extra.STATUS", status.name());
            i.putExtra("com.pritafen.musicforstudy.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(i);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Receives FileDownloader broadcasts and updates the cache accordingly.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.pritafen.musicforstudy.extra.AUDIO_CACHE_FILENAME");
            // True only when the broadcast names the current cache file. A null or different name
            // still lets the branches below act if the current map already holds the uri.
            boolean isCurrentFile = (cacheFileName != null && cacheFileName.equals(currentFileName));
            if ("com.pritafen.musicforstudy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pritafen.musicforstudy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.pritafen.musicforstudy.extra.TO_PATH");

                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Downloads started outside download() are tracked here as well. Because
                        // pendingDownloads is a set, adding a uri again changes nothing.
                        addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.pritafen.musicforstudy.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.pritafen.musicforstudy.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.pritafen.musicforstudy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pritafen.musicforstudy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.pritafen.musicforstudy.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.pritafen.musicforstudy.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // When isCurrentFile is true, finishDownload runs even if the uri was
                        // not in pendingDownloads.
                        boolean wasWaitingCacheDownload = (isCurrentFile || isPendingDownload(fromUri));
                        if (wasWaitingCacheDownload) {
                            removePendingDownload(fromUri);
                            broadcastDownloaded(fromUri, toPath);
                            finishDownload();
                        } else {
                            broadcastDownloaded(fromUri, toPath);
                        }
                    }

                    // A download that belongs to another cache file is recorded in that file
                    // through the updater. AudioCacheUpdaterReceiver then handles its SAVED
                    // broadcast, including autoplay and the pending-download cleanup.
                    if (!isCurrentFile) {
                        // Let the updater record the download in the cache file it belongs to.
                        String toPath = intent.getStringExtra("com.pritafen.musicforstudy.extra.TO_PATH");
                        startUpdater(cacheFileName, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.pritafen.musicforstudy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.pritafen.musicforstudy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        long receivedBytes = intent.getLongExtra("com.pritafen.musicforstudy.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.pritafen.musicforstudy.extra.TOTAL_BYTES", 0L);

                        String toPath = intent.getStringExtra("com.pritafen.musicforstudy.extra.TO_PATH");
                        String message = (toPath != null ? AudioCacheService.getFileName(toPath) : "");
                        // Both casts narrow long to int. A total of 0, the default when the extra
                        // is missing, gives setProgress(0, 0, false), which shows no bar.
                        Notification notification = getNotificationBuilder().setContentText(message).setProgress((int) totalBytes, (int) receivedBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.pritafen.musicforstudy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pritafen.musicforstudy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean wasWaitingCacheDownload = (isCurrentFile || isPendingDownload(fromUri));
                        if (wasWaitingCacheDownload) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
            if ("com.pritafen.musicforstudy.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pritafen.musicforstudy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String msg = intent.getStringExtra("com.pritafen.musicforstudy.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            broadcastErrorMessage(fromUri, msg);
                        } else {
                            broadcastError();
                        }
                        boolean wasWaitingCacheDownload = (isCurrentFile || isPendingDownload(fromUri));
                        if (wasWaitingCacheDownload) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }


    /**
     * Receives AudioCacheUpdater broadcasts about downloads recorded
     * in other cache files.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.musicforstudy.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pritafen.musicforstudy.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.pritafen.musicforstudy.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.pritafen.musicforstudy.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean wasWaitingCacheDownload = isPendingDownload(key);
                    if (wasWaitingCacheDownload) {
                        removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
                // Each action is handled on its own; return stops the checks below.
                return;
            }
            if ("com.pritafen.musicforstudy.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pritafen.musicforstudy.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasWaitingCacheDownload = isPendingDownload(key);
                    if (wasWaitingCacheDownload) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
                return;
            }
            if ("com.pritafen.musicforstudy.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pritafen.musicforstudy.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasWaitingCacheDownload = isPendingDownload(key);
                    if (wasWaitingCacheDownload) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }

    }

    /**
     * Receiver for cache save completion broadcast.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.musicforstudy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.pritafen.musicforstudy.extra.FILENAME");
                // Only the completion of the save that is being tracked counts. After a save ends,
                // any load that was waiting for it is started.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The time the save started: a change made while it ran stays unsaved.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.pritafen.musicforstudy.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.pritafen.musicforstudy.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(i);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.pritafen.musicforstudy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pritafen.musicforstudy.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.pritafen.musicforstudy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pritafen.musicforstudy.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache load broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.musicforstudy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.pritafen.musicforstudy.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.pritafen.musicforstudy.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // This was a merge request.
                        if (mergeFile(fileName)) {
                            // Marks the merged map as changed so that the next saveIfModified
                            // writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // The cache of the current file has been loaded.
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // A file that is no longer current is not used, but its load has ended,
                        // so a later request for it is not refused.
                        loadingFileName = "";
                    }
                }
            } else if ("com.pritafen.musicforstudy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pritafen.musicforstudy.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.pritafen.musicforstudy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.pritafen.musicforstudy.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pritafen.musicforstudy.extra.MERGE_AND_DELETE", false);
                // Merge loads only set the flag, so mergeAndDeleteCache will not request this file
                // again. markNotFound ignores a null or empty name.
                if (mergeAndDelete) {
                    // Mark the file as not found.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.pritafen.musicforstudy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pritafen.musicforstudy.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pritafen.musicforstudy.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /** The system notification manager. */
    private NotificationManager notificationManager;

    /** Receiver for download broadcasts. */
    private FileDownloaderReceiver downloaderReceiver;

    /** Receiver for save broadcasts. */
    private AudioCacheSaverReceiver saverReceiver;

    /** Receiver for load broadcasts. */
    private AudioCacheLoaderReceiver loaderReceiver;

    /** Receiver for cache update broadcasts. */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** The timestamp at which the cache was last changed. */
    private long lastChangeTime;

    /** The timestamp at which the cache data was last saved to file. */
    private long lastSaveTime;

    /** The timestamp at which the running save started. */
    private long saveStartTime;

    /**
     * This method will be called by Android system to create the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.directory = new File(getFilesDir(), "downloads").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Earlier versions ignore the
        // "audio_cache" id used by the builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Hides the download notification on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. It is replaced only if it is null or the
        // shared emptyMap.
        if (currentCache == null || currentCache == AudioCacheMap.emptyMap) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
        }

        // set cache listener for the map.
        currentCache.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pritafen.musicforstudy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pritafen.musicforstudy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pritafen.musicforstudy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pritafen.musicforstudy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pritafen.musicforstudy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pritafen.musicforstudy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pritafen.musicforstudy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pritafen.musicforstudy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFileName starts as null and becomes "" only here. Until then, equals()
                // against it is always false.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pritafen.musicforstudy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pritafen.musicforstudy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pritafen.musicforstudy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pritafen.musicforstudy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFileName starts as null and becomes "" only here.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pritafen.musicforstudy.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pritafen.musicforstudy.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pritafen.musicforstudy.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * This method will be invoked as a result of calling Context.startService
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes every start intent and its action are non-null. An unknown action does nothing.
        final String action = intent.getAction();

        if (action.equals("com.pritafen.musicforstudy.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.pritafen.musicforstudy.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.pritafen.musicforstudy.extra.FILENAME");
            if (fileName == null
                    || fileName.length() == 0) {
                if (currentFileName != null
                        && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.pritafen.musicforstudy.extra.ONLY_IF_CHANGED", false);
            if (!saveOnlyIfChanged || hasUnsavedChanges()) {
                saveToCache(fileName);
            }
        } else if (action.equals("com.pritafen.musicforstudy.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.pritafen.musicforstudy.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.pritafen.musicforstudy.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.pritafen.musicforstudy.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pritafen.musicforstudy.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pritafen.musicforstudy.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.pritafen.musicforstudy.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.pritafen.musicforstudy.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds call onRebind instead of onBind.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns a new binder for this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder.
        return new ServiceBinder<>(this);
    }

    /**
     * Unregisters the receivers, saves the cache if it changed and
     * releases the cache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are unregistered but before currentCache is nulled, because
        // startSaver needs the map. startSaver also registers the map in the static registry under
        // its file name.
        saveIfModified();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // From here on the accessor methods fall back to their empty results ("", false,
        // CacheItem.empty()) instead of touching the map.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /** The number of downloads in progress. */
    private int activeDownloadCount;

    /**
     * A download has ended. When no downloads are left, the cache is saved
     * if modified and the service leaves the foreground.
     */
    private void finishDownload() {
        activeDownloadCount--;
        // The count is clamped at zero, so extra finishDownload calls cannot make it negative.
        // Reaching zero saves the cache and leaves the foreground.
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            // Save cache when the download ends.
            saveIfModified();
            // Also removes the download notification.
            stopForeground(true);
        }
    }

    /** The uris of the downloads in progress. */
    private Set<String> pendingDownloads;

    /** Adds a download in progress to list. */
    private void addPendingDownload(String fromUri) {
        // Created on first use and dropped when it becomes empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /** Removes existing download from list. */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /** Returns true if a download of the item is in progress. */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null
                && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Returns true if the cache changed since it was last saved.
     */
    private boolean hasUnsavedChanges() {
        // Both timestamps start at 0, so a new service reports no changes. Example: a change at
        // 1000 and a save at 1500 give false; another change at 1600 gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Save the current cache if it has unsaved changes.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Start the updater to record a finished download in the given
     * cache file.
     */
    private void startUpdater(String cacheFileName, String key, String path, Intent broadcastIntent) {
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.pritafen.musicforstudy.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (broadcastIntent != null) {
                // Copies every downloader extra, such as AUTOPLAY and AUTOPLAY_INTENT, into the
                // request. The three puts below run afterwards and override any extras with the
                // same names.
                intent.putExtras(broadcastIntent.getExtras());
            }
            intent.putExtra("com.pritafen.musicforstudy.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.pritafen.musicforstudy.extra.KEY", key);
            intent.putExtra("com.pritafen.musicforstudy.extra.PATH", path);
            // On Android O and later, a service started this way must call startForeground itself
            // soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /** Show a foreground notification and count the download
     * as active. finishDownload decrements the count.
     */
    private void showForegroundNotification(Notification notification) {
        // Every call raises activeDownloadCount by one, for a download that is started; only
        // finishDownload, when that download ends, lowers the count.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Save the current cache to the given cache file.
     */
    private void saveToCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Start the saver for the cache.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    // register the cache so that the saver can find it by file name.
                    registerCache(filename, cache);

                    intent.putExtra("com.pritafen.musicforstudy.extra.FILENAME", filename);

                    // Set before the saver starts. A second save of the same name is ignored until
                    // SAVED, CANCELLED or ERROR clears it. Starting a save of another name
                    // replaces the value, so the receiver then ignores completion broadcasts for
                    // the earlier name.
                    savingFileName = filename;
                    saveStartTime = System.currentTimeMillis();
                    // On Android O and later, the saver must call startForeground soon after it
                    // starts.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Start the loader for the cache file.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            // A request for the file that is already loading is ignored. LOADED (for the current
            // file), CANCELLED, FILE_NOT_FOUND and ERROR clear loadingFileName.
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pritafen.musicforstudy.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);

                // Clear any pending load requests.
                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Switch to the cache of another file.
     */
    public final void switchCacheFile(String fileName) {
        // fileName must not be null; an empty name is ignored.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                boolean hasPreviousCache = (currentFileName != null && currentFileName.length() > 0);
                // With no previous file nothing is saved. If the file already has a registered
                // map, the current entries are merged into it. Otherwise a new map replaces the
                // current one and is loaded from the file.
                if (!hasPreviousCache) {
                    // no previous file, keep the current values in the new cache
                    switchToFile(fileName, true);
                    return;
                }
                // save the current map to previous cache file.
                saveCurrentCache();
            }
            switchToFile(fileName, false);
        }
    }

    /**
     * Make the registered cache of the file current, optionally merging the
     * current cache into it. If there is none, a new cache is registered and
     * loaded from the file.
     */
    private void switchToFile(String fileName, boolean mergeCaches) {
        AudioCacheMap cache = findCache(fileName);
        if (cache == null) {
            // no map for the file, start loading it using service and map the cache to the file.
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
            cache.statusListener = cacheListener;
            // Registered before the loader starts, so the LOADED handler later finds this same
            // map.
            AudioCacheService.registerCache(fileName, cache);
            currentCache = cache;
            currentFileName = fileName;
            startLoader(fileName);
        } else {
            // the cache already exists, use it instead of the current cache.
            cache.deleteListener = deleteCallback;
            cache.statusListener = cacheListener;
            if (mergeCaches) {
                if (currentCache != null) {
                    if (cache != currentCache) {
                        cache.merge(currentCache);
                    }
                }
            }
            currentCache = cache;
            currentFileName = fileName;
        }
    }

    /**
     * Register and save the current cache under the current file name.
     */
    private void saveCurrentCache() {
        String fileName = currentFileName;
        AudioCacheService.registerCache(fileName, currentCache);
        saveToCache(fileName);
    }

    /**
     * Merge the current cache into the registered cache of the file, make that
     * cache current and delete the file.
     */
    private boolean mergeFile(String fileName) {
        boolean result = false;
        // The current file is never merged into itself.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap targetMap = findCache(fileName);
            if (targetMap != null) {
                if (targetMap != null) {
                    targetMap.deleteListener = deleteCallback;
                    targetMap.statusListener = cacheListener;
                    if (targetMap != currentCache) {
                        if (currentCache != null) {
                            targetMap.merge(currentCache);
                        }
                    }
                    currentCache = targetMap;
                    // The merged map is registered under the current file name, not under
                    // fileName. With no current file (empty name), registerCache ignores the call.
                    AudioCacheService.registerCache(currentFileName, currentCache);
                }

                // Resolves the name inside the app's private files directory.
                File cacheFile = getFileStreamPath(fileName);
                String filePath = cacheFile.getAbsolutePath();

                if (cacheFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                    });
                    task.execute(filePath);
                }
                // Flagged so that later mergeAndDeleteCache calls skip the file. The flag is set
                // whether or not the deletion succeeds, since the delete callback ignores its
                // result.
                AudioCacheService.markNotFound(this, fileName);

                // remove from the registry.
                if (fileName != null && fileName.length() > 0) {
                    if (cacheRegistry != null) {
                        // Runs after the map has been re-registered under currentFileName, so only
                        // the merged file's entry is dropped.
                        cacheRegistry.remove(fileName);
                    }
                }

                result = true;
            }
        }
        return result;
    }

    /**
     * Request the load of a cache file for merging and deletion of the file.
     */
    public final void mergeAndDeleteCache(String fileName) {
        if (fileName.length() > 0) {
            // fileName must not be null. Files that are flagged as not found, and the current
            // file, are never merged.
            if (!isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
                // request merge
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pritafen.musicforstudy.extra.FILENAME", fileName);
                intent.putExtra("com.pritafen.musicforstudy.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }

    }

    /**
     * Broadcast that loading has completed.
     */
    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.pritafen.musicforstudy.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.pritafen.musicforstudy.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }
}
