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

/**
 * Utility service to asynchronously expand, load, and save playlists and
 * broadcast the results to any interested components.
 */
public class Audio465005_PlaylistManager extends IntentService {

    // Whether or not the current load/expand has been cancelled
    private volatile boolean cancelled;

    // Helper classes for the playlist manager
    private LocalBroadcastManager broadcaster;

    // The state of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The current playlist, just expanded or loaded, or null
    private static Playlist currentPlaylist;

    // Load and expand operations are handled in the background by the service
    // and may be cancelled. Keep references here in case we need to cancel one
    // or query its state.
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    // --------
    // CONSTANTS
    // --------
    private static final String packagePrefix = "com.pritafen.musicforstudy.Audio465005.PlaylistManager.";

    // Intent extras use a shorter prefix than actions and broadcasts
    private static final String extraPrefix = "com.pritafen.musicforstudy.PlaylistManager.";

    static final String ACTION_CANCEL = packagePrefix + "action.CANCEL";

    static final String ACTION_EXPAND = packagePrefix + "action.EXPAND";

    static final String ACTION_LOAD = packagePrefix + "action.LOAD";

    static final String ACTION_SAVE = packagePrefix + "action.SAVE";

    static final String BROADCAST_ERROR = packagePrefix + "broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_EXPANDED = packagePrefix
            + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_LOADED = packagePrefix
            + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = packagePrefix
            + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED = packagePrefix
            + "broadcast.PLAYLIST_SAVED";

    static final String LAST_STATUS_KEY = "STATUS";

    /**
     * Drops the trailing dot, so the preferences file name is the package prefix without its final
     * '.'.
     */
    static final String PREFERENCES_NAME = packagePrefix
            .substring(0, packagePrefix.length() - 1);

    /**
     * Expand parameter. Specify a {@link java.lang.String} playlist ID.
     */
    public final static String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

    /**
     * Expand parameter. Specify an integer resource ID for a string array
     * resource in <b>res</b> listing the playlist file(s).
     */
    public final static String EXTRA_PLAYLIST_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";

    /**
     * Expand parameter. Specify an integer resource ID for a string array
     * resource in <b>res</b> for a list of track descriptions.
     */
    public final static String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = extraPrefix
            + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Expand parameter. Specify an integer resource ID for a string array
     * resource in <b>res</b> for a list of track types.
     */
    public final static String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = extraPrefix
            + "extra.TRACK_TYPES_RES_ID";

    /**
     * Expand parameter. Specify an integer resource ID for a string array
     * resource in <b>res</b> for a list of track titles.
     */
    public final static String EXTRA_PLAYLIST_TITLES_RES_ID = extraPrefix
            + "extra.TITLES_RES_ID";

    /**
     * Load parameter: specify to ignore playlist files older than this many
     * milliseconds Set to zero to load all existing files, regardless of age.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";

    /**
     * Options parameter. Specify true to save the playlist, if it is expanded,
     * to the filename specified in EXTRA_FILENAME.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra parameter. Specify a playlist filename to be used when loading,
     * saving, or expanding a playlist.
     */
    public final static String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";

    /**
     * Status parameter.
     * 
     * @see PlaylistStatus
     */
    public final static String EXTRA_STATUS = extraPrefix + "extra.STATUS";

    /**
     * Used in LocalBroadcast events to identify the package's messages.
     */
    public static String getPackagePrefix() 
    { 
    	return packagePrefix; 
    }

