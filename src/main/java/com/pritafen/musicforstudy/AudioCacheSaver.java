/*
 * Each request is handled on the IntentService worker thread, after onStartCommand has already put
 * the service in the foreground on the main thread. The map is looked up only then, so the file
 * gets the entries it holds at that moment. The result goes out as a local broadcast ending in
 * SAVED, CANCELLED or ERROR, with the file name.
 */
package com.pritafen.musicforstudy;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files. Started
 * as a foreground service, so it goes to the foreground at once; stopping it before the write
 * cancels the save.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's 2, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 1;
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before the intent is queued for the worker, so the foreground call
        // comes at once even while an earlier save is still writing.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /** A foreground start (API 26 and up) must go to the foreground at once: with a plain notification. */
    static void startInForeground(Service service, int notificationId) {
        // Below API 26 nothing is needed. The audio_cache channel is not created here, so it must
        // exist before such a start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(service.getString(R.string.app_name))
                    .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pritafen.musicforstudy.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String result = "SAVED";
        // stopped is checked only before the write; once save begins it runs to the end.
        if (stopped) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                map.save(getFileStreamPath(fileName));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.pritafen.musicforstudy.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pritafen.musicforstudy.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
