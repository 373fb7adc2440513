/*
 * Runs playlist load, expand and save requests one at a time on a background worker, taking them
 * as intents and reporting outcomes as local broadcasts. Each step records a PlaylistStatus in a
 * field and in private shared preferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from any context without a service instance. A successful
 * load or expansion replaces the static currentPlaylist and notifies AudioService, and an
 * expansion can save its result afterwards. A CANCEL intent is caught in onStartCommand on the
 * main thread, which flags the running loader or expander and stops the service.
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

public class Audio465002_PlaylistManager extends IntentService {
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; once set it is never reset to false in this service instance.
     */
    private volatile boolean            cancelled;
    /**
     * Loader of the latest load or save, kept in a field so onStartCommand and onDestroy can mark
     * it cancelled while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader       playlistStore;
    /**
     * Expander of the latest EXPAND request, kept for the same cross-thread cancellation as
     * playlistStore.
     */
    private volatile Playlist.PlaylistExpander   playlistExpander;
    /**
     * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it for their STATUS extra.
     */
    private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private          LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and getCurrentPlaylist works without a
     * running service; replaced by a successful load, a successful expansion or
     * setCurrentPlaylist.
     */
    private static   Playlist           currentPlaylist;

    public Audio465002_PlaylistManager() {
        super("Audio465002_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which turns off the freshness check. A LOAD
     * intent built without that extra gets onHandleIntent's default of 86400000 ms (one day)
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.pritafen.musicforstudy.Audio465002.PlaylistManager.action.LOAD",
                                   null,
                                   context,
                                   Audio465002_PlaylistManager.class
                                  );
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // no maximum age
        return intent;
    }

    /**
     * Load a Playlist from a File. If the maximum age is > 0, then this is treated as a
     * maximum age in milliseconds for a Playlist to be considered "fresh"; if it is older than
     * that (or its age is negative), then the Playlist is not loaded and marked as stale; passing
     * in 0 as the maximum age causes this to be disabled (so that Playlist may be loaded regardless of age)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        // Stays null unless the file passes the age check and is read; onHandleIntent treats a
        // null return as not loaded.
        Playlist newPlaylist = null;

        if ((playlistStore = new Playlist.PlaylistLoader()) != null)
        {
            try {
                long loadStartTime = System.currentTimeMillis(); // store start time of load before we try to load
                playlistStore.load(this, filename);
                // A cancelled load returns null and leaves the status as LOADING; a failed one
                // sets ERROR_LOADING.
                if ((! playlistStore.isCancelled()) && (! playlistStore.hasFailed())) {
                    /*
                     * If the maximum age is > 0 --> treat this as a maximum age in milliseconds for
                     * a Playlist to be considered "fresh"; if it is older than that, or its age is
                     * negative, then do not load that Playlist; passing in 0 causes this to be disabled
                     * (so that Playlist may be loaded regardless of age)
                     */
                    long age = loadStartTime - playlistStore.lastModified;
                    // Example: with maxAgeMilliSecs 86400000 and lastModified 5000 ms before the
                    // load started, age is 5000 and the playlist is read. With 0 it is read
                    // regardless of age. A lastModified later than the start time gives a negative
                    // age and the status becomes STALE.
                    boolean loadIt = (maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs));
                    if (loadIt)
                    {
                        // The playlist is read only after the age check passes; FRESH is set and
                        // AudioService is told before onHandleIntent sends its PLAYLIST_LOADED
                        // broadcast.
                        newPlaylist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                // Only the status is set here; the broadcast is sent by onHandleIntent once it
                // sees the null return.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the value written by storeStatus, so it works from any ContextWrapper even when the
     * service is not running; gives UNKNOWN when nothing has been stored. PlaylistStatus.valueOf
     * throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one in storeStatus, or this will never see the
        // stored status.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.pritafen.musicforstudy.Audio465002.PlaylistManager",
                                                                      MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
            {
                String statusName = prefs.getString("STATUS",
                                                    PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Action and broadcast strings all start with this prefix; the extra keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.pritafen.musicforstudy.Audio465002.PlaylistManager.";
    }

    /**
     * SAVE and EXPAND both work on whatever this field holds when they run.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an ERROR broadcast
     * carrying the filename, which may be null. A successful save gives SAVED and a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist newPlaylist, String filename)
    {
        if ((newPlaylist != null) && (filename != null) && (! "".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING); // tentative setting for saving
            if ((playlistStore = new Playlist.PlaylistLoader(newPlaylist)) != null)
            {
                try {
                    // The save runs with status SAVING, which makes onDestroy leave this loader
                    // uncancelled.
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else { // no Playlist or no filename to save to
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference never diverge
     * within the service.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the calling thread, so the status is stored before the next
     * step or broadcast runs; apply() would write later.
     */
    private void storeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.pritafen.musicforstudy.Audio465002.PlaylistManager",
                                                       MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the status before calling this.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reads the stored status rather than the field, which is why
     * it can be static.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load or expansion (but not a save) when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Loads are cancelled only while the loader is pending or running, and never while a save
        // is in progress.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistStore != null) &&
            (playlistStore.isPending() || playlistStore.isRunning())
           ) {
            playlistStore.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
        }
        if ((playlistExpander != null) &&
            (playlistExpander.isPending() || playlistExpander.isRunning())
           ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, so loads,
        // expansions and saves in this service never overlap.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.pritafen.musicforstudy.Audio465002.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked; a null or empty filename then
                // turns it into ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
                long maxAgeMilliSecs = intent.getLongExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                           86400000L
                                                          );
                if ((filename != null) && (! "".equals(filename))) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancel from any source
                    // reports CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = newPlaylist;
                            loadedIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID",
                                                  newPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.pritafen.musicforstudy.Audio465002.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on currentPlaylist; if that is null it reports ERROR_EXPANDING with
                // neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = currentPlaylist;
                if (newPlaylist != null) {
                    // newPlaylist is later set to the expanded result or to null, so the original
                    // id and playlist are kept for the error broadcasts and for AudioService.
                    String oldPlaylistId = newPlaylist.id;
                    Playlist oldPlaylist = newPlaylist;

                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // is then called with 0.
                    int filesResId         = intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId        = intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId  = intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId    = intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean save           = false;
                    String saveFilename    = intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
                    // The save flag is read for any filename other than the empty string, null
                    // included; with a null filename savePlaylist then reports ERROR_SAVING.
                    if (! "".equals(saveFilename))
                    {
                        save               = intent.getBooleanExtra("com.pritafen.musicforstudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before expansion starts sets newPlaylist to null, so
                    // the later branches fall through, and the !cancelled guard on the error
                    // branch stops a second broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylist.id);
                        newPlaylist = null;
                    }
                    else if (newPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander copies the old playlist's id, name and metadata and
                            // builds a new playlist from the four resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.name);
                            if (playlistExpander != null) {
                                playlistExpander.description = newPlaylist.description;
                                playlistExpander.author      = newPlaylist.author;
                                playlistExpander.category    = newPlaylist.category;
                                playlistExpander.language    = newPlaylist.language;
                                newPlaylist = playlistExpander.expand(res.getStringArray(filesResId),
                                                                      res.getStringArray(titlesResId),
                                                                      res.getStringArray(descriptionsResId),
                                                                      res.getStringArray(trackTypesResId)
                                                                     ).build(); // create new expanded Playlist
                            }
                            else {
                                newPlaylist = null;
                            }
                        }
                        else {
                            newPlaylist = null;
                        }
                    }
                    // Expander cancellation is checked first, so a cancel during expand reports
                    // CANCELLED_EXPANDING with the old id even if build() returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion, and
                        // currentPlaylist still holds it during this call because it is replaced
                        // only below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if ((newPlaylist != null)) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.pritafen.musicforstudy.Audio465002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID",
                                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING, so the final stored status is the save's.
                        if (save) {
                            savePlaylist(newPlaylist, saveFilename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.pritafen.musicforstudy.Audio465002.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, and it reports ERROR_SAVING if currentPlaylist
                // is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                             intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME")
                            );
            }
            // cancel requests are handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread for each startService call before the intent is queued, which lets
     * CANCEL take effect while the worker is busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pritafen.musicforstudy.Audio465002.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is checked by onHandleIntent after loading and before expanding; the
                // loader and expander are also flagged directly so a running step can stop.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also calls onDestroy, which repeats the cancellation for
                // pending or running work.
                stopSelf();
            }
        }
        // The intent still goes to IntentService; onHandleIntent has no branch for CANCEL, so it
        // does nothing if it handles one.
        return super.onStartCommand(intent, flags, startId);
    }
}
