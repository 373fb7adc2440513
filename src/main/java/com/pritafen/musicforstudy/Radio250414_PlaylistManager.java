/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand before they are queued.
 * Each step records a PlaylistStatus through setStatus, which sets a volatile field and also
 * commits the value to a private preferences file. Other components can therefore poll progress
 * through the static readStatus, isLoading, isExpanding and isSavingOrExpanding helpers. The
 * loaded or expanded playlist is kept in a static field shared by all callers and is set before
 * the matching local broadcast is sent. Outcomes are reported as local broadcasts whose actions
 * start with PREFIX.
 */
package com.pritafen.musicforstudy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio250414_PlaylistManager extends IntentService {

    /**
     * Prefixes every action this service accepts and every broadcast it sends. Extra keys use a
     * separate prefix without the Radio250414 part, so receivers must build both kinds of name
     * exactly as written here.
     */
    private static final String PREFIX = "com.pritafen.musicforstudy.Radio250414.PlaylistManager.";
    /**
     * Key under which setStatus stores the status name in the preferences file that readStatus
     * reads.
     */
    private static final String STATUS = "STATUS";
    /**
     * Volatile because the worker thread replaces these for each request, while onStartCommand and
     * onDestroy read them on the main thread to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives this service instance and is shared with any code calling
     * getCurrentPlaylist. It is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status set. broadcastError and the not-loaded broadcast copy its name, so it must be
     * set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL intent on the main thread and never cleared here.
     */
    private volatile boolean cancelled;

    public Radio250414_PlaylistManager() {
        super("Radio250414_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist so any saved file is accepted. A LOAD intent without this extra falls back to
     * one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null,
                context, Radio250414_PlaylistManager.class);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads without cancel or failure and passes the age
     * check. Otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING). On cancel, status stays LOADING and the caller detects the cancel through
     * the loader.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        // Stored in the field rather than a local so that a CANCEL arriving on the main thread can
        // flag this loader while load is running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load so that the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.lastModified;
                    // maxAge <= 0 disables the check. A negative age (lastModified later than now)
                    // also counts as stale. Example: maxAge 86400000 with a file loaded 25 h ago
                    // gives age 90000000 > maxAge, so STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent replaces currentPlaylist and
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static so that callers without a service instance can read progress. Returns UNKNOWN when
     * nothing has been stored yet. PlaylistStatus.valueOf throws if the stored text is not a
     * constant name, which cannot happen for values written by saveStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(
                "com.pritafen.musicforstudy.Radio250414.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                String statusStr = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }

        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, a null playlist or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Only a completed save sets SAVED and sends PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first, then the preferences file, so the broadcasts in this process and
     * readStatus from other components see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent() ;
        intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;

        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent) ;
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.pritafen.musicforstudy.Radio250414.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Each optional extra is left out when null. The status extra is always present and comes from
     * the field, so every caller sets the failing status first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent() ;
        intent.setAction(PREFIX + "broadcast.ERROR") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;

        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent) ;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so code waiting on isLoading keeps waiting through an
     * expand.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true during EXPANDING, which can be followed by a save when SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent, because every result is sent
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this) ;
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish so the file is not cut short, while a load is only
        // flagged as cancelled. An active expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning()||playlistLoader.isPending())) {
                playlistLoader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning()||playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
     protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // EXPAND builds a new playlist from four string-array resources named by id in the
            // extras, taking the current playlist's id, name and owner class.
            if ((PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist original = getCurrentPlaylist();

                if (original != null) {
                    String playlistId = original.id;
                    Playlist expanded = null;
                    boolean save = false;
                    // A missing id leaves 0, which is not a valid resource id, so getStringArray
                    // below throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so a save can be requested with no name;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.pritafen.musicforstudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked once before any work. A CANCEL arriving later is seen only through
                    // the expander's own cancelled state below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(original.id,
                                    original.name);
                            if (playlistExpander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Copied so the expanded playlist keeps the same owner class as
                                // the one it replaces.
                                expander.ownerClassName = original.ownerClassName;
                                expanded = expander.expand(fileNames, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins even if a result was built, so the old
                    // playlist stays current.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the original playlist, before currentPlaylist is
                        // swapped for the expanded one.
                        AudioService.onPlaylistExpanded(original);

                        if (expanded != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast so that a receiver calling
                            // getCurrentPlaylist gets the expanded playlist.
                            Radio250414_PlaylistManager.setCurrentPlaylist(expanded);

                            localIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);

                            broadcaster.sendBroadcast(localIntent) ;
                        }

                        // Saving runs after the broadcast, moving status from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }

                    } else if (!cancelled) {
                        // Reached only when nothing was built and no cancel was seen. If cancelled
                        // is set, the branch above has already reported CANCELLED_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((PREFIX + "action.SAVE").equals(action)) {
                // Saves whatever getCurrentPlaylist holds; a null playlist or filename ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio250414_PlaylistManager.getCurrentPlaylist(), filename);
            } else if ((PREFIX + "action.CANCEL").equals(action)) {
                // handled by onStartCommand
            } else if ((PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86400000 ms) when the extra is absent. createLoadIntent
                // sends 0 to skip the check.
                final long maxAge = intent.getLongExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent() ;
                            localIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED") ;
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT) ;

                            // Set before the broadcast so that receivers see the new playlist
                            // through getCurrentPlaylist.
                            Radio250414_PlaylistManager.setCurrentPlaylist(playlist);

                            localIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcaster.sendBroadcast(localIntent) ;
                        }
                    } else {
                        // When there is no playlist and no cancel, the STATUS extra carries the
                        // reason loadPlaylist set, such as STALE or NOT_FOUND.
                        Intent intentResponse = new Intent() ;
                        intentResponse
                                .setAction(PREFIX +
                                        "broadcast.PLAYLIST_NOT_LOADED") ;
                        intentResponse.addCategory(Intent.CATEGORY_DEFAULT) ;

                        intentResponse.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS", status.name());
                        intentResponse.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);

                        broadcaster.sendBroadcast(intentResponse) ;
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancel checks for whatever is
                // still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
