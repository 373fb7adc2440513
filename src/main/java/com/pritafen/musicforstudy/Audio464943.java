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

/**
 * The list adapter calls back into this activity through onItemClick and onCreateItemContextMenu,
 * and every control button is routed to onClick, so almost all user input enters through those
 * three methods.
 */
public class Audio464943 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sDefaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex; the share paths use it
     * to build a fallback text from the station name when a track gives no text.
     */
    int stationIndex;
    /**
     * The item whose info is being fetched; it is set before showDialog(3) and cleared when a
     * result arrives or the fetch is cancelled. onSaveInstanceState stores it under
     * "GettingTrackInfo" so that onCreate treats a fetch cut off by recreation as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch (remote, asset or stream task). onDestroy and the progress dialog's
     * cancel listener cancel it, and each result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from the RemoteInfoTask error callback and read by shouldFetchRemoteInfo; volatile
     * makes a write on one thread visible to reads on another without locking.
     */
    volatile String lastFailedUri;
    /**
     * True while the track info dialog (id 2) is meant to be open; its OK button and its cancel
     * listener clear it. It is saved and restored so onPrepareDialog refills the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected. onServiceDisconnected and onStop leave it set
     * and only onDestroy clears it, so every caller still tests it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only in cacheServiceConnection's callbacks and cleared in onStop after unbinding;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSession cacheSession;
    /**
     * Filled in onStart from PodcastPreferences.getPlayerType; the intents built here still pass
     * player type 0 explicitly.
     */
    private PlayerType playerType;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The main tint for the play, pause, prev and next icons and the time labels;
     * applyControlColors replaces the constructor's starting value once a theme or toolbar swatch
     * color is known.
     */
    private int controlColor;
    /**
     * A dimmer tint for shuffle and repeat when they are off; applyControlColors derives it from
     * the toolbar theme's secondary text color.
     */
    private int secondaryControlColor;
    /**
     * True between onServiceConnected and onStop or a disconnect. Together with
     * bindingAudioService it stops onStart and playTrack from binding a second time.
     */
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called and before the connection arrives, so onStart does not
     * issue another bind in that window; onStop unbinds when either flag is set.
     */
    private boolean bindingAudioService;
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareTrackEnabled;
    private boolean shareEnabled;
    private View trackInfoView;
    /**
     * Whether the track list comes from the playlist manager rather than straight from resources.
     * It decides whether onStop saves the JSON and whether onRestart reloads or expands, and it
     * survives recreation through the saved state.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; consumed once
     * by updateAdapter or onServiceConnected, whichever first has both a playlist and a service.
     */
    private boolean autoPlayFirst;
    private int displayRotation;
    /**
     * The refresh action in the toolbar, or null when the menu does not exist yet or the refresh
     * entry was removed; the refresh progress methods expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is found; it is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the menu keeps its refresh entry; only expandable playlists set it, and it is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * The list shown here. It may be a different object from the service's copy even when both
     * hold the same list, which is why comparisons use isSameList and not identity.
     */
    private Playlist playlist;
    private Toast toast;
    /**
     * The phase of the paused-time blink; the blink runnable flips it on each tick.
     */
    private boolean timeBlinkVisible;
    /**
     * Created in the constructor, so it is bound to the main thread's Looper; runnables posted to
     * it touch dialogs and views on that thread.
     */
    private final Handler handler;
    /**
     * The ringtone kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission, or -1. It
     * doubles as the request code for the storage permission and is read back in onActivityResult
     * and onRequestPermissionsResult.
     */
    private int pendingPermissionRequest;
    /**
     * The playlist index the pending ringtone request applies to, or -1; it is set and cleared
     * together with pendingPermissionRequest.
     */
    private int pendingTrackIndex;
    private Runnable progressUpdater;
    private ServiceConnection cacheServiceConnection;
    private ServiceConnection audioServiceConnection;
    private BlinkTimer timeBlinkTimer;
    /**
     * A track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes priority
     * over autoPlayFirst and is reset to -1 once consumed.
     */
    private int autoPlayTrack;
    private CacheSyncTask cacheSyncTask;
    /**
     * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
     * re-applied by a posted scrollTo in onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog. An empty or null value makes onPrepareDialog hide that
     * section (or show a placeholder for the title), and each value is saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Builds both ServiceConnection objects once per instance, so onStop can pass unbindService
     * the same object that onStart or playTrack gave to bindService, as Android requires.
     * Index-like fields start at -1, meaning none.
     */
    public Audio464943() {
        this.stationIndex = -1;
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.controlColor = -536870913;
        this.secondaryControlColor = -536870913;
        this.audioServiceBound = false;
        this.bindingAudioService = false;
        this.ringtoneEnabled = true;
        this.notificationSoundEnabled = true;
        this.alarmSoundEnabled = true;
        this.shareTrackEnabled = true;
        this.shareEnabled = true;
        this.timeBlinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            // Hands over the service, redraws the controls, then reconciles the two playlists
            // before the one-shot auto-play runs.
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder carries a reference whose get may return null; the later steps test
                // audioService before using it.
                Audio464943.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio464943.this.audioServiceBound = true;
                Audio464943.this.updateControls();
                // When the service is paused on this playlist, the elapsed time starts blinking
                // again on return to the screen.
                if (Audio464943.this.audioService != null && Audio464943.this.isPlaylistActive() && Audio464943.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio464943.this.startTimeBlink();
                }
                // With no service playlist, or an empty one, this list is installed and
                // setPlayWhenReady(false) keeps installing it from starting playback.
                if (Audio464943.this.playlist != null && Audio464943.this.audioService != null) {
                    final Playlist servicePlaylist = Audio464943.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio464943.this.audioService.setPlaylist(Audio464943.this.playlist);
                        Audio464943.this.audioService.playerType = 0;
                        Audio464943.this.audioService.setPlayWhenReady(false);
                    }
                    else if (Audio464943.this.playlist.isSameList(servicePlaylist)) {
                        // When the service already holds the same list, its instance is adopted
                        // here and passed to the adapter, so current index and state come from one
                        // object.
                        Audio464943.this.playlist = servicePlaylist;
                        Audio464943.this.audioService.playerType = 0;
                        Audio464943.this.audioService.setPlayWhenReady(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio464943.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Pending auto-play is consumed once, here or in updateAdapter, whichever
                    // first has both a playlist and a service. autoPlayTrack wins over
                    // autoPlayFirst. Both are cleared so a later reconnect does not play again.
                    // As in updateAdapter, a service that is playing, or paused on this playlist,
                    // is left alone.
                    final boolean active = Audio464943.this.playlist.isSameList(Audio464943.this.audioService.getPlaylist());
                    // && binds tighter than ||, so this reads stopped, or paused on some other
                    // list. Example: paused on a different playlist gives true; paused on this
                    // one, or playing anything, gives false, so the user's session is not
                    // interrupted.
                    final boolean mayPlay = Audio464943.this.audioService.isStopped() || Audio464943.this.audioService.isPaused() && !active;
                    if (Audio464943.this.autoPlayTrack >= 0) {
                        if (mayPlay) Audio464943.this.playTrack(Audio464943.this.autoPlayTrack);
                        Audio464943.this.autoPlayTrack = -1;
                        Audio464943.this.autoPlayFirst = false;
                    }
                    else if (Audio464943.this.autoPlayFirst) {
                        if (mayPlay) Audio464943.this.playTrack(0);
                        Audio464943.this.autoPlayFirst = false;
                    }
                }
                // getShuffleMode and getRepeatMode read the saved preferences first, so the
                // indicators show the persisted modes whatever the service reports.
                Audio464943.this.updateShuffleIndicator(Audio464943.this.getShuffleMode());
                Audio464943.this.updateRepeatIndicator(Audio464943.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio464943.this.audioServiceBound = false;
            }
        };
        // Once the cache service connects, switchCacheFile runs before mergeAndDeleteCache, and
        // CacheSyncTask starts only after both calls have returned.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio464943.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio464943.this.cacheServiceBound = true;
                Audio464943.this.cacheService.switchCacheFile("audio_cache.dat");
                Audio464943.this.cacheService.mergeAndDeleteCache("Audio464943_cache.dat");
                Audio464943.this.cacheSyncTask = new CacheSyncTask();
                // activity must be set before execute, because doInBackground reads the playlist,
                // the services and cachedFileExists through it.
                Audio464943.this.cacheSyncTask.activity = Audio464943.this;
                Audio464943.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio464943.this.cacheServiceBound = false;
                // On disconnect only the bound flag and cacheSession are cleared; cacheService
                // keeps its reference.
                Audio464943.this.cacheSession = null;
            }
        };
        // Toggles the elapsed-time label between View.VISIBLE and View.INVISIBLE on each tick while
        // paused, so the label keeps its space and the row does not shift.
        this.timeBlinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio464943.this.timeCurrentView != null) {
                    TextView view;
                    int visibility;
                    // timeBlinkVisible starts false, so the first tick after startTimeBlink hides
                    // the label, the second shows it, and so on.
                    if (Audio464943.this.timeBlinkVisible) {
                        view = Audio464943.this.timeCurrentView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        view = Audio464943.this.timeCurrentView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    Audio464943.this.timeBlinkVisible = !Audio464943.this.timeBlinkVisible;
                }
            }
        });
        // Moves the seek bar and the elapsed time once a second and reschedules itself through
        // seekBar.postDelayed only while isPlaying is true, so the cycle ends by itself on pause
        // or stop; updateControls starts it.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio464943.this.audioService != null) {
                    if (Audio464943.this.seekBar != null) {
                        final int position = Audio464943.this.audioService.getPosition();
                        // -1 from getPosition means no position is known; the label then
                        // reads 0:00.
                        if (position != -1) {
                            Audio464943.this.seekBar.setProgress(position);
                            Audio464943.this.setTimeCurrent(TimeFormat.format(position));
                        }
                        else {
                            Audio464943.this.seekBar.setProgress(position);
                            Audio464943.this.setTimeCurrent("0:00");
                        }
                        // The reschedule is checked after the update, so the last position before
                        // a pause is still shown.
                        if (Audio464943.this.audioService.isPlaying()) {
                            Audio464943.this.seekBar.postDelayed(Audio464943.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds "Title (Artist, Album, Year)" using only the parts present. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A" then "Song (A, 1999" then "Song (A,
     * 1999)". Remote items get their uri appended after a space. With no title the uri alone is
     * used, and the text is finally wrapped in the listening_to string.
     */
    private String getShareText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one detail exists, so a bare title stays
                // "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        final String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                // Without a title the uri is the only text; with neither a title nor a uri the
                // text stays empty before formatting.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Records the kind and index first, because the permission result comes back later in
     * onRequestPermissionsResult, which reads only these fields. When permission is already held
     * the ringtone is set right away and the pending values are cleared.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Android reports that a rationale should be shown once the user has refused before;
            // the dialog explains, and only its positive button triggers the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Only the positive button goes on to the system prompt, using the
                            // stored request code so the result can be matched.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio464943.this.pendingPermissionRequest = -1;
                                Audio464943.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio464943.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio464943.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Audio464943.this.pendingPermissionRequest = -1;
                                Audio464943.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio464943.this.pendingPermissionRequest = -1;
                        Audio464943.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt is shown directly, with requestCode equal to
            // the ringtone kind so onRequestPermissionsResult can map it back.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone, notification sound and alarm; the same numbers
        // are the context menu group ids and the onRequestPermissionsResult cases.
        switch (requestCode) {
            case 1: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the JSON file if it is younger than maxAgeMillis.
     * The answer arrives asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
     * makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.pritafen.musicforstudy.Audio464943.PlaylistManager.action.LOAD", null, this, Audio464943_PlaylistManager.class);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Audio464943_playlist.json");
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Result path for a live-stream lookup. The task and item are cleared at once, and the dialog
     * work is posted to the main-thread handler so it runs there whichever thread delivered the
     * result.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog before showing the info dialog keeps the two
                    // from stacking.
                    Audio464943.this.removeDialog(3);
                    String shoutcast;
                    // A null result, or the same object TrackResult.empty() returns, shows only
                    // the item title and leaves the stats section empty, so onPrepareDialog hides
                    // it.
                    if (trackResult == null || trackResult == TrackResult.empty()) {
                        Audio464943.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is placed after a blank line. Example: item
                        // "Radio X" and song "Tune" give "Radio X", an empty line, then "Tune".
                        if (trackResult.getSongTitle().length() > 0) {
                            Audio464943.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
                        }
                        else {
                            Audio464943.this.trackInfoTitle = item.title;
                        }
                        // Status 0 reads as offline and anything else as online, followed by lines
                        // for current and unique listeners, peak, maximum and bitrate.
                        shoutcast = Audio464943.this.getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio464943.this.getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator + Audio464943.this.getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator + Audio464943.this.getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator + Audio464943.this.getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }
                    Audio464943.this.trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year here; the empty strings make
                    // onPrepareDialog hide those sections.
                    Audio464943.this.trackInfoArtist = "";
                    Audio464943.this.trackInfoAlbum = "";
                    Audio464943.this.trackInfoYear = "";
                    Audio464943.this.trackInfoDescription = item.description;
                    Audio464943.this.trackInfoScrollY = 0;
                    Audio464943.this.showingTrackInfo = true;
                    Audio464943.this.showDialog(2);
                    Audio464943.this.shouldFetchRemoteInfo(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the full control color; SEQUENTIAL and any
     * other mode reset the icon and use the dimmer secondary color. Nothing happens when the
     * indicator view is absent.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to both the local list and the service's copy, updates the indicator, and
     * saves the mode name under "PLAYLIST_MODE" so getShuffleMode returns it on later calls. The
     * toast appears only for a non-empty message, which menu-driven calls never pass.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // The local list is reshuffled each time SHUFFLE is applied, even when it was already
        // shuffling.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's copy is shuffled only when sameShuffleOrder reports its order differs
            // from the local one, so a matching order is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.sameShuffleOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                // name() is saved so loadShuffleMode can turn it back into the enum with valueOf;
                // commit writes synchronously before returning.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the full
     * control color; OFF and any other mode use the plain icon in the dimmer color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service is told first and the local list second, then the indicator and the saved
     * "REPEAT_MODE" preference follow, so the next getRepeatMode returns this mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and only if the
     * service is on this playlist. The views are looked up once and cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistActive();
        // The buttons are looked up only while the cached fields are null; onCreate fills them,
        // and nothing here clears them.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * whether a file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getTargetPath(fileName)).exists();
    }

    /**
     * Returns false for a null uri and for the uri stored in lastFailedUri, so a stream whose
     * remote lookup already failed is not queried again.
     */
    private boolean shouldFetchRemoteInfo(final String uri) {
        return uri != null && !uri.equals(this.lastFailedUri);
    }

    /**
     * From Android M on, changing system sound settings needs the user to switch on a per-app
     * setting. The positive button opens that settings screen for this package with request code
     * 50, and onActivityResult picks the flow up again.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio464943.this.pendingPermissionRequest = -1;
                        Audio464943.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package uri limits the settings screen to this app's own
                        // write-settings switch.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pritafen.musicforstudy"));
                        Audio464943.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio464943.this.pendingPermissionRequest = -1;
                        Audio464943.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio464943.this.pendingPermissionRequest = -1;
                Audio464943.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Installs newPlaylist in the service while keeping the service's place in it. If the service
     * holds a playlist that neither matches the one shown here nor is the same playlist as
     * newPlaylist, nothing is installed and the method returns.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // ensureLoaded runs before the playlist comparisons that follow.
                Playlist.ensureLoaded();
                // When the service's list matches the list shown here, its position is taken as it
                // is and only the state is copied over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is still its
                    // current item. Otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by uri. Example: the service is at 3 but the item there
                    // is not its current one; the current one is found at 5 in the new list, so
                    // newPlaylist moves to 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports what the service is doing.
                newPlaylist.state = this.audioService.getState();
            }
            // Also reached when the service had no playlist, in which case newPlaylist is
            // installed without any index work.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * One Toast is reused and only its text replaced, so quick successive messages replace each
     * other on screen instead of queuing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyControlColors(int color) {
        // -1 means derive the color from the toolbar theme; onCreate passes -1 and
        // onToolbarSwatchReady passes the swatch text color. If the theme cannot be resolved,
        // controlColor keeps its earlier value.
        if (color == -1) {
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme));
                this.controlColor = color;
            }
        }
        else {
            this.controlColor = color;
        }
        // The secondary color defaults to the main color and is replaced by the theme's secondary
        // text color when the toolbar theme resolves.
        this.secondaryControlColor = this.controlColor;
        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.controlColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.controlColor);
        }
        final TextView timeCurrentText = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(this.controlColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the dim color; updateShuffleIndicator and
        // updateRepeatIndicator retint them for the active mode.
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalText = (TextView)this.findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist loaded, a valid index, not a live
     * stream, and a phone radio for ringtones; each failure shows a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and replies through
     * broadcasts.
     */
    private void setRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the label once and caches it; a missing view makes the call do nothing.
     */
    private void setTimeTotal(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Moves the local index first, but asks the service to play only when the adapter has an item
     * at that index and a service exists. Otherwise the list just remembers the index.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            // The playlist is installed with play-when-ready off; the play action intent started
            // next carries TRACK_INDEX and is what makes the service play.
            this.audioService.setPlayWhenReady(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", index);
            this.startService(intent);
            // The title view is dropped so the next setStatusText looks it up again.
            this.trackTitleView = null;
            // Binds if not yet bound, and returns; onServiceConnected then calls updateControls.
            // bindingAudioService stops onStart from binding again meanwhile.
            if (!this.audioServiceBound) {
                this.bindingAudioService = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateControls();
        }
    }

    /**
     * Same lazy lookup as setTimeTotal. stopTimeBlink depends on this cached field being non-null.
     */
    private void setTimeCurrent(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Lowercases the activity type name to build "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types; anything else throws IllegalArgumentException,
     * so callers pass one of the constants used in setRingtone.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * The text is stored even when no view exists, because updateControls and the receivers
     * compare against it and onSaveInstanceState saves it.
     */
    private void setStatusText(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save the
     * result as JSON. The result arrives as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and
     * either one stops the refresh progress started at the end of this method.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pritafen.musicforstudy.Audio464943.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio464943_PlaylistManager.class);
        // The builder starts an empty playlist that carries the name, the load mode, the current
        // shuffle and repeat modes and this class as owner; the manager fills it from the arrays.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio464943/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // Registered before startService, so the manager already holds this playlist when it
        // handles the asynchronous EXPAND action.
        Audio464943_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio464943_track_files);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio464943_track_titles);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio464943_track_descriptions);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio464943_track_types);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Audio464943_playlist.json");
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, restores the
     * saved scroll position, and then consumes a pending auto-play using the same rule as
     * onServiceConnected.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio464943));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                // autoPlayTrack takes precedence; once it is consumed, autoPlayFirst is cleared as
                // well.
                if (this.autoPlayTrack >= 0) {
                    final boolean active = this.playlist.isSameList(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !active) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                }
                else {
                    // With nothing pending the method returns here and leaves the flags as they
                    // are.
                    if (!this.autoPlayFirst) {
                        return;
                    }
                    final boolean active = this.playlist.isSameList(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !active) {
                        this.playTrack(0);
                    }
                }
                // Reached after either kind of auto-play, so a later call never plays again.
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. The list position uses getPreferences,
     * which is keyed by activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.pritafen.musicforstudy.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when getAudioPreferences does; otherwise the saved value,
     * or OFF, wins. So the playlist and service fallbacks, and the final OFF, apply only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // the stored value comes from setRepeatMode's mode.name().
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the first item saved by saveListPosition, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no item is fully visible, as in a list shorter than a row or not yet laid
            // out; 0 is stored instead.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    // The player state name and current index are stored with the scroll position
                    // only when a playlist exists.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if onStop cleared it, then moves it and the elapsed time back to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeCurrent("0:00");
    }

    /**
     * True only when the service is connected, a playlist exists and the service holds the same
     * list. Controls, receivers and the prev and next buttons all branch on it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime approval exists, so writing settings is assumed to be allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no telephony; a missing TelephonyManager is treated as
     * a phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the blink timer; the blink runnable toggles the elapsed-time label on each tick.
     */
    private void startTimeBlink() {
        if (this.timeBlinkTimer != null) {
            this.timeBlinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu already exists the refresh action view expands now; otherwise the flag stays
     * true and onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        boolean pending = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        this.startProgressWhenActionReady = pending;
    }

    /**
     * Collapses the action view if present and drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Brings every control in line with the service. While the service is on this playlist it
     * enables seeking, sets the max to the duration, shows position and duration (-1 shows
     * "0:00"), and schedules progressUpdater when playing. Otherwise it resets everything to an
     * idle "no track" state and refreshes the list.
     */
    private void updateControls() {
        // The seek bar is looked up on every call because onStop sets the field to null.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                // With no loaded track the bar stays enabled at zero and the labels are left as
                // they are.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The status text is overwritten only if no title view is cached, no text was
                    // stored, or it still reads "no track", so a newer text from a broadcast is
                    // not replaced by an older one.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setTimeCurrent(TimeFormat.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTimeTotal(TimeFormat.format(duration));
                    }
                    else {
                        this.setTimeTotal("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call; it replaces the one from the previous
                // call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        // fromUser is true only for drags, so setProgress calls from
                        // progressUpdater and the receivers never cause a seek. The time label
                        // follows a drag even when the service is not on this playlist, but only
                        // an active playlist is sought.
                        if (fromUser && Audio464943.this.audioService != null) {
                            if (Audio464943.this.isPlaylistActive()) {
                                Audio464943.this.audioService.seekTo(progress);
                            }
                            Audio464943.this.setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Idle state: seeking disabled, play shown, both times "0:00", "no track" text,
                // and no blink left running.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setTimeCurrent("0:00");
                this.setTimeTotal("0:00");
                this.setStatusText(this.getString(R.string.no_track));
                this.stopTimeBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current list to the manager and asks it to write it to the JSON file; saving runs
     * in the service and reports back with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.pritafen.musicforstudy.Audio464943.PlaylistManager.action.SAVE", null, this, Audio464943_PlaylistManager.class);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Audio464943_playlist.json");
        Audio464943_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Redraws both indicators from the persisted modes; PlaylistManagerReceiver calls it after
     * each new list.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private void stopTimeBlink() {
        if (this.timeBlinkTimer != null && this.timeCurrentView != null) {
            this.timeBlinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes from the adapter are ignored; any other tap plays that track.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification sound, 3
     * alarm, 4 share) and the item id carries the track index; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The info entry is offered only when the track exists; otherwise the header falls
                // back to a generic title.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio464943_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screens are listed in a string array resource rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is resolved by the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio464943.parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings. If the permission is
     * now granted and a request is pending, the flow continues to the storage permission step; if
     * not, the pending request is dropped. Every result still reaches super.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    // Both pending values must be set; one missing means nothing remains to
                    // resume.
                    if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                        this.setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                    }
                }
                else {
                    this.pendingPermissionRequest = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes each control button by view id. Play, pause and stop go to the service; prev and next
     * go to the service when it is on this playlist and otherwise only move the local index;
     * shuffle toggles and repeat cycles through its modes.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play installs this playlist in the service and starts the track at the list's
            // current index, or 0 when there is no list; nothing happens before the service
            // connects.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = 0;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", index);
                    intent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing another list, prev only moves this list's index and
                // redraws the rows, without starting playback.
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes with a confirming toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // naming the new mode.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index. Info, ringtones and
     * share come from onCreateItemContextMenu; groups 11 to 19 drive cache downloads and playback
     * of a single track. Unknown groups go to super; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index, so the base class handles the entry.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // The info fetch itself is started by onPrepareDialog for dialog 3; here only the item is
        // stored and the progress dialog shown.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.trackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                // Ringtone kinds first need write-settings access; once it exists,
                // setRingtoneWithPermission goes on to the storage permission. The same two-step
                // order applies to groups 2 and 3.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettings(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettings(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettings(3, itemId);
                }
                break;
            }
            // Share builds a plain-text send intent from getShareText. A missing playlist or item
            // shows a toast and no intent is started.
            case 4: {
                if (this.shareTrackEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String text = this.getShareText(item);
                            String shareText;
                            // An empty text is replaced by a listening_to message naming the
                            // station.
                            if (text.length() == 0) {
                                shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                            }
                            else {
                                shareText = text;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download, then play. The play intent is wrapped in a PendingIntent and handed to the
            // cache service as the autoplay action. Each PendingIntent takes its own code from
            // IdGenerator.next(), so with flags 0 it is not merged with an earlier one that has
            // an equal intent.
            case 11: {
                // Only cacheable, non-live items are downloaded; anything else leaves this case
                // without effect.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Intent playIntent = new Intent("com.pritafen.musicforstudy.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);
                        // Besides the track index and player type, the play intent carries the
                        // playlist id, the manager prefix, the title and a PendingIntent for
                        // loading the playlist JSON.
                        if (this.playlist != null) {
                            playIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_MANAGER_PREFIX", Audio464943_PlaylistManager.getPrefix());
                        if (item.title != null && !item.title.isEmpty()) {
                            playIntent.putExtra("com.pritafen.musicforstudy.extra.TITLE", item.title);
                        }
                        final Intent loadIntent = Audio464943_PlaylistManager.createLoadIntent(this, "Audio464943_playlist.json");
                        playIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent could be built, a long toast reports that the audio
                        // service could not be started.
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; without one the download
                            // is sent as a DOWNLOAD intent with the same uri and autoplay
                            // PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Same filter as group 11, but the download carries no autoplay action.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            final Intent downloadIntent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.cacheService.downloadItem(item.uri);
                    }
                }
                break;
            }
            // Cancelling needs the bound service; without it the entry does nothing.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both groups play the track, the same way as a tap on the row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when the service is on this list and this row is its current track;
            // other rows are ignored.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setPlayWhenReady(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Stop has the same guard as pause.
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setPlayWhenReady(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Reset: for the service's current track it seeks to 0 and stores 0 under the track's
            // cache key; for any other track only the cache value is reset. The rows are redrawn
            // only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setPlayWhenReady(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemInt(this.playlist.getCacheKey(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemInt(this.playlist.getCacheKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // A bound cache service deletes the entry directly; otherwise a DELETE intent with the
            // uri is sent to the cache service.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            final Intent deleteIntent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.cacheService.deleteItem(item.uri);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the controls and list, restores dialog and refresh state from the bundle, reads
     * auto-play extras, then obtains a playlist. An expandable list is loaded asynchronously
     * through the manager; any other list is built from resources at once and shown.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio464943_activity_title);
        // The controls layout is inflated into the stub; if inflation gives nothing, the stub is
        // hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        // The constructor sets -1, so on creation this always takes the default station.
        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was open or a fetch was under way at
        // recreation time.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastFailedUri = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A saved status text is shown at once, before any service broadcast arrives.
            if ((this.statusText = bundle.getString("StatusText")) != null) {
                this.setStatusText(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is wanted only on a fresh start: recreation or a launch
        // from the notification disables it.
        this.autoPlayFirst = (bundle == null && !fromNotification);
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio464943_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio464943_track_types, R.array.Audio464943_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // Normally a saved JSON younger than 86400000 ms (24 hours) is accepted. When a
                // track info dialog is showing or pending, the age passed is 0.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the saved modes, so updateAdapter can show it at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio464943/playlist_0";
                final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio464943_track_files, R.array.Audio464943_track_titles, R.array.Audio464943_track_descriptions, R.array.Audio464943_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.updateAdapter();
            }
        }
        else {
            // After recreation these flags came from the bundle; on a fresh start they are
            // computed here so the menu shows refresh for expandable lists.
            if (bundle == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio464943_track_types, R.array.Audio464943_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            // An expansion in progress shows the refresh spinner, which PLAYLIST_EXPANDED later
            // stops.
            if (Audio464943_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Theme-derived colors apply until onToolbarSwatchReady supplies swatch colors.
        this.applyControlColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 an indeterminate progress dialog for the fetch.
     * As managed dialogs, onPrepareDialog runs each time they are shown and Android re-creates
     * them after recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog can fill its sections
                // and onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio464943.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio464943.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request creates it again; with no task running, the cancel leaves
                // everything as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio464943.this.trackInfoTask != null) {
                            Audio464943.this.trackInfoTask.cancel(true);
                            Audio464943.this.trackInfoTask = null;
                            Audio464943.this.trackInfoItem = null;
                            Audio464943.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is kept as a visible action or removed. Refresh is kept only for expandable playlists,
     * and a progress request made before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // This starts a spinner deferred by startRefreshProgress; the menu item exists only
            // from here on.
            if (this.startProgressWhenActionReady) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each delayed ad load refills the same content ad container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch and drops the service reference; unbinding happened earlier in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        // The blink is posted to the main thread; it ends with the screen.
        if (this.timeBlinkTimer != null) {
            this.timeBlinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and expands the list; share builds text from the service
     * or the playlist; the repeat, shuffle and stop entries change playback modes. Entries not
     * marked handled also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Share prefers the service's now-playing text when it is a real title and adds the
            // uri for remote items. Otherwise it uses the playlist's current item, and finally the
            // station name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getShareText(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices apply the mode without a toast and are also passed on to the
            // base class.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stop is marked handled even when no service is connected.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list position is saved on every pause so updateAdapter can restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each block below hides its heading, divider and text when its value is empty, so only
        // filled sections show.
        if (id == 2) {
            // Fills the info dialog only while it should be showing; the fields may come from a
            // fetch result or from the restored bundle.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty title shows a placeholder instead of a blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }
                    else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out; before
                        // layout the view has nothing to scroll.
                        final ScrollView scrollview = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, Audio464943.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Starts the fetch for the stored item every time the progress dialog is shown: live
            // streams use a remote lookup, asset files are read from the APK, and other files are
            // read by uri.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose earlier lookup failed is not queried again; the dialog then
                    // shows only its title.
                    if (this.shouldFetchRemoteInfo(item.uri)) {
                        this.trackInfoItem = item;
                        // The remote listener sends results to showTrackInfo and records certain
                        // error codes in lastFailedUri.
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(new RemoteInfoTask.DownloadListener() {
                            @Override
                            public void onResult(final TrackResult result) {
                                Audio464943.this.showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(final String html, final int code) {
                                // Records the failing uri so shouldFetchRemoteInfo skips it next
                                // time, only for codes -3 and -1; other codes are ignored. The
                                // value survives recreation through the saved state.
                                if (code == -3 || code == -1) {
                                    Audio464943.this.lastFailedUri = item.uri;
                                }
                            }
                        });
                        // The task is stored before execute so the cancel listener and onDestroy
                        // can reach it.
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                        return;
                    }
                    this.showTrackInfo(item, TrackResult.empty());
                    return;
                }
                this.trackInfoItem = item;
                // Shared by the asset and stream tasks: it removes the progress dialog, copies
                // artist, album and year from the result, or blanks them when there is none, and
                // opens the info dialog.
                final TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        Audio464943.this.removeDialog(3);
                        Audio464943.this.trackInfoTask = null;
                        Audio464943.this.trackInfoItem = null;
                        Audio464943.this.trackInfoTitle = item.title;
                        if (info != null) {
                            Audio464943.this.trackInfoArtist = info.artist;
                            Audio464943.this.trackInfoAlbum = info.album;
                            Audio464943.this.trackInfoYear = info.year;
                        }
                        else {
                            Audio464943.this.trackInfoArtist = "";
                            Audio464943.this.trackInfoAlbum = "";
                            Audio464943.this.trackInfoYear = "";
                        }
                        Audio464943.this.trackInfoShoutcast = "";
                        Audio464943.this.trackInfoDescription = item.description;
                        Audio464943.this.trackInfoScrollY = 0;
                        Audio464943.this.showingTrackInfo = true;
                        Audio464943.this.showDialog(2);
                    }
                };
                // Asset items are read from the APK through a file descriptor; anything else goes
                // to StreamInfoTask with its uri.
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        // A dialog restored while the list still loads has no playlist.
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(this.getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the dialog still opens with the title and
                        // description and the tag sections empty, posted so it runs after the
                        // current showDialog call.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio464943.this.removeDialog(3);
                                    Audio464943.this.trackInfoTask = null;
                                    Audio464943.this.trackInfoItem = null;
                                    Audio464943.this.trackInfoTitle = item.title;
                                    Audio464943.this.trackInfoArtist = "";
                                    Audio464943.this.trackInfoAlbum = "";
                                    Audio464943.this.trackInfoYear = "";
                                    Audio464943.this.trackInfoShoutcast = "";
                                    Audio464943.this.trackInfoDescription = item.description;
                                    Audio464943.this.trackInfoScrollY = 0;
                                    Audio464943.this.showingTrackInfo = true;
                                    Audio464943.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items are probed by uri with the same listener.
                final StreamInfoTask streamTask = new StreamInfoTask(listener);
                this.trackInfoTask = streamTask;
                streamTask.execute(item.uri);
                return;
            }
            // With no item to describe, the progress dialog is removed on a later handler turn,
            // after showDialog has returned, and a long toast says track info could not be
            // fetched.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio464943.this.removeDialog(3);
                        Toast.makeText(Audio464943.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleChoiceId;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleChoiceId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleChoiceId = R.id.shuffle_mode_on;
                }
                final MenuItem shuffleChoice = shuffleMenu.findItem(shuffleChoiceId);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Off is the default check, so any mode without its own entry shows as off.
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission, and the ringtone is set only when
     * the first result was granted. The pending values are cleared on every path, including codes
     * handed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clearing here closes the flow whether the user allowed or refused.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, coming back to the screen refreshes ads and reacts to the manager's
     * saved status: EXPANDED expands again, SAVED reloads a JSON younger than 24 hours, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio464943_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags a configuration-change restart; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state, the failed uri, the refresh flags and the status text under the keys
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A pending fetch item is saved so onCreate knows a fetch was under way.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        // The key name is kept as is because onCreate reads the same key.
        bundle.putString("LastBad7Html", this.lastFailedUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the dialog is shown; otherwise the last stored
        // value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services unless already bound or binding, registers the three local receivers,
     * each at most once thanks to its null guard, and redraws the controls. Until the audio
     * service connects, updateControls shows the idle state.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindingAudioService is set before bindService so a second onStart before the connection
        // does not bind twice.
        if (!this.audioServiceBound && !this.bindingAudioService) {
            this.bindingAudioService = true;
            final Intent intent = new Intent("com.pritafen.musicforstudy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.pritafen.musicforstudy.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is non-null exactly while it is registered; onStop unregisters it
        // and sets it back to null.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pritafen.musicforstudy.broadcast.STATE_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pritafen.musicforstudy.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.pritafen.musicforstudy.Audio464943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pritafen.musicforstudy.Audio464943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pritafen.musicforstudy.Audio464943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pritafen.musicforstudy.Audio464943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pritafen.musicforstudy.Audio464943.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        this.updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache sync, unbinds and unregisters everything onStart set up, and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio464943_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that was still pending is unbound too, since bindService has already been called
        // for it.
        if (this.audioServiceBound || this.bindingAudioService) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindingAudioService = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cleared so later lookups find the views again after the activity restarts.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the spinner and drops any deferred start.
        this.stopRefreshProgress();
    }

    /**
     * A background of -1 means no swatch color, and the controls keep their background; the text
     * color always reaches applyControlColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

	/**
	 * Turns service broadcasts into control updates, but only while the service is on this
	 * playlist; broadcasts about another list are dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (!Audio464943.this.isPlaylistActive())
			{
				return;
			}
			// Each state sets the play/pause buttons and the blink, and the rows are redrawn
			// afterwards so the list can mark the current state.
			if ("com.pritafen.musicforstudy.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.pritafen.musicforstudy.extra.STATE");
				intent.getIntExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
				// Preparing already shows pause and zeroes the time, so the controls look busy
				// before playback starts.
				case Preparing:
				{
					if (Audio464943.this.audioService != null)
					{
						Audio464943.this.setStatusText(Audio464943.this.audioService.getNowPlayingText());
					}
					Audio464943.this.updatePlayPauseButtons(true);
					Audio464943.this.stopTimeBlink();
					if (Audio464943.this.seekBar != null)
					{
						Audio464943.this.seekBar.setProgress(0);
					}
					Audio464943.this.setTimeCurrent("0:00");
					break;
				}
				case Stopped:
				{
					Audio464943.this.resetProgress();
					Audio464943.this.updatePlayPauseButtons(false);
					Audio464943.this.stopTimeBlink();
					// A stopped service clears a real title but leaves the "no track" placeholder
					// untouched.
					if (Audio464943.this.statusText != null && !Audio464943.this.statusText.equals(Audio464943.this.getString(R.string.no_track)))
					{
						Audio464943.this.setStatusText("");
					}
					break;
				}
				// Playing runs a full updateControls, which also restarts the progress updater.
				case Playing:
				{
					Audio464943.this.updateControls();
					Audio464943.this.updatePlayPauseButtons(true);
					Audio464943.this.stopTimeBlink();
					break;
				}
				// Paused keeps the position and blinks the elapsed time.
				case Paused:
				{
					Audio464943.this.updatePlayPauseButtons(false);
					Audio464943.this.startTimeBlink();
					break;
				}
				default:
				{
					break;
				}
				}
				final RecyclerView.Adapter adapter = Audio464943.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The position comes from the broadcast and is used even when the service's
			// getPosition would differ.
			if ("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio464943.this.seekBar != null)
				{
					final int position = intent.getIntExtra("com.pritafen.musicforstudy.extra.SEEK_POSITION", 0);
					Audio464943.this.seekBar.setProgress(position);
					Audio464943.this.setTimeCurrent(TimeFormat.format(position));
				}
				return;
			}
			if ("com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text;
				// An empty text falls back to "no track". While stopped, a real title that is
				// still shown is replaced by an empty string, matching the Stopped branch.
				if ((text = intent.getStringExtra("com.pritafen.musicforstudy.extra.NOW_PLAYING_TEXT")) == null || text.length() == 0)
				{
					text = Audio464943.this.getString(R.string.no_track);
				}
				else if (Audio464943.this.audioService != null && Audio464943.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio464943.this.statusText != null && !Audio464943.this.statusText.equals(Audio464943.this.getString(R.string.no_track)))
				{
					text = "";
				}
				Audio464943.this.setStatusText(text);
				return;
			}
			// TRACK_CHANGED is matched but has no effect; only ERROR shows its message, and only
			// when one is present.
			if (!"com.pritafen.musicforstudy.broadcast.TRACK_CHANGED".equals(action) && "com.pritafen.musicforstudy.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.pritafen.musicforstudy.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					Audio464943.this.setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded list replaces the playlist field with
	 * the persisted modes applied and is synced to the service; a missing saved list starts an
	 * expansion; an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.pritafen.musicforstudy.Audio464943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, so it compares the service's
				// list with the old list: a service with no list or the old list gets the new one.
				final boolean updateService = Audio464943.this.audioService != null && (Audio464943.this.audioService.getPlaylist() == null || Audio464943.this.audioService.getPlaylist().isSameList(Audio464943.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio464943.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio464943.this.getShuffleMode();
				// The manager passes the playlist through a static slot and not through the
				// intent.
				final Playlist currentPlaylist = Audio464943_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio464943.this.playlist = currentPlaylist;
					Audio464943.this.playlist.repeatMode = repeatMode;
					Audio464943.this.playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist keeps the service's current track when the lists
					// correspond, and updateAdapter may then start a pending auto-play.
					Audio464943.this.syncServicePlaylist(Audio464943.this.playlist);
					Audio464943.this.updateAdapter();
					Audio464943.this.updateModeIndicators();
					// The loaded list is saved again, with the current modes, to the same JSON
					// file.
					Audio464943.this.savePlaylist();
					if (updateService) {
						Audio464943.this.audioService.setPlaylist(Audio464943.this.playlist);
						Audio464943.this.audioService.playerType = 0;
					}
					Audio464943.this.updateControls();
					// Mirrors onServiceConnected: if the service is paused on this list, the time
					// starts blinking.
					if (Audio464943.this.audioService != null && Audio464943.this.isPlaylistActive() && Audio464943.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio464943.this.startTimeBlink();
					}
				}
				return;
			}
			// No usable saved list means the list is rebuilt from resources.
			if ("com.pritafen.musicforstudy.Audio464943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio464943.this.expandPlaylist();
				return;
			}
			// Same steps as PLAYLIST_LOADED without the save, because expandPlaylist already asks
			// the manager to save after expanding. The spinner stops whether or not a playlist
			// came back.
			if ("com.pritafen.musicforstudy.Audio464943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean updateService = Audio464943.this.audioService != null && (Audio464943.this.audioService.getPlaylist() == null || Audio464943.this.audioService.getPlaylist().isSameList(Audio464943.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio464943.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio464943.this.getShuffleMode();
				final Playlist currentPlaylist = Audio464943_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio464943.this.playlist = currentPlaylist;
					Audio464943.this.playlist.repeatMode = repeatMode;
					Audio464943.this.playlist.shuffleMode = shuffleMode;
					Audio464943.this.syncServicePlaylist(Audio464943.this.playlist);
					Audio464943.this.updateAdapter();
					Audio464943.this.updateModeIndicators();
					if (updateService) {
						Audio464943.this.audioService.setPlaylist(Audio464943.this.playlist);
						Audio464943.this.audioService.playerType = 0;
					}
				}
				Audio464943.this.stopRefreshProgress();
				return;
			}
			// PLAYLIST_SAVED needs no action; for ERROR only the ERROR_EXPANDING status stops the
			// spinner.
			if (!"com.pritafen.musicforstudy.Audio464943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pritafen.musicforstudy.Audio464943.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						Audio464943.this.stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Runs in the background after the cache service connects, checking each track's cache entry
	 * against its file on disk and against the service's playback. doInBackground returns whether
	 * anything changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Set by cacheServiceConnection before execute; doInBackground reads the playlist and both
		 * services through it.
		 */
		Audio464943 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;
			// Without a playlist or cache service nothing is checked and false is returned.
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				final boolean cacheEnabled = CacheSettings.isEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the audio service, playback states are reconciled as well; without it, only
				// downloaded files are checked.
				if (this.activity.audioService != null) {
					final boolean active = this.activity.playlist.isSameList(this.activity.audioService.getPlaylist());
					// When the service is on another list, an empty item stands in as current so
					// isSameItem matches no track.
					final AudioItem current = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.activity.playlist.size();
					// The loop also checks isCancelled, so onStop's cancel stops it between
					// tracks.
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							final String uri = track.uri;
							final boolean isCurrent = track.isSameItem(current);
							if (this.activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// A track marked as downloaded loses the mark when caching is off
								// or its file is gone.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An entry in the DOWNLOADED state without the mark gets the
									// mark if its file exists, or returns to NONE otherwise;
									// either way the list changes.
									if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setItemFlag(uri, true);
									}
									else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// When auto-download is on, queued entries for cacheable, non-live
								// tracks are downloaded now.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										this.activity.cacheService.downloadItem(track.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
									// An entry left PLAYING or STREAMING for a track that is not
									// the service's current one is set to STOPPED.
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state it is left as
							// it is.
							if (active && isCurrent) {
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									newState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.activity.cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// With no audio service only the downloaded mark is checked against the files,
					// with the same rules as above.
					final int count = this.activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							final String uri = track.uri;
							if (this.activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									this.activity.cacheService.setItemFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setItemFlag(uri, true);
									}
									else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Autoboxed into a Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; Android calls onCancelled instead of this after a cancel, and
		 * the isCancelled check below guards as well.
		 */
		@Override
		protected final void onPostExecute(final Object o) {
			final Boolean changed = (Boolean)o;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
				"com.pritafen.musicforstudy.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

}
