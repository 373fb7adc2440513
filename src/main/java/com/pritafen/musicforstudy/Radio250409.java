/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback by sending action intents to AudioService, which is bound in onStart together with
 * AudioCacheService and unbound in onStop. The list is either built at once from resource arrays
 * or, when expandable, loaded or expanded by Radio250409_PlaylistManager, whose results come back
 * as local broadcasts to PlaylistManagerReceiver and are reconciled with the service's list.
 * AudioServiceReceiver turns playback broadcasts into title, timer, blink and button changes while
 * the service plays this list. Row menus lead to a track info dialog, sound-setting permission
 * flows, sharing and cache actions.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps and long presses on rows come back through onItemClick and
 * onCreateItemContextMenu with the row position.
 */
public class Radio250409 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Radio";
    /**
     * The same file name goes into the LOAD, SAVE and EXPAND intents and into createLoadIntent, so
     * all of them read and write one stored copy of this playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio250409_playlist.json";
    /**
     * When the cache service connects, this per-screen cache file is merged into the shared cache
     * file and then deleted.
     */
    private static final String CACHE_FILENAME = "Radio250409_cache.dat";
    /**
     * Registered in the AudioServiceReceiver filter in onStart and matched again in its onReceive,
     * so both places must use this same action string.
     */
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED";
    /**
     * Keys in this activity's own preferences; saveScrollPosition writes them and
     * restoreScrollPosition reads LIST_INDEX back.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";
    /**
     * Keys in the shared audio preferences file from getAudioPreferences, holding the shuffle and
     * repeat mode enum names.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys for the instance-state bundle: onSaveInstanceState writes them and onCreate reads them
     * back after a rotation or process restart.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Extras read from the launching intent in onCreate: a track to start at once, and whether the
     * screen was opened from a notification, which turns off the default autoplay.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * Managed dialog ids handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request codes for the storage permission; they are also kept in pendingPermissionRequest and
     * choose the sound type in setAsSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    /**
     * Sound type values handed to SetRingtoneService and mapped to labels by getSoundTypeName,
     * which throws for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Request code of the system write-settings screen, recognised in onActivityResult.
     */
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;
    /**
     * Maximum age in milliseconds passed to the playlist manager when loading the stored list;
     * 86400000 ms is 24 hours.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final long PLAYLIST_EXPANSION_EXPIRATION = 86400000;
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames' default, whose name
     * is the share-text fallback.
     */
    int stationIndex = -1;
    /**
     * Context menu group ids: onContextItemSelected switches on the group, while each menu item's
     * id carries the playlist position of the row.
     */
    private static final int TRACK_INFO_GROUP = 6;
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int AFTER_CUR_GROUP = 11;
    private static final int TO_END_GROUP = 12;
    private static final int REMOVE_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int QUEUE_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int START_OVER_GROUP = 18;
    private static final int DOWNLOAD_GROUP = 19;
    /**
     * The sound request and row position waiting on a permission answer, -1 when none; every flow
     * that ends, succeeds or is cancelled resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * One Toast is reused so that a new message replaces the text of the one already on screen
     * instead of stacking another.
     */
    private Toast toast = null;
    /**
     * Colour applied to the player controls by applyToolbarTheme; toolbarTintDark is derived from
     * it as a secondary text colour.
     */
    private int toolbarTint = 0xdfffffff;
    private int toolbarTintDark = 0xdfffffff;
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Set from the binder in onServiceConnected; bindRequested stays true from bindService until
     * onStop, so onStart and playTrack do not bind twice.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected; with the
     * ringtone, notification and alarm switches false, those menu entries are neither added nor
     * acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Flipped on each blinker tick so the time view alternates between visible and invisible while
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so Runnables posted from task callbacks run on the thread that
     * created the activity, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Contents of the track info dialog; showTrackInfo fills them, onPrepareDialog displays them
     * and onSaveInstanceState keeps them across recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched and the task fetching it; both are cleared when the fetch
     * finishes, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status request failed, so it is not asked again; volatile
     * because the info task's callback writes it while the main thread reads it.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be on screen; its OK and cancel listeners set it
     * back to false.
     */
    boolean showingTrackInfo;
    private int lastRotation = -1;
    private int toolbarColor;
    /**
     * Whether this playlist is managed by the playlist manager service; it decides between loading
     * and building in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack is the row asked for by the launching intent, -1 for none; autoPlayPending
     * asks to start row 0 on a fresh launch. Whichever of refreshPlaylistView and
     * onServiceConnected first sees both the list and the service uses and clears them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private CacheSyncTask syncTask;
    /**
     * The list shown by the adapter; onServiceConnected may replace it with the service's own copy
     * when both describe the same list.
     */
    private Playlist playlist;
    private CacheSession pendingLoader;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the bound service's list is the same list as this screen's, per isSameList;
     * receiver updates and the play/pause buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Stores the first fully visible row; NO_POSITION, as with an empty list, becomes 0. Nothing
     * is written before the layout manager exists. commit writes synchronously, so the value is on
     * disk before the screen is left or the list is reloaded.
     */
    private void saveScrollPosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml. For a stream whose uri equals
     * lastBadHtml it returns false and onPrepareDialog shows the item's own data without a new
     * request.
     */
    private boolean hasNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * "Radio" lower-cased plus the suffix gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
    }

    /**
     * Does nothing unless the service is playing this list. The title is read from the service
     * only when trackTitleView is null, as after playTrack or onStop cleared it. A position of -1
     * shows "0:00", and while playing progressUpdater is scheduled one second later to keep the
     * timer moving.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setTimeText((seekPosition != -1) ? TimeFormat.format(seekPosition) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Marks the row current, hands the whole list to the service and sends its play action with
     * the row index. If no adapter item or no service exists, only the current index changes.
     */
    private void playTrack(int position) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Play starts through the intent below, not through a play-when-ready flag.
            audioService.setPlayWhenReady(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startIntent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Nulling the cached view makes the next updatePlaybackUi read the new title from the
            // service.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected
            // refreshes the UI once the connection arrives.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps the list into it, then scrolls back to
     * the saved row. Autoplay is attempted only once both the list and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio250409));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist curList = audioService.getPlaylist();
                boolean isPlayingThisList = playlist.isSameList(curList);
                // Starts only when the service is stopped, or paused on a different list, so a
                // track paused on this list is not replaced. Example: autoPlayTrack 2 with the
                // service stopped plays row 2 and then resets autoPlayTrack to -1.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingThisList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist curList = audioService.getPlaylist();
                boolean isPlayingThisList = playlist.isSameList(curList);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingThisList)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * This file has a fixed name, unlike getPreferences, which is private to this activity
     * class. Shuffle and repeat modes are kept here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pritafen.musicforstudy.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the row saved by saveScrollPosition, 0 when none was saved, and scrolls there; this
     * runs every time the adapter's list is set or swapped.
     */
    private void restoreScrollPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Reads the stored shuffle mode name, SEQUENTIAL by default; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallback to the
     * list's or service's mode applies when the preferences are null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode = prefs == null ? null
            : Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Called from the info tasks' callbacks. The task references are cleared at once, and the
     * dialog work is posted to the handler so the progress dialog is removed and the info dialog
     * is shown on the activity's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo;
                    // TrackResult.empty() is compared by reference, so only that shared empty
                    // instance or null takes the plain-title path.
                    if (result == null || result == TrackResult.empty()) {
                        trackTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        // With a non-empty song title the dialog title becomes the item title, a
                        // blank line, then the song title; the status text is five lines: online
                        // or offline (status nonzero means online), current and unique listeners,
                        // peak, maximum and bitrate.
                        String eol = System.getProperty("line.separator");
                        trackTitle = result.getSongTitle().length() > 0 ?
                                (item.title + eol + eol + result.getSongTitle()) : item.title;
                        shoutcastInfo =
                                getString((result.status != 0) ? R.string.metadata_status_online
                                          : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners,
                                          result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared so onPrepareDialog hides their rows for
                    // stream and file items alike.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A newly shown dialog starts scrolled to the top; a saved offset only comes
                    // back through the instance state.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, which can be a different
     * object, and persists it so getPlaylistMode gives it to lists built or loaded later. The menu
     * passes null to stay silent, and the shuffle button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageResult) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist curList = audioService != null ? audioService.getPlaylist() : null;
        if (curList != null) {
            curList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (messageResult != null && messageResult.length() > 0) {
            showToast(messageResult);
        }
    }

    /**
     * Sets the service's mode through its setter and this list's field, and persists the name
     * under REPEAT_MODE. A loaded or expanded list arrives in PlaylistManagerReceiver with repeat
     * set back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageResult) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (messageResult != null && messageResult.length() > 0) {
            showToast(messageResult);
        }
    }

    /**
     * Empty or null messages are ignored; the single reused Toast gets the new text and is shown
     * again.
     */
    private void showToast(String message) {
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

    // Adopts the loaded playlist in the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedList) {
        // Does nothing without a service or a loaded list.
        if (audioService != null && loadedList != null) {
            Playlist curList = audioService.getPlaylist();
            if (curList != null) {
                // Playlist data is ensured loaded before comparing lists.
                Playlist.ensureLoaded();
                // When the service's list already matches this screen's list, its index is left as
                // is and only the playback state is copied below.
                if (!curList.matches(playlist)) {
                    // The service plays some other list, so it is left alone and keeps playing
                    // that list.
                    if (!curList.isSameList(loadedList)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item; otherwise the loaded list is searched by item and then by uri.
                    // Example: the service is on index 4, but in the reloaded list that track sits
                    // at 6, so indexOf gives 6.
                    int pos = curList.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(curList.getItem(pos), audioService.getCurrentItem())) {
                        final AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            pos = loadedList.indexOf(curItem);
                            if (pos == -1) {
                                pos = loadedList.indexOfUri(curItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index of -1 or one outside the loaded list leaves the loaded list's
                    // current index unchanged.
                    if (loadedList.isValidIndex(pos)) {
                        loadedList.setCurrentIndex(pos);
                    }
                }
                // Copying the state lets the loaded list report the same playing, paused or
                // stopped status as the service.
                loadedList.state = audioService.getState();
            }
            // Reached both when the service had no list and after reconciling, so the service then
            // holds the loaded list.
            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    /**
     * Remembers which sound and row are waiting, then explains the request. OK opens the system
     * write-settings screen for this package, whose return is handled in onActivityResult; cancel,
     * back or the negative button drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.pritafen.musicforstudy"));
                        startActivityForResult(settingsIntent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Turns a RINGTONE_TYPE value into its label string for error messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }
    /**
     * Builds the share text for one item. Example: title "T", album "A", no artist, year "Y" gives
     * "T (A, Y)"; a remote item then gets a space and its uri. An item without a title uses its
     * uri alone, and a null item gives an empty name. The result is always formatted through
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying += item.title;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean haveAlbum = (album != null && album.length() > 0);
                final boolean haveArtist = (artist != null && artist.length() > 0);
                final boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlaying += " (";
                    if (haveAlbum) {
                        nowPlaying += album;
                        nowPlaying += haveArtist ? (", " + artist) : "";
                        nowPlaying += haveYear ? (", " + year) : "";
                    } else if (haveArtist) {
                        nowPlaying += artist;
                        nowPlaying += haveYear ? (", " + year) : "";
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * A playing service counts only when it plays this list; play and pause are always given
     * opposite visibility, and both views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeping the text in statusText lets onSaveInstanceState carry it across recreation even when
     * the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    /**
     * Gets the service from the binder, refreshes the UI and starts the blink if this list is
     * paused. A service with an empty list is given this list without starting; a service already
     * holding the same list has its copy adopted here. Pending autoplay is then handled as in
     * refreshPlaylistView.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder bind) {
            ServiceBinder binder = (ServiceBinder)bind;
            audioService = (AudioService)binder.serviceRef.get();
        	audioServiceBound = true;
        	updatePlaybackUi();
            if (audioService != null &&
                 isPlayingThisPlaylist() &&
                 audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist curList = audioService.getPlaylist();
                // A service with no list or an empty one takes this screen's list but is told not
                // to start on its own.
                if (curList == null || curList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                } else {
                    if (playlist.isSameList(curList)) {
                        // Use the service's copy of this playlist.
                        playlist = curList;
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(curList);
                        }
                    }
                }
                // Example: a service paused on another list gives mayPlay true and the requested
                // row starts; paused on this list gives false, so the user's paused track is kept.
                boolean isPlayingThisList = playlist.isSameList(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * On connection, the shared cache file is selected and this screen's own cache file is merged
     * into it and deleted; CacheSyncTask then reconciles every row's cache record.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder bind) {
            ServiceBinder binder = (ServiceBinder)bind;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache(CACHE_FILENAME);
            syncTask = new CacheSyncTask();
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick toggles the time view between visible and invisible; it is started when this list
     * is paused and stopped when playback prepares, plays or stops.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position on the seek bar and timer, or "0:00" when it is -1, and reposts
     * itself every 1000 ms while the service plays. The seek bar posts the next tick when it
     * exists, otherwise the time view does.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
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
                    final int pos = audioService.getPosition();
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
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();
    /**
     * Views looked up lazily; onStop sets trackTitleView and seekBar to null so they are found
     * again after the screen returns.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    /**
     * Set when the refresh spinner is wanted before the menu item exists; onCreateOptionsMenu
     * starts it then.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item altogether.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private static boolean isFirstRun = true;

    /**
     * Describes an empty list with the same name as the one onCreate builds, places it as the
     * manager's current playlist, then sends EXPAND with the resource array ids and file name and
     * asks for a save afterwards. The result returns as PLAYLIST_EXPANDED or an ERROR broadcast,
     * which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pritafen.musicforstudy.Radio250409.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio250409_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio250409/radio_playlist_3";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Set before startService so it is in place before the EXPAND intent is sent.
        Radio250409_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250409_track_files);
        expandIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250409_track_titles);
        expandIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250409_track_descriptions);
        expandIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250409_track_types);
        expandIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which
     * PlaylistManagerReceiver expands the list instead.
     */
    private void loadPlaylist(long prefPurgeMilliSecs) {
        final Intent intent = new Intent("com.pritafen.musicforstudy.Radio250409.PlaylistManager.action.LOAD", null, this, Radio250409_PlaylistManager.class);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", prefPurgeMilliSecs);
        startService(intent);
    }

    /**
     * The list to save is handed over through the manager's static current playlist before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.pritafen.musicforstudy.Radio250409.PlaylistManager.action.SAVE", null, this, Radio250409_PlaylistManager.class);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio250409_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean delay = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delay = false;
        }
        startProgressWhenReady = delay;
    }

    /**
     * Also drops any deferred start, so a menu created afterwards shows no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Negative positions, such as NO_POSITION, are ignored; any other row is played through
     * playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as group and the row position as item id, which
     * onContextItemSelected decodes. An invalid position adds no entries; the ringtone entry also
     * requires a phone device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250409_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared helper whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * A swatch of -1 leaves the controls background untouched; the text colour is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout music_controls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarTextColor);
    }

    /**
     * A text colour of -1 means the control colour is read from the toolbar theme attribute; if
     * that attribute is missing, toolbarTint keeps its previous value. The secondary colour is
     * derived from the tint, and SRC_IN replaces the icons' colour while keeping their shape.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                Context themedContext =
                    ThemeUtils.getThemedContext(this, themeID);
                toolbarTextColor =
                    ThemeUtils.getControlColor(themedContext);
                toolbarTint = toolbarTextColor;
            }
        } else {
            toolbarTint = toolbarTextColor;
        }

        toolbarTintDark = toolbarTint;

        int themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            Context themedContext =
                ThemeUtils.getThemedContext(this, themeID);
            toolbarTintDark = ThemeUtils.getSecondaryTextColor(themedContext, toolbarTint);
        }

        // Apply the new toolbarTint to the player controls outside the list
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(toolbarTint);
        }

        final TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(toolbarTint);
        }

        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The settings screen's result code is not used; write access is checked again instead, and if
     * granted the saved sound and row continue into the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    setAsSoundWithPermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M (API 23) no runtime write-settings grant exists, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Defaults to true when no telephony manager is available; only PHONE_TYPE_NONE counts as a
     * device without a phone.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid item, not a live stream,
     * and for ringtones a phone device. Any failure shows a long Toast and stops; otherwise
     * SetRingtoneService is started with the item, the list folder and the sound type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                    return;
                }
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                             getSoundTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }
                if (isPhoneDevice() || (ringtoneType != RINGTONE_TYPE_RINGTONE)) {
                    Intent startIntent = new Intent(this, SetRingtoneService.class);
                    startIntent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.AUDIO_ITEM", item);
                    startIntent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    startIntent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(startIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The pending fields are set first so onRequestPermissionsResult can find the row again.
     * Without the storage grant it asks, after a rationale dialog when Android says one is due;
     * with the grant it sets the sound at once and clears the pending fields.
     */
    private void setAsSoundWithPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is passed so the answer comes back to
                                // the matching case.
                                ActivityCompat.requestPermissions(Radio250409.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio250409.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // An unknown request code sets nothing but still clears the pending fields.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone(index, RINGTONE_TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setAsRingtone(index, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_ALARM_SOUND:
                    setAsRingtone(index, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * The request code picks the sound type and the row comes from pendingPermissionPosition. A
     * denial or an empty result does nothing, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionPosition, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionPosition, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_PERMISSION_ALARM_SOUND: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionPosition, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control taps by view id. Play, pause and stop do nothing before the service is
     * bound; previous and next fall back to moving the selection in this screen's list when the
     * service plays another list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Hands the list to the service first so the play action applies to this list,
            // starting at its current index, or 0 with no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                    playIntent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Only the selection moves, not playback; notifyDataSetChanged redraws rows so the
                // new current row is marked.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffled and switches back to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the list's mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Any other mode falls to default and leaves the mode unchanged.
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
    }

    /**
     * Reloads the ad into the same container that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Order matters: controls are inflated before buttons are wired, the RecyclerView and layout
     * manager exist before any playlist is shown, and saved state is read before choosing between
     * loading and building the playlist, since an open info dialog changes the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio250409_activity_title);

        {
            // The stub is replaced by the radio controls layout; NO_ID leaves the inflated root's
            // own id as it is, and a failed inflate hides the stub.
            final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.radio_controls);
                stub.setInflatedId(ViewStub.NO_ID);
                if (stub.inflate() == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the list's own size, so RecyclerView can skip relayout of the
        // container when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Becomes true when a track info request was in progress at save time; the recreated
        // progress dialog restarts it from trackInfoItem in onPrepareDialog.
        boolean wouldCreateDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                wouldCreateDialog = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // Autoplay from row 0 happens only on a fresh launch not opened from a notification.
        // Example: after a rotation savedInstanceState is non-null, so it is false.
        autoPlayPending = !fromNotification && (savedInstanceState == null);

        // With the manager idle, an expandable list is loaded from its saved file with a maximum
        // age of 86400000 ms, or 0 when the info dialog is open or pending; a fixed list is built
        // from the resource arrays and shown at once.
        if (!Radio250409_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250409_track_types,
                    R.array.Radio250409_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long prefPurgeMilliSecs = showingTrackInfo || wouldCreateDialog
                        ? 0 : PLAYLIST_EXPANSION_EXPIRATION;
                loadPlaylist(prefPurgeMilliSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio250409/radio_playlist_3";
                Playlist.PlaylistExpander loader = expander.fromResources(this,
                        R.array.Radio250409_track_files,
                        R.array.Radio250409_track_titles,
                        R.array.Radio250409_track_descriptions,
                        R.array.Radio250409_track_types);
                loader.loadMode = Playlist.LoadMode.AUTOMATIC;
                loader.shuffleMode = getPlaylistMode();
                loader.repeatMode = Playlist.RepeatMode.OFF;
                loader.ownerClassName = getClass().getName();

                playlist = loader.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy and its broadcast delivers the list later; flags are recomputed
            // only on a fresh launch, since saved state already restored them, and the spinner is
            // restarted while expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio250409_track_types,
                        R.array.Radio250409_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio250409_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme read the colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. Cancelling the progress dialog cancels the
     * running task and removes the dialog, so the next showDialog creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                result = builder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                result = progressDialog;
                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * Runs each time a dialog is shown. The info dialog gets its title, or the no-title text, and
     * each optional section's heading, divider and text are shown or hidden together. The progress
     * dialog starts the fetch for trackInfoItem, which ends in showTrackInfo or in removing the
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView text_title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text_title != null) {
                    String title = (trackTitle != null && trackTitle.length() > 0) ?
                            trackTitle : getString(R.string.track_has_no_title);
                    text_title.setText(title);
                }

                View heading_artist = trackInfoView.findViewById(R.id.artist_heading);
                View line_artist = trackInfoView.findViewById(R.id.artist_line);
                TextView text_artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading_artist != null) {
                        heading_artist.setVisibility(View.VISIBLE);
                    }
                    if (line_artist != null) {
                        line_artist.setVisibility(View.VISIBLE);
                    }
                    if (text_artist != null) {
                        text_artist.setText(trackArtist);
                        text_artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading_artist != null) {
                        heading_artist.setVisibility(View.GONE);
                    }
                    if (line_artist != null) {
                        line_artist.setVisibility(View.GONE);
                    }
                    if (text_artist != null) {
                        text_artist.setVisibility(View.GONE);
                    }
                }

                View heading_album = trackInfoView.findViewById(R.id.album_heading);
                View line_album = trackInfoView.findViewById(R.id.album_line);
                TextView text_album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading_album != null) {
                        heading_album.setVisibility(View.VISIBLE);
                    }
                    if (line_album != null) {
                        line_album.setVisibility(View.VISIBLE);
                    }
                    if (text_album != null) {
                        text_album.setText(trackAlbum);
                        text_album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading_album != null) {
                        heading_album.setVisibility(View.GONE);
                    }
                    if (line_album != null) {
                        line_album.setVisibility(View.GONE);
                    }
                    if (text_album != null) {
                        text_album.setVisibility(View.GONE);
                    }
                }

                View heading_year = trackInfoView.findViewById(R.id.year_heading);
                View line_year = trackInfoView.findViewById(R.id.year_line);
                TextView text_year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading_year != null) {
                        heading_year.setVisibility(View.VISIBLE);
                    }
                    if (line_year != null) {
                        line_year.setVisibility(View.VISIBLE);
                    }
                    if (text_year != null) {
                        text_year.setText(trackYear);
                        text_year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading_year != null) {
                        heading_year.setVisibility(View.GONE);
                    }
                    if (line_year != null) {
                        line_year.setVisibility(View.GONE);
                    }
                    if (text_year != null) {
                        text_year.setVisibility(View.GONE);
                    }
                }

                View heading_shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line_shoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView text_shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading_shoutcast != null) {
                        heading_shoutcast.setVisibility(View.VISIBLE);
                    }
                    if (line_shoutcast != null) {
                        line_shoutcast.setVisibility(View.VISIBLE);
                    }
                    if (text_shoutcast != null) {
                        text_shoutcast.setText(trackShoutcast);
                        text_shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading_shoutcast != null) {
                        heading_shoutcast.setVisibility(View.GONE);
                    }
                    if (line_shoutcast != null) {
                        line_shoutcast.setVisibility(View.GONE);
                    }
                    if (text_shoutcast != null) {
                        text_shoutcast.setVisibility(View.GONE);
                    }
                }

                View heading_description = trackInfoView.findViewById(R.id.description_heading);
                View line_description = trackInfoView.findViewById(R.id.description_line);
                TextView text_description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading_description != null) {
                        heading_description.setVisibility(View.VISIBLE);
                    }
                    if (line_description != null) {
                        line_description.setVisibility(View.VISIBLE);
                    }
                    if (text_description != null) {
                        text_description.setText(trackDescription);
                        text_description.setVisibility(View.VISIBLE);

                        // Posted so the saved offset is applied after the new text has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading_description != null) {
                        heading_description.setVisibility(View.GONE);
                    }

                    if (line_description != null) {
                        line_description.setVisibility(View.GONE);
                    }
                    if (text_description != null) {
                        text_description.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Live streams use a remote status request unless their uri is the last one that
            // failed; assets are read through an asset file descriptor; other items go to
            // StreamInfoTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        final RemoteInfoTask.DownloadListener caller =
                            new RemoteInfoTask.DownloadListener() {
                            @Override
                            public void onError(String html, int code) {
                                // A page that is not a status page, or an HTTP error, marks the
                                // stream as bad, so its URI is not asked again.
                                if (code == -1 || code == -3) {
                                    // Recorded so hasNewBadHtml skips this stream next time.
                                    lastBadHtml = item.uri;
                                }
                            }

                            @Override
                            public void onResult(TrackResult result) {
                                // An empty result shows no info dialog; only the progress dialog
                                // is removed, from the handler's thread.
                                if (result != null && result != TrackResult.empty()) {
                                    showTrackInfo(item, result);
                                } else {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(Radio250409.DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // The task is kept in trackInfoTask so cancelling the progress dialog or
                        // onDestroy can cancel it.
                        trackInfoTask = new RemoteInfoTask(caller);
                        ((RemoteInfoTask)trackInfoTask).execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoCallback caller =
                        new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A file's tags are not used: like a radio item, it shows its own
                            // title and description.
                            showTrackInfo(item, TrackResult.empty());
                        }
                    };
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(caller);
                        try {
                            String fileName = item.uri;
                            String assetPath = null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
                            // or null folder opens the uri as given.
                            if (playlist.folder != null &&
                                !"".equals(playlist.folder))
                                assetPath = playlist.folder+"/"+fileName;
                            else
                                assetPath = fileName;
                            ((AssetInfoTask)trackInfoTask).execute(
                                getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the request state is cleared and the
                            // progress dialog removed.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = new StreamInfoTask(caller);
                        ((StreamInfoTask)trackInfoTask).execute(item.uri);
                    }
                }
            } else {
                // No item to fetch, as when the dialog comes back without a saved item, so the
                // progress dialog is just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    });
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * The share item is always shown as an action with its icon; the refresh item is kept only
     * when needRefreshAction is set, and a spinner deferred by startRefreshAnimation starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items need a list, and stop needs a bound service to send anything; shuffle items
     * leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                final Intent stopIntent =
                    new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The current row is saved first so the expanded list, when it arrives, scrolls back
            // to it through restoreScrollPosition.
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Share text comes from the service's now playing text, unless it is the no_track text,
        // plus the uri for remote items. Without a service track the list's current item is used,
        // and the station name is the last fallback.
        case R.id.share: {
            String nowPlaying = "";

            if (audioService != null && audioService.hasTrack()) {
                final String title = audioService.getNowPlayingText();
                if (title != null &&
                    title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                    nowPlaying =
                        getString(R.string.listening_to, title);
                }

                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                final AudioItem currentItem = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(currentItem);
            }

            if (nowPlaying.length() == 0) {
                nowPlaying =
                    getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            handled = true;
            break;
        }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the row position and the group the action; an id of -1 goes straight to the
     * superclass, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean recognized = true;
        int groupId = item.getGroupId();

        switch (groupId) {
        // showDialog triggers onPrepareDialog, which reads trackInfoItem and starts the fetch.
        case TRACK_INFO_GROUP:
            if (playlist != null) {
                final AudioItem curItem = playlist.getItem(index);
                if (curItem != null) {
                    trackInfoItem = curItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        // With write-settings access the flow goes on to the storage permission; without it the
        // settings screen is requested first, and onActivityResult resumes from there.
        case RINGTONE_GROUP:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(REQUEST_PERMISSION_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                }
            }
            break;
        case NOTIFICATION_GROUP:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, index);
                }
            }
            break;
        case ALARM_GROUP:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(REQUEST_PERMISSION_ALARM_SOUND, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, index);
                }
            }
            break;
        case SHARE_GROUP:
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem shareItem =
                        playlist.getItem(index);
                    if (shareItem != null) {
                        String shareText = buildNowPlayingText(shareItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                    StationNames.getName(this, stationIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Only cacheable, non-live items are downloaded with autoplay. A PLAY intent for this row
        // is wrapped in a PendingIntent with its own request code, since PendingIntents differing
        // only in extras would be treated as the same one. Without a bound cache service the
        // download is requested through a DOWNLOAD intent.
        case AFTER_CUR_GROUP:
        {
            if (playlist != null) {
                final AudioItem curItem =
                    playlist.getItem(index);
                if (curItem != null && curItem.isCacheable() && !curItem.type.isLiveStream()) {
                    final int requestCode = IdGenerator.next();
                    final Playlist list = playlist;
                    final String title = curItem.title;
                    final Intent playIntent = new Intent("com.pritafen.musicforstudy.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);
                    if (list != null) {
                        playIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_ID", list.id);
                    }
                    playIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio250409_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.pritafen.musicforstudy.extra.TITLE", title);
                    }
                    // A PendingIntent for loading this playlist file goes along as the
                    // PLAYLIST_LOAD_INTENT extra.
                    final Intent loadIntent = Radio250409_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    final PendingIntent pendingIntent =
                        PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        if (audioCacheService == null) {
                            final Intent addToQueueIntent =
                                new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(), AudioCacheService.class);
                            addToQueueIntent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", curItem.uri);
                            addToQueueIntent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", true);
                            addToQueueIntent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(addToQueueIntent);
                        } else {
                            audioCacheService.download(curItem.uri, false, true, pendingIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Queues the download without autoplay, through the bound service when available and
        // otherwise through a DOWNLOAD intent.
        case TO_END_GROUP:
            if (playlist != null) {
                AudioItem curItem = playlist.getItem(index);
                if (curItem != null && curItem.isCacheable() && !curItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        final Intent enqueueIntent = new Intent(
                                "com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        enqueueIntent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", curItem.uri);
                        enqueueIntent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", false);
                        startService(enqueueIntent);
                    } else {
                        audioCacheService.downloadItem(curItem.uri);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; without it nothing happens.
        case REMOVE_GROUP:
            if (playlist != null && audioCacheService != null) {
                final AudioItem curItem = playlist.getItem(index);
                if (curItem != null) {
                    audioCacheService.cancelDownload(curItem.uri);
                }
            }
            break;
        case PLAY_GROUP:
        case QUEUE_GROUP:
        {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        }
        // Acts only when the row is the current item of the list the service is playing; other
        // rows are ignored.
        case PAUSE_GROUP: {
            if (audioService != null && playlist != null) {
                boolean wasPlaying = playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (wasPlaying) {
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                    final Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
        }
        case STOP_GROUP: {
            if (audioService != null && playlist != null) {
                boolean wasPlaying = playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (wasPlaying) {
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                    final Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
        }
        // For the playing row the service seeks to 0; in either case the row's cached int, keyed
        // by getCacheKey, is reset to 0 when the cache service is bound, and the list is redrawn.
        case START_OVER_GROUP: {
            boolean updateRecyclerView = false;
            if (audioService != null && playlist != null) {
                boolean wasPlaying = playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (wasPlaying) {
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemInt(playlist.getCacheKey(index), 0);
                    }
                    updateRecyclerView = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setItemInt(playlist.getCacheKey(index), 0);
                        updateRecyclerView = true;
                    }
                }
                if (updateRecyclerView) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        case DOWNLOAD_GROUP: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        // Call the service to delete it from the cache.
                        final Intent deleteIntent = new Intent(
                                "com.pritafen.musicforstudy.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteItem(audioItem.uri);
                    }
                }
            }
            break;
        }
        // Unrecognised groups fall through to the superclass.
        default:
            recognized = false;
            break;
        }

        return recognized || super.onContextItemSelected(item);
    }

    /**
     * The running info task is cancelled and references cleared before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // The blink is posted to the main thread; it ends with the screen.
        if (blinker != null) {
            // Stopping it keeps blink ticks from running after the screen is gone.
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Only managed lists are refreshed: a status of EXPANDED leads to a new expansion, and SAVED
     * reloads the file with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio250409_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPANSION_EXPIRATION);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause sets it back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is read from the live view, so reopening after recreation
     * scrolls to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds both services once per start, guarded by bindRequested, registers three local
     * receivers that onStop removes, then syncs the UI with whatever the service already knows.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.pritafen.musicforstudy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same guarded block, so it is bound only when the
            // audio bind is made here.
            bindService(new Intent("com.pritafen.musicforstudy.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.musicforstudy.broadcast.STATE_CHANGED");
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritafen.musicforstudy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves a managed list unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds, unregisters and drops cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio250409_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds even if the connection never arrived, matching the bindService call made in
        // onStart or playTrack.
        if (audioServiceBound || bindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * All broadcasts are ignored while the service plays another list, so another screen's
     * playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pritafen.musicforstudy.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.pritafen.musicforstudy.extra.STATE");
                intent.getIntExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the service's title and the pause button, stops the blink and
                // resets the seek bar and timer.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Playing: {
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case Paused: {
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                }
                // Stopped resets the seek bar and timer and clears the title, unless it already
                // shows the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = ((SeekBar) findViewById(R.id.seekbar));
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so each row's playback marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra is read as 0.
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.pritafen.musicforstudy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormat.format(pos));
                } else {
                    final int pos = intent.getIntExtra("com.pritafen.musicforstudy.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(pos));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying =
                    intent.getStringExtra("com.pritafen.musicforstudy.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; when the service is stopped and the title is not
                // already no_track, the title is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                    (audioService.getState() ==
                        AudioService.PlaybackState.Stopped) &&
                    (statusText != null &&
                     !statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pritafen.musicforstudy.broadcast.ERROR".equals(action)) {
                // The service's error message is shown in the title line.
                final String message = intent.getStringExtra("com.pritafen.musicforstudy.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's list with repeat OFF and the stored shuffle
     * mode, reconcile it with the service and refresh the rows. LOADED also saves the list and
     * syncs the controls; NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list shown until now.
                boolean refreshPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio250409_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The adopted list, with its new modes and current index, is written back to
                    // PLAYLIST_FILENAME.
                    savePlaylist();

                    if (refreshPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A paused service on this list restarts the blink, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio250409_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (refreshPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even if the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status name is not a PlaylistStatus constant; only
                // ERROR_EXPANDING stops the spinner.
                final String name = intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pritafen.musicforstudy.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Runs off the main thread and walks every row of the playlist: saved-file flags are checked
     * against the files on disk, queued items may be queued for download again, and PLAYING or
     * STREAMING markers are moved to the service's current item. onPostExecute redraws the list
     * when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemsChanged = false;

            if (playlist != null && audioCacheService != null) {
                // Read once so the whole pass uses the same cache settings.
                final boolean preserveFiles = CacheSettings.isEnabled();
                final boolean downloadFiles = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlayingThisList =
                        playlist.isSameList(audioService.getPlaylist());
                    // When the service plays another list, curItem is AudioItem.empty(), so
                    // isSelected stays false for ordinary rows.
                    AudioItem curItem = isPlayingThisList ? audioService.getCurrentItem() :
                        AudioItem.empty();
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isSelected = item.isSameItem(curItem);
                        if (audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem =
                                audioCacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                // The saved file is no longer kept: clear the saved flag.
                                if (!preserveFiles || audioCacheService == null ||
                                     cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                     !new File(audioCacheService.getTargetPath(cacheItem.fileName)).exists()) {
                                    audioCacheService.setItemFlag(uri, false);
                                    itemsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark downloaded items as saved if their file is kept, otherwise reset them.
                                if (!preserveFiles || audioCacheService == null ||
                                     cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                     !new File(audioCacheService.getTargetPath(cacheItem.fileName)).exists()) {
                                    // A record whose file is gone, or whose files are not kept,
                                    // goes back to NONE; otherwise it keeps its state and gains
                                    // the saved flag.
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setItemFlag(uri, true);
                                }
                                itemsChanged = true;
                            }

                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, a QUEUED cacheable non-live item is requested
                            // again; otherwise a PLAYING or STREAMING record that is not the
                            // service's current item becomes STOPPED. Example: row 3 marked
                            // PLAYING while the service plays row 5 is set to STOPPED.
                            if (!downloadFiles || cacheState != CacheItem.CacheState.QUEUED) {
                                if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisList || !isSelected) {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            } else if (item.isCacheable()) {
                                if (!item.type.isLiveStream()) {
                                    audioCacheService.downloadItem(item.uri);
                                }
                            }
                        }
                        // Update cacheState of current item
                        if (isPlayingThisList && isSelected) {
                            // The current row becomes STREAMING or PLAYING depending on how the
                            // service plays it, or PAUSED; a stopped service leaves its record as
                            // it is.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    itemsChanged = true;
                                } else {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    itemsChanged = true;
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the saved-file checks run, since there is
                    // no playback state to copy.
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem =
                                audioCacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                // The saved file is no longer kept: clear the saved flag.
                                if (!preserveFiles || audioCacheService == null ||
                                     cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                     !new File(audioCacheService.getTargetPath(cacheItem.fileName)).exists()) {
                                    audioCacheService.setItemFlag(uri, false);
                                    itemsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark downloaded items as saved if their file is kept, otherwise reset them.
                                if (!preserveFiles || audioCacheService == null ||
                                     cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                     !new File(audioCacheService.getTargetPath(cacheItem.fileName)).exists()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setItemFlag(uri, true);
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }

            // Boxed into a Boolean, which onPostExecute casts back.
            return itemsChanged;
        }

        /**
         * A cancelled task or an unchanged result leaves the list as drawn; otherwise every row is
         * redrawn to show the new cache states.
         */
        @Override
        protected final void onPostExecute(Object retValue) {
            Boolean changed = (Boolean)retValue;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
