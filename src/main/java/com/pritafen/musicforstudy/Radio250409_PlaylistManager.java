/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from string-array resources, and SAVE writes the current playlist to a file. A
 * CANCEL action is handled at once in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in the volatile field and in SharedPreferences, so other components can
 * query it through the static helpers without a service instance. Results go out as local
 * broadcasts. The last loaded or expanded playlist is held in a static field, which EXPAND reads
 * and SAVE writes.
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

public class Radio250409_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance; it is set when a LOAD or EXPAND succeeds or
     * through setCurrentPlaylist, and is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread; broadcastError copies its name into the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; nothing here clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load or save, and published before the work starts so CANCEL and onDestroy
     * can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * rely on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Radio250409_PlaylistManager() {
        super("Radio250409_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the freshness check in loadPlaylist, which applies only when
     * maxAgeMillis > 0, so a file of any age is parsed.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.pritafen.musicforstudy.Radio250409.PlaylistManager.action.LOAD", null, context,
            Radio250409_PlaylistManager.class);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Parses and returns a playlist only when the loader reports neither cancelled nor failed.
     * Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
     * as it was after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before load starts so that a CANCEL arriving mid-load reaches this
        // loader.
        loader= new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist playlist = null;
            try {
                // Taken before the load, so the age is measured from when loading began.
                long currentTime = System.currentTimeMillis();
                // A FileNotFoundException from load or read maps to NOT_FOUND; any other
                // IOException maps to ERROR_LOADING.
                loader.load(this, filename);

                // Check the loader again in case it has been cancelled
                // between the time we started the load and now.
                if ( ! loader.isCancelled() && ! loader.hasFailed()) {
                    // The load is done. Only parse if it's fresh enough.
                    long lastModifiedTime = loader.lastModified;
                    // With maxAgeMillis at the one-day default of 86,400,000 and a file modified
                    // 90,000,000 ms before the load started, diff exceeds the limit and the result
                    // is STALE. A negative diff, from a modification time after the start, is also
                    // STALE.
                    long diff = currentTime - lastModifiedTime;

                    if (maxAgeMillis > 0L) {
                        if (diff < 0L || diff > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            // playlist is still null at this point, so callers see null plus the
                            // STALE status.
                            return playlist;
                            // No playlist is returned for a stale file. The various
                            // listeners should check the status to determine how
                            // to handle this.
                        }
                    }

                    // The playlist is fresh, go ahead and parse it.
                    playlist = loader.read(this);
                    // Set only after read returns; if read throws, the catch blocks set the status
                    // instead.
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService receives the playlist before onHandleIntent checks for
                    // cancellation, sets currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    // A cancelled load matches neither branch and leaves the status at LOADING;
                    // onHandleIntent then switches it to CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    
    /**
     * Reads the persisted copy written by storeStatus, so the answer reflects the last setStatus
     * even when no service is running. It returns UNKNOWN if no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
        		"com.pritafen.musicforstudy.Radio250409.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString(
                	"STATUS", PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException for a name that is not a constant;
                // storeStatus writes only status.name().
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }
    
    /**
     * Same string as the SharedPreferences file name used here, with a trailing dot.
     */
    public static String getPrefix() {
        return "com.pritafen.musicforstudy.Radio250409.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. On success the
     * status moves SAVING then SAVED and PLAYLIST_SAVED is sent; an IOException ends in
     * ERROR_SAVING and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if ( (playlist == null) || (filename == null) || ("".equals(filename))) {
            error = true;            
        } else {

            // While the status is SAVING, onDestroy leaves the loader running so the write can
            // finish.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);        
                    // If no exception thrown, the save was successful.
                    setStatus(PlaylistStatus.SAVED);

                    // Notify that the playlist was saved.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        // The status is set before broadcasting so the ERROR intent's STATUS extra reads
        // ERROR_SAVING.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);        
    }
    
    /**
     * Keeps the in-memory field and the persisted copy in step; callers that broadcast afterwards
     * depend on the field already holding the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs =
            this.getSharedPreferences("com.pritafen.musicforstudy.Radio250409.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers must call setStatus first; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Notify that an error occurred.
        Intent intent = new Intent();
        intent.setAction("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);        
    }

    /**
     * These helpers read the persisted status, so they work from any component that has a
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING) || (status ==  PlaylistStatus.LOADING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING) || (status == PlaylistStatus.SAVING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, since every result is sent through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the playlist is being saved, let the save complete.
        // Otherwise, cancel the load if it is still active.
        if (status != PlaylistStatus.SAVING) {
            // The loader is marked cancelled through its cancelState field; any load still running
            // or pending is told to stop.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            }
        }
        // Cancel an expansion that is still active.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE
        // never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pritafen.musicforstudy.Radio250409.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                final long maxAge = intent.getLongExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24L * 60L * 60L * 1000L);  // Default max=1 day       
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel seen here discards even a successfully parsed playlist, although
                // loadPlaylist has already passed it to AudioService. An expander left cancelled
                // by an earlier EXPAND also ends up on this path.
                if (cancelled || ((loader != null) && loader.isCancelled())
                		|| ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                    	// Loaded a file; notify listeners.
                    	if (playlist != null) {
                          Intent broadcastIntent = new Intent();
                          broadcastIntent.setAction("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.PLAYLIST_LOADED");
                          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                          // Set before the broadcast is sent, so receivers that call
                          // getCurrentPlaylist see the new playlist.
                          currentPlaylist = playlist;
                          broadcastIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
                          broadcastIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID",
                        		  playlist.id);
                          localBroadcastManager.sendBroadcast(broadcastIntent);
                    	}
                    	return;
                    }
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here can be STALE, NOT_FOUND or ERROR_LOADING, as set by
                    // loadPlaylist.
                    broadcastIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.pritafen.musicforstudy.Radio250409.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist expandedPlaylist = null;
                // Read once, so a playlist loaded or set while this expansion runs does not change
                // its input.
                Playlist base = currentPlaylist;
                if (base != null) {
                    playlistId = base.id;
                    // A missing extra defaults to 0, which names no resource, so callers must
                    // supply all four array ids.
                    int filesResId = intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = true;
                    // An empty filename disables saving. A null filename with SAVE_AFTER_EXPANDING
                    // true still calls savePlaylist, which then reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        savePlaylist = false;
                    } else {
                        savePlaylist = intent.getBooleanExtra(
                            "com.pritafen.musicforstudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked before building the expander, so an earlier CANCEL skips the
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                    } else if (base != null) { 
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the base playlist's id, name, owner class,
                            // description and cache key.
                            expander = new Playlist.PlaylistExpander(base.id, base.name);
                            if (expander != null) {
                                String [] files = resources.getStringArray(filesResId);
                                String [] titles = resources.getStringArray(titlesResId);
                                String [] descriptions = resources.getStringArray(descriptionsResId);
                                String [] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.name = base.name;
                                expander.ownerClassName = base.ownerClassName;
                                expander.description = base.description;
                                expander.cacheKey = base.cacheKey;

                                expandedPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();                        
                            }
                        }	
                    }
                    // A cancel seen after expansion wins over a built result, which is then
                    // discarded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed base, the playlist from before expansion, and is
                        // notified before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(base);
                        
                        if (expandedPlaylist != null) {
                          Intent broadcastIntent = new Intent();
                          broadcastIntent.setAction("com.pritafen.musicforstudy.Radio250409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                          // Replacing the static playlist makes any later SAVE write the expanded
                          // one.
                          currentPlaylist = expandedPlaylist;
                          broadcastIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID",
                        		  expandedPlaylist.id);
                          localBroadcastManager.sendBroadcast(broadcastIntent);
                    	}
                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries no PLAYLIST_ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.pritafen.musicforstudy.Radio250409.PlaylistManager.action.SAVE".equals(action)) {
                // Setting SAVING first means an onDestroy during the save leaves the loader alone.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
                // currentPlaylist stays null until a LOAD or EXPAND succeeds or setCurrentPlaylist
                // is called, and a null playlist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent is busy with the
            // queued work and would reach the cancel only after that work ends.
            if ("com.pritafen.musicforstudy.Radio250409.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The running onHandleIntent carries on until it checks the cancelled flag, loader
                // or expander state.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // matches no branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
