/*
 * Runs playlist load, expand and save jobs as an IntentService, handling one queued intent at a
 * time on a worker thread, and reports each outcome as a local broadcast. onHandleIntent
 * dispatches on the action. LOAD reads a file through a PlaylistLoader, EXPAND builds a new
 * playlist from string-array resources starting from the static lastPlaylist, and SAVE writes
 * lastPlaylist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static query methods can read progress without a service instance. A CANCEL
 * intent is caught in onStartCommand on the main thread, where it flags the running loader or
 * expander.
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

public class Radio250410_PlaylistManager extends IntentService {

	public Radio250410_PlaylistManager() {
		super("Radio250410_PlaylistManager");
	}
	
	/**
	 * Builds the intent for a LOAD job on the given file. The max-age extra is set to 0, which
	 * loadPlaylist treats as no staleness check; this overrides the one-day default of 86400000 ms
	 * that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		
		// Start a bg thread to load the playlist.
		Intent intent = new Intent("com.pritafen.musicforstudy.Radio250410.PlaylistManager.action.LOAD", null, ctx, 
								   Radio250410_PlaylistManager.class);
		intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
		
		// A max age of 0 means the loaded playlist is never considered stale.
		intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						0L);
		
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an IO error. A cancel
	 * leaves the status at LOADING; a loader failure sets ERROR_LOADING. The loader is kept in the field so
	 * onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null == loader)
			return playlist;
		
		try {
			// Taken before the load, so the file's age is measured from when this job began rather
			// than after a slow read.
			final long start = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// The file's age at job start. Example: with maxAge 86400000 and a file modified two
			// days earlier, the age is 172800000, which exceeds maxAge, so the result is STALE. A
			// negative age, meaning a modification time after start, also counts as stale.
			final long timeSinceLastUpdate = start - loader.lastModified;
			if (maxAge > 0 
				&& (timeSinceLastUpdate < 0 || timeSinceLastUpdate > maxAge)) {
				this.setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.read(this);
			// FRESH is set before AudioService is told, so a status read made during that callback
			// already sees the load as finished.
			this.setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
				
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it works from any context even when no service
	 * instance exists, and returns UNKNOWN if nothing has been stored yet. The stored string is
	 * the enum name written by saveStatus, which valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = 
				ctxWrapper.getSharedPreferences("com.pritafen.musicforstudy.Radio250410.PlaylistManager", Context.MODE_PRIVATE);
		if (null == prefs || !prefs.contains("STATUS"))
			return status;
		
		final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		status = PlaylistStatus.valueOf(statusStr);
		return status;
	}
	
	/**
	 * Prefix shared by this service's action and broadcast names; the extra keys use a different
	 * prefix that has no Radio250410 in it.
	 */
	public static String getIntentPrefix() {
		return "com.pritafen.musicforstudy.Radio250410.PlaylistManager.";
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * Used by the SAVE action and by EXPAND when a save is requested. Invalid input reports
	 * ERROR_SAVING before any loader is made. Otherwise the loader field is replaced by one that
	 * wraps the playlist, which is why onDestroy leaves the loader alone while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist
				|| null == filename || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendErrorBroadcast(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) 
			return;
		
		try {
			loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.sendPlaylistSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendErrorBroadcast(filename, null);
		}
	}
	
	/**
	 * Every state change goes through here, so the field used in broadcast extras and the
	 * persisted copy read by the static queries stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Also save the status to shared prefs 
		// in case the service has been stopped.
		this.saveStatus("STATUS", status);
	}
	
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent i = new Intent();
		i.setAction("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(i);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences("com.pritafen.musicforstudy.Radio250410.PlaylistManager", Context.MODE_PRIVATE);
		if (null == prefs) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if (null == editor) return;
		
		editor.putString(key, status.name());
		// commit writes synchronously, so the new status is stored before the caller sends any
		// broadcast about it.
		editor.commit();
	}
	
	/**
	 * Carries the current status name as the reason, so callers set the status first; the filename
	 * and playlist id are added only when known.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS", status.name());
		if (null != filename)
			i.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
		if (null != playlistId)
			i.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcaster.sendBroadcast(i);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Like the other status queries, reads the persisted value, so the answer reflects the last
	 * state written by any instance of this service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING 
					|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING 
					|| status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every job broadcasts through this manager, so it is set up before any intent is handled.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader field holds the save's loader, so it is not cancelled and the
		// write can finish; an active load or expand is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isRunning() || loader.isPending())) {
				loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
			}
		}
		if (null != this.expander && (expander.isPending() || expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) return;
		
		final String action = intent.getAction();
		if ("com.pritafen.musicforstudy.Radio250410.PlaylistManager.action.LOAD".equals(action)) {		
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = 
					intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
			final long maxAge = 
					intent.getLongExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", 
										86400000L);
			// A missing or empty filename fails at once with ERROR_LOADING and an error broadcast,
			// without creating a loader.
			if (null == filename || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.sendErrorBroadcast(filename, null);
				return;
			}
			
			// Load the playlist from file.
			Playlist playlist = this.loadPlaylist(filename, maxAge);
			// Checks the flag set by onStartCommand as well as the loader itself, since a cancel
			// can arrive before or during the load. A cancelled load ends as CANCELLED_LOADING
			// instead of PLAYLIST_NOT_LOADED.
			if (cancelled 
				|| (null != loader && loader.isCancelled())
				|| (null != this.expander && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.sendErrorBroadcast(filename, null);
				return;
			}
			
			if (null == playlist) {
				// Notify listeners that there was a problem 
				// loading the playlist file.
				Intent i = new Intent();
				i.setAction("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status gives the reason, STALE, NOT_FOUND or ERROR_LOADING, as set by
				// loadPlaylist.
				i.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
				localBroadcaster.sendBroadcast(i);
			} else {
				if (null != playlist) {
					// Announce the loaded playlist.
					Intent i = new Intent();
					i.setAction("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getLastPlaylist get this
					// playlist.
					lastPlaylist = playlist;
					i.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcaster.sendBroadcast(i);
				}
			}
		} else if ("com.pritafen.musicforstudy.Radio250410.PlaylistManager.action.EXPAND".equals(action)) {
			// Make any requested changes to the last 
			// successfully loaded or expanded Playlist.
			this.setStatus(PlaylistStatus.EXPANDING);
			
			boolean shouldSave = false;
			Playlist copy = null;
			// EXPAND only works from a playlist that an earlier LOAD or EXPAND left in the static
			// field, which outlives service instances within the process.
			final Playlist playlist = lastPlaylist;	
			if (null == playlist) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendErrorBroadcast(null, null);
				return;
			}
			final String playlistId = playlist.id;
			
			final int filesResId = 
					intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = 
					intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = 
					intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = 
					intent.getIntExtra("com.pritafen.musicforstudy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = 
					intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
			// A save happens only when the intent asks for it and the filename is not empty.
			shouldSave = (!"".equals(filename)) && 
					intent.getBooleanExtra("com.pritafen.musicforstudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
										   false);
			
			// Build an expanded copy of the playlist from the given
			// string-array resources, then save it if requested.
			if (cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.sendErrorBroadcast(null, playlistId);
				copy = null;
			} else if (null != playlist) {
				final Resources res = this.getResources();
				if (null != res) {
					expander = new Playlist.PlaylistExpander(playlist.id, 
														 playlist.name);
					if (null != expander) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						
						expander.description = playlist.description;
						expander.ownerClassName = playlist.ownerClassName;
						expander.genre = playlist.genre;
						expander.author = playlist.author;
						expander.copyright = playlist.copyright;
						
						// The expander takes the id and name of the source playlist, and the other
						// metadata fields are copied across, so the built copy keeps the source's
						// identity with the tracks supplied by the resources.
						copy = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel during expand wins, even if a copy was built.
			if (null != expander && expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.sendErrorBroadcast(null, playlistId);
			} else if (null != copy) {
				this.setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(playlist);
				
				// Announce the expanded playlist.
				if (null != copy) {
					Intent i = new Intent();
					i.setAction("com.pritafen.musicforstudy.Radio250410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing lastPlaylist before the broadcast makes the expanded copy the base
					// for the next EXPAND or SAVE.
					lastPlaylist = copy;
					i.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID", copy.id);
					localBroadcaster.sendBroadcast(i);
				}
				
				// Save the expanded playlist if requested.
				if (shouldSave) {
					// savePlaylist moves the status on from EXPANDED to SAVING and then to SAVED
					// or ERROR_SAVING.
					savePlaylist(copy, filename);
				}
			} else if (!cancelled) {
				// Reached when no copy was built and no cancel was flagged.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
		} else if ("com.pritafen.musicforstudy.Radio250410.PlaylistManager.action.SAVE".equals(action)) {
			// Save the last successfully loaded or expanded playlist.
			this.setStatus(PlaylistStatus.SAVING);
			// A null lastPlaylist or an empty filename makes savePlaylist report ERROR_SAVING.
			final Playlist playlist = lastPlaylist;
			final String filename = 
					intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.pritafen.musicforstudy.Radio250410.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent works through the queue
			// in order. A CANCEL left in the queue would only be seen after the running job ended,
			// so it is handled here to flag the job while it runs.
			if ("com.pritafen.musicforstudy.Radio250410.PlaylistManager.action.CANCEL".equals(action)) {
				
				// Cancel the current load or expand operation.
				cancelled = true;
				if (null != loader) {
					loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The most recently loaded or expanded playlist.
	private static Playlist lastPlaylist;
}
