package com.pritafen.musicforstudy;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the item click and context menu listener of its own PlaylistAdapter (refreshAdapter
 * passes this for both) and as the click listener of the transport buttons wired in onCreate.
 * Playback changes leave here as intents to AudioService and come back as local broadcasts.
 */
public class Radio250414 extends AndromoActivity
    implements
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        View.OnClickListener
{
    private static boolean firstRun = true;

    /**
     * Shared by every instance of the activity; isParentReachable is its only reader here.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * Index handed to StationNames.getName for share text when no track text is available; -1
     * until onCreate picks the default index.
     */
    int displayNameId = -1;

    /**
     * Menu group of a settings action waiting on a permission (1 ringtone, 2 notification, 3
     * alarm) and the track index it applies to. Both are -1 when nothing is pending; dialog
     * buttons, cancels, permission results and settings results reset them, so a late answer
     * cannot act on an old track.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and afterwards only given new text, so quick repeated shuffle or
     * repeat taps replace the visible message instead of queueing several toasts.
     */
    private Toast toast = null;

    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Written only by onToolbarSwatchReady when a real swatch arrives; the same color is painted
     * onto the controls bar.
     */
    private int toolbarSwatchColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with the no_track string to decide whether a stop blanks the title.
     */
    private String statusText;

    /**
     * Replaced as a whole by the playlist manager broadcasts, by onCreate for non-expandable
     * lists, and by the service's own instance when it already holds the same list. It is null
     * until one of these has run, so readers check it first.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set on connection and cleared only in onDestroy, so after onStop the field can still point
     * at a service this activity is no longer bound to.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the bind call until onStop. onStop unbinds when either flag is set, which covers a
     * bind whose connection has not arrived yet, and onStart skips binding while either flag is
     * set.
     */
    private boolean bindRequested = false;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Autoplay requests read from the launch intent: autoPlayTrack is a track index or -1, and
     * autoPlayPending asks for track 0. Whichever of refreshAdapter and onServiceConnected first
     * has both a playlist and a service consumes and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * True when the track resources must go through the playlist manager; saved across recreation
     * and checked by onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh animation is asked for before the options menu exists;
     * onCreateOptionsMenu starts the animation once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; expandable lists get it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Contents of the track info dialog and whether it is open. All of these are written in
     * onSaveInstanceState and read back in onCreate, so a recreated activity can show the same
     * dialog again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * A stream URI whose remote info request failed with code -3 or -1. isNewHtml refuses only
     * this one URI, and the value survives recreation under the LastBad7Html key.
     */
    volatile String lastRejectedHtml;
    /**
     * Item whose info is being fetched. Non-null means a fetch was started, and it is then saved
     * as GettingTrackInfo; the result callbacks and the cancel paths set it back to null.
     */
    AudioItem trackInfoItem;

    private boolean retainingConfig;

    private AudioCacheService audioCacheService;
    private CacheSession cacheInfoLoader;
    /**
     * Created on each cache connection, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set on cache connection and checked by onStop before unbinding the cache service.
     */
    private boolean cacheBound;

    /**
     * Control views found lazily by id and cached. seekBar is looked up only by resetSeekBar;
     * trackTitleView is cleared in onStop and playTrack so that the next title update looks it up
     * again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Phase of the paused-time blink, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so its posts run on the main thread; used to post dialog updates
     * from the info result paths.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Gates for the track context menu: the ringtone, notification and alarm entries are off and
     * share is on, and onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the toolbar share action stays in the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Receives the AudioService binding requested by onStart or playTrack and reconciles the
     * activity's playlist with the one the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Radio250414.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio250414.this.serviceBound = true;

            // Fills title, time and buttons from the service's current state, since broadcasts
            // sent before the receivers were registered or the service was bound are not replayed.
            refreshNowPlaying();

            // A paused service restores the blink after recreation or restart.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list is kept: if it is the same list, the activity adopts
                // the service's instance so the rows show its current index and state; if it is
                // another list, nothing changes and that list stays with the service. A null or
                // empty service list is replaced with this one.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameList(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                }

                // An explicit AutoPlayTrack extra beats the plain autoplay flag. Both flags are
                // cleared, and the early return skips playTrack(0), so one connection starts at
                // most one track and a later rebind does not replay it. As in the list's refresh,
                // a track starts only when the service is stopped, or paused on another list.
                boolean isSameList = playlist.isSameList(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isSameList);
                if (autoPlayTrack >= 0)
                {
                    if (mayPlay) playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    if (mayPlay) playTrack(0);

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService field keeps its last reference.
            Radio250414.this.serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService; each connection starts a fresh CacheSyncTask that reconciles
     * the cache entries of this playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache file is switched before this activity's own cache file is merged and
            // deleted, and the sync task starts only after both calls have returned.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio250414_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity through this field, so it must be set before execute.
            cacheSyncTask.activity = Radio250414.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // With cacheBound false, onStop does not unbind the cache service again.
            cacheBound = false;
            cacheInfoLoader = null;
        }
    };

    // Toggles the current time display on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick shows the view when blinkVisible is true and hides it otherwise, then
            // flips the flag, so successive ticks alternate; the tick interval belongs to
            // BlinkTimer.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once, then reposts itself after 1000 ms while the
     * service is playing. The first post comes from refreshNowPlaying, and the loop ends on the
     * first run that finds the service not playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // -1 means the service has no position; the bar receives -1 as well and the
                    // time reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    }

                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                    return;
                }

                // Without a seek bar only the elapsed time text is kept current.
                int position = audioService.getPosition();

                if (position != -1)
                    setTimeText(TimeFormat.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then artist, album and year in parentheses,
     * then the URI of remote items. For title Song, artist Band, no album and year 1999 the inner
     * text is Song (Band, 1999). The result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of the three parts is non-empty, and
                // the parts keep the order artist, album, year, joined by a comma and a space.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;
                    }

                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                            title += ", " + year;
                    }

                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items add a space and their URI after the title text.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                text = title;
            }

            else
            {
                // Without a title the URI alone is used; with neither, the format wraps an empty
                // string.
                String url = item.uri;

                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. It is registered in onStart and
     * unregistered in onStop, so it sees broadcasts only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are dropped while the service plays another list or while the service or
            // the playlist is missing.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.pritafen.musicforstudy.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.pritafen.musicforstudy.extra.STATE");
                intent.getIntExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws on an unknown
                // name or on null.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // A new track is starting: show its text, show pause, end any blink and reset
                    // bar and time to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Passing true shows pause here, because isPlayingThisPlaylist already
                        // held at the top of onReceive.
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        break;
                    }

                    case Playing:
                    {
                        refreshNowPlaying();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    }

                    // Paused shows the play button and starts the blink on the elapsed time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;
                    }

                    // A stop clears the bar and the time and blanks the title, except when the
                    // title is the no_track message, which stays.
                    case Stopped:
                    {
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    default:
                        break;
                }

                // Every state change rebinds all rows so their per-track marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when absent.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.pritafen.musicforstudy.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                }

                else
                {
                    int position = intent.getIntExtra("com.pritafen.musicforstudy.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormat.format(position));
                }
            }

            else if ("com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no_track message; otherwise, while the
                // service is stopped, the title is blanked unless it already reads no_track,
                // matching the Stopped branch above.
                String nowPlayingText = intent.getStringExtra("com.pritafen.musicforstudy.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);

                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }

            else if ("com.pritafen.musicforstudy.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.pritafen.musicforstudy.broadcast.ERROR".equals(action))
            {
                // A null error message leaves the title as it is.
                String statusMessage = intent.getStringExtra("com.pritafen.musicforstudy.extra.ERROR_MESSAGE");

                if (statusMessage != null)
                    setTrackTitle(statusMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.pritafen.musicforstudy.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles results of the playlist manager service. Loaded and expanded lists replace the
     * activity's playlist, get repeat mode OFF and the stored shuffle mode, and are handed to the
     * audio service; a missing saved file leads to a fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean wasPlaying;
            PlaylistStatus playlistStatus;
            String action = intent.getAction();

            if ("com.pritafen.musicforstudy.Radio250414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: true when the service has no list yet or
                // holds the list being replaced, so such a service is given the new list below.
                wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local shadows the field; the field is written through Radio250414.this.
                Playlist playlist = Radio250414_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Radio250414.this.playlist = playlist;
                    Radio250414.this.playlist.repeatMode = repeatMode;
                    Radio250414.this.playlist.shuffleMode = shuffleMode;

                    // Syncing first carries the service's current track and state into the new
                    // list before the rows show it.
                    syncServicePlaylist(Radio250414.this.playlist);

                    refreshAdapter();
                    // A loaded list is saved again at once; the expanded branch below does not
                    // save, because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(Radio250414.this.playlist);
                        audioService.playerType = 3;
                    }

                    refreshNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }

            else if ("com.pritafen.musicforstudy.Radio250414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file: rebuild from the resource arrays, which ends in a
                // PLAYLIST_EXPANDED or ERROR broadcast.
                expandPlaylist();
            }

            else if ("com.pritafen.musicforstudy.Radio250414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio250414_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Radio250414.this.playlist = playlist;
                    Radio250414.this.playlist.repeatMode = repeatMode;
                    Radio250414.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio250414.this.playlist);

                    refreshAdapter();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(Radio250414.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops even when no playlist came back.
                stopRefreshAnimation();
            }

            else if ("com.pritafen.musicforstudy.Radio250414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.pritafen.musicforstudy.Radio250414.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect, stopping the refresh animation. The status
                // string must name a PlaylistStatus constant for valueOf.
                String stringStatus = intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS");

                if (stringStatus != null)
                {
                    playlistStatus = PlaylistStatus.valueOf(stringStatus);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each track's cache entry in line with the
     * files on disk and with what the audio service is doing. It reads activity fields directly
     * from the worker thread and returns whether any entry changed, and onPostExecute then rebinds
     * the rows. onStop cancels it with interruption.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio250414 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both cache settings are read once per run; with storageReady false every
                // downloaded entry counts as missing its file.
                boolean storageReady = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another list, an empty item is used as the playing
                    // one, so the playing-item checks below compare against it instead of a track
                    // from that other list.
                    boolean sameList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem playingItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    changed = false;

                    // Cancellation is checked before each track, so a cancelled run stops early
                    // and returns whatever it changed so far.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String url = trackItem.uri;
                            boolean isPlayingItem = trackItem.isSameItem(playingItem);

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A downloaded flag whose file is gone, or whose storage is
                                // disabled, is cleared.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued entries start downloading, but
                                // only for cacheable tracks that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
                                        activity.audioCacheService.downloadItem(trackItem.uri);
                                }

                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isPlayingItem))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing track's entry is rewritten on each run: STREAMING while
                            // playing a stream, PLAYING while playing otherwise, PAUSED while
                            // paused; in any other service state it is skipped. For example, with
                            // the service streaming track 2 of this list, track 2 becomes
                            // STREAMING and changed becomes true.
                            if (sameList && isPlayingItem)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }

                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }

                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }

                else
                {
                    // Without an audio service only the downloaded flags are reconciled; no
                    // playback marks are written and nothing is auto-downloaded.
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String url = trackItem.uri;

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.downloaded)
                                {
                                    // A flag that matches a present file is left alone and does
                                    // not count as a change.
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setItemFlag(url, false);
                                }

                                else
                                {
                                    // Entries that are neither flagged nor in state DOWNLOADED are
                                    // left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // Rows are rebound only after a run that changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to read Radio250414_playlist.json with an age limit in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate passes 0 while track info is shown or being fetched and 86400000, twenty-four
     * hours, otherwise; onRestart passes 86400000.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.pritafen.musicforstudy.Radio250414.PlaylistManager.action.LOAD", null, this, Radio250414_PlaylistManager.class);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Radio250414_playlist.json");
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio250414_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static helper.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor)
    {
        // -1 means no swatch, so the controls bar keeps its background; theme colors are applied
        // in both cases, from defaultColor.
        if (swatchColor != -1)
        {
            this.toolbarSwatchColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarSwatchColor);
        }

        applyThemeColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows exactly one of play and pause. With toggleNeeded false play is shown; with true, pause
     * is shown only when the service plays this list. Buttons are found lazily and a missing one
     * is skipped.
     */
    private void updatePlayPauseButtons(boolean toggleNeeded)
    {
        boolean isPlaying = (toggleNeeded && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        ImageButton button = playButton;

        if (button != null)
        {
            if (isPlaying)
                button.setVisibility(View.GONE);
            else
                button.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        button = pauseButton;

        if (button != null)
        {
            if (isPlaying)
                button.setVisibility(View.VISIBLE);
            else
                button.setVisibility(View.GONE);
        }
    }

    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts a track: marks it current in the list, hands the list to the service, then sends the
     * service's play action with the index. The service must already be connected and the adapter
     * must return an item; otherwise only the list's current index changes. A missing binding is
     * requested with the same intent.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // refreshNowPlaying writes the title only while trackTitleView is null, so clearing it
            // here makes the new track's text appear.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

            else
            {
                refreshNowPlaying();
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex))
            {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                }

                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony())
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

                if (notificationAllowed)
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

                if (alarmAllowed)
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

                if (shareAllowed)
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group id and the track from the item id; an id of -1 goes to the
     * superclass. Groups 1 to 3 run the settings-permission chain, 6 opens track info and 4
     * shares, while the inner switch handles playback and cache groups; unknown groups fall
     * through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1:
            {
                // The write-settings grant is checked first; only then does
                // requestRingtonePermission ask for storage and finally call setAsRingtone.
                // Without the grant the same request is parked and resumed from onActivityResult.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(1, trackIndex);

                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }

                break;
            }

            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(2, trackIndex);

                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }

                break;
            }

            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(3, trackIndex);

                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }

                break;
            }

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null)
                    {
                        // Progress dialog 3 starts the info fetch for this item from
                        // onPrepareDialog.
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }

                break;
            }

            case 4:
            {
                if (shareAllowed)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);

                        if (trackItem != null)
                        {
                            String text = buildNowPlayingText(trackItem);

                            // Falls back to the station name when the built text is empty.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, displayNameId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }

                break;
            }

            default:
            {
                boolean playlistChanged = false;
                Intent intent;

                // Playback and cache actions by group: 14 and 15 play, 16 pauses, 17 stops, 18
                // rewinds, 12 downloads, 19 deletes, 13 cancels a download and 11 downloads and
                // then plays.
                switch (item.getGroupId())
                {
                    case 14:
                    case 15:
                    {
                        playTrack(trackIndex);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();

                        break;
                    }

                    case 16:
                    {
                        if (audioService != null)
                        {
                            // Pause is sent only when the service holds this list and this track
                            // is its current one; any other track is ignored.
                            boolean isPlaying = (playlist != null) && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                            if (isPlaying)
                            {
                                audioService.playerType = 3;
                                audioService.setPlayWhenReady(false);

                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }

                        break;
                    }

                    case 17:
                    {
                        if (audioService != null)
                        {
                            boolean isPlaying = (playlist != null) && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                            if (isPlaying)
                            {
                                audioService.playerType = 3;
                                audioService.setPlayWhenReady(false);

                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }

                        break;
                    }

                    case 18:
                    {
                        if (audioService != null && playlist != null)
                        {
                            // The current track of the service's list is sought to 0 and its
                            // stored cache value reset; any other track only has the stored value
                            // reset, and only while the cache service is bound.
                            boolean isPlaying = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                            if (isPlaying)
                            {
                                audioService.playerType = 3;
                                audioService.setPlayWhenReady(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                    audioCacheService.setItemInt(playlist.getCacheKey(trackIndex), 0);

                                playlistChanged = true;
                            }

                            else if (audioCacheService != null)
                            {
                                audioCacheService.setItemInt(playlist.getCacheKey(trackIndex), 0);
                                playlistChanged = true;
                            }

                            if (playlistChanged)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }

                        break;
                    }

                    case 12:
                    {
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(trackIndex);

                            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                            {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent and autoplay off.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadItem(trackItem.uri);
                                }

                                else
                                {
                                    intent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }

                        break;
                    }

                    case 19:
                    {
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(trackIndex);

                            if (trackItem != null)
                            {
                                // Same split for delete: a direct call when bound, a DELETE intent
                                // otherwise.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteItem(trackItem.uri);
                                }

                                else
                                {
                                    intent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", trackItem.uri);

                                    startService(intent);
                                }
                            }
                        }

                        break;
                    }

                    case 13:
                    {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem trackItem = playlist.getItem(trackIndex);

                            if (trackItem != null)
                                audioCacheService.cancelDownload(trackItem.uri);
                        }

                        break;
                    }

                    case 11:
                    {
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(trackIndex);

                            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                            {
                                // PendingIntent matching ignores extras, so each play intent gets
                                // a fresh request code; with one shared code and flags 0, a second
                                // track's request would return the first track's PendingIntent
                                // with its old index.
                                int requestCode = IdGenerator.next();

                                String trackTitle = trackItem.title;

                                // The delayed play intent carries what the service needs to
                                // rebuild the list when it fires later: the index, player type,
                                // playlist id, manager prefix, the title when present, and a
                                // PendingIntent that reloads the playlist file.
                                intent = new Intent("com.pritafen.musicforstudy.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);

                                if (playlist != null)
                                {
                                    intent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_ID", playlist.id);
                                }

                                intent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_MANAGER_PREFIX", Radio250414_PlaylistManager.getPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty())
                                    intent.putExtra("com.pritafen.musicforstudy.extra.TITLE", trackTitle);

                                Intent loadIntent = Radio250414_PlaylistManager.createLoadIntent(this, "Radio250414_playlist.json");

                                intent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                                if (playIntent != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        // A bound cache service receives the play PendingIntent
                                        // directly; otherwise it travels as the AUTOPLAY_INTENT
                                        // extra of a DOWNLOAD intent with AUTOPLAY true.
                                        audioCacheService.download(trackItem.uri, false, true, playIntent);
                                    }

                                    else
                                    {
                                        intent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", true);
                                        intent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY_INTENT", playIntent);

                                        startService(intent);
                                    }

                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                }

                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        break;
                    }

                    default:
                    {
                        return super.onContextItemSelected(item);
                    }
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Unhandled items, and both shuffle items, are passed on to the superclass.
        boolean handled = false;
        int selectedItem = item.getItemId();

        switch (selectedItem)
        {
            // Stop is sent when a service reference is held; the item counts as handled either
            // way.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // Share text comes from the service when it has a track: the listening_to text of its
            // now-playing text, unless that is empty or no_track, followed by the URI of a remote
            // item. Otherwise it is built from the list's current item, and an empty result falls
            // back to the station name. Example: remote item with text Song gives
            // listening_to(Song), a space, then its URI.
            case R.id.share:
            {
                String trackText = "";
                String mimeType = "text/plain";

                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        trackText = getString(R.string.listening_to, nowPlayingText);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (trackText.length() > 0)
                            trackText += " ";

                        trackText += currentItem.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (trackText.length() == 0)
                    trackText = getString(R.string.listening_to, StationNames.getName(this, displayNameId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(mimeType);
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
                break;
            }

            // Repeat items count as handled only when a playlist exists; otherwise they reach the
            // superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            }

            // Refresh saves the scroll position and rebuilds the list from the resource arrays
            // through the manager.
            case R.id.refresh:
            {
                saveScrollPosition();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Always answered with the no_current_track toast.
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Inflates the radio menu and trims it: share is pinned to the toolbar with its icon or
     * removed, and the refresh item is kept only when needRefreshAction is set. A refresh
     * animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        }

        else
        {
            // refreshMenuItem stays null when the item is removed, so the animation helpers only
            // adjust startProgressWhenReady for such lists.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets up controls and list, reads autoplay requests and saved state, then obtains the
     * playlist: directly from resource arrays, through a manager load, or by waiting for a manager
     * run already in progress. Binding and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250414_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // The stub is replaced by the radio controls layout; if inflation yields no view the
            // stub is hidden.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the ids from their own layout.
            controlsStub.setInflatedId(View.NO_ID);

            View controlsView = controlsStub.inflate();

            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (displayNameId == -1)
            displayNameId = StationNames.getDefaultIndex(this);

        Intent info = getIntent();

        boolean fromNotification = false;

        if (info != null)
        {
            autoPlayTrack = info.getIntExtra("AutoPlayTrack", -1);
            fromNotification = info.getBooleanExtra("fromNotification", false);
        }

        // Plain autoplay is wanted only on a fresh launch that did not come from the notification,
        // so a recreated activity or a notification tap does not start track 0. AutoPlayTrack is
        // read either way, and the stopped-or-other-list check then decides.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo is true when the dialog was open or a fetch was running before
            // recreation; it makes the load below use age limit 0.
            gettingTrackInfo = showingTrackInfo;
            lastRejectedHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the title before the service binds.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Without a manager run in progress, expandable lists are requested from the manager, and
        // the others are built here synchronously from the four resource arrays and shown at once.
        if (!Radio250414_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250414_track_types, R.array.Radio250414_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                requestPlaylistLoad(maxAge);
            }

            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.name = "Radio250414/radio_playlist_7";

                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio250414_track_files, R.array.Radio250414_track_titles, R.array.Radio250414_track_descriptions, R.array.Radio250414_track_types);

                // Repeat starts OFF and shuffle comes from the stored preference, the same choice
                // the manager receiver makes.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        }

        else
        {
            // A manager run is already in progress and its result arrives through the receiver
            // registered in onStart. Only a fresh create recomputes the expandable flag; a
            // recreated activity keeps the saved value.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio250414_track_types, R.array.Radio250414_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The animation starts now or, before the menu exists, is deferred through
            // startProgressWhenReady.
            if (Radio250414_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Scroll position, play state and current index are written on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up: saves an expandable list unless the manager is saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the three receivers
     * and drops cached views so the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio250414_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the worker; its loop also checks isCancelled before each
            // track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled and dropped so it ends with the activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        // The blink is posted to the main thread; it ends with the screen.
        if (blinker != null)
            blinker.stop();

        super.onDestroy();
    }

    /**
     * Binds the audio service and, in the same step, the cache service; both are bound only when
     * neither audio flag is set. Each receiver is created and registered only while its field is
     * null, which onStop restores, so repeated starts do not register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.pritafen.musicforstudy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.pritafen.musicforstudy.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.musicforstudy.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pritafen.musicforstudy.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pritafen.musicforstudy.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pritafen.musicforstudy.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pritafen.musicforstudy.Radio250414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pritafen.musicforstudy.Radio250414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pritafen.musicforstudy.Radio250414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pritafen.musicforstudy.Radio250414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pritafen.musicforstudy.Radio250414.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Uses whatever service reference is held; after an earlier stop this is the previous one
        // until the new connection arrives.
        refreshNowPlaying();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * For expandable lists the saved manager status picks the next step: EXPANDED re-expands from
     * resources, SAVED reloads the file with a twenty-four hour limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio250414_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();

            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    /**
     * Installs the PlaylistAdapter on first use and later only swaps its playlist, restores the
     * saved scroll row, then consumes any autoplay request. An explicit track beats the plain
     * flag, and a track starts only when the service is stopped or paused on another list.
     * Example: a launch with AutoPlayTrack 3 and a stopped service plays track 3 and clears both
     * requests.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250414);
            recyclerView.setAdapter(adapter);
        }

        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            boolean isSameList;

            if (autoPlayTrack >= 0)
            {
                isSameList = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            }

            else if (autoPlayPending)
            {
                isSameList = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * Starts a manager run that rebuilds the list from the four resource arrays and saves it
     * afterwards. The manager's current playlist is seeded first with a list carrying name, load
     * mode, shuffle, repeat and owner. The refresh animation runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pritafen.musicforstudy.Radio250414.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio250414_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Radio250414/radio_playlist_7";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio250414_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250414_track_files);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250414_track_titles);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250414_track_descriptions);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250414_track_types);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Radio250414_playlist.json");
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager saves its static current playlist, so that is set before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pritafen.musicforstudy.Radio250414.PlaylistManager.action.SAVE", null, this, Radio250414_PlaylistManager.class);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Radio250414_playlist.json");

        Radio250414_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Index carry-over happens only when the service's list differs from the activity's
        // playlist field (which callers have already set to newPlaylist) yet is the same list. The
        // service's current item is located in the new list first as an item, then by URI.
        // Example: the service is on item X at index 4 and the new list has X at 2, so index 2
        // becomes current. A service list for another list returns without handing anything over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameList(newPlaylist))
                        return;

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service list's own index is used only while it still points at the
                    // service's current item; otherwise, or at -1, the item is searched for.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }

                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // The new list takes the service's playback state so the rows show it.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Transport buttons and mode indicators. Play hands the list to the service and plays its
     * current index, or 0 without a list; prev and next go through the service only when it plays
     * this list, and otherwise move the list's own index and rebind the rows.
     */
    @Override
    public void onClick(View v)
    {
        Intent intent;

        if (v == null)
            return;

        int viewId = v.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);

                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }

        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (viewId == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }

            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }

            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (viewId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, and
            // confirms with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

        else if (viewId == R.id.indicator_repeat)
        {
            // Each tap moves the list's mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Refreshes the controls only when the service plays this list. The title is written only
     * while trackTitleView is null, the time shows the service position or 0:00, and a playing
     * service starts the one-second progress loop.
     */
    private void refreshNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormat.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }

            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Needs the time view; it ends visible, so a stop in the middle of a blink leaves the time
     * shown.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * With the menu item present the action view is expanded; otherwise the request is parked in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }

        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if present and drops any parked request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Reads PLAYLIST_MODE from the shared audio preferences, defaulting to SEQUENTIAL; valueOf
     * throws if a stored name is not a ShuffleMode constant. The list, service and SEQUENTIAL
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs == null ? null
                : Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;

            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();

            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's own preferences, 0 when it was never saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
            return;

        int scrollIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null)
            layoutManager.scrollToPosition(scrollIndex);
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the list's state name and current
     * index; commit writes synchronously.
     */
    private void saveScrollPosition()
    {
        int scrollIndex = 0;

        if (layoutManager != null)
        {
            scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (scrollIndex == RecyclerView.NO_POSITION)
                scrollIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs == null)
                return;

            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
                return;

            editor.putInt("listIndex", scrollIndex);

            if (playlist != null)
            {
                editor.putString("playerState", playlist.state.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            editor.commit();
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list is the same
     * list as this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Before Android M, write-settings access needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = true;

        return hasTelephony;
    }

    /**
     * The stored path is mapped through getTargetPath. The result is false while the cache
     * service is unbound or the path is null or empty.
     */
    private boolean isCachedFilePresent(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getTargetPath(url)).exists();
    }

    /**
     * Second step of the settings chain: with storage permission granted it maps the request to a
     * ringtone type (1 to 1, 2 to 2, 3 to 4) and calls setAsRingtone; otherwise it asks for the
     * permission, with a rationale dialog first when the system suggests one. The request code
     * doubles as the permission request code so onRequestPermissionsResult can map it the same
     * way.
     */
    private void requestRingtonePermission(int requestCode, int itemId)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;

        boolean isGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!isGranted)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                Radio250414.this.pendingRequestCode = -1;
                                Radio250414.this.pendingItemId = -1;

                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the parked request code as the permission request code.
                                ActivityCompat.requestPermissions(Radio250414.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio250414.this.pendingRequestCode);
                                break;
                            }

                            default:
                            {
                                Radio250414.this.pendingRequestCode = -1;
                                Radio250414.this.pendingItemId = -1;

                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Radio250414.this.pendingRequestCode = -1;
                        Radio250414.this.pendingItemId = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }

            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }

        else
        {
            switch (requestCode)
            {
                case 1:
                {
                    setAsRingtone(itemId, 1);
                    break;
                }

                case 2:
                {
                    setAsRingtone(itemId, 2);
                    break;
                }

                case 3:
                {
                    setAsRingtone(itemId, 4);
                    break;
                }

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Finishes a storage request with the same mapping, 1, 2 and 3 to 1, 2 and 4, and the track
     * parked in pendingItemId; a denied or empty result does nothing. Pending state is cleared for
     * every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemId, 1);

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemId, 2);

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemId, 4);

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * 50 is the code requestWriteSettingsPermission uses for the system screen. On return the
     * grant is checked again: granted resumes the storage step with the parked request, not
     * granted drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingItemId != -1)
                        requestRingtonePermission(pendingRequestCode, pendingItemId);
                }

                else
                {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step when write-settings access is missing: parks the request, explains, and on OK
     * opens the system write-settings screen for this package; the answer arrives in
     * onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        settingsIntent.setData(Uri.parse("package:com.pritafen.musicforstudy"));
                        startActivityForResult(settingsIntent, 50);

                        break;
                    }

                    default:
                    {
                        Radio250414.this.pendingRequestCode = -1;
                        Radio250414.this.pendingItemId = -1;

                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Radio250414.this.pendingRequestCode = -1;
                Radio250414.this.pendingItemId = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * telephony for type 1 only, each failure showing a toast. The item, the playlist folder and
     * the type then go to SetRingtoneService.
     */
    private void setAsRingtone(int itemId, int itemType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(itemType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem ringtoneItem = (playlist.isValidIndex(itemId)) ? playlist.getItem(itemId) : null;

            if (ringtoneItem != null)
            {
                if (ringtoneItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(itemType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && itemType == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                intent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_TYPE", itemType);

                startService(intent);
            }

            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the types setAsRingtone is called with: 1, 2 and 4. Example: 3 throws
     * IllegalArgumentException, since the alarm sound uses 4.
     */
    private String getRingtoneTypeName(int itemType)
    {
        int typeResId;

        switch (itemType)
        {
            case 1:
            {
                typeResId = R.string.ringtone;
                break;
            }

            case 2:
            {
                typeResId = R.string.notification_sound;
                break;
            }

            case 4:
            {
                typeResId = R.string.alarm_sound;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + itemType);
        }

        return getString(typeResId);
    }

    /**
     * Applies the mode to the service and the list and stores it under REPEAT_MODE. A null or
     * empty text, as passed from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Sets the mode on the activity's list and on the service's list, which may be the same
     * object, and stores it under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * One preferences file holds the shuffle and repeat modes; the scroll position uses
     * getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.pritafen.musicforstudy.AudioActivity", MODE_PRIVATE);
    }

    /**
     * statusText is kept even when the view is missing so it can be saved and restored.
     */
    private void setTrackTitle(String statusText)
    {
        this.statusText = statusText;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    private void setTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * A color of -1 asks for the toolbar theme's control color; if the theme attribute does not
     * resolve, primaryColor keeps its earlier value. Play, pause and stop are tinted with it, and
     * the title and time texts use it.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme));

                primaryColor = color;
            }
        }

        else
        {
            primaryColor = color;
        }

        accentColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null)
            view.setTextColor(primaryColor);

        view = (TextView) findViewById(R.id.time_current);
        if (view != null)
            view.setTextColor(primaryColor);

        button = (ImageView)findViewById(R.id.stop);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Turns a remote stream result into dialog 2. The fetch fields are cleared at once and the
     * dialog work is posted to the main-thread handler. A non-empty result gives the title plus
     * song title and five status lines; an empty one gives only the title.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    if (result != null && result != TrackResult.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        String trackText = null;

                        // The song title follows the track title after a blank line.
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = trackItem.title + nl + nl + result.getSongTitle();

                        else
                            trackInfoTitle = trackItem.title;

                        // Any non-zero status reads online; 0 reads offline.
                        int statusResId = (result.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;

                        trackText = 	getString(statusResId)								+ nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)		+ nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners)					+ nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners)					+ nl +
                                getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = trackText;
                    }

                    else
                    {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Remote results set no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and OK or cancel clears showingTrackInfo so it is not shown again after
     * recreation. Dialog 3 is the indeterminate progress dialog, and cancelling it aborts the
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog selectedDialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                selectedDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Radio250414.this.showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Radio250414.this.showingTrackInfo = false;
                            }
                        })

                        .create();

                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(Radio250414.this);

                selectedDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Acts only while a fetch is recorded; the dialog is removed so a later
                        // showDialog(3) builds it anew.
                        if (Radio250414.this.trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
                selectedDialog = super.onCreateDialog(id);
        }

        return selectedDialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, each section's heading, divider and text shown
     * only for a non-empty value; dialog 3 starts the fetch for trackInfoItem. Managed dialogs are
     * rebuilt after recreation, so a trackInfoItem restored in onCreate starts its fetch again
     * here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Does nothing once the dialog has been dismissed or before its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView textView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty title falls back to track_has_no_title.
                String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(text);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable, after the text has
                    // been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {

                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }

            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);

                if (line != null)
                    line.setVisibility(View.GONE);

                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }

        else if (id == 3)
        {
            // Live streams use RemoteInfoTask unless their URI was rejected before, which shows an
            // empty result at once; other tracks read tags through AssetInfoTask for assets or
            // StreamInfoTask otherwise, both reporting to the same callback.
            final AudioItem trackItem = trackInfoItem;

            if (trackItem != null)
            {
                if (trackItem.type.isLiveStream())
                {
                    if (isNewHtml(trackItem.uri))
                    {
                        // Set again so the item stays recorded, and is saved on recreation, while
                        // the request runs.
                        trackInfoItem = trackItem;

                        RemoteInfoTask.DownloadListener callback = new RemoteInfoTask.DownloadListener()
                        {
                            @Override
                            public void onResult(TrackResult result)
                            {
                                showTrackInfo(trackItem, result);
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                // Only codes -3 and -1 mark the stream as bad, by its URL, so it is
                                // not asked again. Other failures are ignored.
                                if ((code == -3) || (code == -1))
                                    lastRejectedHtml = trackItem.uri;
                            }
                        };

                        RemoteInfoTask trackTask = new RemoteInfoTask(callback);
                        trackInfoTask = trackTask;

                        trackTask.execute(trackItem.uri);
                    }

                    else
                    {
                        showTrackInfo(trackItem, TrackResult.empty());
                    }
                }

                else
                {
                    trackInfoItem = trackItem;

                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        // Removes the progress dialog and shows dialog 2 with the fetched tags, or
                        // with empty ones when info is null.
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            removeDialog(3);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackInfoTitle = trackItem.title;
                            if (info != null)
                            {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            else
                            {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (trackItem.isAsset())
                    {
                        AssetInfoTask trackTask = new AssetInfoTask(callback);

                        trackInfoTask = trackTask;

                        try
                        {
                            String assetFolder = this.playlist.folder;
                            String assetPath = trackItem.uri;
                            // A non-empty playlist folder prefixes the asset path; example: folder
                            // music and uri a.mp3 give music/a.mp3.
                            if (assetFolder != null && !"".equals(assetFolder))
                                assetPath = assetFolder + "/" + assetPath;

                            trackTask.execute(getAssets().openFd(assetPath));
                        }

                        catch (IOException e)
                        {
                            // If the asset cannot be opened the dialog still appears, with only
                            // the title and description.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        trackInfoTitle = trackItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }

                    else
                    {
                        StreamInfoTask trackTask = new StreamInfoTask(callback);

                        trackInfoTask = trackTask;

                        trackTask.execute(trackItem.uri);
                    }
                }
            }

            else
            {
                // No item to fetch: the progress dialog is removed and an error toast is shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Radio250414.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * True for any non-null URI other than the single remembered rejected one.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastRejectedHtml));
    }

    /**
     * Saves the dialog and status fields under the keys onCreate reads back. The dialog's live
     * scroll offset is read only while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastRejectedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
