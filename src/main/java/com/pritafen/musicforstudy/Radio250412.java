/*
 * Runs a radio screen that lists the stations of one playlist in a RecyclerView and drives
 * playback through a bound AudioService, with play, pause and stop controls, a seek bar and a
 * blinking time label. onStart binds the player and cache services and registers three local
 * receivers, and onStop undoes all of it; the audioService and playlist fields are shared by the
 * connections, receivers, tasks and click handlers. The playlist is either built inline from
 * resource arrays or loaded, expanded and saved by Radio250412_PlaylistManager, whose answers
 * arrive as broadcasts that swap the playlist and hand it to the service. Track info runs through
 * managed dialogs: dialog 3 shows progress and starts a background lookup, whose callback fills
 * the trackInfo fields and opens dialog 2. Setting a ringtone, notification or alarm sound walks
 * through the write-settings and storage permission steps, and keeps the request in
 * pendingRequestType and pendingTrackIndex between the callbacks.
 */
package com.pritafen.musicforstudy;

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
import android.content.res.AssetFileDescriptor;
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
 * The activity is the click listener for the control buttons and both adapter listeners, so
 * refreshPlaylistView passes this one object three times when it creates the PlaylistAdapter.
 */
public class Radio250412 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean autoStartEnabled = true;
    /**
     * One helper is shared by every instance; isParentReachable asks it with the "material" key
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitleText, kept even when the view is missing. It is saved under
     * "StatusText", restored in onCreate, and compared with the no_track string when playback
     * stops or the now-playing text changes.
     */
    private String statusText;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Non-null only while the options menu holds the refresh item, that is when refreshNeeded was
     * true in onCreateOptionsMenu; startRefreshProgress and stopRefreshProgress expand and
     * collapse it.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Replaced by the service's instance in onServiceConnected when both hold the same list, and
     * by the manager's playlist when a load or expansion finishes.
     */
    private Playlist playlist;
    private CacheSession pendingLoader;
    /**
     * Started when the cache service connects and cancelled in onStop, so at most one sync runs
     * per start of the screen.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private boolean serviceBound;
    /**
     * Set just before bindService so that onStart does not bind a second time before
     * onServiceConnected arrives; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindInProgress;
    private boolean retainingConfig;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it then decides
     * that the playlist is loaded, expanded and saved through the manager rather than built
     * inline, and it is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it follows
     * playlistExpandable and is saved in the instance state.
     */
    private boolean refreshNeeded;
    /**
     * True only for a fresh launch that has no saved state and was not opened from a notification;
     * cleared after the first auto-play attempt so later connections do not start playback again.
     */
    private boolean autoPlayOnStart;
    /**
     * These flags gate both the context menu entries and their handlers; the constructor turns the
     * three sound entries off and the two share flags on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * -1 means nothing pending. Types 1, 2 and 3 are ringtone, notification and alarm; the same
     * number is used as the permission request code, and setSoundWithPermission maps it to the
     * sound types 1, 2 and 4.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    private PlayerType playerMode;
    private int toolbarColor;
    /**
     * True while dialog 2 is meant to show; onPrepareDialog fills the view only then. Cleared by
     * the dialog's OK button or cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched for dialog 3. It is saved as "GettingTrackInfo" while set,
     * so a recreated screen can restart the lookup, and it is cleared as soon as a result or error
     * arrives.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Scroll offset of the info dialog's scroll view; onSaveInstanceState reads it from the view
     * and onPrepareDialog scrolls back to it after the text is set.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2; onPrepareDialog hides a section with its heading and rule when its
     * text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last station whose info page could not be used, saved under "LastBad7Html".
     * Declared volatile so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Set when the player connection arrives and set to null only in onDestroy, so it keeps its
     * last value after onStop unbinds; nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Both start at the value set in the constructor until applyColorTheme replaces them.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Remembers a request for the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Flipped on every blink tick; the tick shows or hides the time text according to the value
     * before the flip, so the label alternates each time.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, on the thread that builds the activity, and used to post dialog
     * changes from lookup callbacks.
     */
    private final Handler handler;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
     * refreshPlaylistView or onServiceConnected, and reset to -1 whether or not playback started.
     */
    private int autoPlayTrackIndex;
    /**
     * -1 until onCreate asks StationNames for its default index; share texts use it to look up the
     * station name.
     */
    int appThemeId;
    private int lastRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    /**
     * Posts itself again every 1000 ms while the service is playing, so the loop ends by itself
     * after a pause or stop.
     */
    private Runnable progressUpdater;

    /**
     * Builds the "listening to" text. For example, title "Song" with artist "A" and year "1999"
     * gives "Song (A, 1999)", and with only album "B" it gives "Song (B)". A live item
     * (isRemote) has a space and its uri appended. With no title the uri is used. A null
     * item, or one with neither title nor uri, gives the format with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty when the item is null or has neither title nor uri; the final format call
        // then receives the empty string.
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one part exists; "Song" with just year
                // "2001" gives "Song (2001)", and with no parts the bare title is kept.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(trackTitle);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    trackTitle = sb.toString();
                }
                // The uri is appended after the built title, so "Song (A)" on a remote item
                // becomes "Song (A)" followed by a space and the item's uri.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle = trackTitle + " ";
                    trackTitle = trackTitle + item.uri;
                }
                title = trackTitle;
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Continues a sound request once WRITE_SETTINGS is known to be granted. Without storage
     * permission it either shows the rationale first or asks the system directly, and
     * onRequestPermissionsResult resumes from the stored request. With permission it calls
     * setRingtone at once; for example an alarm request (type 3) for track 5 becomes
     * setRingtone(5, 4).
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        // Stored before the permission check because the dialog listener and
        // onRequestPermissionsResult both read these fields later.
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the system request; any other answer
                        // drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio250412.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, Radio250412.this.pendingRequestType);
                                return;
                            default:
                                Radio250412.this.pendingRequestType = -1;
                                Radio250412.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio250412.this.pendingRequestType = -1;
                                Radio250412.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the rationale with back or a tap outside drops the request as
                        // well.
                        Radio250412.this.pendingRequestType = -1;
                        Radio250412.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }, ringtoneType);
            return;
        }
        // Types 1 and 2 keep their number and type 3 becomes 4, matching the values
        // getSoundTypeName accepts.
        switch (ringtoneType) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
        }
        // Cleared here because this path finished without going through a permission callback.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge under the
     * MAX_AGE_MILLISECS extra. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED,
     * or as PLAYLIST_NOT_LOADED, which starts expandPlaylist. onCreate passes 0 while track info
     * is being shown or restored and 86400000 otherwise; onRestart passes the same 86400000
     * written in hex.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.pritafen.musicforstudy.Radio250412.PlaylistManager.action.LOAD", null, this, Radio250412_PlaylistManager.class);
        serviceIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Radio250412_playlist.json");
        serviceIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Called by LoaderCallbacks with a lookup result and by onPrepareDialog with
     * TrackResult.empty(). The task and item are cleared before posting, so the progress dialog's
     * cancel listener and onSaveInstanceState no longer see a lookup in progress.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String title;
                    String shoutcast;
                    // The result is compared by reference with TrackResult.empty(). Both that
                    // and null show the item title without station data.
                    if (result == null || result == TrackResult.empty()) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        // The station text has five lines joined by the platform line separator:
                        // status, current and total listeners, peak, maximum and bitrate. Any
                        // non-zero status value counts as online.
                        final String delim = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after two line
                        // separators, leaving a blank line between them.
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + delim + delim + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        shoutcast = getString(
                                result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + delim
                                + getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners)
                                + delim
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + delim
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + delim
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Blank artist, album and year make onPrepareDialog hide those sections for
                    // stations.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog(2) builds the dialog in onCreateDialog; every call then
                    // runs onPrepareDialog, which reads the fields set just above.
                    showDialog(2);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
    }

    /**
     * Sets the order on the activity's playlist and on the service's playlist (they may be the
     * same object), then stores the enum name under "PLAYLIST_MODE", which getPlaylistMode reads
     * back with valueOf. commit writes synchronously. The options menu passes null so no toast
     * appears; the shuffle indicator passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode playbackOrder, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = playbackOrder;
        Playlist mainPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (mainPlaylist != null)
            mainPlaylist.shuffleMode = playbackOrder;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The service takes the mode through setRepeatMode, the activity's playlist through its field;
     * the name is stored under "REPEAT_MODE" in the same preferences file. A null or empty message
     * gives no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * On the positive button the system screen for changing system settings opens for this package
     * with request code 50; onActivityResult checks canWriteSettings afterwards and, if granted,
     * resumes with setSoundWithPermission using the stored type and index.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.pritafen.musicforstudy"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service already holds the activity's playlist (callers have just set
                // that field to newPlaylist), the index lookup is skipped and only the state is
                // copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that is neither this activity's object nor isSameList with
                    // the new one belongs to something else; the service keeps it and nothing
                    // changes.
                    if (!servicePlaylist.isSameList(newPlaylist))
                        return;
                    // The service's own index is trusted only when its item is the one the service
                    // is actually playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by uri; -1 means it was not found.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Copying the service's state lets the new list show whether its track is playing,
                // paused or stopped.
                newPlaylist.state = audioService.getState();
            }
            // Runs whenever the service and the new playlist are non-null, also when the service
            // had no playlist; only the early return above leaves the service's list in place.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The Toast is created once with an empty text, then each call only replaces the text and
     * shows it again; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this field.
     */
    private void setTimeCurrentText(String timeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * A color of -1 means the control color of the toolbar theme; if R.attr.toolbar_theme does not
     * resolve, primaryColor keeps its previous value, which is the constructor default the first
     * time. secondaryColor is derived from primaryColor under that theme, or equals it. onCreate
     * calls this with -1 and onToolbarSwatchReady with the muted swatch color.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        ImageView playButtonImage = (ImageView) findViewById(R.id.play);
        if (playButtonImage != null)
            playButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
        if (pauseButtonImage != null)
            pauseButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setTextColor(primaryColor);
        ImageView stopButtonImage = (ImageView) findViewById(R.id.stop);
        if (stopButtonImage != null)
            stopButtonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone (type 1) needs a phone radio. Only then it starts
     * SetRingtoneService with the item, the playlist folder and the type. Each failure shows a
     * long toast; the type names come from getSoundTypeName, so ringtoneType must be 1, 2 or 4.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean externalAvailable = isExternalStorageMounted();
        if (!externalAvailable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasCellularRadio() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitleText(String titleText) {
        // The text is stored even when the view cannot be found, so onSaveInstanceState still
        // keeps it.
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * Selects the track in the activity's playlist, takes the item through the adapter, hands the
     * playlist to the service and sends the play action with TRACK_INDEX. It needs recyclerView,
     * which onCreate sets. Nothing happens when the adapter yields no item or no service is known.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the title again from
            // getNowPlayingText on its next run.
            trackTitleView = null;
            // After the connection was lost, the play intent is also used to bind again;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns the display name for sound types 1, 2 and 4, the values of
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    private static String getEventKey() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Has the manager rebuild the playlist from the resource arrays and save it afterwards. The
     * template carries the same name, load mode, repeat mode and owner class name as the one
     * built in onCreate, and it is handed to the manager before the intent is sent. The result
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pritafen.musicforstudy.Radio250412.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio250412_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio250412/radio_playlist_6";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio250412_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250412_track_files);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250412_track_titles);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250412_track_descriptions);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250412_track_types);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Radio250412_playlist.json");
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED, or an ERROR whose
        // status is ERROR_EXPANDING.
        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list and decides on auto-play. The adapter is created on the first
     * call and later only given the new playlist. An explicit index from the launching intent
     * takes precedence over autoPlayOnStart; either plays only when the service is stopped, or
     * paused on a different list. For example, a service paused on this same list keeps its paused
     * track. With no service yet, the decision waits for onServiceConnected, which repeats it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250412);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        boolean isSameAsCurrentPlaying = false;
        // Scroll position saved by saveScrollPosition is applied each time the list is rebound.
        restoreScrollPosition();
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrackIndex >= 0) {
            isSameAsCurrentPlaying = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSameAsCurrentPlaying))
                playTrack(autoPlayTrackIndex);
            // The requested index is used up even when playback was not started.
            autoPlayTrackIndex = -1;
        } else {
            if (!autoPlayOnStart)
                return;
            isSameAsCurrentPlaying = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSameAsCurrentPlaying))
                playTrack(0);
        }
        autoPlayOnStart = false;
    }

    /**
     * A preferences file shared under a fixed name, unlike getPreferences in the scroll methods,
     * which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pritafen.musicforstudy.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored order name with SEQUENTIAL as the default; valueOf throws for a name that
     * is not a ShuffleMode constant. Since valueOf never returns null, the fallback chain below is
     * reached only when prefs is null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode playbackOrder = prefs == null ? null
            : Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (playbackOrder == null)
            if (playlist != null)
                playbackOrder = playlist.shuffleMode;
            else if (audioService != null)
                playbackOrder = audioService.getShuffleMode();
            else
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        return playbackOrder;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, 0 if never saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (the layout manager
     * gives -1). With a playlist it also stores its state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1)
                scrollIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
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
     * False when the service or the playlist is missing; otherwise isSameList decides.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = false;
        if (audioService != null && playlist != null)
            isThisPlaylist = playlist.isSameList(audioService.getPlaylist());
        return isThisPlaylist;
    }

    /**
     * From API 23 changing system sounds needs the user-granted WRITE_SETTINGS access, checked
     * with Settings.System.canWrite; older versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Counts as having a radio unless the TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager it returns true. Ringtone entries and requests depend on this.
     */
    private boolean hasCellularRadio() {
        boolean hasCellularRadio = true;
        TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMan != null) {
            int phoneType = telMan.getPhoneType();
            hasCellularRadio = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasCellularRadio;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and fails.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows the spinner by expanding the refresh item's action view. Before the menu exists, the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * True only for a non-null uri that differs from the last station whose info could not be
     * parsed. A null uri therefore never gets a lookup.
     */
    private boolean isDifferentFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Refreshes title, time and buttons, but only while the service holds this playlist. A
     * position of -1 shows "0:00". While playing it schedules progressUpdater after 1000 ms on the
     * time view that setTimeCurrentText has just looked up.
     */
    private void updatePlaybackUi() {
        if (audioService == null)
            return;
        if (isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());
                int playerPosition = audioService.getPosition();
                String timeCurrentString;
                if (playerPosition != -1)
                    timeCurrentString = TimeFormat.format(playerPosition);
                else
                    timeCurrentString = "0:00";
                setTimeCurrentText(timeCurrentString);
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            } else {
                setTimeCurrentText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when the service is playing this playlist; in every other case
     * the play button shows. For example, isPlaying true while another list plays leaves the play
     * button visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean updateButtons = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (updateButtons)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (updateButtons)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * The playlist is handed to the manager through its static setter before SAVE is sent, so the
     * manager writes this object to "Radio250412_playlist.json"; success comes back as
     * PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.pritafen.musicforstudy.Radio250412.PlaylistManager.action.SAVE", null, this, Radio250412_PlaylistManager.class);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", "Radio250412_playlist.json");
        Radio250412_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public Radio250412() {
        appThemeId = -1;
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        playerMode = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        serviceBound = false;
        bindInProgress = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        // Created here, so it is tied to the thread that constructs the activity.
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrackIndex = -1;
        // On connection the service is taken from the binder, the controls are refreshed, and
        // blinking starts when the service is paused on this playlist. The playlist is then
        // reconciled and auto-play decided.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;
                updatePlaybackUi();
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                    blinkTimer.start();
                // Without a playlist yet, refreshPlaylistView makes the auto-play decision later,
                // once the playlist arrives.
                if (playlist == null || audioService == null) {
                    return;
                } else {
                    Playlist playlist = audioService.getPlaylist();
                    // An empty service gets this activity's playlist. A service holding the same
                    // playlist (isSameList) has its object adopted instead, so activity, adapter
                    // and service share one instance.
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Radio250412.this.playlist);
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(false);
                    } else if (Radio250412.this.playlist.isSameList(playlist)) {
                        Radio250412.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                // As in refreshPlaylistView, auto-play starts only when the service is stopped, or
                // paused on another playlist.
                boolean isSameAsCurrentPlaying = Radio250412.this.playlist.isSameList(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isSameAsCurrentPlaying);
                if (autoPlayTrackIndex >= 0) {
                    if (mayPlay) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (mayPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // Switches the cache service to the file "audio_cache.dat", merges this screen's
        // "Radio250412_cache.dat" into it, and only then starts CacheSyncTask, so the sync sees
        // the merged entries.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                cacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                cacheService.switchCacheFile("audio_cache.dat");
                cacheService.mergeAndDeleteCache("Radio250412_cache.dat");
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio250412.this;
                cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                pendingLoader = null;
            }
        };
        // Each tick flips the time label's visibility, making it blink while paused. The Paused
        // broadcast starts it; Preparing, Playing and Stopped stop it and force the label visible.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible)
                        timeCurrentView.setVisibility(View.VISIBLE);
                    else
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Updates the seek bar when one is known, else only the time text. A position of -1 shows
        // "0:00"; the seek bar clamps the -1 to its minimum.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null)
                    if (seekBar != null) {
                        int seekTo = audioService.getPosition();
                        if (seekTo != -1) {
                            seekBar.setProgress(seekTo);
                            setTimeCurrentText(TimeFormat.format(seekTo));
                        } else {
                            seekBar.setProgress(seekTo);
                            setTimeCurrentText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    } else {
                        int seekTo = audioService.getPosition();
                        if (seekTo != -1)
                            setTimeCurrentText(TimeFormat.format(seekTo));
                        else
                            setTimeCurrentText("0:00");
                        // Only runs when no seek bar is known; it posts on timeCurrentView, which
                        // updatePlaybackUi has looked up before posting this runnable.
                        if (audioService.isPlaying())
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
            }
        };
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position is ignored.
        if (position < 0) {
            return;
        } else {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * Each entry uses its group id as the action and its item id as the track position;
     * onContextItemSelected reads both back. Track info (group 6) is offered only for a non-null
     * item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasCellularRadio())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250412_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of parent screens, read from R.array.activity_000_classes.
     */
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen opened by
        // requestWriteSettingsPermission. If access was granted and a request is still stored, it
        // continues with the storage permission step; otherwise the request is dropped. super is
        // called in every case.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Playlist.RepeatMode newRepeatMode;
        if (v != null) {
            int viewId = v.getId();
            // Play hands the activity's playlist to the service and sends its current index, -1
            // included, with player type 3.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the selection moves in the local playlist and the rows redraw,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles against the stored order, not the playlist's field, so the indicator
                // follows what getPlaylistMode returns.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves the list's mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retValue = true;
        // The item id carries the track position set by menu.add; an item id of -1 is handed to
        // super.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        boolean isCurrentTrack;
        // The action is chosen by group id: 1 to 4 are the entries built in
        // onCreateItemContextMenu, 6 is track info, and 11 to 19 handle cache, playback and
        // progress actions; any other group goes to super.
        switch (item.getGroupId()) {
            default:
                switch (item.getGroupId()) {
                    default:
                        retValue = super.onContextItemSelected(item);
                        break;
                    // Download without playing: through the bound cache service when it is known,
                    // otherwise by starting it with DOWNLOAD, the uri and AUTOPLAY false. Only
                    // cacheable items that are not live streams qualify.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.downloadItem(audioItem.uri);
                                }
                        }
                        break;
                    // Cancel works only through a bound cache service; otherwise nothing happens.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                                cacheService.cancelDownload(audioItem.uri);
                        }
                        break;
                    // Download and then play: a PendingIntent for the PLAY action with track
                    // index, player type 3, playlist id, the manager's action prefix, the title
                    // and a nested PendingIntent that reloads the playlist file goes to the cache
                    // service, bound or started with AUTOPLAY true.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // PendingIntents whose intents differ only in extras are matched
                                // unless their request codes differ, so each gets a new code from
                                // IdGenerator.
                                int requestCode = IdGenerator.next();
                                String title = audioItem.title;
                                Intent intent = new Intent("com.pritafen.musicforstudy.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.pritafen.musicforstudy.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);
                                if (playlist != null)
                                    intent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_ID", playlist.id);
                                intent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_MANAGER_PREFIX", Radio250412_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) intent.putExtra("com.pritafen.musicforstudy.extra.TITLE", title);
                                // The nested PendingIntent takes its own code from IdGenerator, so
                                // it cannot match the outer one, which uses requestCode.
                                Intent autoPlayIntent = Radio250412_PlaylistManager.createLoadIntent(this, "Radio250412_playlist.json");
                                intent.putExtra("com.pritafen.musicforstudy.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), autoPlayIntent, 0));
                                final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Intent serviceIntent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.pritafen.musicforstudy.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(trackIndex);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    // Only stores the item and shows the progress dialog; onPrepareDialog for id 3
                    // starts the matching lookup.
                    case 6:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                trackInfoItem = audioItem;
                                showDialog(3);
                            }
                        }
                        break;
                    // Stores 0 under the track's cache key. When the row is the service's current
                    // track of this list, the service is also sought to 0 without auto-play; the
                    // rows redraw only if something was written.
                    case 18:
                        if (audioService != null && playlist != null) {
                            isCurrentTrack = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                            boolean wasZero = false;
                            if (isCurrentTrack) {
                                audioService.playerType = 3;
                                audioService.setPlayWhenReady(false);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                    cacheService.setItemInt(playlist.getCacheKey(trackIndex), 0);
                                wasZero = true;
                            } else if (cacheService != null) {
                                cacheService.setItemInt(playlist.getCacheKey(trackIndex), 0);
                                wasZero = true;
                            }
                            if (wasZero) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    // Pause and stop apply only when the row is the current track of the list the
                    // service is playing.
                    case 16:
                        if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setPlayWhenReady(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setPlayWhenReady(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    // Delete goes through the bound cache service, or starts it with DELETE and
                    // the uri.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.pritafen.musicforstudy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pritafen.musicforstudy.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    cacheService.deleteItem(audioItem.uri);
                                }
                        }
                        break;
                    // Sound entries run only while their flag is on. Without write-settings access
                    // the user is sent to the system screen first; with it the storage permission
                    // step follows.
                    case 1:
                        if (ringtoneEnabled)
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, trackIndex);
                            } else {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                        break;
                    case 2:
                        if (notificationEnabled)
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, trackIndex);
                            } else {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                        break;
                    case 3:
                        if (alarmEnabled)
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, trackIndex);
                            } else {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                        break;
                    // The share text comes from buildNowPlayingText; the station name from
                    // StationNames is used if that text is empty.
                    case 4:
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    String shareText = buildNowPlayingText(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, StationNames.getName(this, appThemeId));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null)
                                startActivity(intent);
                        }
                        break;
                }
                break;
        }
        return retValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean autoPlay;
        boolean fromNotification = false;
        Intent intent = null;
        super.onCreate(savedInstanceState);
        // Obtained before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio250412_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps its own root id.
            musicControlsStub.setInflatedId(View.NO_ID);
            // If the stub inflates no view, it is hidden.
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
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
        // recyclerView must be found here; playTrack, the service connection and the receivers use
        // it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appThemeId == -1)
            appThemeId = StationNames.getDefaultIndex(this);
        boolean restoreTracks = false;
        // Restores the track-info texts, title and flags. A saved trackInfoItem means a lookup was
        // running, and restoreTracks then forces maxAge 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoreTracks = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is set at once, before the service connects.
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh launch. For example, a rotation (saved state present) or a tap
        // on the playback notification gives false.
        if (savedInstanceState != null || fromNotification)
            autoPlay = false;
        else
            autoPlay = true;
        autoPlayOnStart = autoPlay;
        // When the manager is not already loading, an expandable playlist is requested from it
        // with maxAge 0 or 86400000 ms (24 hours), and the answer arrives through
        // PlaylistManagerReceiver; any other playlist is built here from the resource arrays and
        // bound at once.
        if (!Radio250412_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250412_track_types, R.array.Radio250412_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                if (showingTrackInfo || restoreTracks)
                    maxAge = 0;
                else
                    maxAge = 86400000;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio250412/radio_playlist_6";
                builder = builder.fromResources(this, R.array.Radio250412_track_files, R.array.Radio250412_track_titles, R.array.Radio250412_track_descriptions, R.array.Radio250412_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, so its broadcast will deliver the playlist. The flags are
            // recomputed only on a fresh launch because saved state already carries them, and the
            // spinner shows while an expansion runs.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio250412_track_types, R.array.Radio250412_track_files);
            if (Radio250412_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // The volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 selects the toolbar theme's control color.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            // Progress dialog for a running lookup. Cancelling it cancels the task and removes the
            // dialog, so the next showDialog(3) builds a new one.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            // The info dialog is built once around trackInfoView; onPrepareDialog fills it each
            // time it is shown, and closing it clears showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is kept as an always-visible action with the share icon, or removed when
        // sharing is off.
        if (shareMenuEnabled) {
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
        // The refresh item stays only for expandable playlists; a spinner request made before the
        // menu existed is replayed here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad goes into the same layout as in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // The blink is posted to the main thread; it ends with the screen.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            // The repeat items act only when a playlist exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retValue = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retValue = true;
                }
                break;
            // The shuffle items leave retValue false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                retValue = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved first, so refreshPlaylistView can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                retValue = true;
                break;
            // The share text is chosen in this order. First comes the service's now-playing text,
            // unless it is the no-track text, plus the uri of a live item. Next comes the
            // playlist's current track. The station name is the last fallback.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText = nowPlayingText + " ";
                        nowPlayingText = nowPlayingText + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentTrack);
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, appThemeId));
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);
                retValue = true;
                break;
            // The stop item sends the stop action when a service is known and counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                retValue = true;
                break;
        }
        if (!retValue)
            retValue = super.onOptionsItemSelected(item);
        return retValue;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so the list position survives both leaving and recreation.
        saveScrollPosition();
        // Reset here and set again by onRetainCustomNonConfigurationInstance, which runs only when
        // the screen is recreated for a configuration change.
        retainingConfig = false;
    }

    /**
     * For id 2 it fills the info view from the trackInfo fields; for id 3 it starts the lookup
     * suited to trackInfoItem, or closes the dialog when there is nothing to look up.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            View topLevelView;
            TextView dialogTitle;
            if (showingTrackInfo && trackInfoView != null) {
                topLevelView = trackInfoView;
                if (topLevelView != null) {
                    dialogTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (dialogTitle != null) {
                        String titleString;
                        // A null or empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleString = trackInfoTitle;
                        } else {
                            titleString = getString(R.string.track_has_no_title);
                        }
                        dialogTitle.setText(titleString);
                    }
                }
                final View sectionHeading;
                final View sectionRule;
                final TextView sectionTitle;
                View detailSectionHeading;
                View detailSectionRule;
                TextView detailSectionTitle;
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistRule = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, station data, description) shows heading,
                // rule and text when its text is non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistRule != null)
                        artistRule.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistRule != null)
                        artistRule.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                sectionRule = trackInfoView.findViewById(R.id.album_line);
                sectionTitle = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.VISIBLE);
                    if (sectionRule != null)
                        sectionRule.setVisibility(View.VISIBLE);
                    if (sectionTitle != null) {
                        sectionTitle.setText(trackInfoAlbum);
                        sectionTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeading != null)
                        sectionHeading.setVisibility(View.GONE);
                    if (sectionRule != null)
                        sectionRule.setVisibility(View.GONE);
                    if (sectionTitle != null)
                        sectionTitle.setVisibility(View.GONE);
                }
                detailSectionHeading = trackInfoView.findViewById(R.id.year_heading);
                detailSectionRule = trackInfoView.findViewById(R.id.year_line);
                detailSectionTitle = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (detailSectionHeading != null)
                        detailSectionHeading.setVisibility(View.VISIBLE);
                    if (detailSectionRule != null)
                        detailSectionRule.setVisibility(View.VISIBLE);
                    if (detailSectionTitle != null) {
                        detailSectionTitle.setText(trackInfoYear);
                        detailSectionTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailSectionHeading != null)
                        detailSectionHeading.setVisibility(View.GONE);
                    if (detailSectionRule != null)
                        detailSectionRule.setVisibility(View.GONE);
                    if (detailSectionTitle != null)
                        detailSectionTitle.setVisibility(View.GONE);
                }
                detailSectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                detailSectionRule = trackInfoView.findViewById(R.id.shoutcast_line);
                detailSectionTitle = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (detailSectionHeading != null)
                        detailSectionHeading.setVisibility(View.VISIBLE);
                    if (detailSectionRule != null)
                        detailSectionRule.setVisibility(View.VISIBLE);
                    if (detailSectionTitle != null) {
                        detailSectionTitle.setText(trackInfoShoutcast);
                        detailSectionTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailSectionHeading != null)
                        detailSectionHeading.setVisibility(View.GONE);
                    if (detailSectionRule != null)
                        detailSectionRule.setVisibility(View.GONE);
                    if (detailSectionTitle != null)
                        detailSectionTitle.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionRule != null)
                        descriptionRule.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has measured the new text;
                        // scrolling at once could be limited by the old content height.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionRule != null)
                        descriptionRule.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3 && trackInfoItem != null) {
            final AudioItem item = trackInfoItem;
            // Streams get a station lookup, unless the same uri failed to parse last time; in
            // that case the item is shown without station data.
            if (item.type.isLiveStream()) {
                if (isDifferentFromLastBadHtml(item.uri)) {
                    trackInfoItem = item;
                    LoaderCallbacks callbacks = new LoaderCallbacks(item);
                    RemoteInfoTask stationTask = new RemoteInfoTask(callbacks);
                    trackInfoTask = stationTask;
                    stationTask.execute(new String[] {
                            item.uri
                    });
                } else {
                    showTrackInfo(item, TrackResult.empty());
                }
            } else {
                this.trackInfoItem = item;
                CallbacksHandler callbacks = new CallbacksHandler(item);
                // Assets are opened as file descriptors under the playlist folder; for example
                // folder "music" and uri "a.mp3" open "music/a.mp3". Other local items go to
                // StreamInfoTask with their uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                    trackInfoTask = assetTask;
                    try {
                        final String path = item.uri;
                        String fullPath;
                        if (playlist.folder != null && !"".equals(playlist.folder))
                            fullPath = playlist.folder + "/" + path;
                        else
                            fullPath = path;
                        // openFd throws IOException when the asset cannot be opened, for example a
                        // wrong path, which leads to the catch block below.
                        assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(fullPath)
                        });
                    } catch (final IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the task and item are dropped, and the
                        // progress dialog is closed through the handler with an error toast and
                        // the item's own info, with blank artist, album and year.
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio250412.this,
                                            R.string.error_opening_file_for_reading,
                                            Toast.LENGTH_LONG)
                                            .show();
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                }
                else {
                    StreamInfoTask getFileInfoTask = new StreamInfoTask(callbacks);
                    trackInfoTask = getFileInfoTask;
                    getFileInfoTask.execute(new String[] {item.uri});
                }
            }
        } else if (id == 3 && handler != null) {
            // With no item to look up, the progress dialog is removed; the removal is posted
            // because this runs while showDialog is still in progress.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the types passed by setSoundWithPermission and map to sound
     * types 1, 2 and 4. An empty grantResults, as when the request is interrupted, counts as
     * denied. The stored request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, 2);
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, 1);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react: ads are refreshed and the manager's stored status decides
     * the next step, EXPANDED expands again and SAVED loads the file with the one-day limit. Any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;
        if (playlistExpandable) {
            AdManager.refresh();
            status = Radio250412_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change; onPause clears the
        // mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while its lookup is running; onCreate uses its presence to load
        // the playlist with maxAge 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is kept and not written.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The player and cache services are bound once per start, guarded by serviceBound and
     * bindInProgress; the three local receivers are registered lazily and cleared in onStop. The
     * final refresh uses audioService, which keeps its previous value after onStop, so it may run
     * before the new connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindInProgress) {
            bindInProgress = true;
            Intent intent = new Intent("com.pritafen.musicforstudy.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the value every request from this screen sends.
            intent.putExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound only inside the same guard, so it is bound together with
            // the player.
            bindService(new Intent("com.pritafen.musicforstudy.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if (audioReceiver == null) {
            filter = new IntentFilter("com.pritafen.musicforstudy.broadcast.STATE_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritafen.musicforstudy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritafen.musicforstudy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.pritafen.musicforstudy.Radio250412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritafen.musicforstudy.Radio250412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritafen.musicforstudy.Radio250412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritafen.musicforstudy.Radio250412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritafen.musicforstudy.Radio250412.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is already saving.
        if (playlistExpandable && !Radio250412_PlaylistManager.isSaving(this))
            savePlaylistToFile();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindInProgress also covers a bind whose connection has not arrived yet, which still
        // needs unbinding.
        if (serviceBound || bindInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindInProgress = false;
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
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantRGB, int mutedRGB) {
        // A vibrant color of -1 leaves the controls' background as it was; the muted color always
        // goes to applyColorTheme, where -1 means the theme color.
        if (vibrantRGB != -1) {
            toolbarColor = vibrantRGB;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(mutedRGB);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.musicforstudy.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pritafen.musicforstudy.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's playlist, reset
     * repeat to OFF, apply the stored order, sync it with the service and rebind the list;
     * NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritafen.musicforstudy.Radio250412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service holds the old
                // list of this screen or has no list at all, false when no service is known.
                boolean playlistWasPlaying = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null)
                        playlistWasPlaying = audioPlaylist.isSameList(playlist);
                    else
                        playlistWasPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaylistMode();
                Playlist intentPlaylist = Radio250412_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is written back right away; after an expansion the manager
                    // saves by itself because expandPlaylist asked for SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();
                    // true here implies audioService is non-null, since the flag is set only
                    // inside the audioService check above.
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // The blink resumes when the service is paused on the newly adopted list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinkTimer != null)
                            blinkTimer.start();
                }
            } else if ("com.pritafen.musicforstudy.Radio250412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pritafen.musicforstudy.Radio250412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null)
                        playlistWasPlaying = audioPlaylist.isSameList(playlist);
                    else
                        playlistWasPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaylistMode();
                Playlist intentPlaylist = Radio250412_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.pritafen.musicforstudy.Radio250412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pritafen.musicforstudy.Radio250412.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING stops the spinner,
                // other statuses are ignored.
                String status = intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a different playlist leave this screen unchanged.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.pritafen.musicforstudy.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pritafen.musicforstudy.extra.STATE");
                intent.getIntExtra("com.pritafen.musicforstudy.extra.PLAYER_TYPE", 0);
                // state must be a PlaybackState name; valueOf throws for null or an unknown name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title, the pause button and a visible time reset to
                    // "0:00".
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                        break;
                    // Stopped looks up the seek bar, resets progress and time, and shows the play
                    // button; the title is blanked unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing runs the full refresh, which also starts the progress loop, and
                    // stops the blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink; the progress loop ends by
                    // itself because the service no longer reports playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.pritafen.musicforstudy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.pritafen.musicforstudy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.pritafen.musicforstudy.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormat.format(position));
                }
            } else if ("com.pritafen.musicforstudy.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pritafen.musicforstudy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. While the service is stopped, a new
                // text is blanked unless the title currently shows no_track.
                String nowPlaying = intent.getStringExtra("com.pritafen.musicforstudy.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.pritafen.musicforstudy.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it was.
                String status = intent.getStringExtra("com.pritafen.musicforstudy.extra.ERROR_MESSAGE");
                if (status != null)
                    setTrackTitleText(status);
            }
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with
     * playback. In doInBackground it reads the activity's fields on a worker thread and reports
     * whether any entry changed; onPostExecute then redraws the rows. Each loop checks
     * isCancelled, so onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio250412 activity;

        @Override
        protected final Boolean doInBackground(Void[] _ignore) {
            boolean refreshList = false;
            Playlist plist = activity.playlist;
            if (plist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = plist.isSameList(activity.audioService.getPlaylist());
                    // When another list plays, currentTrack is AudioItem.empty(); the status
                    // updates below need both isPlayingThisPlaylist and isCurrentTrack.
                    AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = plist.size();
                    for (int i = 0; !isCancelled() && i < n; i++) {
                        AudioItem audioItem = plist.getItem(i);
                        if (audioItem != null) {
                            String audioPath = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameItem(currentTrack);
                            if (activity.cacheService.hasItem(audioPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioPath);
                                // A downloaded entry loses its flag when its file is gone, when
                                // caching is disabled, or when it has no file path.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getTargetPath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(audioPath, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getTargetPath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        activity.cacheService.setItemFlag(audioPath, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioPath, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued entries are started here, but only
                                // cacheable items that are not live streams.
                                if (downloadEnabled) {
                                    if (state == CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                            activity.cacheService.downloadItem(audioItem.uri);
                                        }
                                    }
                                }
                                // A PLAYING or STREAMING entry that is no longer the service's
                                // current track of this list becomes STOPPED; for example a
                                // station left STREAMING after the service moved to another track.
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(audioPath, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(audioPath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(audioPath, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(audioPath, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. Entries that pass, meaning
                    // downloaded with a file present or not DOWNLOADED, are skipped without a
                    // refresh.
                    int n = plist.size();
                    for (int i = 0; !isCancelled() && i < n; i++) {
                        AudioItem audioItem = plist.getItem(i);
                        if (audioItem != null) {
                            String audioPath = audioItem.uri;
                            if (activity.cacheService.hasItem(audioPath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioPath);
                                boolean exists = false;
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getTargetPath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (exists) continue;
                                    activity.cacheService.setItemFlag(audioPath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getTargetPath(cacheItem.fileName));
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        activity.cacheService.setItemFlag(audioPath, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioPath, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshList = true;
                            }
                        }
                    }
                }
            }
            return refreshList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The rows redraw only when a change was made and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Listener of the station lookup. Success clears lastBadHtml. A page that is not a status
     * page (-1, or -3 for an HTTP error) stores the station uri, so the next request for that uri
     * shows the item without a lookup. A connection error (-2) only reports. Both errors drop the
     * task and item and close the progress dialog; the empty result that follows shows the item
     * without station data.
     */
    class LoaderCallbacks implements RemoteInfoTask.DownloadListener {
        private final AudioItem item;

        public LoaderCallbacks(AudioItem audioItem) {
            item = audioItem;
        }

        @Override
        public final void onResult(TrackResult result) {
            // A successful lookup on any station clears the remembered failed uri.
            if (result != TrackResult.empty())
                lastBadHtml = null;
            // Every result, the empty one included, goes on to showTrackInfo.
            showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int code) {
            // Codes -1 and -3 record the uri in lastBadHtml; any other code, -2 included, only
            // reports.
            if (code == -3 || code == -1)
                onParseError();
            else
                onErrorGettingInfo();
        }

        private void onParseError() {
            // remember the station address so the next request skips the metadata lookup
            lastBadHtml = item.uri;
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Radio250412.this, R.string.error_getting_station_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        private void onErrorGettingInfo() {
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Radio250412.this, R.string.error_connecting_station, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Callback for local track info; null means the file could not be read. Both outcomes drop
     * the task and item and close the progress dialog.
     */
    class CallbacksHandler implements TrackInfoCallback {
        private final AudioItem item;

        public CallbacksHandler(AudioItem audioItem) {
            item = audioItem;
        }

        private void onTrackInfoError() {
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Radio250412.this,
                                R.string.error_opening_file_for_reading,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }

        /**
         * null reports an error. On success the artist, album and year come from the file, and the
         * title and description from the item.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            if (trackInfo == null) {
                onTrackInfoError();
                return;
            }
            // Unlike the error path, the success path removes the progress dialog and shows the
            // info dialog directly, without the handler.
            removeDialog(3);
            trackInfoTask = null;
            trackInfoItem = null;
            trackInfoTitle = item.title;
            trackInfoArtist = trackInfo.artist;
            trackInfoAlbum = trackInfo.album;
            trackInfoYear = trackInfo.year;
            // An empty value hides the station data section for local files.
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
        }
    }
}
