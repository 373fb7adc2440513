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

public class Audio465002 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
//***************************************_CONSTANTS_**************************************************************
    private static final String
            SHOWING_TRACK_INFO = "ShowingTrackInfo",
            LAST_BAD_HTML = "LastBad7Html",
            TRACK_INFO_TITLE = "TrackInfoTitle",
            TRACK_INFO_ALBUM = "TrackInfoAlbum",
            TRACK_INFO_ARTIST = "TrackInfoArtist",
            TRACK_INFO_YEAR = "TrackInfoYear",
            TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
            TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
            TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
            START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady",
            NEED_REFRESH_ACTION = "NeedRefreshAction",
            PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable",
            STATUS_TEXT = "StatusText",
            AUTO_PLAY_TRACK = "AutoPlayTrack",
            GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Keys in the shared preferences file returned by getAppPreferences. Values are enum constant
     * names written with name() and read back with valueOf, so renaming a RepeatMode or
     * ShuffleMode constant makes an already stored value fail to parse when loadRepeatMode or
     * loadShuffleMode runs.
     */
    private static final String
            PREF_REPEAT_MODE = "REPEAT_MODE",
            PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Playlist file name passed with every LOAD, EXPAND and SAVE request to the playlist manager
     * and to createLoadIntent, so loading, rebuilding and saving all address the same stored list.
     */
    private static final String INITIAL_PLAYLIST_FILENAME = "Audio465002_playlist.json";

    //***************************************_PROPERTIES_**************************************************************

    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Binding is asynchronous
     * and clicks or broadcasts can arrive before it completes, which is why nearly every use in
     * this class checks it for null first.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it with the
     * manager's current playlist, and onServiceConnected swaps in the service's instance when
     * isSameList holds, so shuffle and index changes then act on one object shared with the
     * service.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSession cacheMonitor;

    /**
     * Last text passed to setTrackTitleText, kept even when the view is missing. It is saved in
     * the bundle and compared with the no_track string to decide whether a service text may
     * overwrite it or a stop may blank it.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * True while the track info dialog (id 2) is up. Its OK button and cancel clear it,
     * onPrepareDialog fills the view only when it is set, and onCreate uses it to pick a zero max
     * age for the playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoAlbum, trackInfoArtist;
    /**
     * Track whose details are being fetched while the progress dialog (id 3) is shown; non-null
     * means a fetch is in progress. It is parcelled into the bundle so a recreated screen reopens
     * the same request.
     */
    AudioItem pendingTrackItem;
    String trackInfoTitle, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when Playlist.isExpandable says the resource track list must go through the playlist
     * manager. Then loading, saving and the refresh action all use that service; otherwise
     * onCreate builds the list directly and onRestart does nothing.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayOnStart is true only for a fresh launch, meaning no saved state and not opened from
     * a notification; refreshPlaylistView or onServiceConnected consumes it once to start row 0.
     * retainingConfig is set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean autoPlayOnStart, retainingConfig;
    /**
     * refreshSpinning remembers a spinner request made before the refresh menu item existed so
     * onCreateOptionsMenu can replay it, and it is saved in the bundle. refreshAvailable decides
     * whether the refresh item is kept in the menu at all.
     */
    private boolean refreshSpinning, refreshAvailable;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Colors for the transport controls and for the shuffle and repeat indicators.
     * applyThemeColors replaces both, first from onCreate and then each time onToolbarSwatchReady
     * runs.
     */
    private int accentColor = -536870913, indicatorColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and is only cleared in onStop; serviceBound
     * is set once onServiceConnected runs. onStart binds only when both are false and onStop
     * unbinds when either is true, so a bind still pending at stop is undone as well.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Switches for which row context menu entries and the share menu item appear.
     * onContextItemSelected checks the same flags again before acting on a sound or share entry.
     */
    private boolean showRingtoneOption = true, showNotificationOption = true, showAlarmOption = true,
            showShareContextItem = true, showShareOption = true;
    /**
     * Flipped on each blink tick so the current time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * autoPlayTrackIndex holds the row from the launch intent's AUTO_PLAY_TRACK extra, -1 for
     * none. It is reset to -1 after the first attempt whether or not the service was idle enough
     * for playback to start.
     */
    private int lastRotation = -1, autoPlayTrackIndex = -1;
    /**
     * Index handed to StationNames for the fallback share text. It starts at -1 and onCreate
     * replaces that with the default index.
     */
    int stationIndex = -1;
    /**
     * URI of the last live stream whose detail fetch failed with code -1 or -3. isNewBadHtml
     * returns false for it, so opening details for that stream again shows it without metadata
     * instead of fetching. It is declared volatile, so a write from another thread is seen by
     * later readers, and it is saved in the bundle.
     */
    volatile String lastBadHtml;

    /**
     * Sound request waiting on a permission prompt or the system settings screen: the code (1
     * ringtone, 2 notification, 3 alarm) and the row. Both go back to -1 once the request is
     * answered or dismissed, and onActivityResult retries only when both are set.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    /**
     * Reused by showToast, so a new message replaces the toast already shown instead of queueing
     * after it.
     */
    private Toast toast = null;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Does nothing until setCurrentTimeText has looked up the label, so a blink started
            // before the controls exist is harmless.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //***************************************_METHODS_**************************************************************

    private void setSoundWithPermission(final int requestCode, int trackIndex) {
        // Stored before any prompt so the rationale dialog's OK button, onRequestPermissionsResult
        // and onActivityResult can find the request after this method has returned.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean hasPermission =
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.
                                WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED);
        // Without storage write permission the sound is not set now. A rationale dialog leads to
        // the system prompt when the platform asks for one; otherwise the prompt appears at once,
        // and onRequestPermissionsResult sets the sound using the saved row.
        if (!hasPermission) {
            boolean shouldShowRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                showPermissionDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The saved pendingRequestCode doubles as the permission
                                        // request code, so onRequestPermissionsResult maps 1, 2
                                        // and 3 back to ringtone, notification and alarm.
                                        ActivityCompat.requestPermissions(
                                                Audio465002.this,
                                                new String[]
                                                        { Manifest.permission.
                                                        WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button drops the pending pair, so a
                                        // later settings result cannot replay this request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.
                                WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission is already held, so the sound is set immediately. A code other than 1, 2
            // or 3 matches no case and sets nothing, but the pending pair is still cleared below.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the
     * maximum age. onCreate passes 86,400,000 ms (24 hours) normally and 0 when a track info
     * dialog is being restored, and onRestart passes the 24-hour value. The result returns as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pritafen.musicforstudy.Audio465002.PlaylistManager.action.LOAD",
                null, this, Audio465002_PlaylistManager.class);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME",
                INITIAL_PLAYLIST_FILENAME);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item,
                               final TrackResult result) {
        // Cleared before posting so the fetch counts as finished at once; the dialog switch itself
        // is posted through the handler to the main thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one through onCreateDialog and runs
                    // onPrepareDialog again.
                    removeDialog(3);
                    String metadataStatus = "";
                    // Compared by reference with TrackResult.empty(); anything else is treated
                    // as fetched data.
                    if (result != null && result != TrackResult.empty()) {
                        final String newline =
                                System.getProperty("line.separator");
                        // A found song title goes under the item title after an empty line. For an
                        // item titled "Radio" and a song "Song A" the result is "Radio", an empty
                        // line, then "Song A"; without a song title only "Radio" remains.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline (a
                        // nonzero status means online), current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        metadataStatus =
                                getString(result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        newline +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) +
                                        newline +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                result.peakListeners) +
                                        newline +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                result.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadataStatus = "";
                    }
                    // Album, artist and year are left empty for streams, so onPrepareDialog hides
                    // those rows; the metadata block gets its own row, and it is empty when no
                    // result was fetched.
                    trackInfoShoutcast = metadataStatus;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies these fields into the info
                    // view, so every field must be set before this call.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode order) {
        ImageButton shuffleButton =
                (ImageButton)findViewById(
                        R.id.indicator_shuffle);
        // Shuffle tints the current icon with the accent color. Sequential, and any other mode,
        // resets the shuffle drawable and tints it with the indicator color.
        if (shuffleButton != null) {
            switch (order) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode order,
                                String message) {
        // Applies the mode to the local playlist, the service's playlist and the preference file,
        // then updates the icon and shows the message as a toast when one is given. The stored
        // value is what getShuffleMode reads first, so it wins over both playlists on the next
        // read.
        Playlist service_playlist = null;
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = order;
            // The service's list is reshuffled only when sameShuffleOrder says it isn't the local list,
            // which was already shuffled above. If there is no local list, the service's list is
            // always reshuffled.
            if (order == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !service_playlist.sameShuffleOrder(playlist) : true)) {
                service_playlist.shuffle();
            }
        }
        updateShuffleIcon(order);
        // commit writes synchronously; the stored constant name is later read back with valueOf by
        // loadShuffleMode.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        // OFF shows the plain repeat icon in the indicator color, ONE_TRACK the repeat-one icon in
        // the accent color, ALL_TRACKS the plain icon in the accent color, and any other mode
        // falls back to the OFF look.
        ImageView repeatButton = (ImageView)findViewById(
                R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.
                            resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message) {
        // Unlike shuffle, the service is told through setRepeatMode instead of editing its
        // playlist, while the local playlist's field is set directly. The preference write makes
        // getRepeatMode return this mode from now on, and the message, if any, is shown as a
        // toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message,
                                DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument; the back
        // key or a touch outside goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The service's playing flag counts only when the service holds this screen's list, so
        // playback of another list shows the play button here. Each found button is set: play is
        // visible when not playing and pause when playing.
        boolean playing = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the URI recorded in lastBadHtml after a failed fetch; any other URI
     * counts as new and may be fetched.
     */
    private boolean isNewBadHtml(String htmlUrl) {
        return (htmlUrl != null && !htmlUrl.equals(lastBadHtml));
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void requestWriteSettings(final int requestCode,
                                      int trackIndex) {
        // Used when the system settings write permission is missing. OK opens the settings screen
        // for this package with request code 50; onActivityResult then checks canWriteSettings
        // and, when granted, continues through setSoundWithPermission with the saved code and row.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.
                                        ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.pritafen.musicforstudy"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with a bound service and a non-null new playlist. If the service holds a
        // playlist that neither matches the current local one nor isSameList as the new one, this
        // returns before setPlaylist, so the service keeps what it has. Otherwise the service's
        // current track is carried into the new list where possible, and the player state is
        // always copied.
        if (audioService != null && newPlaylist != null) {
            // With no playlist in the service the new one is handed over directly, without copying
            // the player state.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if its item matches the item the
                    // service reports as current. Otherwise the current item is searched in the
                    // new list, first as an item and then by URI, so a track whose item differs
                    // but whose URI matches is still found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The player type is set to 0 whenever the service is handed a playlist; every
            // setPlaylist call in this class does the same.
            audioService.playerType = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and refilled for each message; null or empty
            // messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // The label is looked up on first use and cached; it exists only after onCreate has
        // inflated the music controls stub.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyThemeColors(int accentColor) {
        // A value of -1 means no color was supplied. The accent then comes from the toolbar
        // theme's control color, or keeps its previous value when the theme attribute is missing.
        // The indicator color starts as the accent and, when the attribute resolves, becomes the
        // theme's secondary text color derived from that accent.
        if (accentColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (attr != 0) {
                this.accentColor = ThemeUtils.getControlColor(ThemeUtils.
                        getThemedContext(this, attr));
            }
        } else {
            this.accentColor = accentColor;
        }
        indicatorColor = this.accentColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.
                            getThemedContext(this, attr),
                    this.accentColor);
        }
        // Play, pause, previous, next, the title and both time labels take the accent color; the
        // shuffle and repeat indicators take the indicator color, which updateShuffleIcon and
        // updateRepeatIcon replace with the accent when a mode is on.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
           trackTitle.setTextColor(this.accentColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    private void setAsSound(int trackIndex, int streamType) {
        // The checks run in order: external storage mounted, a playlist present, a valid row with
        // an item, not a live stream, and a phone radio for ringtones; each failure shows its own
        // long toast. On success SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type, and answers through broadcasts to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item =
                            playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(streamType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds are allowed on every device; a ringtone
                        // needs hasPhoneService to be true.
                        boolean canSet = (hasPhoneService() ||
                                streamType != RingtoneManager.TYPE_RINGTONE);
                        if (canSet) {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.pritafen.musicforstudy.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.pritafen.musicforstudy.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_TYPE",
                                    streamType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(streamType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }



    private void playTrack(int trackIndex) {
        // Sets the local current index, hands the whole playlist to the service and starts it with
        // a play intent for that row. The item is read through the adapter only to confirm the row
        // exists; with no adapter or no item nothing is sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setPlayWhenReady(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes updatePlaybackUi treat the title as unset
                // and replace it with the service's now-playing text.
                trackTitleView = null;
                // When the connection is not marked bound, the same play intent is also used to
                // bind, and onServiceConnected refreshes the controls; otherwise they are
                // refreshed right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds the title followed by the present parts of artist, album and year in parentheses,
        // appends the URI for remote items, and wraps the result in the listening_to string. For
        // title "Song", no artist, album "LP" and year "1999" the text is "Song (LP, 1999)"; a
        // title alone stays "Song", and a missing title falls back to the URI.
        String text = "";
        if (item != null) {
            if (item.title != null &&
                    item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += (", " + album);
                        }
                        if (haveYear) {
                            title += (", " + year);
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += (", " + year);
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For remote items the URI follows after one space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }


    private String getSoundTypeName(int streamType) {
        String name = "";
        int resourceId = 0;
        // Only the three RingtoneManager types are accepted and any other value throws, so callers
        // must pass the same type they used when setting the sound.
        switch (streamType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(streamType));
        }
        name = getString(resourceId);
        return name;
    }



    private void setTrackTitleText(String titleText) {
        // statusText is updated even when the view cannot be found, so the bundle and the no_track
        // comparisons still see the latest title.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }



    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays inside the playlist manager. A playlist
        // from an expander holding only a name, the load mode, the current shuffle and repeat
        // modes and this class as owner is set as the manager's current playlist first. The intent
        // then carries the resource ids for files, titles, descriptions and types and asks for the
        // result to be saved. PLAYLIST_EXPANDED or ERROR returns to PlaylistManagerReceiver, which
        // stops the spinner started here.
        Intent intent =
                new Intent("com.pritafen.musicforstudy.Audio465002.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio465002_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio465002/playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio465002_PlaylistManager.
                setCurrentPlaylist(expander.build());
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio465002_track_files);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio465002_track_titles);
        intent.putExtra(
                "com.pritafen.musicforstudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio465002_track_descriptions);
        intent.putExtra(
                "com.pritafen.musicforstudy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio465002_track_types);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME",
                INITIAL_PLAYLIST_FILENAME);
        intent.putExtra(
                "com.pritafen.musicforstudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        // Binds the current playlist to the list, restores the saved scroll position and then
        // consumes any pending auto-play request.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as its context, click listener and
        // context menu listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio465002));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // An explicit row from the launch intent takes priority over autoPlayOnStart. Either
            // one plays only if the service is stopped, or paused while holding another list, so
            // an ongoing session of this list is not restarted.
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingPlaylist =
                        playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isPlayingPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The row request is dropped after one attempt, even when the service was busy and
                // nothing started.
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean isPlayingPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached after either kind of request, so a fresh launch tries auto-play at most once
            // through this path.
            autoPlayOnStart = false;
        }
    }

    /**
     * Both mode keys live in this one file.
     */
    private SharedPreferences getAppPreferences() {
        // Both getRepeatMode and getShuffleMode depend on this file; setRepeatMode and
        // setShuffleMode write to it.
        return getSharedPreferences("com.pritafen.musicforstudy.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference is read first. Because loadRepeatMode returns OFF's name when the
        // key is missing, the fallbacks to the playlist, the service and OFF apply only when no
        // preferences object is returned, and a missing key yields OFF rather than the playlist's
        // mode.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored value, with SEQUENTIAL as the default for a
        // missing key, and the playlist, service or SEQUENTIAL only when no preferences object is
        // returned.
        Playlist.ShuffleMode order = loadShuffleMode();
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
        // constant name.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            mode = Playlist.
                    RepeatMode.valueOf(preferences.getString(
                    PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode
        // constant name.
        Playlist.ShuffleMode order = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            order = Playlist.
                    ShuffleMode.valueOf(preferences.getString(
                    PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return order;
    }

    /**
     * getPreferences is this activity's private file. A missing listIndex scrolls to the top.
     */
    private void restoreScrollPosition() {
        // The stored index is the first fully visible row written by saveScrollPosition.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex =
                    preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        // Stores the first fully visible row, or 0 when no row is fully visible, in this
        // activity's own preferences, together with the playlist's player state name and current
        // index. It runs on every pause and before a manual refresh, and restoreScrollPosition
        // reads listIndex back when the list is rebound.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True when a service reference is held and its playlist isSameList as this screen's list,
        // whatever the playback state; playback, pause and stop all count.
        return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the system settings write permission is granted at install time, so
        // only newer versions ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager)getSystemService(
                        Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE rules
        // out ringtones.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
        // With the menu item present its action view is expanded now; otherwise the request is
        // remembered in refreshSpinning for onCreateOptionsMenu to replay.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        // Collapses the spinner if the item exists and always drops any remembered request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void updatePlaybackUi() {
        // Syncs the seek bar, time labels, title and buttons with the service. The controls are
        // live only when a service reference is held and it has this list; otherwise everything
        // resets to 0:00 and no_track, the blink stops and the rows are redrawn. The seek bar is
        // looked up again on every call because onStop drops it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // With a track loaded the seek bar's range is the duration in the service's units.
                // A position or duration of -1 shows as 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the view was dropped,
                    // nothing was set yet, or the title shows no_track, so an error message set by
                    // the receiver is not overwritten here.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String positionText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Progress polling starts only while playing; progressRunnable then reposts
                    // itself every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while the
                // service holds this list; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // Publishes the current playlist as the manager's current one and asks the manager service
        // to write it to the playlist file. The PLAYLIST_SAVED reply is received but changes
        // nothing on screen.
        Intent intent = new Intent("com.pritafen.musicforstudy.Audio465002.PlaylistManager.action.SAVE",
                null, this, Audio465002_PlaylistManager.class);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME",
                INITIAL_PLAYLIST_FILENAME);
        Audio465002_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetBlink() {
        // Stops the pause blink and forces the time label visible, since a blink stopped on a
        // hidden tick would leave it invisible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

 //**************************************************_INNER_CLASSES*************************************************************************

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection just before execute; through it the task reads the playlist and
         * both services from a background thread.
         */
        Audio465002 activity;

            @Override
            protected Object doInBackground(Object[] args) {
                // Reconciles the cache service's records for each playlist row with the files on
                // disk and with the player, stopping early when cancelled. The result is true when
                // any record changed, which makes onPostExecute redraw the rows. Rows without a
                // cache record skip the file checks.
                boolean result = false;
                if (activity.playlist != null &&
                        activity.audioCacheService != null) {
                    boolean cacheEnabled = CacheSettings.isEnabled();
                    boolean autoDownloadEnabled =
                            CacheSettings.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        boolean isPlayingPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                        // When the service plays another list, comparisons use AudioItem.empty()
                        // in place of the service's current item.
                        AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();


                        final int count =
                            activity.playlist.size();
                        for (int i = 0; i < count; i++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String fromUri = item.uri;
                                boolean isCurrentItem =
                                        item.isSameItem(currentItem);
                                if (activity.audioCacheService.hasItem(fromUri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                    // A record flagged as downloaded loses the flag when its file
                                    // is missing, and also when caching is off or no file name is
                                    // stored, because the file is then not checked.
                                    if (cacheItem.downloaded) {
                                        boolean isFilePresent = false;
                                        if (cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File f = new File(activity.
                                                    audioCacheService.
                                                    getTargetPath(cacheItem.fileName));
                                            isFilePresent =
                                                    f.exists();
                                        }
                                        if (!isFilePresent) {
                                            activity.audioCacheService.setItemFlag(fromUri, false);
                                            result = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.
                                            CacheState.DOWNLOADED) {
                                        // A record in the DOWNLOADED state without the flag gets
                                        // the flag back if its file exists, and otherwise returns
                                        // to NONE; either way it counts as a change.
                                        boolean isFilePresent = false;
                                        if (cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File f = new File(activity.audioCacheService.getTargetPath(cacheItem.fileName));
                                            isFilePresent = f.exists();
                                        }
                                        if (isFilePresent) {
                                            activity.audioCacheService.setItemFlag(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Queued rows are downloaded when auto-download is on, unless
                                    // they are not cacheable or are live streams. Rows still
                                    // marked PLAYING or STREAMING that are not the track currently
                                    // playing from this list are set to STOPPED.
                                    if (autoDownloadEnabled &&
                                            cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isCacheable() &&
                                                !item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadItem(item.uri);
                                        }
                                    } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!isPlayingPlaylist || !isCurrentItem)) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                                // The row of the service's current track mirrors live playback:
                                // STREAMING or PLAYING while playing, PAUSED while paused. In any
                                // other state the record is left unchanged.
                                if (isPlayingPlaylist && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                        CacheItem.CacheState.PLAYING);
                                        result = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    } else {


                        // Without a service reference only the downloaded-file checks run; play
                        // states are not touched.
                        final int count =
                            activity.playlist.size();
                        for (int i = 0; i < count; i++) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item =
                                activity.playlist.getItem(i);
                            if (item != null) {
                                String fromUri = item.uri;
                                if (activity.audioCacheService.hasItem(fromUri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                    if (cacheItem.downloaded) {
                                        boolean isFilePresent = false;
                                        if (cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File f = new File(activity.audioCacheService.getTargetPath(cacheItem.fileName));
                                            isFilePresent = f.exists();
                                        }
                                        if (!isFilePresent) {
                                            activity.audioCacheService.setItemFlag(fromUri, false);
                                            result = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.
                                            CacheState.DOWNLOADED) {
                                        boolean isFilePresent = false;
                                        if (cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File f = new File(activity.audioCacheService.getTargetPath(cacheItem.fileName));
                                            isFilePresent = f.exists();
                                        }
                                        if (isFilePresent) {
                                            activity.audioCacheService.
                                                    setItemFlag(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
                return result;
            }



        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task, including one cancelled in onStop, leaves the list as it is.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed != null && changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }



    public class AudioServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service's playlist isSameList as this
            // activity's, so a different list playing elsewhere never drives this screen.
            if (!isPlaylistPlaying()) {
                return;
            }
            // The state name is turned into a PlaybackState with valueOf. Paused starts the time
            // blink; Playing refreshes the whole display, which also starts polling; Preparing
            // shows the new title from 0:00; Stopped resets the time and blanks the title unless
            // it already shows no_track.
            if ("com.pritafen.musicforstudy.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.pritafen.musicforstudy.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until updatePlaybackUi has found the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.pritafen.musicforstudy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra(
                            "com.pritafen.musicforstudy.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped a non-empty text is
                // blanked unless the title already shows no_track, matching the Stopped handling
                // above.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                    }
                }
                setTrackTitleText(titleText);
            } else if ("com.pritafen.musicforstudy.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.pritafen.musicforstudy.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                            "com.pritafen.musicforstudy.extra.ERROR_MESSAGE");
                // The error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                if (message != null)
                {
                    setTrackTitleText(message);
                }
            }
        }
    }





    public class PlaylistManagerReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The manager's current playlist becomes this screen's list, takes the stored modes,
            // is synced to the service, shown, and then saved back. isPlayingPlaylist is computed
            // against the old list before the swap and also counts a service with no playlist, so
            // such a service is handed the new list afterwards.
            if ("com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingPlaylist =
                    (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                    getShuffleMode();
                Playlist loadedPlaylist = Audio465002_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    // As after reconnecting, the blink restarts when the service is paused on this
                    // list.
                    if (audioService != null &&
                        isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored file could be loaded, so the list is rebuilt from resources; its
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation steps as PLAYLIST_LOADED but without saving, since the expand
                // request already asked the manager to save. The spinner stops whether or not a
                // playlist came back.
                boolean isPlayingPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio465002_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling, to stop the spinner that expandPlaylist
                // started; other statuses are ignored.
                String statusString =
                        intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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


        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }





    public class SetRingtoneReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for SetRingtoneService's result actions; neither action
            // changes the screen.
            String action = intent.getAction();
            if ("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.pritafen.musicforstudy.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }




    private ServiceConnection serviceConnection =
                new ServiceConnection()
                {
                    @Override
                    public final void onServiceConnected(ComponentName className,
                                                         IBinder service) {
                        // Takes the service from the ServiceBinder's reference, then syncs the
                        // controls, reconciles the two playlists, runs any pending auto-play and
                        // updates the mode icons.
                        audioService =
                            (AudioService) ((ServiceBinder)service).serviceRef.get();
                        serviceBound = true;

                        updatePlaybackUi();
                        if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() ==
                            AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                        if (playlist != null &&
                        audioService != null)
                        {
                            Playlist servicePlaylist =
                                audioService.getPlaylist();
                            // An empty service takes this list without starting playback. If the
                            // service already holds this list, its instance replaces the local one
                            // so both share one object, and the adapter is pointed at it. A
                            // service holding another list is left alone.
                            if (servicePlaylist == null ||
                                servicePlaylist.size() == 0)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 0;
                                audioService.setPlayWhenReady(false);
                            } else if (playlist.isSameList(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.playerType = 0;
                                audioService.setPlayWhenReady(false);
                                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                            // Pending auto-play is consumed here when the playlist loaded before
                            // the service connected. As in refreshPlaylistView, it plays only when
                            // the service is stopped, or paused on another playlist.
                            boolean isPlayingPlaylist = playlist.isSameList(audioService.getPlaylist());
                            boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist);
                            if (autoPlayTrackIndex >= 0) {
                                if (mayPlay) playTrack(autoPlayTrackIndex);
                                autoPlayTrackIndex = -1;
                                autoPlayOnStart = false;
                            } else if (autoPlayOnStart) {
                                if (mayPlay) playTrack(0);
                                autoPlayOnStart = false;
                            }
                        }
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());
                    }

                    @Override
                    public final void onServiceDisconnected(ComponentName name) {
                        // serviceBinding stays true from onStart until onStop, so onStop still
                        // unbinds after a disconnect.
                        serviceBound = false;
                    }
                };






    private ServiceConnection cacheConnection =
            new ServiceConnection() {

                @Override

                public final void onServiceConnected(ComponentName className,
                                                     IBinder service) {
                    // Before the sync task starts, the cache service is given switchCacheFile with
                    // the shared file name and mergeAndDeleteCache with this screen's file name,
                    // so the task works on the records after that switch.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;


                    audioCacheService.switchCacheFile("audio_cache.dat");
                    audioCacheService.mergeAndDeleteCache("Audio465002_cache.dat");
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio465002.this;
                    cacheSyncTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    cacheMonitor = null;
                }
            };





    private Runnable progressRunnable =
            new Runnable() {
                @Override
                public final void run() {
                    // Runs once a second while playing, posted on the seek bar. It stops
                    // rescheduling itself once the service stops playing or the seek bar has been
                    // dropped in onStop.
                    if (audioService != null) {
                        if (seekBar != null) {
                            int seekPosition = audioService.getPosition();
                            if (seekPosition != -1) {
                                seekBar.setProgress(seekPosition);
                                setCurrentTimeText(TimeFormat.format(seekPosition));
                            } else {
                                seekBar.setProgress(seekPosition);
                                setCurrentTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressRunnable, 1000);
                            }
                        }
                    }
                }
            };



//**************************************************_OVERRIDE_METHODS_*************************************************************************

    /**
     *
     * Called when an item in the playlist is selected
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, meaning no row, is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     *
     * Build context menu items for selected track
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id selects the action and its item id carries the row, which
        // onContextItemSelected reads back. The track info entry appears only when the row has an
        // item, and the ringtone entry also needs phone service.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareContextItem) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     *
     * Overridden to return the desired title for the activity's analytics screen view
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio465002_activity_title);
    }

    /**
     *
     * Overridden to return the desired type for the activity's analytics screen view
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent responseData) {
        // Code 50 is the settings screen opened by requestWriteSettings. If the permission is now
        // granted, the stored request continues through setSoundWithPermission, which may still
        // ask for storage permission; otherwise it is dropped.
        boolean isAppPermissionChange = (requestCode == 50);
        if (isAppPermissionChange) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, responseData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the list to the service and plays the playlist's current index, or row 0
            // when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this list, previous and next go to the service.
                // Otherwise they only move the local current index and redraw the rows, without
                // starting playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it flips between SEQUENTIAL and SHUFFLE
                // even before a playlist has loaded.
                Playlist.ShuffleMode order = getShuffleMode();
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        // The item id carries the track index set in onCreateItemContextMenu, and -1 goes to
        // super. Every known group returns true, even when its option is switched off or nothing
        // could be done.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 first need the system settings write permission and then storage
                // write permission. Each gate may defer the request until the user answers, and
                // the saved code and row carry it across.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (showShareContextItem) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // The shared text is the row's now-playing text, sent as plain
                                // text with ACTION_SEND.
                                String text = buildNowPlayingText(audioItem);
                                // The fallback share text names the station for stationIndex.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            StationNames.getName(this, stationIndex));
                                }
                                intent =
                                        new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 12 downloads the track for offline use, directly through the bound cache
                // service or, when it is not bound, with a DOWNLOAD intent with autoplay off. Live
                // streams and uncacheable items are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(trackIndex);
                        if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService !=
                                    null) {
                                audioCacheService.downloadItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                intent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY",
                                            false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Group 13 cancels a running download and needs the cache service to be bound.
                case 13:
                    if (playlist != null &&
                            audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(trackIndex);
                        if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            // Download, then play. Separate IdGenerator codes keep the play
                            // and playlist-load PendingIntents apart, since PendingIntents whose
                            // intents differ only in extras and share a request code are treated
                            // as the same one.
                            int requestCode =
                                    IdGenerator.next();
                            // The play intent names the row, player type 0, the playlist id when
                            // present, the manager's action prefix and the title, and carries a
                            // PendingIntent for loading the playlist file. The cache service
                            // receives the play PendingIntent along with the download request.
                            Playlist queuePlaylist = playlist;
                            String title = audioItem.title;
                            Intent playServiceIntent = new Intent("com.pritafen.musicforstudy.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playServiceIntent.putExtra(
                                    "com.pritafen.musicforstudy.extra.TRACK_INDEX",
                                    trackIndex);
                            playServiceIntent.putExtra(
                                    "com.pritafen.musicforstudy.extra.PLAYER_TYPE",
                                    0);
                            if (queuePlaylist != null) {
                                playServiceIntent.putExtra(
                                        "com.pritafen.musicforstudy.extra.PLAYLIST_ID",
                                        queuePlaylist.id);
                            }
                            playServiceIntent.putExtra(
                                    "com.pritafen.musicforstudy.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio465002_PlaylistManager.
                                            getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playServiceIntent.putExtra(
                                        "com.pritafen.musicforstudy.extra.TITLE", title);
                            }
                            Intent
                                    loadPlaylistManagerIntent =
                                    Audio465002_PlaylistManager.
                                            createLoadIntent(this,
                                                    INITIAL_PLAYLIST_FILENAME);
                            PendingIntent
                                    loadPlaylistManagerPendingIntent =
                                    PendingIntent.
                                            getService(this,
                                                    IdGenerator.next(),
                                                    loadPlaylistManagerIntent,
                                                    0);
                            playServiceIntent.putExtra(
                                    "com.pritafen.musicforstudy.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistManagerPendingIntent);
                            PendingIntent playServicePendingIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playServiceIntent, 0);
                            // When no PendingIntent is returned an error toast is shown instead of
                            // downloading.
                            if (playServicePendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.
                                            download(audioItem.uri,
                                                    false,
                                                    true,
                                                    playServicePendingIntent);
                                } else {
                                    intent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY_INTENT",
                                playServicePendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                      R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            }
                        }
                        break;
                    }
                // Group 19 deletes the cached copy, directly or by a DELETE intent to the cache
                // service.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Group 6 shows the progress dialog; onPrepareDialog for id 3 then starts fetching
                // pendingTrackItem's details.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Pause and stop in groups 16 and 17 act only when the service holds this list and
                // the row is its current track; other rows are ignored.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean pauseIt = (playlist.isSameList(audioService.getPlaylist()));
                        if (pauseIt) {
                            pauseIt =
                                    playlist.isCurrentIndex(trackIndex);
                        }
                        if (pauseIt) {
                            audioService.playerType = 0;
                            audioService.setPlayWhenReady(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean stopIt = (playlist.isSameList(audioService.getPlaylist()));
                        if (stopIt) {
                            stopIt =
                                    playlist.isCurrentIndex(trackIndex);
                        }
                        if (stopIt) {
                            audioService.playerType = 0;
                            audioService.setPlayWhenReady(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Group 18 restarts a track. For the current row the service seeks to 0 and, with
                // a cache service, the stored integer for the row's cache key is set to 0; for any
                // other row only that integer is zeroed. The rows are redrawn when anything
                // changed.
                case 18: {
                    boolean wasChanged = false;
                    if (audioService != null && playlist != null) {
                        boolean resetIt = (playlist.isSameList(audioService.getPlaylist()));
                        if (resetIt) {
                            resetIt =
                                    playlist.isCurrentIndex(trackIndex);
                        }
                        if (resetIt) {
                            audioService.playerType = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemInt(playlist.getCacheKey(trackIndex), 0);
                            }
                            wasChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.getCacheKey(trackIndex), 0);
                            wasChanged = true;
                        }
                        if (wasChanged) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                default:
                    // Unknown groups go to the base class and skip the handled flag below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores dialog and refresh state, decides on
        // auto-play and starts loading or building the playlist. Binding and receiver registration
        // are left to onStart.
        super.onCreate(savedInstanceState);

        broadcastManager =
                LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio465002_activity_title);
        final ViewStub stub =
            (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id; an inflate returning null hides the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons absent from the layout are skipped; each found one reports to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton =
                (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton =
                (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
                (ImageButton)findViewById(
                        R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                (ImageButton)findViewById(
                        R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // Initialize the RecyclerView
        recyclerView =
                (RecyclerView)findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // stationIndex picks the station name used in the share text when nothing else is available.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        final Bundle bundle = savedInstanceState;
        boolean wasShowingTrackInfo = false;
        // State from a previous instance. A fetch in progress counts as showing track info, which
        // makes the playlist load below use a max age of 0.
        if (bundle != null) {
            wasShowingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = bundle.getString(LAST_BAD_HTML);
            pendingTrackItem = bundle.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinning = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshAvailable = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // load is true when the screen was opened from a notification; such launches and recreated
        // instances do not auto-play from row 0.
        boolean load = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex =
                    intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            load = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (bundle == null && !load);
        // If the manager is idle, an expandable list is requested with LOAD (and rebuilt through
        // PLAYLIST_NOT_LOADED when no file exists), while any other list is built here from the
        // resource arrays and shown at once. If the manager is busy, its next broadcast installs
        // the list; only the refresh flags are set, and the spinner restarts while expanding.
        if (!Audio465002_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio465002_track_types,
                    R.array.Audio465002_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                loadPlaylist(
                        (!showingTrackInfo && !wasShowingTrackInfo) ?
                                86400000L :
                                0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.
                        PlaylistExpander(this);
                expander.name = "Audio465002/playlist_1";
                expander = expander.fromResources(this,
                        R.array.Audio465002_track_files,
                        R.array.Audio465002_track_titles,
                        R.array.Audio465002_track_descriptions,
                        R.array.Audio465002_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                refreshAvailable = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio465002_track_types,
                                R.array.Audio465002_track_files);
            }
            if (Audio465002_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adViewLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adViewLayout);
        Display display =
                ((WindowManager) this.getSystemService(
                        Context.WINDOW_SERVICE)).
                        getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the toolbar theme's colors until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog, filled later in onPrepareDialog; id 3 is an indeterminate
        // progress dialog whose cancel stops the fetch. Other ids go to the base class.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // Kept so onPrepareDialog and onSaveInstanceState can reach its rows and its
                // scroll view.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = b.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        showingTrackInfo = false;
                    }
                })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
           }
            case 3: {
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                dialog = progressDialog;
                if (progressDialog != null)
                {
                    progressDialog.
                        setMessage(
                            getString(
                                R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {

                            @Override

                            public void onCancel(
                                DialogInterface dialog)
                            {
                                // Cancelling cleans up only when a fetch task exists: the task is
                                // cancelled with interruption, the pending item cleared and the
                                // dialog removed, so the next request builds a new one.
                                if (trackInfoTask !=
                                    null)
                                {
                                    trackInfoTask.
                                        cancel(true);
                                    trackInfoTask =
                                        null;
                                    pendingTrackItem =
                                        null;
                                    removeDialog(3);
                                }
                            }
                        });
                }
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar when enabled and removed otherwise.
        if (showShareOption) {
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
        // The refresh item exists only for expandable lists, and a spinner requested before the
        // menu existed starts now.
        if (refreshAvailable) {
             refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adViewLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adViewLayout);
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled and forgotten along with its pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // The blink is posted to the main thread; it ends with the screen.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        int itemId = item.getItemId();
        switch (itemId) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so refreshPlaylistView can return to it once
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries need a playlist; without one they stay unhandled and reach the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode =
                            Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode =
                            Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The shuffle entries apply without a toast and leave handled false, so the base class
            // also sees them.
            case R.id.shuffle_mode_off:
                shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode =
                        Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // The text prefers the service's now-playing text plus the URI of a remote current
                // item, then the local playlist's current track, then the station name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem =
                            audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause, and retainingConfig is reset until the next
        // onRetainCustomNonConfigurationInstance.
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Fills each row from the saved fields and hides the heading, line and text of any
                // empty field. Streams therefore show title, metadata and description, while files
                // show title, artist, album, year and description.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(
                                (trackInfoTitle != null &&
                                        trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                        (TextView)trackInfoView.findViewById(
                            R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                        (TextView)trackInfoView.findViewById(
                            R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView)trackInfoView.findViewById(
                                    R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so the text is laid out
                            // first; trackInfoScrollY is the offset onSaveInstanceState captured,
                            // or 0 for a new dialog.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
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
                    return;
                }
                break;
            }
            case 3: {
                // Preparing the progress dialog starts the fetch. Live streams use RemoteInfoTask
                // unless the URI failed before, bundled assets use AssetInfoTask and other items
                // use StreamInfoTask. With no pending item the dialog is removed and a toast
                // shown.
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    if (audioItem.type.isLiveStream()) {
                        String htmlUrl = audioItem.uri;
                        // A URI recorded in lastBadHtml skips the network and shows the item
                        // without metadata.
                        if (isNewBadHtml(htmlUrl)) {
                            pendingTrackItem = audioItem;
                            RemoteInfoTask streamTask = new RemoteInfoTask(new RemoteInfoTask.DownloadListener() {

                                @Override
                                public void onResult(TrackResult result) {
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // keep the stream's URL for these error codes, so it is not asked again
                                    if (code == -3 || code == -1)
                                        lastBadHtml = audioItem.uri;
                                }
                            });
                            // The task is stored before execute so the progress dialog's cancel
                            // can reach it.
                            trackInfoTask = streamTask;
                            streamTask.
                                execute(htmlUrl);
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        TrackInfoCallback callbacks = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(TrackInfo trackinfo) {
                                // Dialog 3 is removed first and dialog 2 shown last, only after every
                                // track-info field is set.
                                removeDialog(3);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                trackInfoTitle = audioItem.title;
                                if (trackinfo != null) {
                                    trackInfoArtist = trackinfo.artist;
                                    trackInfoAlbum  = trackinfo.album;
                                    trackInfoYear   = trackinfo.year;
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum  = "";
                                    trackInfoYear   = "";
                                }
                                trackInfoShoutcast     = "";
                                trackInfoDescription   = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                            trackInfoTask = assetTask;
                            try {
                                String fileUri = audioItem.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "music" and URI "a.mp3" give "music/a.mp3".
                                // A dialog restored while the list still loads has no playlist.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    fileUri = playlist.folder + "/" + fileUri;
                                }
                                // openFd throws IOException for a missing asset; the catch still
                                // shows the dialog with only the title and description.
                                assetTask.execute(getAssets().openFd(fileUri));
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask fileTask = new StreamInfoTask(callbacks);
                            trackInfoTask = fileTask;
                            fileTask.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio465002.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
         }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode =
                    getShuffleMode();
                int itemId = 0;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem =
                        shuffleSubMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem =
                        repeatSubMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
     public void onRequestPermissionsResult(int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission. A grant sets the sound for
        // pendingTrackIndex and a denial sets nothing; the pending pair is cleared for every code,
        // including those passed to the base class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.
                                PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.
                                PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.
                                PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Playlists that are not expandable are built in onCreate and need nothing here. Otherwise
        // the manager's last status decides: after an expansion the list is expanded again, and
        // after a save it is reloaded with a 24-hour max age.
        if (!playlistExpandable) {
            return;
        }
        AdManager.refresh();
        PlaylistStatus status =
                Audio465002_PlaylistManager.
                        getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // onPause clears this flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch runs; onCreate treats its presence as a
        // request to show track info.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open;
        // otherwise no offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshAvailable);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound once per start cycle, the cache service only together with the
        // audio service. Each receiver is registered only when onStop has cleared it, so repeated
        // starts do not register it twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent =
                    new Intent("com.pritafen.musicforstudy.audio.action.START",
                            null, this, AudioService.class);
            serviceIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.pritafen.musicforstudy.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.pritafen.musicforstudy.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "com.pritafen.musicforstudy.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.pritafen.musicforstudy.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pritafen.musicforstudy.broadcast.ERROR");
            intentFilter.addCategory(
                Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pritafen.musicforstudy.SetRingtoneService.ERROR");
            intentFilter.addCategory(
                Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(
                Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls at once; without a service reference this shows the reset state
        // until onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding, cancels the
        // cache sync, unbinds and unregisters all three receivers. The cached title view and seek
        // bar are dropped so they are looked up again, which also stops progressRunnable from
        // rescheduling.
        if (playlistExpandable &&
                !Audio465002_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.
                unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.
                unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.
                unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                      int toolbarTextColor)
    {
        // A swatch of -1 keeps the controls' background. The toolbar text color becomes the accent
        // for all controls, and -1 there makes applyThemeColors use the theme instead.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls =
                    (LinearLayout)findViewById(
                            R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


}
