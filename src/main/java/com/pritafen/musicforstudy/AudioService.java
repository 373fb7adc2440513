/*
 * The static hooks post to the main thread, where start commands and the MediaPlayer callbacks
 * also run, so the fields are changed from that one thread. A PLAY either plays from the held list
 * or, for another list, sends that list's load intent and waits for onPlaylistLoaded to hand it
 * over. startTrack builds a fresh MediaPlayer per track and prepares it asynchronously. setState
 * is the one place the state changes, keeping the list's copy, the foreground notification and the
 * STATE_CHANGED broadcast in step.
 */
package com.pritafen.musicforstudy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer. The screens hand it their list and send it
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS; it tells them what happens by local broadcasts, and while
 * it plays it holds a notification that leads back to the list's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.pritafen.musicforstudy.audio.action.";
    private static final String EXTRA = "com.pritafen.musicforstudy.extra.";
    private static final String BROADCAST = "com.pritafen.musicforstudy.broadcast.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' calls; null when none runs. */
    private static AudioService instance;

    /** The player type of the requests, sent back with each state change. */
    public int playerType;

    /**
     * The list played from; null until a list is handed over, and again after a stopped service
     * drops an expanded list.
     */
    private Playlist playlist;
    /** The track the player holds, or held last. */
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; the player's position and duration are only read
     * while it holds.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * When set, handing over a list starts its current track at once.
     */
    private boolean playWhenReady;
    /** The id of the list a PLAY waits for, and the track it asked for. */
    private String pendingListId;
    /**
     * Set together with pendingListId, and only after the load intent was sent.
     */
    private int pendingIndex;

    /**
     * A playlist manager loaded a list (on its worker thread). When a PLAY waits for this list,
     * the service takes it and plays the track the PLAY asked for.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper because the manager calls from its worker thread, and the
        // service's fields are only used on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the list the last waiting PLAY asked for is taken; a later PLAY for another
                // list replaces pendingListId, so an earlier load that arrives late is ignored.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingListId)) {
                    service.pendingListId = null;
                    // An index out of range, such as -1 when TRACK_INDEX was missing, keeps the
                    // list's own current track.
                    if (loaded.isValidIndex(service.pendingIndex)) {
                        loaded.setCurrentIndex(service.pendingIndex);
                    }
                    service.setPlaylist(loaded);
                    // setPlaylist already plays when playWhenReady is set, so this call covers the
                    // other case and the track starts once either way.
                    if (!service.playWhenReady) {
                        service.play(-1);
                    }
                }
            }
        });
    }

    /**
     * A playlist manager expanded a list; base is the list as it was before. A stopped service
     * drops its copy of that list, and the screen hands it the expanded one.
     */
    public static void onPlaylistExpanded(final Playlist base) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playing or paused service keeps its list, so the track in the player is not
                // cut off.
                if (service != null && service.playlist != null && service.playlist.isSameList(base)
                        && service.state == PlaybackState.Stopped) {
                    service.playlist = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance lives from onCreate to onDestroy, so the static hooks find no service before or
        // after.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an intent or action does nothing and asks not to be restarted.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        // A request without PLAYER_TYPE keeps the last type.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            play(intent);
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getNextAction())) {
            // next returns -1 when the list has no track to move to; then nothing changes and the
            // current track plays on.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null && playlist.previous() != -1) {
                startTrack(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list to play from; with play-when-ready set, its current track starts. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The list takes the service's current state, so both agree before the next setState.
            playlist.state = state;
            if (playWhenReady) {
                // -1 asks for the list's current track.
                play(-1);
            }
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean hasTrack() {
        return player != null;
    }

    public int getPosition() {
        // The player is never null while prepared, since releasePlayer clears prepared along with
        // it.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms; -1 before it is prepared, and for a live stream. */
    public int getDuration() {
        // currentItem is set before the player is made, so it is there whenever prepared is true.
        return prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast reports the position asked for, not one read back from the player.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the player holds a track it fetches over the network. */
    public boolean isStreaming() {
        return player != null && currentItem.isRemote();
    }

    /** The title of the track in the player; R.string.no_track when nothing plays. */
    public String getNowPlayingText() {
        // A stopped service keeps currentItem but reports no track.
        return state == PlaybackState.Stopped || currentItem == null ? getString(R.string.no_track) : currentItem.title;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /**
     * Plays the track TRACK_INDEX names. A PLAY for another list than the one held, with the
     * intent that loads it, sends that intent and waits for onPlaylistLoaded.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String listId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // The load intent is used only for a list other than the one held; a PLAY for the held
        // list's id plays at once.
        if (loadIntent != null && listId != null && (playlist == null || !listId.equals(playlist.id))) {
            try {
                loadIntent.send();
                // The pending request is recorded only once the send has gone through; a cancelled
                // intent reports an error and leaves any earlier request waiting.
                pendingListId = listId;
                pendingIndex = index;
            } catch (PendingIntent.CanceledException e) {
                sendError(R.string.error_no_playlist);
            }
            // Nothing is played yet: the player keeps its current track until the list arrives.
            return;
        }
        // Without a load intent or a list id it plays from the held list, and does nothing when
        // none is held.
        play(index);
    }

    /**
     * Plays track index of the list, or its current track when index is none of its. The track
     * the player holds goes on: it resumes when paused.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example index -1, or one past the end, plays the list's current track.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The same track already in the player: a paused one resumes, a playing or preparing one
        // is left alone. A stopped service has no player, so the track starts again from the
        // beginning.
        if (player == null || !item.isSameItem(currentItem)) {
            startTrack(item);
        } else if (state == PlaybackState.Paused) {
            if (prepared) {
                player.start();
            }
            // When paused before preparation finished, going back to Preparing lets onPrepared
            // start it.
            setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
        }
    }

    private void startTrack(AudioItem item) {
        // The old player is released first, so only one player holds audio and prepared is reset.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running while the player plays with the screen off; it
        // needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder music and uri a.mp3 the asset opened is music/a.mp3; with no folder
                // it is a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(
                    folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed here.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // An asset that cannot be opened or a URL the player rejects ends in fail, which reads
            // the currentItem set above.
            fail();
            return;
        }
        // prepareAsync returns at once; onPrepared starts the playback later, unless a pause came
        // in between.
        player.prepareAsync();
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcastNowPlayingText();
    }

    private void pause() {
        // Only a playing player is paused; a preparing one has nothing to pause, but the state
        // change makes onPrepared skip the start.
        if (state == PlaybackState.Playing) {
            player.pause();
        }
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // The state is set before the text is sent, so the text sent is already the no-track one.
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        // stopSelf ends the service unless a client is still bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A track paused while preparing stays prepared but silent until play resumes it.
        if (state == PlaybackState.Preparing) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At the end of a track the list moves on by its shuffle and repeat modes, or ends. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // COMPLETED lets the list apply its repeat and shuffle modes; -1 means the list is done
        // and the service stops.
        if (playlist == null || playlist.next(Playlist.AdvanceReason.COMPLETED) == -1) {
            stop();
        } else {
            startTrack(playlist.getCurrentItem());
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so onCompletion is not called for it as well.
        return true;
    }

    /** Stops after a track that cannot be played, and tells the screens why. */
    private void fail() {
        // Live streams report a failed connection; every other type reports a file that cannot be
        // opened.
        boolean live = currentItem.type.isLiveStream();
        stop();
        sendError(live ? R.string.error_connecting_station : R.string.error_opening_file_for_reading);
    }

    /** Keeps the list's state in step, holds the notification while playing, and tells the screens. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            // Called on every Preparing and Playing change with a fresh notification, so the text
            // follows the track under the same id.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Pausing leaves the foreground but keeps the notification; stopping removes it.
            stopForeground(newState == PlaybackState.Stopped);
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
            .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    /** The now-playing text; a tap opens the list's screen (the launcher for a list without one). */
    private Notification buildNotification() {
        // Creating a channel that already exists changes nothing, so this can run on every build.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        String owner = playlist == null || playlist.ownerClassName == null
            ? MainActivity.class.getName() : playlist.ownerClassName;
        // The extra marks that the screen was opened from the notification.
        Intent open = new Intent().setClassName(this, owner).putExtra("fromNotification", true);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching pending intent;
        // FLAG_IMMUTABLE is required from API 31.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentText(getNowPlayingText())
            .setContentIntent(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .build();
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
            .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void sendError(int messageRes) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(messageRes)));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
