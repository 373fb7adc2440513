/*
 * Runs playlist load, expand and save jobs as an IntentService. Callers send LOAD, EXPAND, SAVE or
 * CANCEL intents, and onHandleIntent handles them one at a time on a worker thread, reporting each
 * outcome through local broadcasts. The static currentPlaylist links the jobs: a successful load
 * sets it, an expand reads it and replaces it with the expanded copy, and a save writes it to a
 * file. Every status change goes through setStatus, which keeps the in-memory field and a
 * SharedPreferences copy in step, so other components can poll readStatus, isLoading and the like.
 * CANCEL is acted on in onStartCommand, before it reaches the worker queue.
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

public class Radio250412_PlaylistManager extends IntentService {
  /**
   * These fields are volatile because onHandleIntent writes them on the worker thread, while
   * onStartCommand and onDestroy read or change them on the main thread, so each thread sees the
   * other's latest value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and checked by the load and expand paths after their work to choose the
   * cancelled outcome; nothing shown clears it.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a service instance and is shared with other classes through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Reads the status stored by putStatus and returns UNKNOWN when nothing has been stored yet.
   * valueOf would throw for a string that is not a constant name, but putStatus only writes
   * name().
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.pritafen.musicforstudy.Radio250412.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  /**
   * Builds a LOAD intent for startService with a maximum age of 0, so a saved file of any age is
   * accepted. The one-day default in onHandleIntent applies only to intents that lack this extra.
   */
  static Intent createLoadIntent(Context paramContext, String fileName) {
    Intent localIntent = new Intent("com.pritafen.musicforstudy.Radio250412" + ".PlaylistManager.action.LOAD", null, paramContext, Radio250412_PlaylistManager.class);
    localIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", fileName);
    localIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  /**
   * Returns the playlist only when the file loaded and is fresh enough, handing it to AudioService
   * first. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND or
   * ERROR_LOADING. A cancelled load leaves status at LOADING, and the caller sets the final
   * status.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try {
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
          // The time is taken before load. Example: saved 2 h ago gives 7200000, within the
          // 86400000 default. A negative age counts as stale.
          long age = now - this.loader.lastModified;
          // A maximum age of zero or less accepts a saved playlist of any age
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
            localPlaylist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException localFileNotFoundException) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException localIOException) {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return localPlaylist;
  }
  public static String getActionPrefix() {
    return "com.pritafen.musicforstudy.Radio250412.PlaylistManager.";
  }
  /**
   * A null or empty name, or an IOException from save, ends in ERROR_SAVING and an error
   * broadcast. Success sends PLAYLIST_SAVED with the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      } catch (IOException localIOException) {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  /**
   * Keeps the field read by the broadcasts and the stored copy read by readStatus in step. Status
   * changes go through here rather than by assigning the field directly.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }
  private void broadcastSaved(String fileName) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.pritafen.musicforstudy.Radio250412" + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.pritafen.musicforstudy.Radio250412.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before the worker thread moves
        // on and a later readStatus sees it.
        localEditor.commit();
      }
    }
  }
  /**
   * The STATUS extra carries whatever status the caller set just before, so receivers can tell
   * which job failed and how.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.pritafen.musicforstudy.Radio250412" + ".PlaylistManager.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      localIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      localIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  static void setCurrentPlaylist(Playlist paramPlaylist) {
    currentPlaylist = paramPlaylist;
  }
  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  static boolean isLoading(ContextWrapper paramContextWrapper) {
    PlaylistStatus status = readStatus(paramContextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  /**
   * Counts EXPANDING as well as SAVING.
   */
  static boolean isSaving(ContextWrapper paramContextWrapper) {
    PlaylistStatus status = readStatus(paramContextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  public Radio250412_PlaylistManager() {
    super("Radio250412" + "_PlaylistManager");
  }
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  @Override
  public int onStartCommand(Intent paramIntent, int flags, int startId) {
    // onStartCommand runs on the main thread as soon as the intent arrives, whereas onHandleIntent
    // would see CANCEL only after the current job finished. So cancellation happens here: the
    // loader is marked cancelled and the expander is told to stop, and the running job checks for
    // this afterwards.
    if ((paramIntent != null) && (("com.pritafen.musicforstudy.Radio250412" + ".PlaylistManager.action.CANCEL").equals(paramIntent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // CANCEL still goes to super, so it is also queued and later reaches onHandleIntent, where it
    // does nothing.
    return super.onStartCommand(paramIntent, flags, startId);
  }
  @Override
  public void onDestroy() {
    // A loader is left alone while saving, so a save is not marked cancelled midway; pending or
    // running loads and expands are cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
      if ((this.loader.isPending()) || (this.loader.isRunning()))
        this.loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
    if (this.expander != null)
      if ((this.expander.isPending()) || (this.expander.isRunning()))
        this.expander.cancel();
    super.onDestroy();
  }
  @Override
  protected void onHandleIntent(Intent paramIntent) {
    if (paramIntent != null) {
      String action = paramIntent.getAction();
      if (("com.pritafen.musicforstudy.Radio250412" + ".PlaylistManager.action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = paramIntent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
        // The one-day default, 86400000 ms, applies only when the intent has no max-age extra.
        long maxAge = paramIntent.getLongExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist localPlaylist = loadPlaylist(fileName, maxAge);
          // Cancellation is checked before the result, so a playlist that finished loading just as
          // CANCEL arrived is dropped and reported as CANCELLED_LOADING.
          if ((this.cancelled) || (((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (localPlaylist != null) {
            if (localPlaylist != null) {
              Intent localIntent = new Intent();
              localIntent.setAction("com.pritafen.musicforstudy.Radio250412" + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The loaded playlist becomes the one that later EXPAND and SAVE intents work on.
              currentPlaylist = localPlaylist;
              localIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", fileName);
              localIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
          } else {
            Intent localIntent = new Intent();
            localIntent.setAction("com.pritafen.musicforstudy.Radio250412" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            localIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(localIntent);
          }
        }
      } else if (("com.pritafen.musicforstudy.Radio250412" + ".PlaylistManager.action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs a playlist already loaded or set. Without one it ends in ERROR_EXPANDING,
        // with no playlist id in the broadcast.
        Playlist original = currentPlaylist;
        if (original != null) {
          String playlistId = original.id;
          // Each resource id defaults to 0 when missing. getStringArray throws
          // Resources.NotFoundException for an id with no resource, so callers must pass all four.
          int filesResId = paramIntent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFileName = paramIntent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
          // Example: a null file name passes the empty check because "".equals(null) is false, and
          // savePlaylist then reports ERROR_SAVING. An empty name skips the save altogether.
          boolean saveAfterExpanding = (!("".equals(saveFileName))) && (paramIntent.getBooleanExtra("com.pritafen.musicforstudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expanded = null;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.id);
          } else {
            if (original != null) {
              Resources localResources = getResources();
              if (localResources != null) {
                this.expander = new Playlist.PlaylistExpander(original.id, original.name);
                if (this.expander != null) {
                  String[] files = localResources.getStringArray(filesResId);
                  String[] titles = localResources.getStringArray(titlesResId);
                  String[] descriptions = localResources.getStringArray(descriptionsResId);
                  String[] trackTypes = localResources.getStringArray(trackTypesResId);
                  // The expander takes the id and name in its constructor and the other metadata
                  // through fields, so the expanded playlist carries over the original's metadata.
                  Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                  localPlaylistExpander.description = original.description;
                  localPlaylistExpander.ownerClassName = original.ownerClassName;
                  localPlaylistExpander.category = original.category;
                  localPlaylistExpander.author = original.author;
                  localPlaylistExpander.artwork = original.artwork;
                  expanded = localPlaylistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // An expander cancelled from the main thread wins over any result it produced.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(original);
            if (expanded != null) {
              Intent localIntent = new Intent();
              localIntent.setAction("com.pritafen.musicforstudy.Radio250412" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the original as currentPlaylist, so a following
              // save writes the expanded version.
              currentPlaylist = expanded;
              localIntent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            if (saveAfterExpanding)
              savePlaylist(expanded, saveFileName);
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (("com.pritafen.musicforstudy.Radio250412" + ".PlaylistManager.action.SAVE").equals(action)) {
        // savePlaylist sets SAVING again and then the final status. With no current playlist, it
        // reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME"));
      } else if (("com.pritafen.musicforstudy.Radio250412" + ".PlaylistManager.action.CANCEL").equals(action)) {
        // Cancelling itself is handled in onStartCommand
      }
    }
  }
}
