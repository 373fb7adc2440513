/*
 * Activity screen that shows a radio track list, drives playback through a bound audio service,
 * and keeps a second bound cache service's records in line with that list. The list is either
 * built straight from resource arrays or, when expandable, loaded and expanded by the playlist
 * manager service, whose local broadcasts hand the result back through the manager's static
 * current playlist. onStart binds both services and registers three local receivers, and onStop
 * saves, unbinds and unregisters them. The service connection callbacks adopt or hand over the
 * playlist and fire a one-shot auto play. Track details come from a progress dialog whose
 * onPrepareDialog starts a background lookup and then swaps in a details dialog filled from the
 * trackInfo fields. Ringtone, share and cache actions go through a per-row context menu: the group
 * id picks the action and the item id carries the list position.
 */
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
 * Implements the button click listener and the adapter's item click and context menu callbacks, so
 * the adapter created in refreshList routes row taps to onItemClick and long presses to
 * onCreateItemContextMenu. State lives in instance fields shared by lifecycle methods, service
 * callbacks, receivers and dialog code. CacheSyncTask.doInBackground reads the playlist and both
 * services from a background thread.
 */
public class Radio250411 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Sentinel meaning no station chosen yet. onCreate replaces it with StationNames' default
     * index, and the id then names the station in share text fallbacks.
     */
    private static final int STATION_ID_DEFAULT = -1;
    /**
     * Context menu group id marking the track info entry. Groups 1 to 4 pick ringtone,
     * notification, alarm and share; onContextItemSelected switches on the group while the item id
     * carries the list position.
     */
    private static final int ITEM_GROUP_TRACK_INFO = 6;
    /**
     * Ringtone kinds passed to SetRingtoneService and getRingtoneTypeName. They differ from the
     * menu codes 1 to 3: requestSetRingtone maps menu code 3 (alarm) to the value 4 here, while
     * codes 1 and 2 map to equal values.
     */
    private static final int RINGTONE_TYPE_PHONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Launch intent extras read in onCreate: the track index to play once (-1 when absent) and
     * whether the launch came from a notification, which suppresses the default auto play of track
     * 0.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each carries the field
     * of the matching name.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * One file name shared by the manager's load, save and expand requests, so all three work on
     * the same stored copy.
     */
    private static final String PLAYLIST_FILENAME = "Radio250411_playlist.json";
    /**
     * On connect the cache service switches to this media cache file, then merges in and deletes
     * this screen's own cache file.
     */
    private static final String MEDIA_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Radio250411_cache.dat";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before widening to long. Passed as
     * the max age when loading the stored playlist.
     */
    private static final long ONE_DAY_IN_MILLISEC = 1000 * 60 * 60 * 24;
    private static final String LIST_INDEX = "listIndex";
    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether a
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Dominant toolbar color last reported to onToolbarSwatchReady, used as the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Last text put in the title view through setTitleText. The STOPPED and now-playing handlers
     * compare it with the no_track string, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * an unbind in onStop; playback code checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started once per cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it on each show and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Values shown by the track info dialog (id 2). The lookup callbacks, showTrackInfo and
     * fillTrackInfo set them before showDialog(2), and they go through the bundle so the dialog
     * content survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while the progress dialog (id 3) is up; null when no
     * lookup is pending. onPrepareDialog reads it to start the lookup and onSaveInstanceState
     * parcels it.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and nulled when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from the lookup callback. Holds the URL of the last live stream whose server gave no
     * status page, so it is not retried.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a list the playlist manager must expand; only then do
     * the saves in onStop and the refresh in onRestart run.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to auto play track 0 on a fresh launch. Whichever of onServiceConnected or
     * refreshList first sees both the playlist and the service consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu; null until the menu is built, and null again when
     * the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu expands the
     * action later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be shown; its OK button and cancel clear it,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the recycler. onServiceConnected may replace it with the service's own
     * instance when both describe the same list, after which changes here act on the service's
     * queue too.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station index used in share text fallbacks; onCreate replaces the default with StationNames'
     * index.
     */
    int stationId = STATION_ID_DEFAULT;
    /**
     * -1 means no ringtone request is pending. This field holds the ringtone type and
     * permissionPosition holds the list position.
     */
    private int permissionRequestCode = -1;
    private int permissionPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the one on screen instead of queueing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts until applyToolbarTint sets one.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by the connection callback; bindRequested marks a bind issued but maybe
     * not yet connected. onStart binds only when both are false, and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and the share action; each ringtone, notification,
     * alarm and share entry is added only when its switch is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by each blink tick; its value picks the visibility set on that tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is built, so posted runnables run on that thread; the lookup code
     * posts its dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index requested by the launch intent, or -1. onServiceConnected or refreshList plays
     * it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for the audio service. Besides storing the service, it settles which
     * playlist object is shared with the service and fires the one-shot auto play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be this app's ServiceBinder or the cast throws; the service comes
            // from its serviceRef, and the later steps check it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the play/pause buttons and current time reading
            updatePlaybackUi();

            // Starts the blink for a list already paused when the bind completes; the receiver
            // starts it only when a Paused broadcast arrives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();

                // Three outcomes: the service holds this same list, so the activity adopts the
                // service's object and points the adapter at it; it holds another non-empty list,
                // so nothing is handed over and that list keeps playing; or it holds none, so this
                // list is given to it.
                if (queue != null && queue.size() != 0) {
                    if (playlist.isSameList(queue)) {
                        playlist = queue;
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(queue);
                        }
                    }
                } else {
                    // Service has no existing playlist; give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                }

                // An explicit track from the launch intent takes priority over the default auto
                // play of track 0. Both flags are cleared so auto play fires only once. As in
                // refreshList, it plays only when the service is stopped, or paused on another list.
                boolean sameAsService = playlist.isSameList(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different list.
                // Example: the service paused on this same list gives false, so reopening the
                // screen does not restart the paused track.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !sameAsService;
                if (autoPlayTrack >= 0) {
                    if (mayPlay) playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    if (mayPlay) playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service. It switches the cache file, merges the old file,
     * then starts the sync pass, in that order, so the sync reads the store after the merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchCacheFile(MEDIA_CACHE_FILENAME);
            cacheService.mergeAndDeleteCache(CACHE_FILENAME);

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio250411.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Toggles the time view on each tick while playback is paused; BlinkTimer decides the timing.
     * Starting with blinkVisible false, the first tick hides the text, the second shows it, and so
     * on; stopping the timer is always followed by forcing the view visible.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then reposts itself after 1000
     * ms while the service reports playing. Once playback stops the chain ends, and a later
     * updatePlaybackUi call starts it again.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    // A position of -1 from the service shows as 0:00 in the time text.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // Recursive call to check in with the player at regular intervals
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view instead of the seek bar.
                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormat.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }

                // Recursive call to check in with the player at regular intervals
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunner, 1000L);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's local broadcasts. Every action is dropped unless the service's
     * list is this screen's list, so playback started from another list never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // If our playlist isn't the one playing, we can ignore this broadcast
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The STATE extra must name a PlaybackState constant; valueOf throws for an unknown or
            // missing name.
            if ("com.pritafen.musicforstudy.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.pritafen.musicforstudy.extra.STATE");
                intent.getIntExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Paused keeps the play button visible and blinks the time text until another
                    // state stops it.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    // Preparing shows the new track's title and the pause button and resets seek
                    // bar and time to zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is nulled in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title showing the no_track message is kept; any other title is blanked
                        // once playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing refreshes title, time and the progress loop through
                    // updatePlaybackUi, then makes sure the time is steadily visible.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayButtons(true);

                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so the per-row display follows the service's
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra gives position 0; the time text follows the seek
                // bar, or is set alone when no seek bar is known.
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("com.pritafen.musicforstudy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormat.format(progress));
                } else {
                    final int progress = intent.getIntExtra("com.pritafen.musicforstudy.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(progress));
                }
            } else if ("com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the statusText field, so the field is read below through
                // Radio250411.this.
                String statusText = intent.getStringExtra("com.pritafen.musicforstudy.extra.NOW_PLAYING_TEXT");

                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    // A stopped player clears the text unless it already shows "no track"
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Radio250411.this.statusText != null && !Radio250411.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }

                setTitleText(statusText);
            } else if (!"com.pritafen.musicforstudy.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pritafen.musicforstudy.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.pritafen.musicforstudy.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pritafen.musicforstudy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. Loaded and expanded lists are read from the
     * manager's static current playlist, not from the intent; a not-loaded result triggers an
     * expansion, and the refresh spinner stops when expansion ends or fails with ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            final boolean notLoaded = "com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            final boolean expanded = "com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            final boolean saved = "com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            final boolean error = "com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.ERROR".equals(action);

            if (loaded) {
                // Computed from the old playlist before it is replaced: the service counts as
                // owned by this screen when it has no list or holds the same list as before.
                boolean ownsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                // A freshly loaded list always starts with repeat off and the stored shuffle mode
                // from getPlaybackMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio250411_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The list goes to the service first so its current track and state carry
                    // over, then the adapter is rebound, which may also run the one-shot auto
                    // play.
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Only the loaded path saves here; the expand request itself asks the manager
                    // to save after expanding.
                    savePlaylist();

                    // When the service was owned, it gets the new list even if syncServicePlaylist
                    // returned early for a differing queue.
                    if (ownsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the play/pause buttons and current time reading
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if (notLoaded) {
                // No stored copy could be loaded, so the list is built from the resource arrays
                // through an expansion.
                expandPlaylist();
            } else if (expanded) {
                boolean ownsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio250411_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (ownsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion finished, so the spinner started by expandPlaylist is collapsed,
                // whether or not a list came back.
                hideRefreshAction();
            } else if (!saved && error) {
                final String statusText = intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // STATUS must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING changes anything, by stopping the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the list in the background and returns Boolean
     * true when any row's cache state changed. The activity field must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio250411 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean refreshNeeded = false;

            // With no list or no cache service all work is skipped and the result is false.
            if (currentPlaylist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isEnabled();
                final boolean autoSync = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When another list is playing, AudioItem.empty() is used so no row of this
                    // list matches the playing item.
                    boolean playingThisPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String url = item.uri;
                            final boolean playingNow = item.isSameItem(playingItem);

                            if (activity.cacheService.hasItem(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A downloaded flag counts only when caching is enabled, the entry
                                // has a non-empty file name and that file exists on disk;
                                // otherwise the flag is cleared and the rows are redrawn.
                                if (cacheItem.downloaded) {
                                    boolean actuallyCached = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getTargetPath(cacheItem.fileName)).exists();

                                    if (!actuallyCached) {
                                        // Cache flag is set but item is not cached
                                        activity.cacheService.setItemFlag(url, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean actuallyCached = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getTargetPath(cacheItem.fileName)).exists();

                                    if (actuallyCached) {
                                        // Cache flag is not set, yet item is cached
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        // Item was downloaded, but the file is gone
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    refreshNeeded = true;
                                }

                                // Reads the state from the entry fetched above.
                                final CacheItem.CacheState status = cacheItem.state;

                                // With automatic download on, queued items that are cacheable and
                                // not live streams start downloading.
                                if (autoSync && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !playingNow) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }

                            // The service's current item of this list gets STREAMING or PLAYING
                            // while playing, or PAUSED when paused; a stopped service leaves its
                            // state as it is.
                            if (playingThisPlaylist && playingNow) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    refreshNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service is connected
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String url = item.uri;
                            final boolean cached = activity.cacheService.hasItem(url);

                            if (cached) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean actuallyCached = false;

                                if (cacheItem.downloaded) {
                                    actuallyCached = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getTargetPath(cacheItem.fileName)).exists();

                                    if (!actuallyCached) {
                                        // Cache flag is set but item is not cached
                                        activity.cacheService.setItemFlag(url, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    actuallyCached = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getTargetPath(cacheItem.fileName)).exists();

                                    if (actuallyCached) {
                                        // Cache flag is not set, yet item is cached
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        // Item was downloaded, but the file is gone
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return refreshNeeded;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or a missing list
            // view skips the redraw.
            boolean refreshNeeded = (Boolean) result;

            if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds an empty list shell under the resource list name, makes it the manager's current
     * playlist, then asks the manager service to fill it from the four resource arrays and save it
     * under PLAYLIST_FILENAME. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
     * the playlist receiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pritafen.musicforstudy.Radio250411.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio250411_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio250411/radio_playlist_5";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The shell becomes the manager's current playlist before the request is sent.
        Radio250411_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250411_track_files);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250411_track_titles);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250411_track_descriptions);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250411_track_types);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount reports a different state and
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request in
     * startProgressWhenReady so onCreateOptionsMenu replays it once the menu is built.
     */
    private void showRefreshAction() {
        boolean pending;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh view if there is one and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Refreshes title, time and buttons only when this list is the service's; otherwise the
     * controls are left as they are. The title is set only while trackTitleView is unresolved,
     * which playTrackAt and onStop arrange by nulling it.
     */
    private void updatePlaybackUi() {
        // Update the current track and playback state
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                final int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormat.format(currentPosition) : "0:00");

                // Restarts the once-a-second progress loop while the service is playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunner, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when either the service or the list is missing; otherwise isSameList decides.
        boolean playingThisPlaylist = audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
        return playingThisPlaylist;
    }

    private static String getEventName() {
        // Yields radio_event.
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    // Hands the playlist to the audio service, carrying over the current track and playback state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service queue the list is handed over as is. Otherwise the current index is
        // carried over only when the queue differs from the playlist field yet is the same list as
        // newPlaylist; a queue that is a different list returns with no handover at all.
        if (audioService != null && newPlaylist != null) {
            Playlist queue = audioService.getPlaylist();

            if (queue != null) {
                Playlist.ensureLoaded();

                // Compares against the playlist field, which both receiver callers have already
                // set to newPlaylist before calling.
                if (!queue.matches(playlist)) {
                    if (!queue.isSameList(newPlaylist)) {
                        return;
                    }

                    int currentIndex = queue.getCurrentIndex();

                    // The queue's index is kept only while it still points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item, then by uri. Example: index 4 no longer matches and the item sits at 7
                    // in the new list, so 7 is used; not found gives -1 and the index is left
                    // unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(queue.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * actions; prev and next move the service when it plays this list, and only this list's cursor
     * otherwise.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this list to the service first, so it takes over from any
                // other list; the track index sent is the list's current index, or 0 without a
                // list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Tell the service to play, but set the correct track
                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);
                this.startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                // Send the "previous" action to the service
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Skip to the previous track without starting playback
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // Send the "next" action to the service
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Skip to the next track without starting playback
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Tapping flips between SEQUENTIAL and SHUFFLE based on the stored mode, not the
            // list's own field, then stores the new mode.
            final Playlist.ShuffleMode mode = getPlaybackMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the list's mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item id is the list position and the group id the action, so onContextItemSelected can
     * recover both. The track info entry appears only for a real item, and the ringtone entry also
     * needs phone hardware.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing list gives an empty menu.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        final AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ITEM_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isTelephonyAvailable()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions from the adapter are ignored; any other position goes to playTrackAt.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu; -1 and unknown groups
        // go to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the actual lookup.
        if (groupId == ITEM_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(position);

                if (infoItem != null) {
                    pendingTrack = infoItem;
                    showDialog(3);
                }
            }

            return true;
        }

        boolean needNewList = false;

        switch (groupId) {
            // Each sound action needs the system write settings grant first: with it,
            // requestSetRingtone runs now; without it, requestWriteSettings opens the settings
            // screen and onActivityResult resumes with the stored code and position.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:
                // Shares the described row as plain text through ACTION_SEND, falling back to the
                // station name when the text is empty; a missing list or item only shows a toast.
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);

                        if (playlistItem != null) {
                            String text = describeTrack(playlistItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads the track and plays it once done: a PendingIntent for the play action at
            // this position, carrying this list's id, the manager prefix, the title and a nested
            // PendingIntent that reloads the saved list, goes to the bound cache service or to a
            // DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);

                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code; intents that differ only
                        // in extras would otherwise resolve to one shared PendingIntent.
                        int pendingRequestId = IdGenerator.next();
                        String title = downloadItem.title;
                        Intent playbackIntent = new Intent("com.pritafen.musicforstudy.audio.action.PLAY", null, this, AudioService.class);
                        playbackIntent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", position);
                        playbackIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playbackIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_ID", playlist.id);
                        }

                        playbackIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_MANAGER_PREFIX", Radio250411_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playbackIntent.putExtra("com.pritafen.musicforstudy.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Radio250411_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playbackIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingPlaybackIntent = PendingIntent.getService(this, pendingRequestId, playbackIntent, 0);

                        if (pendingPlaybackIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true, pendingPlaybackIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY_INTENT", pendingPlaybackIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without auto play, through the bound cache service or, when it is not
            // bound, a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);

                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadItem(downloadItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancels a download only through the bound cache service; without it nothing
                // happens.
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);

                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the row is the service's current track of this
                // list; setPlayWhenReady(false) runs before the action is sent.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Rewinds: the service's current track seeks to 0 and its value under the cache
                // key becomes 0; for any other row only the stored value is reset, which needs the
                // cache service. Rows are redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemInt(playlist.getCacheKey(position), 0);
                        }

                        needNewList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemInt(playlist.getCacheKey(position), 0);
                        needNewList = true;
                    }

                    if (needNewList) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached copy, through the bound service or a DELETE intent when it is
                // not bound.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);

                    if (deleteItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", deleteItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteItem(deleteItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250411_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses. When the grant now holds and a request
        // is pending, the ringtone flow continues; a missing grant drops the pending pair.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionPosition != -1) {
                    requestSetRingtone(permissionRequestCode, permissionPosition);
                }
            } else {
                permissionRequestCode = -1;
                permissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250411_activity_title);

        // Inflate the stub controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // Inflates the player controls into the stub. With the inflated id set to NO_ID, the
        // inflated root keeps the id from its own layout instead of taking the stub's.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View built = stub.inflate();
            if (built == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once, kept in its field and routed to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check here and in the
        // list code.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == STATION_ID_DEFAULT) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Restore the track info dialog state if one was saved
        boolean restoreDialog = false;

        // Restores dialog and menu state. restoreDialog is true when the info dialog was showing
        // or a lookup was pending, and only changes the max age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            restoreDialog = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoreDialog;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            boolean restoreTrackInfoTask = pendingTrack != null;

            if (restoreTrackInfoTask) {
                restoreDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Example: a launcher start with no saved state gives true, so track 0 plays once the
        // service is found stopped; a rotation or a notification launch gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, for example after a rotation, no new request is
        // sent; the pending result arrives through the playlist receiver.
        boolean loading = Radio250411_PlaylistManager.isLoading(this);

        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250411_track_types, R.array.Radio250411_track_files);

            if (playlistExpandable) {
                // Load the playlist
                needRefreshAction = true;

                // 0 replaces the one-day max age while the info dialog is being restored.
                loadPlaylist(showingTrackInfo || restoreDialog ? 0 : ONE_DAY_IN_MILLISEC);
            } else {
                // A list that needs no expansion is built straight from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio250411/radio_playlist_5";
                expander = expander.fromResources(this, R.array.Radio250411_track_files, R.array.Radio250411_track_titles, R.array.Radio250411_track_descriptions, R.array.Radio250411_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The flags are computed only on a fresh start; after recreation they came from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio250411_track_types, R.array.Radio250411_track_files);
                needRefreshAction = playlistExpandable;
            }

            final boolean expanding = Radio250411_PlaylistManager.isExpanding(this);

            if (expanding) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 asks applyToolbarTint to take its colors from the toolbar theme.
        applyToolbarTint(-1);
    }

    /**
     * Managed dialogs: 2 shows track details from the trackInfo fields, 3 is the progress dialog
     * of a running lookup. Each is built once and reused until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        switch (id) {
            case 2:
                // Kept in trackInfoView because onPrepareDialog refills it on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the lookup and removes the dialog, so the next request builds
                // it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced onto the toolbar with its icon, or removed. The refresh item is kept
        // only when needRefreshAction holds, and a deferred spinner request is replayed now that
        // the item exists.
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the pending track and service reference before the
        // activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        // The blink is posted to the main thread; it ends with the screen.
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; the shuffle items and unknown ids also ask the superclass.
        boolean itemSelected;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;

            case R.id.refresh:
                // Stores the scroll position before the expansion rebuilds the list.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                itemSelected = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    itemSelected = true;
                    break;
                }
                itemSelected = false;
                break;

            case R.id.share:
                // Share text: with a track in the service, its now-playing text unless it is the
                // no_track message, plus the uri of a remote item after a space; else the
                // described current track of this list; else the station name.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String playingTrack = audioService.getNowPlayingText();

                    if (playingTrack != null && playingTrack.length() > 0) {
                        if (!playingTrack.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, playingTrack);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                itemSelected = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                itemSelected = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                itemSelected = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                itemSelected = true;
                break;

            default:
                itemSelected = false;
                break;
        }

        boolean wasHandled = itemSelected || super.onOptionsItemSelected(item);
        return wasHandled;
    }

    private boolean canWriteSettings() {
        final boolean canWriteSettings;

        // API 23 and later need the per-app write settings grant; older versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves scroll position and player state each time the screen leaves the foreground.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five detail sections (artist, album, year, shoutcast, description) shows its
        // heading, divider and text only when its value is non-empty; the title falls back to
        // track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the view has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // The progress dialog is being shown, and the lookup starts here, so each
            // showDialog(3) with a pending track starts one task. Live streams use RemoteInfoTask,
            // asset files AssetInfoTask, other files StreamInfoTask.
            final AudioItem pending = pendingTrack;

            if (pending != null) {
                if (pending.type.isLiveStream()) {
                    // Example: a first request for a stream that fails with -1 stores its uri; the
                    // next request for that uri goes straight to showTrackInfo with an empty
                    // result, showing only title and description.
                    if (isHtmlChanged(pending.uri)) {
                        pendingTrack = pending;

                        RemoteInfoTask task = new RemoteInfoTask(new RemoteInfoTask.DownloadListener() {
                            @Override
                            public final void onResult(TrackResult result) {
                                showTrackInfo(pending, result);
                            }

                            @Override
                            public final void onError(String html, int errorCode) {
                                // Only for error codes -3 and -1 is the URL kept, so the next
                                // request for it skips the lookup.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = pending.uri;
                                }
                            }
                        });

                        trackInfoTask = task;
                        task.execute(pending.uri);
                        return;
                    }

                    // A previous attempt for this stream failed; show what we have
                    showTrackInfo(pending, TrackResult.empty());
                    return;
                }

                pendingTrack = pending;

                // Shared by the asset and stream lookups; it removes the progress dialog before
                // showing the details dialog.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        removeDialog(3);
                        trackInfoTask = null;
                        pendingTrack = null;

                        // Update the track information. A null info blanks artist, album and year
                        // so earlier values are not shown.
                        trackInfoTitle = pending.title;
                        if (null != info) {
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                        } else {
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = pending.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(2);
                    }
                };

                if (pending.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;

                    try {
                        String fileName = pending.uri;
                        String folder = playlist.folder;
                        // The asset path is the list folder plus the uri, so folder music and uri
                        // a.mp3 open music/a.mp3; a null or empty folder opens the uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);

                                    // Only the item's own title and description are available here.
                                    trackInfoTitle = pending.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pending.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;

                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(pending.uri);
                return;
            }

            // No track is pending, so the progress dialog is removed after onPrepareDialog
            // returns, and a toast shows in place of the track info dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);

                        Toast.makeText(Radio250411.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1..3 are the ringtone types passed by requestSetRingtone, and
     * permissionPosition carries the list position. Whatever the outcome, both pending fields
     * are cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionPosition, RINGTONE_TYPE_PHONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionPosition, RINGTONE_TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionPosition, RINGTONE_TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists refresh on restart: an EXPANDED status runs a new expansion, SAVED
        // reloads the stored copy with a one-day max age, and any other status does nothing.
        if (!playlistExpandable)
            return;

        AdManager.refresh();

        PlaylistStatus status = Radio250411_PlaylistManager.readStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(ONE_DAY_IN_MILLISEC);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // Only a pending lookup is parcelled; onCreate takes a non-null one as a sign to restore
        // the dialog.
        if (pendingTrack != null) {
            b.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }

        b.putString(LAST_BAD_7_HTML, lastBadHtml);
        b.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // Save the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        b.putString(TRACK_INFO_TITLE, trackInfoTitle);
        b.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        b.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        b.putString(TRACK_INFO_YEAR, trackInfoYear);
        b.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        b.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        b.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        b.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        b.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        b.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.pritafen.musicforstudy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.pritafen.musicforstudy.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null; onStop unregisters and nulls them, so each
        // start registers one fresh set.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.musicforstudy.broadcast.STATE_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritafen.musicforstudy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the first bind completes audioService is null and this does nothing;
        // onServiceConnected repeats it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist
        if (playlistExpandable && !Radio250411_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was issued, even if it has not connected yet, and resets both flags.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next lookups find the current views again and updatePlaybackUi sets the
        // title.
        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int secondaryColor) {
        // Match the music controls to the toolbar
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text wrapped in listening_to: the title, then artist, album and year in
     * parentheses, comma separated and skipping empty ones, then the uri after a space for remote
     * items. Example: title Rain with only album Calm gives Rain (Calm). An untitled item gives
     * its uri, or empty text inside the wrapper.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";

                    if (haveArtist) {
                        text += artist;

                        if (haveAlbum) {
                            text += ", " + album;
                        }

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                final String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The stored mode; the fallback chain below runs only when there are no preferences.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        // An unknown stored name makes valueOf throw.
        SharedPreferences prefs = getSettingsPrefs();
        Playlist.ShuffleMode mode = prefs == null ? null
                : Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private SharedPreferences getSettingsPrefs() {
        // Private preferences file holding PLAYLIST_MODE and REPEAT_MODE for any code that opens
        // it by this name.
        return getSharedPreferences("com.pritafen.musicforstudy.AudioActivity", Context.MODE_PRIVATE);
    }

    private void applyToolbarTint(int secondaryColor) {
        // -1 takes the accent from the toolbar theme's control color; if the theme attribute does
        // not resolve, accentColor keeps its previous value. secondaryColor becomes the theme's
        // secondary text color for that accent, or the accent itself. The accent then tints the
        // play, pause and stop icons and the title and time texts.
        if (secondaryColor == -1) {
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                final Context resolved = ThemeUtils.getThemedContext(this, theme);

                secondaryColor = ThemeUtils.getControlColor(resolved);
                accentColor = secondaryColor;
            }
        } else {
            accentColor = secondaryColor;
        }

        this.secondaryColor = accentColor;
        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            final Context resolved = ThemeUtils.getThemedContext(this, theme);
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(resolved, accentColor);
        }

        ImageView imgV = (ImageView) findViewById(R.id.play);

        if (imgV != null) {
            imgV.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imgV = (ImageView) findViewById(R.id.pause);

        if (imgV != null) {
            imgV.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtV = (TextView) findViewById(R.id.track_title);

        if (txtV != null) {
            txtV.setTextColor(accentColor);
        }

        txtV = (TextView) findViewById(R.id.time_current);

        if (txtV != null) {
            txtV.setTextColor(accentColor);
        }

        imgV = (ImageView) findViewById(R.id.stop);

        if (imgV != null) {
            imgV.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the ringtone type (1..3) in permissionRequestCode and the list position in
     * permissionPosition. onActivityResult and onRequestPermissionsResult read them back in
     * that same pairing, so keep the two roles together when changing either side.
     */
    private void requestSetRingtone(int type, int position) {
        permissionRequestCode = type;
        permissionPosition = position;

        // Without the storage permission the request goes to the system with the ringtone type as
        // request code and resumes in onRequestPermissionsResult; the pending pair stays set until
        // then.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionRationale(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored field holds the same type passed in, so the
                                        // result arrives under the same request code as the direct
                                        // request.
                                        ActivityCompat.requestPermissions(Radio250411.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            return;
        }

        // Permission held: the menu code maps to a ringtone kind and acts at once; code 3 becomes
        // RINGTONE_TYPE_ALARM (4).
        switch (type) {
            case 1:
                setAsRingtone(position, RINGTONE_TYPE_PHONE);
                break;

            case 2:
                setAsRingtone(position, RINGTONE_TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(position, RINGTONE_TYPE_ALARM);
                break;

            default:
                break;
        }

        permissionRequestCode = -1;
        permissionPosition = -1;
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel; it tells them apart by the button id it
        // receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettings(final int ringtoneType, final int position) {
        // Records the pending pair, then asks the user to open the system write settings screen
        // for this app; the result comes back to onActivityResult with request code 50.
        permissionRequestCode = ringtoneType;
        permissionPosition = position;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pritafen.musicforstudy"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionPosition = -1;
                    }
                });
    }

    private boolean isHtmlChanged(String html) {
        // True when the uri is non-null and differs from the last stream recorded as bad.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final TrackResult info) {
        // Clears the lookup state at once, then posts the dialog swap to the handler so it runs on
        // its thread after the current call returns.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackResult result) {
        String details;

        // TrackResult.empty() is compared by reference, so only the instance it returns counts as
        // no result. With a result, the title is the item title, two line separators, then the
        // song title when one was reported, and details list online or offline (non-zero status is
        // online), current and unique listeners, peak, max and bitrate, one per line.
        if (result != null && result != TrackResult.empty()) {
            String eoln = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + eoln + eoln + result.getSongTitle() : item.title;
            details = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eoln)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(eoln)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(eoln)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(eoln)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            details = "";
        }

        trackInfoShoutcast = details;
        // Artist, album and year are always blanked here; the item's description is kept.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void restoreListPosition() {
        // Scrolls to the index saved by saveListState, or to the top when none is stored.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // Stores the first fully visible row (-1, when none is fully visible, becomes 0), plus the
        // list's state name and current index, in the activity's own preferences, written
        // synchronously with commit.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshList() {
        // Creates the adapter on first use or gives it the current list, then restores scroll and,
        // when the service is bound, runs the one-shot auto play by the same rule as
        // onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250411));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // No launch track and no pending default play: nothing more to do, and the flag
                // stays as it is.
                if (!autoPlayPending) {
                    return;
                }

                boolean sameAsService = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void savePlaylist() {
        // The manager saves its static current playlist, so this list is set there before the
        // request is sent.
        Intent intent = new Intent("com.pritafen.musicforstudy.Radio250411.PlaylistManager.action.SAVE", null, this, Radio250411_PlaylistManager.class);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio250411_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the playlist, the media service, and save the value for next run
        if (playlist != null) {
            // Sets the mode on this list and on the service's queue, which may be the same object,
            // then stores it as PLAYLIST_MODE for getPlaybackMode.
            playlist.shuffleMode = shuffleMode;
        }

        Playlist queue;

        if (audioService != null) {
            queue = audioService.getPlaylist();
        } else {
            queue = null;
        }

        if (queue != null) {
            queue.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSettingsPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update the media service, the playlist, and save the value for next run
        if (audioService != null) {
            // Repeat goes to the service through its setter and to this list, and is stored as
            // REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSettingsPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when playing is true and the service holds this list, and play shows in
        // every other case. Example: another screen's list playing still shows play here.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Without a telephony manager the device is assumed to have phone hardware
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void loadPlaylist(long expiryMilliseconds) {
        // Sends PLAYLIST_FILENAME and the max age to the manager; the outcome comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the playlist receiver.
        Intent intent = new Intent("com.pritafen.musicforstudy.Radio250411.PlaylistManager.action.LOAD",
                null, this, Radio250411_PlaylistManager.class);

        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMilliseconds);
        startService(intent);
    }

    private void setAsRingtone(int position, int type) {
        // Checks in order: external storage mounted, list present, valid position, not a live
        // stream, and a telephony device for phone ringtones; each failure shows a toast and
        // returns. Then SetRingtoneService gets the item, the list folder and the kind.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            // Live streams cannot be set as a sound
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!isTelephonyAvailable()) {
                if (type == RINGTONE_TYPE_PHONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        // Only the three RINGTONE_TYPE values are accepted; a menu code such as 3 passed here
        // throws IllegalArgumentException with the message Invalid type: 3.
        switch (ringtoneType) {
            case RINGTONE_TYPE_PHONE:
                resId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(resId);
    }

    private void setTitleText(String text) {
        // Also records the text in statusText, which the STOPPED handling and the saved state
        // read.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrackAt(int trackIndex) {
        // Moves the list's cursor, then plays only when the adapter has an item at that index and
        // the service is known. trackTitleView is nulled so updatePlaybackUi sets the new title.
        AudioItem playingItem = null;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            playingItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (playingItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            // When the connection dropped, the play intent is reused to bind again, and the UI
            // update waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }
}
