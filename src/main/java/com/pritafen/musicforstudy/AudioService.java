package com.pritafen.musicforstudy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the tracks of a playlist. (Skeleton: the playback issue fills it in.) */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