    // --------
    // CONSTRUCTORS
    // --------
    // Java requires a default constructor
    public Audio465005_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio465005_PlaylistManager");
    }

    // --------
    // BROADCASTERS
    // --------
    /**
     * Broadcast receivers must register to receive the BROADCAST_ERROR
     * action. Includes the status extra in the Intent.
     * 
     * @param filename optionally, the playlist filename (if applicable)
     * @param playlistId optionally, the playlist ID (if applicable)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can turn this name back into a PlaylistStatus with valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast receivers must register to receive the
     * BROADCAST_PLAYLIST_EXPANDED action.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist sees
            // the playlist named in the broadcast.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast receivers must register to receive the
     * BROADCAST_PLAYLIST_SAVED action.
     * 
     * @param filename the filename of the saved playlist
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    // --------
    // MAINTAINERS
    // --------

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio465005_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The value must be a long: getLongExtra does not read an int extra and would fall back to
        // the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist file with the given name, unless it is older than
     * maxAgeMilliSecs (when that is positive).
     */
    private Playlist load(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        this.loader = loader;
        if (loader != null) {
            try {
                // Taken before load() so time spent opening the file does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null; a cancel leaves the status LOADING as set by the caller.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long ageMilliSecs = now - loader.lastModified;
                // With a positive limit, a negative age (file time later than now) also counts as
                // stale. With a limit of 86,400,000, a file modified 90,000,000 ms ago is stale
                // and is not read.
                if ((maxAgeMilliSecs > 0)
                        && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the loaded broadcast is sent from onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last saved status of the playlist manager from the shared
     * preferences, or UNKNOWN if none was saved.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(LAST_STATUS_KEY)) {
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant. Renaming a constant therefore affects values already
                // saved on devices.
                retval = PlaylistStatus.valueOf(preferences.getString(LAST_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retval;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the expanded playlist to private files.
     */
    private void save(Playlist playlist, String filename) {
        // An error broadcast carries whatever filename was given, which may be null or empty.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        // The writer is kept in loader so that onDestroy and a cancel can reach it.
        loader = writer;
        if (writer == null) {
            return;
        }

        try {
            writer.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Save the status as it would be returned in an error broadcast. This 
     * lets clients sync up in a Local Broadcast Manager without race 
     * conditions using the readStatus method of this class.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Status goes to both the field and shared preferences before any broadcast is sent.
        // Receivers can then call readStatus and see the status that matches the broadcast they
        // got.
        status = newStatus;
        saveStatus(LAST_STATUS_KEY, newStatus);
    }

    private void saveStatus(String preference, PlaylistStatus laststatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preference, laststatus.name());
                // commit() writes synchronously on this worker thread, so the stored status is in
                // place before the following broadcast goes out.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // --------
    // DESTRUCTORS
    // --------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    // Stop all running sub threads
    @Override
    public void onDestroy() {
        // A loader that is writing a file is left alone while the status is SAVING, so a save in
        // progress runs to completion.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                // Marks the loader cancelled by setting its state field directly.
                loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // --------
    //
    // NUTS AND BOLTS
    //
    // This code runs asynchronously on another thread, removed from the event
    // thread of the GUI inside the service proxy.
    //
    // --------

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Missing max-age extra defaults to one day: 24*60*60*1000 = 86,400,000 ms. Pass 0, as
            // createLoadIntent does, to skip the age check entirely.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24*60*60*1000));
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = load(filename, maxAgeMilliSecs);
            // This class only ever sets cancelled to true, so once a cancel arrives, every later
            // load in this service instance takes this branch.
            if (cancelled || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Same ordering as broadcastExpanded: the static is updated before receivers
                    // are told.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } // Otherwise, the playlist was stale, missing or unreadable.
            else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } // End of ACTION_LOAD

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            // Taken from the current playlist so an error broadcast can say which playlist failed.
            String playlistId = null; // Debugging help: show in error broadcast
            if (source != null) {
                playlistId = source.id;
            }
            int playlistFileResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. save() then reports ERROR_SAVING with an error
            // broadcast after the expanded broadcast.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist = null;

            // Expanding takes its id, name and metadata from the current playlist. Without one,
            // nothing can be expanded.
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
            } else { // source != null
                Resources resources = getResources();
                if (resources != null) {
                    // Commence expanding in the background
                    expander = new Playlist.PlaylistExpander(source.id, source.name);
                    if (expander != null) {
                        // Each resource id defaults to 0 when its extra is missing, and
                        // getStringArray(0) throws Resources.NotFoundException. An expand request
                        // needs all four ids.
                        String[] playlistFiles = resources.getStringArray(playlistFileResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = source.description;
                        expander.genre = source.genre;
                        expander.author = source.author;
                        expander.website = source.website;
                        newPlaylist = expander.expand(playlistFiles, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }

            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the source playlist here, while receivers get the id of the
                // new one.
                AudioService.onPlaylistExpanded(source);
                broadcastExpanded(newPlaylist);
                if (saveAfterExpanding) {
                    // Runs after the expanded broadcast. Status moves from EXPANDED to SAVING and
                    // then SAVED or ERROR_SAVING, each with its own broadcast.
                    save(newPlaylist, filename);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } // end of ACTION_EXPAND
        else if (ACTION_SAVE.equals(action)) {
            // save() sets SAVING again unless the playlist or filename is missing.
            setStatus(PlaylistStatus.SAVING);
            save(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } // end of ACTION_SAVE
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
            ;
        }
    }

    // Unlike onStop... beware:
    // "this method will be called multiple times, one for each time onStartCommand() is called"
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent runs on the worker
                // thread, so a cancel takes effect at once instead of waiting in the queue behind
                // the running load or expand. That cross-thread use is why these fields are
                // volatile.
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent still reaches super.onStartCommand below and is queued, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        // Queues the intent for onHandleIntent on the worker thread. Cancel intents are queued
        // too.
        return super.onStartCommand(intent, flags, startId);
    }

}
