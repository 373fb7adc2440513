/*
 * Runs on the IntentService worker thread, one request at a time. The outcome goes out as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, carrying the file
 * name and the request's MERGE_AND_DELETE flag.
 */
package com.pritafen.musicforstudy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME, in the app's private files) into a new map and registers it with
 * AudioCacheService under that name before it broadcasts LOADED. Loads run one after another;
 * stopping the service during a load cancels it.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Written by onDestroy on the main thread and read on the worker, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pritafen.musicforstudy.extra.FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // A fresh map with the default capacity and no delete listener, so a failed or
            // cancelled load leaves the registered maps untouched.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                map.load(file);
                // Checked only after the whole file is read: a stop during the read discards the
                // map instead of registering it.
                if (stopped) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, map);
                }
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.pritafen.musicforstudy.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pritafen.musicforstudy.extra.FILENAME", fileName);
        // The flag is passed back unchanged, false when the request had none, for the receiver to
        // act on.
        broadcast.putExtra("com.pritafen.musicforstudy.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.pritafen.musicforstudy.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
