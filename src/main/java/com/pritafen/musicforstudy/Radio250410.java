/*
 * Drives a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, next and previous requests to AudioService
 * as started-service intents. Loading, expanding and saving the playlist are handed to
 * Radio250410_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver and are read from that manager's static last-playlist slot. onStart
 * binds the audio and cache services and registers three receivers, and onStop undoes all of it,
 * so audioService and audioCacheService are only usable between those calls. Auto-play is started
 * by whichever of the service connection or the list refresh happens second. Context menu actions
 * cover a track info dialog, assigning a track as ringtone, notification or alarm sound behind
 * permission checks, sharing, and cache downloads.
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

//
// Main activity with controls for audio file playback
//
public class Radio250410 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; preparing
     * GET_TRACK_INFO_DIALOG_ID starts the info fetch, and TRACK_INFO_DIALOG_ID shows what was
     * gathered.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending sound assignment.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Index passed to StationNames for the share fallback text; onCreate replaces -1 with the
     * default index.
     */
    int sourceId = -1;
    /**
     * Last text given to setTrackTitle; it is saved and restored across recreation and compared
     * with the no-track string when playback stops or the now-playing text changes.
     */
    private String statusText;
    private ImageButton playButton, pauseButton, stopButton;
    private Playlist playlist;
    private int pendingRequestType = -1; // -1 means no pending request; 1-3 select ringtone, notification or alarm sound
    /**
     * Playlist row the pending sound request applies to; every completion, denial and cancel path
     * sets it back to -1 together with pendingRequestType.
     */
    private int pendingItemPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object is reused by showToast, which only swaps its text before showing it again.
     */
    private Toast toast = null;
    /**
     * Tint for the transport buttons and the title and time text; applyToolbarColor replaces this
     * starting value from the toolbar theme or the swatch colour.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Set when audioConnection connects and cleared in onDestroy, so most methods check it for
     * null before use.
     */
    private AudioService audioService;
    /**
     * True only after onServiceConnected; bindRequested is set as soon as bindService is called,
     * so onStart binds once and onStop unbinds even when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int accentColor = 0xdfffffff;
    /**
     * Remembers that the refresh animation must run once the refresh menu item exists;
     * startRefreshAnimation sets it when the item is still null, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when the playlist can
     * be expanded.
     */
    private boolean needRefreshAction;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSession cacheClient;
    private CacheSyncTask cacheSyncTask;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAsActionEnabled = true;
    /**
     * True when the track resource arrays hold entries that the playlist manager must expand; it
     * selects between loading through the manager and building the playlist directly in onCreate,
     * and gates saving in onStop and the work in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start not opened from the notification; cleared after the first auto-play
     * attempt in onServiceConnected or refreshList.
     */
    private boolean autoPlayPending;
    /**
     * Visibility phase of the elapsed-time view during blinking; the blinker flips it on each
     * tick.
     */
    private boolean titleBlinkState = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it from info-task
     * callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null there when the
     * item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Track to start from the launching intent's AutoPlayTrack extra; -1 means none, in which case
     * a pending auto-play starts row 0.
     */
    private int autoPlayIndex = -1;
    /**
     * True while the track info dialog should show; the OK and cancel handlers clear it, and it is
     * saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description, read from the view when state is saved and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; it is saved as a parcelable so that after recreation
     * onCreate knows a fetch was under way and loads the playlist with a zero maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask fetchTask;
    /**
     * URI of the last live stream whose info request failed with code -3 or -1; isNewHtml returns
     * false for it so that stream's info is not fetched again. Declared volatile, so a write made
     * on another thread is seen by the reader.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private LocalBroadcastManager localBroadcastManager;
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper for isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Connection to AudioService; onStart and playTrack bind with it, and onStop unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            // called once the audio service is bound
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The service is now known, so the title, time and buttons can be drawn from its
            // state.
            updateNowPlaying();
            // When the service is paused on this playlist, the elapsed time blinks just as a
            // Paused broadcast would make it do.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Reconciles the two lists: an empty service is handed this activity's playlist
            // without starting playback, and a service already on the same list is kept as the
            // source of truth.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSameList(svcPlaylist)) {
                    // Adopting the service's instance means the current index and state shown here
                    // are the ones the service is playing, and the adapter is pointed at that
                    // instance too.
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // Auto-play runs here only when the service connects after the playlist already
                // exists. refreshList covers the reverse order. Each path clears autoPlayIndex and
                // autoPlayPending, so playback starts at most once; as in refreshList, only when
                // the service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayIndex >= 0) {
                    if (mayPlay) playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // starts playback if playlist was just loaded and an item was not explicitly picked (i.e., no auto play index)
                    if (mayPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, bound in onStart next to the audio service and unbound in
     * onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            // This gets called when the service connects
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // switch to the shared cache file and merge this activity's own cache into it
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio250410_cache.dat");
            // The sync task runs after the switch and merge, and compares the cache's records for
            // each playlist row with files on disk and with what the audio service is playing.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio250410.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears cacheClient together with the flag.
            cacheClient = null;
        }
    };
    /**
     * Despite the field name, each tick flips the elapsed-time view between visible and invisible;
     * it is started when playback pauses on this playlist and stopped, with the view forced
     * visible, on play, prepare or stop.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {

                currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * only while the service is playing, so it lapses on its own after pause or stop. A position
     * of -1 means none and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Maps a RingtoneManager type to its label; any value other than ringtone, notification or
     * alarm throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {

        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Builds the analytics event name by lower-casing the prefix and appending the suffix, giving
     * radio_event.
     */
    private static String getEventName() {
        StringBuilder sb = new StringBuilder("Radio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Builds the share text for an item. The title gets a bracketed list of whichever of artist,
     * album and year are non-empty, in that order. For example title Song, artist Ann, empty album
     * and year 1999 give Song (Ann, 1999). A remote item then gets a space and its URI. With no
     * title the URI alone is used, and with neither the empty string is passed to the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {

        String ret = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistValid = artist != null && artist.length() > 0;
                boolean albumValid = album != null && album.length() > 0;
                boolean yearValid = year != null && year.length() > 0;
                if (artistValid || albumValid || yearValid) {
                    title = title + " (";
                    if (artistValid) {
                        title = title + artist;
                        if (albumValid) {
                            title = title + ", " + album;
                        }
                        if (yearValid) {
                            title = title + ", " + year;
                        }
                    } else if (albumValid) {
                        title = title + album;
                        if (yearValid) {
                            title = title + ", " + year;
                        }
                    } else if (yearValid) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                // Remote items carry their URI so the shared text points at the stream; the title
                // is non-empty here, so the space is always added.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                ret = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    ret = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, ret);
    }

    /**
     * Records the request so the permission callbacks can finish it, then assigns the sound at
     * once if storage permission is already granted. requestType, 1 to 3, doubles as the
     * permission request code that onRequestPermissionsResult switches on.
     */
    private void setAsSoundWithPermission(int requestType, int itemPosition) {

        this.pendingRequestType = requestType;
        this.pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Permission hasn't been granted yet; request it here
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // The pending field is used as the request code; it still
                                    // holds requestType here unless another request replaced it
                                    // while the dialog was open.
                                    ActivityCompat.requestPermissions(Radio250410.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingItemPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingItemPosition = -1;
                        }
                    }
                );
            } else {
                // Request permission without explanation
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        } else {
            // Permission is already available; go ahead and perform the protected operation
            switch (requestType) {
                case 1:
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestType = -1;
            this.pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, giving it the maximum
     * acceptable age in milliseconds. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the playlist instead.
     */
    private void loadPlaylistIfStale(long maxAge) {

        Intent intent = new Intent("com.pritafen.musicforstudy.Radio250410.PlaylistManager.action.LOAD", null, this, Radio250410_PlaylistManager.class);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Radio250410_playlist.json");
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows live-stream info once a RemoteInfoTask answers. fetchTask and trackInfoItem are
     * cleared at once so a later save no longer records a fetch in progress, and the dialog work
     * is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult info) {

        fetchTask = null;
        trackInfoItem = null;
        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    // the track info has arrived, so close the progress dialog
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    // Platform line separator used to lay out the dialog text.
                    String lineDelimiter = System.getProperty("line.separator");
                    // Compared by reference with TrackResult.empty(), which stands for no stream
                    // data, for example a URI that previously reported a bad URL.
                    if (info != null && info != TrackResult.empty()) {
                        String songTitle = info.getSongTitle();
                        // The stream's song title, when non-empty, goes under the item title after
                        // a blank line; for example title Station One and song Tune give Station
                        // One, two line breaks, then Tune.
                        trackInfoTitle = songTitle.length() > 0 ? item.title + lineDelimiter + lineDelimiter + info.getSongTitle() : item.title;

                        // Stream status text: online when info.status is non-zero, then current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineDelimiter
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lineDelimiter
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lineDelimiter
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lineDelimiter
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are blanked and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the permission explanation dialog; both buttons share positiveListener, which
     * switches on the button id, and cancelListener covers back-press or touch outside.
     */
    private void showPermissionDialog(String alertText, DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(alertText)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(android.R.string.cancel, positiveListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of play and pause: pause only while playing and the service is on this
     * playlist, play otherwise. The buttons are looked up lazily because the controls come from an
     * inflated stub.
     */
    private void updatePlayButtons(boolean isPlaying) {

        boolean show = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * service's target path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getTargetPath(fileName)).exists();
    }

    /**
     * Returns false for a null URI, true when no bad stream is recorded, and otherwise true only
     * when the URI differs from lastBadHtml; for example with lastBadHtml set to a stream's URI,
     * asking again for that stream returns false.
     */
    private boolean isNewHtml(String html) {

        boolean newHtml = (html == null) ? false : (lastBadHtml == null ? true : !html.equals(lastBadHtml));
        return newHtml;
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for this
     * package; the result comes back to onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int requestType, int itemPosition) {

        this.pendingRequestType = requestType;
        this.pendingItemPosition = itemPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            manageIntent.setData(Uri.parse("package:com.pritafen.musicforstudy"));
                            startActivityForResult(manageIntent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingItemPosition = -1;
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingItemPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingItemPosition = -1;
                }
            }
        );
    }

    // carries the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist result) {
        // Does nothing without a service or a result. When the service's list differs from the
        // activity's but is not the same list as result, it returns without handing result over;
        // in every other case result gets the service's state and is set on the service.
        if (audioService != null && result != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureLoaded();
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameList(result)) return;
                    // The service's stored index is trusted only if it points at the item the
                    // service is actually playing; otherwise the current item is looked up in
                    // result, first as an item and then by URI, and -1 when there is no current
                    // item.
                    int curIndex = svcPlaylist.getCurrentIndex();
                    if (curIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(curIndex), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            curIndex = result.indexOf(curItem);
                            if (curIndex == -1) {
                                curIndex = result.indexOfUri(curItem.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }
                    // Only a valid index is copied, so a track absent from the new list leaves
                    // result's own index in place.
                    if (result.isValidIndex(curIndex)) {
                        result.setCurrentIndex(curIndex);
                    }
                }
                result.state = audioService.getState();
            }
            audioService.setPlaylist(result);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String txt) {

        if (txt != null && txt.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(txt);
                toast.show();
            }
        }
    }

    /**
     * A primary of -1 means derive the colour from the toolbar theme; if that theme attribute is
     * absent, primaryColor keeps its previous value. The accent is the theme's secondary text
     * colour for the primary, and play, pause, stop, the title and the time are tinted with the
     * primary.
     */
    private void applyToolbarColor(int primary) {

        if (primary == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primary = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = primary;
            }
        } else {
            this.primaryColor = primary;
        }
        // Without a toolbar theme the accent stays equal to the primary.
        this.accentColor = this.primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for a ringtone, the device has telephony; each failure shows
     * a toast. Only when all pass is SetRingtoneService started with the item, the playlist folder
     * and the sound type.
     */
    private void setAsSound(int itemPosition, int soundType) {

        if (hasExternalStorage()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemPosition)) {
                    audioItem = playlist.getItem(itemPosition);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio250410.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(Radio250410.this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(ringtoneIntent);
                        }
                    } else {

                        Toast.makeText(Radio250410.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio250410.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(Radio250410.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(Radio250410.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily and does nothing while it cannot be found.
     */
    private void setTimeText(String elapsed) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(elapsed);
        }
    }

    /**
     * Makes trackIndex current in the activity's list, hands the list to the service and starts
     * the play action for that index. Nothing is sent when the service is not bound or the adapter
     * has no item at that position.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio250410.this, audioService.getClass());
            intent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the view reference makes updateNowPlaying rewrite the title, because it only
            // calls setTrackTitle while trackTitleView is null.
            trackTitleView = null;
            // If not bound yet, binding with the play intent lets onServiceConnected draw the
            // now-playing state; otherwise it is drawn now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {

                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String track) {
        statusText = track;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(track);
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0)
            return;

        playTrack(position);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the group id names the action and the item id carries the row position,
     * which onContextItemSelected decodes. The info entry needs a non-null item, and the ringtone
     * entry also needs telephony; the other entries follow their allowed flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Expands the refresh item's action view as the progress indicator; when the menu is not built
     * yet, it defers through startProgressWhenReady.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // the menu item doesn't exist yet; onCreateOptionsMenu starts the animation once it does
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred start, even when there is no menu item to collapse.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Draws title, elapsed time and play/pause only while the service is on this playlist. With a
     * track it also schedules progressUpdater one second ahead while playing; without a track the
     * time reads 0:00.
     */
    private void updateNowPlaying() {

        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {
                // The title is written only when no title view is cached, which playTrack and
                // onStop arrange by nulling it.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormat.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);

                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the playlist into the manager's static last-playlist slot and starts the SAVE action
     * with this activity's playlist file name; PLAYLIST_SAVED is ignored by the receiver.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.pritafen.musicforstudy.Radio250410.PlaylistManager.action.SAVE", null, this, Radio250410_PlaylistManager.class);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Radio250410_playlist.json");
        Radio250410_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {

        // ask the playlist manager to expand the playlist; the result arrives through PlaylistManagerReceiver
        Intent intent = new Intent("com.pritafen.musicforstudy.Radio250410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio250410_PlaylistManager.class);

        // base playlist with the current settings
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The base playlist carries the name, automatic load mode, the stored shuffle mode, repeat
        // OFF and this class as owner, and goes into the manager's slot before the service starts.
        expander.name = "Radio250410/radio_playlist_4";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio250410_PlaylistManager.setLastPlaylist(expander.build());

        // pass playlist manager the data it needs to augment the playlist
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250410_track_files);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250410_track_titles);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250410_track_descriptions);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250410_track_types);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Radio250410_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, then restores the
     * saved scroll row. If the service is bound, it runs the pending auto-play: autoPlayIndex, for
     * example 2, plays row 2 when the service is stopped or paused on another list; if paused on
     * this list nothing starts, but both flags are still cleared.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250410));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; the scroll position uses
     * getPreferences, a file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pritafen.musicforstudy.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored. Enum.valueOf returns a
     * constant or throws, so the fallback chain below runs only when prefs is null, then taking
     * the playlist's mode, the service's mode, or SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null == prefs ? null
                : Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the activity's list and the service's list, persists it synchronously
     * with commit, and shows the message when one is given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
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

    /**
     * Sends the mode to the service, sets it on the activity's list, persists it under REPEAT_MODE
     * and shows the message when one is given.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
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

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when none is saved.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, with -1 from an empty or partly shown list stored as 0,
     * and, when a playlist exists, its state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and playlist both exist and the service holds the same list.
     */
    private boolean isPlayingThisPlaylist() {

        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Below API 23 no runtime grant exists for system settings, so it reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type but NONE
     * does.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    /**
     * On return from the settings screen the decision rests on canWriteSettings, not resultCode:
     * if access is now granted and a request is pending, the storage-permission step runs,
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (this.pendingRequestType != -1 && this.pendingItemPosition != -1) {
                        setAsSoundWithPermission(pendingRequestType, pendingItemPosition);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Play hands the activity's list to the service and plays its current index, or 0 without a
     * list. Pause and stop go straight to the service. Previous and next move the service when it
     * is on this list; otherwise they only move the list's own index and redraw the rows, or toast
     * when there is no list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio250410.this, audioService.getClass());
                    intent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getEventName();
                    String name = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio250410.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio250410.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio250410.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio250410.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio250410.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio250410.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the list's
                // field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves the list's mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the row menu: the group id picks the action and the item id is the row. An item id
     * of -1 and unknown groups go to the base class; handled groups return true even when their
     * checks did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Sound assignment first needs write-settings access, which opens the system
                // screen when absent, and then storage permission inside setAsSoundWithPermission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {

                                // Shares a plain-text line built from the chosen row; an empty
                                // result falls back to the station name for sourceId.
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Radio250410.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio250410.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                case 6:
                    AudioItem trackItem = null;
                    if (playlist != null) {
                        trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            // Only the item is recorded here; onPrepareDialog for the progress
                            // dialog reads trackInfoItem and starts the fetch.
                            trackInfoItem = trackItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                // Each PendingIntent gets its own request code from IdGenerator.
                // PendingIntent.getService matches on request code plus intent action, data and
                // component, ignoring extras. Sharing a code would hand back an older
                // PendingIntent that still carries its old TRACK_INDEX and TITLE.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // One id for the play PendingIntent and a second, separate one for the
                            // load PendingIntent, so neither reuses an earlier intent's extras.
                            int downloadId = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.pritafen.musicforstudy.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                playIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_MANAGER_PREFIX", Radio250410_PlaylistManager.getIntentPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.pritafen.musicforstudy.extra.TITLE", title);
                            // The play intent carries a PendingIntent for the manager's load of
                            // this activity's playlist file, along with the playlist id and the
                            // manager's intent prefix.
                            Intent loadIntent = Radio250410_PlaylistManager.createLoadIntent(this, "Radio250410_playlist.json");
                            playIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // onDownloaded is handed to the cache, either directly when the cache
                            // service is bound or through a DOWNLOAD intent with AUTOPLAY true, so
                            // the track plays once its download completes.
                            PendingIntent onDownloaded = PendingIntent.getService(this, downloadId, playIntent, 0);
                            if (onDownloaded == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, onDownloaded);
                                } else {
                                    intent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY_INTENT", onDownloaded);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Plain download without playback; live streams and items that are not
                        // cacheable are skipped.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    String eventName = getEventName();
                    String name = getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is on this list and the row is
                        // its current one.
                        boolean isPlaying = playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setPlayWhenReady(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setPlayWhenReady(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean update = false;
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setPlayWhenReady(false);
                            // Restart: the current row is seeked to 0 and its cached integer for
                            // the row's cache key is reset to 0; another row only gets the cache
                            // reset. Rows redraw only when something was changed.
                            audioService.seekTo(0);
                            update = true;
                            if (audioCacheService != null) {
                                audioCacheService.setItemInt(playlist.getCacheKey(itemId), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.getCacheKey(itemId), 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached copy directly when the cache service is
                                // bound, otherwise through a DELETE intent.
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Setup order: inflate the controls stub, wire the buttons, set up the list, restore saved
        // state, read the launch intent, then load, expand or build the playlist, and finally the
        // ad, rotation and colours.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio250410_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of giving it the
            // stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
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

        // Row content changes do not change the RecyclerView's own size, so layout can skip
        // re-measuring it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1)
            sourceId = StationNames.getDefaultIndex(this);
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState, including this one.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A track named by the launcher overrides the default row 0 for auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // auto-play only on a fresh start that didn't come from the notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        boolean loadingOrExpanding = Radio250410_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250410_track_types, R.array.Radio250410_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist is accepted if younger than one day, 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, or with a maximum age of 0 when track info was showing or being
                // fetched.
                loadPlaylistIfStale(showingTrackInfo || gettingTrackInfo ? 0L : 24L * 60 * 60 * 1000);
            } else {
                // A playlist that needs no expansion is built straight from the resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio250410/radio_playlist_4";
                Playlist.PlaylistExpander sources = expander.fromResources(this,
                        R.array.Radio250410_track_files,
                        R.array.Radio250410_track_titles,
                        R.array.Radio250410_track_descriptions,
                        R.array.Radio250410_track_types);
                sources.loadMode = Playlist.LoadMode.AUTOMATIC;
                sources.shuffleMode = getShuffleMode();
                sources.repeatMode = Playlist.RepeatMode.OFF;
                sources.ownerClassName = this.getClass().getName();
                playlist = sources.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability here, since a restore already read it
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio250410_track_types, R.array.Radio250410_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio250410_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }


        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layoutAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layoutAd);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // -1 stands for an unknown rotation when no display is available.
        displayRotation = display != null ? display.getRotation() : -1;
        // -1 asks applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is inflated once per dialog creation and kept in trackInfoView so
                // onPrepareDialog and onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and clears the item, so no info
                // dialog follows; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (fetchTask != null) {
                            fetchTask.cancel(true);
                            fetchTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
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
        // Share is shown as an always-visible action with its icon, or removed from the menu when
        // disabled.
        if (shareAsActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item exists only for expandable playlists; a deferred animation request
        // starts now that the item is found.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            // start the animation and let it carry on through (and beyond) rotations
            if (startProgressWhenReady) {

                startRefreshAnimation();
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
        LinearLayout layoutAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layoutAd);
    }

    @Override
    public void onDestroy() {

        // Cancels any info fetch and drops the item and service references; the blinker is stopped
        // so no further ticks touch the view.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // The blink is posted to the main thread; it ends with the screen.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // Refresh saves the scroll row first, since expanding replaces the list and
            // refreshList restores that row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String name = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                // Maps the two menu items to SEQUENTIAL and SHUFFLE and applies the mode without a
                // toast.
                shuffleMode = item.getItemId() == R.id.shuffle_mode_off ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:

                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:

                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:

                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:

                Toast.makeText(Radio250410.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the service's now-playing text when it has a track, ignoring
            // the no-track text and adding the URI for remote items; otherwise from the list's
            // current item. An empty result falls back to the station name.
            case R.id.share:
                int currentIndex = -1;
                String status = "";
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {

                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {

                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + audioItem.uri;
                    }
                } else if (playlist != null) {

                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {

                        status = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:

                if (audioService != null) {
                    Intent iS = new Intent(audioService.getStopAction(), null, Radio250410.this, audioService.getClass());
                    startService(iS);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playlist state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each of artist, album, year, stream status and description shows
        // its heading, divider line and text only when non-empty and hides all three otherwise; an
        // empty title shows the no-title string.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the new text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // Starts the fetch for the progress dialog. A live stream uses RemoteInfoTask unless
            // its URI last reported a bad URL, in which case the info dialog opens at once without
            // stream figures. Assets use AssetInfoTask and anything else uses StreamInfoTask.
            // fetchTask is kept so a cancel can stop it.
            final AudioItem metaItem = trackInfoItem;
            if (metaItem != null) {

                if (metaItem.type.isLiveStream()) {

                    // A stream recorded in lastBadHtml skips the network and shows title and
                    // description only.
                    if (isNewHtml(metaItem.uri)) {
                        trackInfoItem = metaItem;
                        RemoteInfoTask.DownloadListener onComplete = new RemoteInfoTask.DownloadListener() {
                            @Override
                            public void onResult(TrackResult info) {
                                showTrackInfo(metaItem, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only errors with code -3 or -1 (a bad page, not a lost
                                // connection) record the URI. That makes isNewHtml false for it,
                                // so later requests skip the network fetch.
                                if ((code == -3) || (code == -1))
                                    lastBadHtml = metaItem.uri;
                            }
                        };
                        RemoteInfoTask streamTask = new RemoteInfoTask(onComplete);
                        fetchTask = streamTask;
                        streamTask.execute(metaItem.uri);
                    } else {
                        showTrackInfo(metaItem, TrackResult.empty());
                    }
                } else {

                    trackInfoItem = metaItem;
                    // Non-stream callback: it closes the progress dialog, clears the fetch state
                    // and shows title, description and whatever artist, album and year the task
                    // found, or blanks when trackInfo is null.
                    TrackInfoCallback onComplete = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            fetchTask = null;
                            trackInfoItem = null;
                            trackInfoTitle = metaItem.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = metaItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };
                    if (metaItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(onComplete);
                        fetchTask = assetTask;
                        try {
                            String filename = metaItem.uri;
                            // Asset names are resolved under the playlist folder; for example
                            // folder radio and name a.mp3 open radio/a.mp3.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            fetchTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        fetchTask = null;
                                        trackInfoItem = null;
                                        trackInfoTitle = metaItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = metaItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask urlTask = new StreamInfoTask(onComplete);
                        fetchTask = urlTask;
                        urlTask.execute(metaItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        Toast.makeText(Radio250410.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
     * Request codes 1 to 3 are the pendingRequestType values; a cancelled request yields empty
     * arrays and assigns nothing. The pending request is cleared afterwards in every case,
     * including the default.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // On return, a playlist left EXPANDED is expanded again, and one left SAVED is reloaded if
        // older than one day.
        if (playlistExpandable) {

            AdManager.refresh();

            // if the playlist was left in an expanded state from the last activation, tie up those loose ends now
            PlaylistStatus status = Radio250410_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24L * 60 * 60 * 1000); // 1 day
            }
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
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Scroll is read from the dialog view only while the info dialog is showing; otherwise the
        // last stored value is kept in the field.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {

            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Player type is reread from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound once per start; the audio bind uses the START action with player
        // type 3.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            Intent startIntent = new Intent("com.pritafen.musicforstudy.audio.action.START", null, Radio250410.this, AudioService.class);
            startIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.pritafen.musicforstudy.AudioCache.action.START", null, Radio250410.this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null, and onStop unregisters and nulls it, so each
        // start and stop pair registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.musicforstudy.broadcast.STATE_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritafen.musicforstudy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the now-playing state from a service still bound from earlier; on a first start
        // audioService is null and this does nothing.
        updateNowPlaying();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Expandable playlists are saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio250410_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that was requested but not yet connected is also unbound, since bindService
        // already holds it.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so the next updateNowPlaying and setTrackTitle look them up
        // again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int selectedColor) {
        // -1 means no background colour; the text tint is still applied from selectedColor.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(selectedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250410_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring all of them while the service is
     * on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.pritafen.musicforstudy.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pritafen.musicforstudy.extra.STATE");
                intent.getIntExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState name; valueOf throws for null or an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    case Stopped:

                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A stopped player blanks the title unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Playing:

                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing and paused markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.pritafen.musicforstudy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormat.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.pritafen.musicforstudy.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(pos));
                }
            } else if ("com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text becomes the no-track string; non-empty text arriving while the
                // service is stopped is blanked unless the title already shows no-track.
                String nowPlayingText = intent.getStringExtra("com.pritafen.musicforstudy.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.pritafen.musicforstudy.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pritafen.musicforstudy.broadcast.ERROR".equals(action)) {

                // TRACK_CHANGED matches none of these branches; only ERROR replaces the title, and
                // only with a non-null message.
                String errorMessage = intent.getStringExtra("com.pritafen.musicforstudy.extra.ERROR_MESSAGE");
                if (errorMessage != null) {

                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pritafen.musicforstudy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded list replaces the current
     * one, a missing saved list triggers expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // serviceOnThisList is computed before playlist is replaced, so it compares the
                // service's playlist with the old one. A service with no playlist counts as a
                // match and is handed the new playlist below.
                boolean serviceOnThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A newly delivered list always gets repeat OFF and the stored shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist result = Radio250410_PlaylistManager.getLastPlaylist();
                if (result != null) {

                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service's position is copied into the new list before
                    // refreshList may auto-play from it, and the list is saved back afterwards.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceOnThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
            } else if ("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the loaded case except saving, because the expand request asked
                // the manager to save.
                boolean serviceOnThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist result = Radio250410_PlaylistManager.getLastPlaylist();
                if (result != null) {

                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceOnThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when no playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // nothing to do once the playlist is saved
            } else if ("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS");
                if (statusString != null) {

                    // The status extra must be a PlaylistStatus name, otherwise valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING:

                            // the expansion failed, so stop the refresh animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache's per-track records in line with files on disk and
     * with playback, reading the activity's fields directly. It returns whether any record
     * changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio250410 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With caching off, downloaded files count as absent, so their downloaded flags
                // are cleared.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean allowDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() makes sameUri
                    // false for every row.
                    AudioItem svcItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop checks isCancelled before each row, so onStop's cancel ends the
                    // pass partway through.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameUri = item.isSameItem(svcItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged downloaded whose file is gone loses the flag; a
                                // record in DOWNLOADED state without the flag gains it if the file
                                // exists, or drops to NONE.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records restart the downloader only when auto-download is
                                // allowed and the item is cacheable and not a live stream.
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                    // a queued item means the downloader needs a kick if it isn't already running
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING for a row the
                                    // service is not on becomes STOPPED.
                                    if (!(playingThisPlaylist && sameUri)) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current row is then marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused.
                            if (playingThisPlaylist) {
                                boolean sameItem = sameUri;
                                if (sameItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        updated = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }

                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-consistency checks run.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list as
            // it is.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
