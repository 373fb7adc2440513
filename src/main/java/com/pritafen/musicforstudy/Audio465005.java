/*
 * Runs a music playlist screen: it shows the tracks in a RecyclerView, sends play, pause, stop,
 * seek, shuffle and repeat commands to a bound AudioService, and mirrors that service's broadcasts
 * in a bar of controls. A playlist that cannot be expanded is built at once from four resource
 * arrays. Otherwise Audio465005_PlaylistManager loads, expands and saves it and reports back
 * through local broadcasts, each of which replaces the shared playlist field, syncs the service
 * and refreshes the adapter. A second bound service, AudioCacheService, handles downloads, and a
 * CacheSyncTask reconciles its item states with files on disk and with the player each time it
 * connects. Binding and receiver registration happen in onStart and are undone in onStop, so most
 * code checks audioService and playlist for null before use. Context-menu actions set ringtones
 * through a chain of permission requests, manage cached downloads and open a track-info dialog
 * that background tasks fill.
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
import android.media.RingtoneManager;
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
import android.view.SubMenu;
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

public class Audio465005 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Index of the station whose name is the fallback share text; -1 means none has been chosen
     * yet, and onCreate replaces it with StationNames.getDefaultIndex.
     */
    int stationIndex= -1;

    /**
     * Sound request waiting on a permission or settings answer: 1 is ringtone, 2 notification
     * sound, 3 alarm sound; -1 means nothing is pending. It is also the request code passed to
     * requestPermissions.
     */
    private int pendingRequestType= -1;
    /**
     * Playlist row for the pending sound request, or -1; set together with pendingRequestType and
     * cleared together with it on every outcome.
     */
    private int pendingTrackIndex= -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType= PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new status message replaces the text of the one already
     * showing.
     */
    private Toast toast= null;

    /**
     * Background colour reported by the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Colour for the main controls and for an active shuffle or repeat indicator;
     * applyToolbarColors replaces this starting value.
     */
    private int activeColor= 0xdfffffff;
    /**
     * Dimmer colour for shuffle and repeat indicators that are off; applyToolbarColors derives it
     * from activeColor.
     */
    private int inactiveColor= 0xdfffffff;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still point
     * to the last service instance.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound= false;
    /**
     * True from the bindService call until onStop; it keeps onStart from binding twice while the
     * connection is still pending, and lets onStop unbind a bind that has not yet connected.
     */
    private boolean bindRequested= false;

    /**
     * Set when cacheConnection connects; while it is null, cache actions fall back to startService
     * intents.
     */
    private AudioCacheService cacheService;
    /**
     * True while the cache service is bound; onStop unbinds cacheConnection only when it is set.
     */
    private boolean cacheBound;

    /**
     * Static and so shared by every instance of this screen; isParentReachable asks it about the
     * material theme.
     */
    private static AndromoActivity.ActivityHelper themeChecker= new AndromoActivity.ActivityHelper();

    /**
     * Last text shown as the track title. It is kept even when no title view exists yet, saved
     * across rotation, and compared against the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;

    /**
     * Each receiver field is null while unregistered; onStart registers only when the field is
     * null and onStop unregisters and nulls it, so the field doubles as the registration flag.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Root view of track-info dialog 2, created in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track-info text, saved from the live scroll view and restored when
     * dialog 2 is prepared; reset to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Track-info values shown by dialog 2; each one is saved and restored across rotation, and an
     * empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null means a fetch is under way. It is saved so
     * a restored progress dialog can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running track-info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose remote info was shown or failed with code -1 or -3;
     * isNewHtml compares against it so the same stream is not fetched twice in a row.
     */
    volatile String lastHtml;

    /**
     * Whether the playlist goes through Audio465005_PlaylistManager; saved across rotation and
     * decides the save and reload steps in onStop and onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Created each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Playlist shown by the adapter. The playlist receiver and onServiceConnected may replace this
     * object with the manager's or the service's instance.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;

    /**
     * These flags decide which context-menu items are added and whether their actions run.
     */
    private boolean ringtoneAllowed= true;
    private boolean notificationAllowed= true;
    private boolean alarmAllowed= true;
    private boolean shareAllowed= true;
    /**
     * Decides whether the share action stays in the options menu.
     */
    private boolean shareMenuAllowed= true;

    /**
     * True only on a fresh launch that did not come from a notification; the first of
     * refreshAdapter or onServiceConnected to see both a playlist and a service consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. When set, it wins
     * over autoPlayPending and is cleared after its one use.
     */
    private int autoPlayTrack= -1;

    /**
     * Set while the activity is handing over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    private static boolean firstRun= true;

    /**
     * List of tracks; its adapter is always a PlaylistAdapter, which playTrack and
     * onServiceConnected cast to.
     */
    protected RecyclerView recycler;
    /**
     * Also used to save and restore the scroll position of the list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again on each updatePlayerUi call and dropped in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh action item; non-null only when onCreateOptionsMenu kept the refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner is wanted before the refresh item exists; onCreateOptionsMenu starts the
     * spinner from it.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh action; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Next visibility the blinker gives the current-time view; flipped on each tick.
     */
    private boolean blinkVisible= false;
    /**
     * Created on the main thread, so runnables posted to it run there; dialog work from info
     * callbacks goes through it.
     */
    private final Handler handler= new Handler();
    // Blinks the current time while playback is paused
    private BlinkTimer blinker= new BlinkTimer(new Runnable() { public final void run() { if (null!=currentTimeView) { currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE); blinkVisible= !blinkVisible; } } });

    /**
     * True while dialog 2 is open or about to open; OK and cancel clear it, and it is saved so a
     * rotated screen can restore the dialog's scroll.
     */
    boolean showingTrackInfo;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation= -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before any lookup below, since they all read the layout the superclass sets up.
        super.onCreate(savedInstanceState);

        broadcastManager= LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio465005_activity_title);

        // The controls bar is a ViewStub; inflating it swaps in the music_controls layout, and a
        // failed inflate hides the stub.
        ViewStub musicControlsStub= (ViewStub)findViewById(R.id.music_controls);
        if (null!=musicControlsStub) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView= musicControlsStub.inflate();
            if (null==musicControlsView) musicControlsStub.setVisibility(View.GONE);
        }

        // Play and pause may already be cached by an earlier lookup; each button found is routed
        // to onClick.
        if (null== playButton) playButton= (ImageButton)findViewById(R.id.play);
        if (null!= playButton) {
            playButton.setOnClickListener(this);
        }

        if (null== pauseButton) pauseButton= (ImageButton)findViewById(R.id.pause);
        if (null!= pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton= (ImageButton)findViewById(R.id.prev);
        if (null!= prevButton) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton= (ImageButton)findViewById(R.id.next);
        if (null!= nextButton) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator= (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null!=shuffleIndicator) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator= (ImageButton)findViewById(R.id.indicator_repeat);
        if (null!=repeatIndicator) {
            repeatIndicator.setOnClickListener(this);
        }

        recycler= (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which saves layout work when
        // notifyDataSetChanged runs.
        recycler.setHasFixedSize(true);
        layoutManager= new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // A station index set before onCreate is kept; only -1 falls back to the default.
        if (-1==stationIndex) stationIndex= StationNames.getDefaultIndex(this);

        boolean infoRequestRestored= false;
        // Restores the track-info values, status text, spinner state and expandable flag saved by
        // onSaveInstanceState.
        if (null!=savedInstanceState) {
            showingTrackInfo= savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml= savedInstanceState.getString("LastBad7Html");
            pendingItem= savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track-info fetch was under way; it changes the load
            // age chosen below.
            if (null!=pendingItem) infoRequestRestored= true;
            trackInfoTitle= savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum= savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear= savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription= savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY= savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText= savedInstanceState.getString("StatusText");
            // Puts back the title shown before rotation so the bar does not flash the no-track
            // text.
            if (null!=statusText) setTrackTitle(statusText);
            refreshAnimating= savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction= savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable= savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent= getIntent();
        boolean fromNotification= false;
        if (null!=startIntent) {
            autoPlayTrack= startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification= startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only on a fresh start; a rotation (saved state present) or a launch
        // from a notification never restarts playback.
        autoPlayPending= (null==savedInstanceState && !fromNotification);

        // When the manager is idle, this screen starts the work itself; otherwise it waits for the
        // manager's broadcast.
        if (!Audio465005_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable= Playlist.isExpandable(this, R.array.Audio465005_track_types, R.array.Audio465005_track_files);
            if (playlistExpandable) {
                needRefreshAction= true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, the age limit for the saved
                // playlist file; 0 is passed instead while track info is showing or being fetched.
                loadPlaylist(!showingTrackInfo && !infoRequestRestored ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built here from the files, titles,
                // descriptions and types arrays, with the saved shuffle and repeat modes, and
                // shown at once.
                Playlist.PlaylistExpander playlistExpander= new Playlist.PlaylistExpander(this);
                playlistExpander.name= "Audio465005/playlist_2";
                Playlist.PlaylistExpander arraysExpander= playlistExpander.fromResources(this, R.array.Audio465005_track_files, R.array.Audio465005_track_titles, R.array.Audio465005_track_descriptions, R.array.Audio465005_track_types);
                arraysExpander.loadMode= Playlist.LoadMode.AUTOMATIC;
                arraysExpander.shuffleMode= getShuffleMode();
                arraysExpander.repeatMode= getRepeatMode();
                arraysExpander.ownerClassName= getClass().getName();
                playlist= arraysExpander.build();
                refreshAdapter();
            }
        } else {
            // With the manager busy, a fresh start recomputes the flags, while a restored start
            // keeps the values read from the bundle.
            if (null==savedInstanceState) {
                playlistExpandable= Playlist.isExpandable(this, R.array.Audio465005_track_types, R.array.Audio465005_track_files);
                needRefreshAction= playlistExpandable;
            }
            // Shows the spinner for an expansion still running, such as one started before a
            // rotation.
            if (Audio465005_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout= (LinearLayout)findViewById(R.id.contentAdLayout);
        // Fills the content ad slot; onDelayedAdLoad repeats this for the same layout.
        AdManager.loadAd(this, contentAdLayout);

        WindowManager wm= (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display= wm.getDefaultDisplay();
        if (null!=display) {
            lastRotation= display.getRotation();
        }

        // -1 makes applyToolbarColors take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again in case it changed while the screen was stopped.
        playerType= PodcastPreferences.getPlayerType(this);

        // Binds both services once per start; bindRequested blocks a second bind while the first
        // is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested= true;
            Intent bindIntent= new Intent("com.pritafen.musicforstudy.audio.action.START", null, this, AudioService.class);
            // Every intent this screen sends to AudioService carries player type 0.
            bindIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
            // The cache service is bound together with the audio service and unbound on its own
            // cacheBound flag in onStop.
            bindService(new Intent("com.pritafen.musicforstudy.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
        // arrive.
        if (null==audioReceiver) {
            IntentFilter audioFilter= new IntentFilter("com.pritafen.musicforstudy.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pritafen.musicforstudy.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pritafen.musicforstudy.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver= new AudioServiceReceiver();
            if (null!=audioReceiver) broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (null==ringtoneReceiver) {
            IntentFilter ringtoneFilter= new IntentFilter("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pritafen.musicforstudy.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver= new SetRingtoneReceiver();
            if (null!=ringtoneReceiver) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Receives the load, save, expand and error results from the playlist manager.
        if (null==playlistReceiver) {
            IntentFilter playlistFilter= new IntentFilter("com.pritafen.musicforstudy.Audio465005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pritafen.musicforstudy.Audio465005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pritafen.musicforstudy.Audio465005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pritafen.musicforstudy.Audio465005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pritafen.musicforstudy.Audio465005.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver= new PlaylistManagerReceiver();
            if (null!=playlistReceiver) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // If no service is connected yet, this shows the idle state: disabled seek bar, 0:00 times
        // and the no-track title.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded here; the saved manager status chooses between
        // expanding again and loading the saved file with the one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus= Audio465005_PlaylistManager.readStatus(this);
            if (playlistStatus== PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus== PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() { return false; }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio465005_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() { return themeChecker.isReachable(this, "material"); }

    @Override
    protected boolean getHandleCustomWindowColor() {return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch gave no background colour, so the bar keeps its colour.
        if (-1!=backgroundColor) {
            toolbarColor= backgroundColor;
            LinearLayout musicControls= (LinearLayout)findViewById(R.id.music_controls);
            if (null!=musicControls) musicControls.setBackgroundColor(toolbarColor);
        }
        // A foreground colour of -1 makes applyToolbarColors read the colour from the toolbar
        // theme.
        applyToolbarColors(foregroundColor);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position on every pause, which refreshAdapter restores.
        saveListPosition();

        retainingInstance= false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, so no
        // second save is queued while one is under way.
        if (playlistExpandable
                && !Audio465005_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (null!=cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask= null;
        }

        // bindRequested covers a bind that has not connected yet, which still must be unbound;
        // both flags are cleared so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound= false;
            bindRequested= false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound= false;
        }
        // Receivers are unregistered here because onStart registers them; leaving them would
        // deliver broadcasts to a stopped screen.
        if (null!=audioReceiver) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver= null;
        }
        if (null!=ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver= null;
        }
        if (null!=playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver= null;
        }

        // Dropped view references make the next setTrackTitle and updatePlayerUi look the views up
        // again.
        titleView= null;
        seekBar= null;
        // Also clears refreshAnimating, so a restarted menu does not spin without a running
        // expansion.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels an info fetch still running so its callback does not show dialogs for a
        // destroyed screen.
        if (null!= infoTask) {
            infoTask.cancel(true);
            infoTask= null;
        }
        pendingItem= null;
        audioService= null;
        // The blink is posted to the main thread; it ends with the screen.
        if (null!= blinker) blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance= true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch runs; on restore, a managed dialog 3 is
        // prepared again and restarts the fetch from it.
        if (null!= pendingItem) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // last stored value is kept and not written.
        if (showingTrackInfo && null!=trackInfoView) {
            View scrollView= trackInfoView.findViewById(R.id.scrollview);
            if (null!=scrollView) {
                trackInfoScrollY= scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved under this key so onCreateOptionsMenu can start the spinner once the refresh item
        // exists again.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater= getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is always shown in the toolbar when allowed, and removed from the menu
        // otherwise.
        if (shareMenuAllowed) {
            MenuItem shareItem= menu.findItem(R.id.share);
            if (null!=shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null!=shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        // refreshItem is set only when the refresh action stays; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshItem= menu.findItem(R.id.refresh);
            if (refreshAnimating) startRefreshSpinner();
        } else {
            refreshItem= null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem= menu.findItem(R.id.shuffle_mode);
        if (null!=shuffleModeItem) {
            SubMenu shuffleModeSubMenu= shuffleModeItem.getSubMenu();
            if (null!=shuffleModeSubMenu) {
                // Checks the submenu item that matches the current shuffle mode: SEQUENTIAL checks
                // off, any other mode checks on.
                MenuItem shuffleModeSubItem= shuffleModeSubMenu.findItem(getShuffleMode()== Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null!=shuffleModeSubItem) shuffleModeSubItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem= menu.findItem(R.id.repeat_mode);
        if (null!=repeatModeItem) {
            SubMenu repeatModeSubMenu= repeatModeItem.getSubMenu();
            if (null!=repeatModeSubMenu) {
                Playlist.RepeatMode repeatMode= getRepeatMode();
                // OFF and any unknown repeat mode check the off item.
                int repeatItemResourceId= R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                    case OFF:
                        break;
                    case ONE_TRACK:
                        repeatItemResourceId= R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemResourceId= R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeSubItem= repeatModeSubMenu.findItem(repeatItemResourceId);
                if (null!=repeatModeSubItem) repeatModeSubItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Starts as handled; cases that clear it let super also handle the item.
        boolean menuHandled= true;

        switch (menuItem.getItemId()) {
            // Shuffle items change the mode but still pass on to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                menuHandled= false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                menuHandled= false;
                break;
            case R.id.repeat_mode_all:
                // Repeat items change the mode only when a playlist exists; without one they go to
                // super.
                if (null!=playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                menuHandled= false;
                break;
            case R.id.repeat_mode_off:
                if (null!=playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                menuHandled= false;
                break;
            case R.id.repeat_mode_single:
                if (null!=playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                menuHandled= false;
                break;
            case R.id.refresh:
                // Saves the scroll position before the list is rebuilt by a fresh expansion.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // With a service track, the text is listening_to filled with the now-playing text,
                // then a space and the item's uri for a remote item; the no_track text is not
                // shared.
                String shareText= "";
                if (null!=audioService && audioService.hasTrack()) {
                    String nowPlaying= audioService.getNowPlayingText();
                    if (null!=nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText= getString(R.string.listening_to, nowPlaying);
                    AudioItem audioItem= audioService.getCurrentItem();
                    if (null!=audioItem && audioItem.isRemote()) {
                        if (shareText.length() > 0) shareText+= " ";
                        shareText += audioItem.uri;
                    }
                } else {
                    // Without a service track, the playlist's current item builds the text; with
                    // no current item (index -1) the text stays empty.
                    if (null!=playlist && playlist.getCurrentIndex() != -1)
                        shareText= buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text falls back to listening_to with the station name.
                if (shareText.length() == 0) shareText= getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                Intent shareIntent= new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (null!=audioService) {
                    // Stop goes to the service as a start intent carrying its own stop action.
                    Intent stopAudioServiceIntent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudioServiceIntent);
                }
                break;
            default:
                menuHandled= false;
                break;
        }

        // Returns true for handled items, otherwise whatever super reports.
        return menuHandled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int rowId) {
        // Only valid rows get a menu. Each item's id is the row and its group the action, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share.
        if (null!=playlist && playlist.isValidIndex(rowId)) {
            AudioItem audioItem= playlist.getItem(rowId);
            if (null!=audioItem)  {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, rowId, 0, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);
            // A ringtone is offered only on devices with a phone radio.
            if (ringtoneAllowed && hasTelephony()) menu.add(1, rowId, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(2, rowId, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(3, rowId, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, rowId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist row; -1 means the item did not come from
        // onCreateItemContextMenu.
        int rowId= menuItem.getItemId();
        if (-1== rowId) return super.onContextItemSelected(menuItem);

        Intent shareIntent;
        switch(menuItem.getGroupId()) {
            // Setting a sound needs the write-settings grant first; without it, the settings
            // screen opens and onActivityResult resumes the request.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestSetSound(1, rowId);
                    else
                        requestWriteSettings(1, rowId);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestSetSound(2, rowId);
                    else
                        requestWriteSettings(2, rowId);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestSetSound(3, rowId);
                    else
                        requestWriteSettings(3, rowId);
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Share builds the row's text; an empty text falls back to the station name,
                    // and a missing item or playlist gives a toast instead.
                    shareIntent= null;
                    if (null!= playlist) {
                        AudioItem selectedItem= playlist.getItem(rowId);
                        if (null!= selectedItem) {
                            String trackOrStationName= buildNowPlayingText(selectedItem);
                            if (trackOrStationName.length() == 0)
                                trackOrStationName= getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            shareIntent= new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackOrStationName);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (null!=shareIntent) startActivity(shareIntent);
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog for id 3 starts the
            // fetch.
            case 6:
                if (null!=playlist) {
                    AudioItem item= playlist.getItem(rowId);
                    if (null!=item) {
                        pendingItem= item;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: the play intent is wrapped in a PendingIntent that the cache
            // service fires after the download.
            case 11:
                if (null!=playlist) {
                    AudioItem item= playlist.getItem(rowId);
                    if (null!=item && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator; the two
                        // intents here would otherwise be matched by getService to an existing
                        // PendingIntent, since extras do not count in that match.
                        int intentId= IdGenerator.next();
                        Playlist listToCache= playlist;
                        String trackTitle= item.title;

                        Intent playTrackIntent= new Intent("com.pritafen.musicforstudy.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", rowId);
                        playTrackIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);
                        if (null!= listToCache) playTrackIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_ID", listToCache.id);
                        playTrackIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_MANAGER_PREFIX", Audio465005_PlaylistManager.getPackagePrefix());
                        if (null!= trackTitle && !trackTitle.isEmpty()) playTrackIntent.putExtra("com.pritafen.musicforstudy.extra.TITLE", trackTitle);
                        // Gives the service a way to reload this playlist from its saved file
                        // before playing the track.
                        Intent loadPlaylistIntent= Audio465005_PlaylistManager.createLoadIntent(this, "Audio465005_playlist.json");
                        playTrackIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent playPendingIntent= PendingIntent.getService(this, intentId, playTrackIntent, 0);
                        if (null!= playPendingIntent) {
                            // A bound cache service is called directly; otherwise the download is
                            // started through an intent with the same uri and autoplay data.
                            if (null!= cacheService) {
                                cacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadAndPlayIntent= new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadAndPlayIntent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", item.uri);
                                downloadAndPlayIntent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", true);
                                downloadAndPlayIntent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadAndPlayIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only: live streams and items that are not cacheable are skipped.
            case 12:
                if (null!= playlist) {
                    AudioItem item= playlist.getItem(rowId);
                    if (null!= item && item.isCacheable() && !item.type.isLiveStream()) {
                        if (null== cacheService) {
                            Intent downloadIntent= new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadItem(item.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case 13:
                if (null!= playlist && null!= cacheService) {
                    AudioItem item= playlist.getItem(rowId);
                    if (null!= item) cacheService.cancelDownload(item.uri);
                }
                break;
            // Both play actions play the row.
            case 14:
            case 15:
                playTrack(rowId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the row is the current track of the list the service holds.
            case 16:
                if (null!= audioService && null!= playlist) {
                    boolean canPause= (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId));
                    if (canPause) {
                        audioService.playerType= 0;
                        audioService.setPlayWhenReady(false);
                        Intent pauseAudioServiceIntent= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseAudioServiceIntent);
                    }
                }
                break;
            case 17:
                if (null!= audioService && null!= playlist) {
                    boolean canStop= (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId));
                    if (canStop) {
                        audioService.playerType= 0;
                        audioService.setPlayWhenReady(false);
                        Intent stopAudioServiceIntent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopAudioServiceIntent);
                    }
                }
                break;
            // Rewind: for the current track it seeks to 0 and resets the row's cache value; for
            // any other row only the cache value is reset. The list redraws when either happened.
            case 18:
                if (null!= audioService && null!= playlist) {
                    boolean rewound= false;
                    boolean canRewind= (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId));
                    if (canRewind) {
                        audioService.playerType= 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        if (null!= cacheService) cacheService.setItemInt(playlist.getCacheKey(rowId), 0);
                        rewound= true;
                    } else if (null!= cacheService) {
                        cacheService.setItemInt(playlist.getCacheKey(rowId), 0);
                        rewound= true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter= recycler.getAdapter();
                        if (null!= adapter) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Delete uses the bound cache service when present, otherwise a DELETE intent with the
            // row's uri.
            case 19:
                if (null!= playlist) {
                    AudioItem item= playlist.getItem(rowId);
                    if (null!= item) {
                        if (null== cacheService) {
                            Intent deleteItemIntent= new Intent("com.pritafen.musicforstudy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteItemIntent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", item.uri);
                            startService(deleteItemIntent);
                        } else {
                            cacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group returns true, even when its action did nothing.
        return true;
    }

    @Override
    public final void onItemClick(int rowId) {
        // Negative rows, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (rowId < 0) return;

        playTrack(rowId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same layout used in onCreate.
        LinearLayout adLayout= (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    private SharedPreferences getPrefs() {
        // Holds PLAYLIST_MODE and REPEAT_MODE; list position lives in a different file reached
        // through getPreferences.
        return getSharedPreferences("com.pritafen.musicforstudy.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved mode wins; a missing key already yields SEQUENTIAL, so the fallbacks below
        // apply only when getPrefs returns null.
        Playlist.ShuffleMode shuffleMode= loadSavedShuffleMode();
        if (null==shuffleMode) {
            if (null!= playlist) shuffleMode= playlist.shuffleMode;
            else if (null!= audioService) shuffleMode= audioService.getShuffleMode();
            else shuffleMode= Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton= (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null!=shuffleButton) {
            // SHUFFLE keeps the current drawable and takes the active colour; SEQUENTIAL resets
            // the drawable and dims it; any other mode is dimmed and returns early.
            int shuffleColor= activeColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleColor= activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor= inactiveColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (null!= playlist) {
            // The local list is reordered whenever shuffle is turned on.
            playlist.shuffleMode= shuffleMode;
            if (shuffleMode== Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist audioServicePlaylist= null;
        if (null!=audioService) audioServicePlaylist= audioService.getPlaylist();
        if (null!=audioServicePlaylist) {
            audioServicePlaylist.shuffleMode= shuffleMode;
            // The service's list is shuffled only when its order differs from the local list's, or
            // there is no local list, so both keep the same order.
            if (shuffleMode== Playlist.ShuffleMode.SHUFFLE && (null!= playlist? !audioServicePlaylist.sameShuffleOrder(playlist) : true)) audioServicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs= getPrefs();
        if (null!=prefs) {
            SharedPreferences.Editor editor= prefs.edit();
            if (null!=editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }

        // A null or empty message shows no toast; menu callers pass null.
        if (null!=statusMessage && statusMessage.length() > 0) showToast(statusMessage);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved mode wins; a missing key gives OFF, so the fallbacks apply only when getPrefs
        // returns null.
        Playlist.RepeatMode repeatMode= loadSavedRepeatMode();
        if (null==repeatMode) {
            if (null!= playlist) repeatMode= playlist.repeatMode;
            else if (null!= audioService) repeatMode= audioService.getRepeatMode();
            else repeatMode= Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator= (ImageView)findViewById(R.id.indicator_repeat);
        if (null!=repeatIndicator) {
            int repeatColor= activeColor;
            // OFF dims the plain repeat icon, ONE_TRACK shows the single-track icon and ALL_TRACKS
            // the plain icon, both in the active colour.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor= inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor= activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor= activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        // The service, the local list, the icon and the saved preference are all updated, so each
        // later reader sees the same mode.
        if (null!=audioService) audioService.setRepeatMode(repeatMode);
        if (null!= playlist) playlist.repeatMode= repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs= getPrefs();
        if (null!=prefs) {
            SharedPreferences.Editor editor= prefs.edit();
            if (null!=editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null!=statusMessage && statusMessage.length() > 0) showToast(statusMessage);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode retval= null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs)
            retval = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return retval;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode retval= null;
        SharedPreferences prefs= getPrefs();
        // The stored string must name a ShuffleMode constant, or valueOf throws
        // IllegalArgumentException.
        if (null!=prefs) retval= Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return retval;
    }

    private void restoreListPosition() {
        // Reads the per-activity preferences file; a missing index scrolls to row 0.
        SharedPreferences prefs= getPreferences(MODE_PRIVATE);
        if (null!=prefs) {
            int listIndex= prefs.getInt("listIndex", 0);
            if (null!= layoutManager) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (null!= layoutManager) {
            // Stores the first fully visible row; NO_POSITION, as for an empty list, is stored as
            // 0.
            int physicalIndex= layoutManager.findFirstCompletelyVisibleItemPosition();
            if (physicalIndex == RecyclerView.NO_POSITION) physicalIndex= 0;
            SharedPreferences prefs= getPreferences(MODE_PRIVATE);
            if (null!=prefs) {
                SharedPreferences.Editor editor= prefs.edit();
                if (null!=editor) {
                    editor.putInt("listIndex", physicalIndex);
                    // Also stores the playlist state and current index when a playlist exists.
                    if (null!=playlist) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view is found, so it is saved and restored
        // later.
        statusText= title;
        if (null==titleView) titleView= (TextView)findViewById(R.id.track_title);
        if (null!=titleView) titleView.setText(title);
    }

    private void setCurrentTime(String timeText) {
        // The current-time view is cached after the first lookup; the blinker uses the same field.
        if (null==currentTimeView) currentTimeView= (TextView)findViewById(R.id.time_current);
        if (null!=currentTimeView) currentTimeView.setText(timeText);
    }

    private void setTotalTime(String timeText) {
        if (null==totalTimeView) totalTimeView= (TextView)findViewById(R.id.time_total);
        if (null!=totalTimeView) totalTimeView.setText(timeText);
    }

    // Builds the "listening to" text: title, optional details in parentheses and the uri of remote items
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackText= "";
        if (null!=audioItem) {
            String title= audioItem.title;
            if (null!=title && title.length() > 0) {
                String artist= audioItem.artist;
                String album= audioItem.album;
                String year= audioItem.year;
                boolean hasArtist= (null!=artist && artist.length() > 0);
                boolean hasAlbum= (null!=album && album.length() > 0);
                boolean hasYear= (null!=year && year.length() > 0);
                // Details in parentheses: title T, artist A and year Y give "T (A, Y)"; album B
                // and year Y give "T (B, Y)"; a year alone gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details= title + " (";
                    if (hasArtist) {
                        details+= artist;
                        if (hasAlbum) details+= ", " + album;
                        if (hasYear) details+= ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear) details+= year;
                    } else {
                        details+= album;
                        if (hasYear) details+= ", " + year;
                    }
                    title= details + ")";
                }
                // A remote item appends a space and its uri after the title.
                trackText= audioItem.isRemote()? (title.length() > 0? title + " " : title) + audioItem.uri : title;
            } else {
                // An item without a title uses its uri alone, or stays empty if it has none.
                String uri= audioItem.uri;
                if (null!=uri && uri.length() > 0) trackText= audioItem.uri;
            }
        }
        // The text is always wrapped in listening_to, even when empty.
        return getString(R.string.listening_to, trackText);
    }

    private void applyToolbarColors(int color) {
        // -1 asks for the toolbar theme's control colour; if the theme gives none, activeColor
        // keeps its last value.
        if (-1==color) {
            int toolbarTheme= ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (0!=toolbarTheme) {
                color= ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor= color;
            }
        } else activeColor= color;

        // inactiveColor equals activeColor unless the toolbar theme supplies a secondary text
        // colour derived from it.
        inactiveColor= activeColor;
        int toolbarTheme= ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (0!=toolbarTheme) inactiveColor= ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

        // The main buttons and times take the active colour; shuffle and repeat start dim until
        // updateShuffleIcon and updateRepeatIcon recolour them.
        ImageView playView= (ImageView)findViewById(R.id.play);
        if (null!=playView) playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView= (ImageView)findViewById(R.id.pause);
        if (null!=pauseView) pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView= (TextView)findViewById(R.id.track_title);
        if (null!=trackTitleView) trackTitleView.setTextColor(activeColor);
        TextView timeCurrentView= (TextView)findViewById(R.id.time_current);
        if (null!=timeCurrentView) timeCurrentView.setTextColor(activeColor);
        ImageView prevView= (ImageView)findViewById(R.id.prev);
        if (null!=prevView) prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView= (ImageView)findViewById(R.id.next);
        if (null!=nextView) nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView= (ImageView)findViewById(R.id.indicator_shuffle);
        if (null!=shuffleView) shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView= (ImageView)findViewById(R.id.indicator_repeat);
        if (null!=repeatView) repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalView= (TextView)findViewById(R.id.time_total);
        if (null!=timeTotalView) timeTotalView.setTextColor(activeColor);
    }

    private void playTrack(int itemIndex) {
        // The local selection moves first, so the list marks the row even without a service.
        if (null!= playlist) playlist.setCurrentIndex(itemIndex);
        PlaylistAdapter playlistAdapter= (PlaylistAdapter)recycler.getAdapter();
        AudioItem audioItem= null;
        // The item comes from the adapter; playback starts only when that item exists and a
        // service is connected.
        if (null!= playlistAdapter) audioItem= (AudioItem)playlistAdapter.getItem(itemIndex);
        if (null!= audioItem && null!=audioService) {
            // The service gets this playlist before the play intent names the track index in it.
            audioService.setPlaylist(playlist);
            audioService.playerType= 0;
            audioService.setPlayWhenReady(false);
            Intent playServiceIntent= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playServiceIntent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", itemIndex);
            startService(playServiceIntent);
            // Dropping the title view lets the next update write the new track's title.
            titleView= null;
            // If not yet bound, it binds with the same intent and the connection callback updates
            // the bar; otherwise the bar updates now.
            if (!serviceBound) {
                bindRequested= true;
                bindService(playServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on each call because onStop drops it.
        seekBar= (SeekBar)findViewById(R.id.seekbar);
        if (null!=seekBar) {
            // The controls are live only while the service holds this playlist.
            if (null!=audioService && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is showing or it reads no_track, so
                    // broadcast titles are not overwritten.
                    if (null== titleView || null== statusText || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition= audioService.getPosition();
                    // A position of -1 means none is known, shown as 0 and 0:00.
                    if (currentPosition!= -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration= audioService.getDuration();
                    setTotalTime(duration!= -1? TimeFormat.format(duration) : "0:00");
                    // Starts progressUpdater, which reposts itself every 1000 ms while playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist; the time
                // label follows either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && null!=audioService) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar, zero times, no-track title, steady time label and a
                // redrawn list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter= recycler.getAdapter();
                if (null!=adapter) adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this playlist; exactly one of the two buttons is visible.
        boolean showPause= (isPlaying && isPlayingThisPlaylist());

        if (null== playButton) playButton= (ImageButton)findViewById(R.id.play);
        if (null!= playButton) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null== pauseButton) pauseButton= (ImageButton)findViewById(R.id.pause);
        if (null!= pauseButton) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been found.
        if (null==blinker || null==currentTimeView) return;

        blinker.stop();
        // Ends visible, whatever state the blinker left it in.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void showToast(String statusMessage) {
        if (null==statusMessage || statusMessage.length() == 0) return;
        // The toast is created once, empty, and its text is changed for each message.
        if (null== toast) toast= Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (null!= toast) {
            toast.setText(statusMessage);
            toast.show();
        }
    }

    @Override
    public void onClick(View view) {
        if (null==view) return;

        int viewId= view.getId();
        // Play resumes the playlist's current index, or 0 without a playlist.
        if (viewId== R.id.play) {
            if (null!=audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType= 0;
                Intent playServiceIntent= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playServiceIntent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", (playlist!=null)? playlist.getCurrentIndex() : 0);
                playServiceIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);
                startService(playServiceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId== R.id.pause) {
            if (null!=audioService) {
                Intent pauseServiceIntent= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseServiceIntent);
            }
        }
        else if (viewId== R.id.stop) {
            if (null!=audioService) {
                Intent stopServiceIntent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopServiceIntent);
            }
        }
        else if (viewId== R.id.prev) {
            // While the service holds this list, it moves the track; otherwise only the local
            // selection moves and the list redraws. isPlayingThisPlaylist true also means
            // audioService is non-null.
            if (isPlayingThisPlaylist()) {
                Intent previousTrackIntent= new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousTrackIntent);
            } else if (null!=playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter= recycler.getAdapter();
                if (null!=adapter) adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId== R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextTrackIntent= new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextTrackIntent);
            } else if (null!=playlist) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter= recycler.getAdapter();
                if (null!=adapter) adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId== R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL turns shuffle on, any other mode turns it off.
            Playlist.ShuffleMode shuffleMode= getShuffleMode();
            if (shuffleMode== Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId== R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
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
     * True only when external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }
    private boolean hasTelephony() {
        TelephonyManager tm= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return (null==tm || TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType());
    }
    private boolean canWriteSettings() {
        // From API 23 the app needs the user's write-settings grant; earlier versions always
        // return true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Callers pass only the three RingtoneManager types; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 2 fills the track-info dialog; id 3 starts a fetch for pendingItem.
        switch (id) {
            case 2:
                if (showingTrackInfo && null!=trackInfoView) {
                    TextView trackInfoTitleText= (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the track_has_no_title text.
                    if (null!=trackInfoTitleText) trackInfoTitleText.setText(null!=trackInfoTitle && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading= trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine= trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistText= (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text show only when its value is
                    // non-empty, and are hidden otherwise.
                    if (null!=trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null!=artistHeading) artistHeading.setVisibility(View.VISIBLE);
                        if (null!=artistLine) artistLine.setVisibility(View.VISIBLE);
                        if (null!= trackInfoArtistText) {
                            trackInfoArtistText.setText(trackInfoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null!=artistHeading) artistHeading.setVisibility(View.GONE);
                        if (null!=artistLine) artistLine.setVisibility(View.GONE);
                        if (null!= trackInfoArtistText) trackInfoArtistText.setVisibility(View.GONE);
                    }

                    View albumHeading= trackInfoView.findViewById(R.id.album_heading);
                    View albumLine= trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumText= (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (null!=trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null!=albumHeading) albumHeading.setVisibility(View.VISIBLE);
                        if (null!=albumLine) albumLine.setVisibility(View.VISIBLE);
                        if (null!= trackInfoAlbumText) {
                            trackInfoAlbumText.setText(trackInfoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null!=albumHeading) albumHeading.setVisibility(View.GONE);
                        if (null!=albumLine) albumLine.setVisibility(View.GONE);
                        if (null!= trackInfoAlbumText) trackInfoAlbumText.setVisibility(View.GONE);
                    }

                    View yearHeading= trackInfoView.findViewById(R.id.year_heading);
                    View yearLine= trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearText= (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (null!=trackInfoYear && trackInfoYear.length() > 0) {
                        if (null!=yearHeading) yearHeading.setVisibility(View.VISIBLE);
                        if (null!=yearLine) yearLine.setVisibility(View.VISIBLE);
                        if (null!= trackInfoYearText) {
                            trackInfoYearText.setText(trackInfoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null!=yearHeading) yearHeading.setVisibility(View.GONE);
                        if (null!=yearLine) yearLine.setVisibility(View.GONE);
                        if (null!= trackInfoYearText) trackInfoYearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading= trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine= trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastText= (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null!=trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null!=shoutcastHeading) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (null!=shoutcastLine) shoutcastLine.setVisibility(View.VISIBLE);
                        if (null!= trackInfoShoutcastText) {
                            trackInfoShoutcastText.setText(trackInfoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null!=shoutcastHeading) shoutcastHeading.setVisibility(View.GONE);
                        if (null!=shoutcastLine) shoutcastLine.setVisibility(View.GONE);
                        if (null!= trackInfoShoutcastText) trackInfoShoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading= trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine= trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText= (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (null!=trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null!=descriptionHeading) descriptionHeading.setVisibility(View.VISIBLE);
                        if (null!=descriptionLine) descriptionLine.setVisibility(View.VISIBLE);
                        if (null!= descriptionText) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll is posted so it applies after the new text is laid
                            // out; without it, scrollTo could run against the old height.
                            final ScrollView scroller= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (null!=scroller) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null!=descriptionHeading) descriptionHeading.setVisibility(View.GONE);
                        if (null!=descriptionLine) descriptionLine.setVisibility(View.GONE);
                        if (null!= descriptionText) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (null!= pendingItem) {
                    final AudioItem item= pendingItem;
                    // Live streams get remote info; a uri equal to lastHtml shows just the item's
                    // title and description without fetching.
                    if (item.type.isLiveStream()) {
                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, TrackResult.empty());
                            break;
                        }

                        pendingItem= item;
                        // The listener turns the remote result into the dialog through
                        // showTrackInfo.
                        RemoteInfoTask remoteInfoTask= new RemoteInfoTask(new RemoteInfoTask.DownloadListener() {
                            @Override
                            public void onResult(TrackResult trackResult) {
                                showTrackInfo(item, trackResult);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // keep the stream's url for these error codes, so it is not asked
                                // again
                                if (code == -3 || code == -1)
                                    lastHtml= item.uri;
                            }
                        });
                        // Stored so cancelling dialog 3 or destroying the activity can cancel it.
                        infoTask= remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    } else {
                        pendingItem= item;
                        // One callback serves both the asset and the stream task.
                        TrackInfoCallback infoHandler= new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Dialog 3 is removed first and dialog 2 shown last, only after
                                // every track-info field is set.
                                removeDialog(3);
                                infoTask= null;
                                pendingItem= null;
                                // A file that could not be read gives a toast instead of the info.
                                if (null== trackInfo) {
                                    Toast.makeText(Audio465005.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                trackInfoTitle= item.title;
                                trackInfoArtist= trackInfo.artist;
                                trackInfoAlbum= trackInfo.album;
                                trackInfoYear= trackInfo.year;
                                trackInfoShoutcast= "";
                                trackInfoDescription= item.description;
                                trackInfoScrollY= 0;
                                showingTrackInfo= true;
                                showDialog(2);
                            }
                        };
                        // Assets are read through a file descriptor; a playlist folder is
                        // prefixed, so folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask= new AssetInfoTask(infoHandler);
                            infoTask= assetInfoTask;
                            try {
                                String uriToFetch= item.uri;
                                // A dialog restored while the list still loads has no playlist.
                                String folder= null!= playlist ? playlist.folder : null;
                                if (null!= folder && !"".equals(folder)) uriToFetch= folder + "/" + uriToFetch;
                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the fallback below.
                                assetInfoTask.execute(getAssets().openFd(uriToFetch));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask= null;
                                pendingItem= null;
                                // Posted so removeDialog and showDialog run after the current
                                // showDialog call has returned.
                                if (handler!= null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dialog opens with only the item's title and
                                            // description; artist, album and year stay blank.
                                            removeDialog(3);
                                            trackInfoTitle= item.title;
                                            trackInfoArtist= "";
                                            trackInfoAlbum= "";
                                            trackInfoYear= "";
                                            trackInfoShoutcast= "";
                                            trackInfoDescription= item.description;
                                            trackInfoScrollY= 0;
                                            showingTrackInfo= true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read from its uri by StreamInfoTask.
                            StreamInfoTask streamInfoTask= new StreamInfoTask(infoHandler);
                            infoTask= streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item, the progress dialog closes and a toast reports the
                    // missing item; the work is posted so it runs after the dialog is shown.
                    if (handler!= null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showingTrackInfo= false;
                                Toast.makeText(Audio465005.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can fill it on each show.
                trackInfoView= LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog= new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both mark the dialog closed, which stops scroll
                                // saving.
                                showingTrackInfo= false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo= false;
                            }
                        })
                        .create();
                break;
            case 3:
                // An indeterminate spinner shown while track info is fetched.
                final ProgressDialog progressDialog= new ProgressDialog(this);
                dialog= progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next request
                        // creates a new one; with no task running, nothing is done.
                        if (null!= infoTask) {
                            infoTask.cancel(true);
                            infoTask= null;
                            pendingItem= null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog= super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        // The fetch state is cleared at once; the dialog work goes through the handler to the main
        // thread.
        infoTask= null;
        pendingItem= null;
        if (handler!= null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String metadataStatus= "";
                    // A null or empty result shows only the item's title; otherwise the stream's
                    // details fill the shoutcast section.
                    if (null!=trackResult && trackResult != TrackResult.empty()) {
                        String newLine= System.getProperty("line.separator");
                        // With a song title, the heading is the item title, two line separators
                        // and the song: item "Station" and song "Song" give "Station", a blank
                        // line, then "Song".
                        trackInfoTitle= (trackResult.getSongTitle().length() > 0? (item.title + newLine + newLine + trackResult.getSongTitle()) : item.title);
                        // status == 0 selects the offline status text; any other value selects the
                        // online one.
                        metadataStatus= getString(trackResult.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine
                                + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, trackResult.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else
                        trackInfoTitle= item.title;
                    // Artist, album and year stay blank for streams; the description comes from
                    // the item.
                    trackInfoArtist= "";
                    trackInfoAlbum= "";
                    trackInfoYear= "";
                    trackInfoShoutcast= metadataStatus;
                    trackInfoDescription= item.description;
                    trackInfoScrollY= 0;
                    showingTrackInfo= true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setRingtone(int rowId, int ringtoneType) {
        // Checks run in order (storage, playlist, valid row, not a live stream, phone radio for
        // ringtones); the first failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (null== playlist) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem= (playlist.isValidIndex(rowId)? playlist.getItem(rowId) : null);
        if (null== selectedItem) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType== RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, its folder and the type; its results arrive as local
        // broadcasts to SetRingtoneReceiver.
        Intent ringtoneIntent= new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.AUDIO_ITEM", selectedItem);
        ringtoneIntent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    private void requestSetSound(int requestType, int rowId) {
        // Stored first so the permission callbacks and onActivityResult know which sound and row
        // to set.
        pendingRequestType= requestType;
        pendingTrackIndex= rowId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains the request first; OK asks for the
            // permission with the sound type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio465005.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    default:
                                        // The negative button shares this listener, so anything
                                        // but OK clears the pending request.
                                        pendingRequestType= -1;
                                        pendingTrackIndex= -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType= -1;
                                pendingTrackIndex= -1;
                            }
                        });
                return;
            } else {
                // No rationale due: the permission is asked for directly, with the sound type as
                // the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // With storage permission granted: 1 sets the ringtone, 2 the notification sound, 3
            // the alarm sound, and the pending request is cleared.
            switch (requestType) {
                case 1:
                    setRingtone(rowId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(rowId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(rowId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType= -1;
            pendingTrackIndex= -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults) {
        switch (requestType) {
            case 1:
                // An empty result array counts as a refusal, and nothing is set.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including ones passed to super.
        pendingRequestType= -1;
        pendingTrackIndex= -1;
    }

    private void requestWriteSettings(int requestType, int rowId) {
        pendingRequestType= requestType;
        pendingTrackIndex= rowId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package; request
                                // code 50 is the one onActivityResult handles.
                                Intent intent= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pritafen.musicforstudy"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType= -1;
                                pendingTrackIndex= -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType= -1;
                        pendingTrackIndex= -1;
                    }
                });
    }

    /**
     * Both buttons use one click listener, which tells them apart by which; a dismissal calls the
     * cancel listener.
     */
    private void showPermissionDialog(String permissionMessage, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(permissionMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The grant itself is checked instead of resultCode; with it, the request resumes
                // at the storage-permission step.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestSetSound(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType= -1;
                    pendingTrackIndex= -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadPlaylist(long maxFileAgeMillis) {
        // Asks the manager to load the saved file if it is not older than maxFileAgeMillis; a
        // PLAYLIST_NOT_LOADED reply makes the receiver expand the playlist instead.
        Intent managePlaylistIntent= new Intent("com.pritafen.musicforstudy.Audio465005.PlaylistManager.action.LOAD", null, this, Audio465005_PlaylistManager.class);
        managePlaylistIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Audio465005_playlist.json");
        managePlaylistIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
        startService(managePlaylistIntent);
    }

    private void savePlaylist() {
        Intent managePlaylistIntent= new Intent("com.pritafen.musicforstudy.Audio465005.PlaylistManager.action.SAVE", null, this, Audio465005_PlaylistManager.class);
        managePlaylistIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Audio465005_playlist.json");
        // The playlist is handed to the manager through a static setter, not through intent
        // extras.
        Audio465005_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managePlaylistIntent);
    }

    private void expandPlaylist() {
        // Uses the application context, so the intent does not hold this activity.
        Intent managePlaylistIntent= new Intent("com.pritafen.musicforstudy.Audio465005.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio465005_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander= new Playlist.PlaylistExpander(this);
        playlistExpander.name= "Audio465005/playlist_2";
        playlistExpander.loadMode= Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode= getShuffleMode();
        playlistExpander.repeatMode= getRepeatMode();
        playlistExpander.ownerClassName= getClass().getName();
        // A playlist with only name, modes and owner is set first; the resource ids let the
        // manager fill in the tracks, and the result is saved after expanding.
        Audio465005_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        managePlaylistIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio465005_track_files);
        managePlaylistIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio465005_track_titles);
        managePlaylistIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio465005_track_descriptions);
        managePlaylistIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio465005_track_types);
        managePlaylistIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Audio465005_playlist.json");
        managePlaylistIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managePlaylistIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist replacementPlaylist) {
        if (null!=audioService && null!=replacementPlaylist) {
            Playlist audioServicePlaylist= audioService.getPlaylist();
            if (null!=audioServicePlaylist) {
                // The activity's playlist, which callers set to the replacement just before, is
                // compared with the service's list.
                Playlist.ensureLoaded();
                if (!audioServicePlaylist.matches(playlist)) {
                    // A service holding a different list is left alone.
                    if (!audioServicePlaylist.isSameList(replacementPlaylist)) return;
                    // The service's index is kept when it still points at its current item;
                    // otherwise the item is looked up in the replacement, first as an item and
                    // then by uri. For example, if the service's item now sits at row 2, row 2 is
                    // selected.
                    int selectedIndex= audioServicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem= audioService.getCurrentItem();
                        if (null!= serviceItem) {
                            selectedIndex= replacementPlaylist.indexOf(serviceItem);
                            if (selectedIndex==-1) selectedIndex= replacementPlaylist.indexOfUri(serviceItem.uri);
                        } else
                            selectedIndex= -1;
                    }
                    // Index -1 or one out of range leaves the replacement's selection unchanged.
                    if (replacementPlaylist.isValidIndex(selectedIndex)) replacementPlaylist.setCurrentIndex(selectedIndex);
                }
                // The replacement takes the service's playback state before it is handed over.
                replacementPlaylist.state= audioService.getState();
            }
            audioService.setPlaylist(replacementPlaylist);
            audioService.playerType= 0;
        }
    }

    private void refreshAdapter() {
        // Does nothing before the list view exists.
        if (null== recycler) return;
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        if (null== recycler.getAdapter()) {
            int layout= R.layout.audio_list_row_audio465005;
            PlaylistAdapter playlistAdapter= new PlaylistAdapter(this, this, this, playlist, layout);
            recycler.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter= (PlaylistAdapter)recycler.getAdapter();
            if (null!=playlistAdapter) playlistAdapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Auto-play needs both a playlist and a service; it starts only when the service is
        // stopped or paused on another list, so a running track is not interrupted.
        if (null!= playlist && null!= audioService) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist= playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is used once, whether or not it played.
                autoPlayTrack= -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean isPlayingPlaylist= playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending= false;
        }
    }

    private void startRefreshSpinner() {
        if (null!= refreshItem) {
            // With the menu item present, the spinner shows through its expanded action view;
            // otherwise the flag lets onCreateOptionsMenu start it.
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else
            refreshAnimating= true;
    }

    private void stopRefreshSpinner() {
        if (null!= refreshItem) MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating= false;
    }

    private boolean isNewHtml(String url) {
        // A null url is never new; any other url is new unless it equals lastHtml.
        return (null!=url && !url.equals(lastHtml));
    }

    private boolean isPlayingThisPlaylist() {
        // Compares lists only; it is true even while the service is stopped or paused.
        return (null!=audioService && null!=playlist && (playlist.isSameList(audioService.getPlaylist())));
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { super(); }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action= intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist.
            boolean isPlaylist= isPlayingThisPlaylist();
            if (!isPlaylist) {
                return;
            }

            if ("com.pritafen.musicforstudy.broadcast.STATE_CHANGED".equals(action)) {
                String stateString= intent.getStringExtra("com.pritafen.musicforstudy.extra.STATE");
                intent.getIntExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (null!= audioService) setTrackTitle(audioService.getNowPlayingText());
                        // Preparing already shows the pause button and a zero position, before
                        // playback begins.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null!= seekBar) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking time label; Preparing, Playing and Stopped
                        // stop it.
                        if (null!= blinker) blinker.start();
                        break;
                    case Stopped:
                        if (null== seekBar) seekBar= (SeekBar)findViewById(R.id.seekbar);
                        if (null!= seekBar) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless it already reads no_track.
                        if ((null!= statusText) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row markers follow the service.
                RecyclerView.Adapter adapter= recycler.getAdapter();
                if (null!=adapter) adapter.notifyDataSetChanged();
            } else if ("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED".equals(action)) {
                if (null!= seekBar) {
                    // Positions only move the bar when it has been looked up; a missing extra
                    // gives 0.
                    int seekPosition= intent.getIntExtra("com.pritafen.musicforstudy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text= intent.getStringExtra("com.pritafen.musicforstudy.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped and a real title
                // shows, the title is cleared.
                if (null==text || 0==text.length())
                    text= getString(R.string.no_track);
                else if (null!=audioService && audioService.getState() == AudioService.PlaybackState.Stopped
                        && (null!= statusText) && !statusText.equals(getString(R.string.no_track)))
                    text= "";
                setTrackTitle(text);
            } else if ("com.pritafen.musicforstudy.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pritafen.musicforstudy.broadcast.ERROR".equals(action)) {
                String errorMessage= intent.getStringExtra("com.pritafen.musicforstudy.extra.ERROR_MESSAGE");
                // Error messages replace the title; a missing message changes nothing.
                if (null!=errorMessage) setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { super(); }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action= intent.getAction();
            if ("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.pritafen.musicforstudy.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() { super(); }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action= intent.getAction();
            if ("com.pritafen.musicforstudy.Audio465005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list only if
                // it had none or held the old version of this one.
                boolean replaceServicePlaylist= (null!=audioService && (null== audioService.getPlaylist() || audioService.getPlaylist().isSameList(playlist)));
                // Modes are read before the swap so the new list keeps the saved shuffle and
                // repeat settings.
                Playlist.RepeatMode repeatMode= getRepeatMode();
                Playlist.ShuffleMode shuffleMode= getShuffleMode();
                Playlist audioPlaylist= Audio465005_PlaylistManager.getCurrentPlaylist();
                if (null!= audioPlaylist) {
                    playlist= audioPlaylist;
                    playlist.repeatMode= repeatMode;
                    playlist.shuffleMode= shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again through the manager.
                    savePlaylist();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType= 0;
                    }
                    updatePlayerUi();
                    // Restores the blinking label when the service is paused on this playlist.
                    if (null!= audioService && isPlayingThisPlaylist() && audioService.getState()== AudioService.PlaybackState.Paused && null!=blinker) blinker.start();
                }
            } else if ("com.pritafen.musicforstudy.Audio465005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pritafen.musicforstudy.Audio465005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, without the extra save, since the expand
                // request asks the manager to save after expanding.
                boolean replaceServicePlaylist= (null!=audioService && (null== audioService.getPlaylist() || audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode= getRepeatMode();
                Playlist.ShuffleMode shuffleMode= getShuffleMode();
                Playlist audioPlaylist= Audio465005_PlaylistManager.getCurrentPlaylist();
                if (null!= audioPlaylist) {
                    playlist= audioPlaylist;
                    playlist.repeatMode= repeatMode;
                    playlist.shuffleMode= shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType= 0;
                    }
                }
                // Stops the spinner even when the manager gave no playlist.
                stopRefreshSpinner();
            } else if ("com.pritafen.musicforstudy.Audio465005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pritafen.musicforstudy.Audio465005.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString= intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS");
                if (null!=statusString) {
                    // Only ERROR_EXPANDING stops the spinner; the status string must name a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { super(); }
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Brings the cache states of the playlist items in line with the cache files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the playlist and both services through it.
         */
        Audio465005 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed= false;
            // Without a playlist or a bound cache service, nothing changes and false is returned.
            if (null!= activity.playlist && null!= activity.cacheService) {
                boolean autoCacheOn= CacheSettings.isEnabled();
                boolean autoDownloadInitiallyOn= CacheSettings.isAutoDownloadEnabled();
                if (null!= activity.audioService) {
                    // The service's current item counts as selected only when the service holds
                    // this playlist; otherwise AudioItem.empty() matches no row.
                    boolean isPlaylist= activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem selectedItem= (isPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty());
                    // The loop checks isCancelled on each row so onStop's cancel ends it early.
                    for (int i= 0, n= activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem audioItem= activity.playlist.getItem(i);
                        if (null!=audioItem) {
                            String fromUri= audioItem.uri;
                            boolean isSelectedItem= audioItem.isSameItem(selectedItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                boolean validFlag= false;
                                CacheItem item= activity.cacheService.getItem(fromUri);
                                // A downloaded flag stays only while auto-caching is on and the
                                // cached file exists; otherwise the flag is cleared.
                                if (item.downloaded) {
                                    if (autoCacheOn) {
                                        if (null!=activity.cacheService && null!=item.fileName && item.fileName.length() > 0) {
                                            File cacheFile= new File(activity.cacheService.getTargetPath(item.fileName));
                                            if (cacheFile.exists()) validFlag= true;
                                        }
                                    }
                                    if (!validFlag) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed= true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag becomes flagged when the
                                    // file exists, or falls back to NONE.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (autoCacheOn) {
                                            if (null!=activity.cacheService && null!=item.fileName && item.fileName.length() > 0) {
                                                File cacheFile= new File(activity.cacheService.getTargetPath(item.fileName));
                                                if (cacheFile.exists()) validFlag= true;
                                            }
                                        }
                                        if (validFlag) {
                                            activity.cacheService.setItemFlag(fromUri, true);
                                        } else
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        changed= true;
                                    }
                                }
                                CacheItem.CacheState itemState= item.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams are downloaded now.
                                if (autoDownloadInitiallyOn && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isSelectedItem)) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed= true;
                                }
                            }
                            // The selected row takes the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (isPlaylist && isSelectedItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(fromUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed= true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed= true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags and file checks are
                    // reconciled.
                    for (int i= 0, n= activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem audioItem= activity.playlist.getItem(i);
                        if (null!=audioItem) {
                            String fromUri= audioItem.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                boolean validFlag= false;
                                CacheItem item= activity.cacheService.getItem(fromUri);
                                if (item.downloaded) {
                                    if (autoCacheOn) {
                                        if (null!=activity.cacheService && null!=item.fileName && item.fileName.length() > 0) {
                                            File cacheFile= new File(activity.cacheService.getTargetPath(item.fileName));
                                            if (cacheFile.exists()) validFlag= true;
                                        }
                                    }
                                    if (!validFlag) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed= true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (autoCacheOn) {
                                            if (null!=activity.cacheService && null!=item.fileName && item.fileName.length() > 0) {
                                                File cacheFile= new File(activity.cacheService.getTargetPath(item.fileName));
                                                if (cacheFile.exists()) validFlag= true;
                                            }
                                        }
                                        if (validFlag) {
                                            activity.cacheService.setItemFlag(fromUri, true);
                                        } else
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        changed= true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed, and onPostExecute casts it back.
            return changed;
        }
        @Override
        protected final void onCancelled() {}
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedFlag= (Boolean)result;
            // The list redraws only when a state changed and the task was not cancelled.
            if (!isCancelled() && changedFlag && null!= activity.recycler) {
                RecyclerView.Adapter adapter= activity.recycler.getAdapter();
                if (null!=adapter) adapter.notifyDataSetChanged();
            }
        }
    }

    private ServiceConnection serviceConnection= new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef leads to the AudioService instance.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound= true;

            // Refreshes the controls as soon as the service is known.
            updatePlayerUi();
            if (null!= audioService && isPlayingThisPlaylist() && audioService.getState()== AudioService.PlaybackState.Paused && null!=blinker) blinker.start();

            if (null!= playlist && null!= audioService) {
                Playlist audioServicePlaylist= audioService.getPlaylist();
                // When the service already holds this playlist, the activity adopts the service's
                // instance so both share one object; a service with no list or an empty one gets
                // this screen's playlist.
                if (null != audioServicePlaylist && 0!=audioServicePlaylist.size()) {
                    boolean equalPlaylists= playlist.isSameList(audioServicePlaylist);
                    if (equalPlaylists) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                        if (null != playlistAdapter) playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                }
                boolean isPlayingPlaylist= playlist.isSameList(audioService.getPlaylist());
                // Auto-play may start only when the service is stopped, or paused on another list.
                boolean mayPlay= audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist);
                // The launch track wins over the default first track; both auto-play flags are
                // cleared after one use.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) playTrack(autoPlayTrack);
                    autoPlayTrack= -1;
                    autoPlayPending= false;
                } else if (autoPlayPending) {
                    if (mayPlay) playTrack(0);
                    autoPlayPending= false;
                }
            }

            // Icons are redrawn once the service can supply modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound= false;
        }
    };

    private ServiceConnection cacheConnection= new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService= (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound= true;
            // The cache file is switched first, then the screen's own cache file is merged, and
            // the sync task runs after both.
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio465005_cache.dat");
            // A new task is made on each connection, since an AsyncTask runs only once.
            cacheSyncTask= new CacheSyncTask();
            cacheSyncTask.activity= Audio465005.this;
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound= false;
            cacheSession= null;
        }
    };

    private Runnable progressUpdater= new Runnable() {
        @Override
        public final void run() {
            // The loop ends once no service is known.
            if (null==audioService) return;

            if (null!= seekBar) {
                int currentPosition= audioService.getPosition();
                if (currentPosition!= -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    // Position -1 is passed on as is, with the label shown as 0:00.
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                // Reposts itself every 1000 ms only while playing, so pausing or stopping ends the
                // loop.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
}
