/*
 * Reads the file into a fresh map, marks the key as downloaded there and in any registered map,
 * then writes the file back, all on the IntentService worker thread.
 */
package com.pritafen.musicforstudy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in a cache file that is not the service's
 * current one (AUDIO_CACHE_FILENAME): in the file and in the map registered under its name. Started
 * as a foreground service, so it goes to the foreground at once. Its broadcasts echo the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pritafen.musicforstudy.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pritafen.musicforstudy.extra.KEY");
        String path = intent.getStringExtra("com.pritafen.musicforstudy.extra.PATH");
        File file = getFileStreamPath(fileName);
        // Built from the file rather than taken from the registry, so the file keeps its own
        // entries even when the registered map holds others.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result = "SAVED";
        try {
            // A missing file starts from an empty map, and the save then creates it with this one
            // entry.
            if (file.exists()) {
                map.load(file);
            }
            // Adding a new key to a full map drops the eldest entry and deletes its downloaded
            // file.
            setDownloaded(map, key, path);
            AudioCacheMap registered = AudioCacheService.findCache(fileName);
            if (registered != null) {
                // The registered map is only changed in memory; it is not written here.
                setDownloaded(registered, key, path);
            }
            // A stop seen here leaves the registered map changed but the file not written.
            if (stopped) {
                result = "CANCELLED";
            } else {
                map.save(file);
            }
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.pritafen.musicforstudy.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies the whole bundle, including extras not read above.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Three separate sets, so a listener can be told up to three times; only the last reports
     * DOWNLOADED, the earlier ones the old state (NONE for a new key).
     */
    private static void setDownloaded(AudioCacheMap map, String key, String path) {
        map.setDownloaded(key, true);
        map.setPath(key, path);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
