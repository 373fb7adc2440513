/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every stage is written through updateStatus both to
 * the status field and to private SharedPreferences, so the static readStatus, isLoading,
 * isExpanding and isSaving queries can see it from other components. The last loaded or expanded
 * playlist lives in a static field shared by every instance; EXPAND and SAVE work on it, so a LOAD
 * must have filled it first. A CANCEL intent is handled in onStartCommand on the main thread by
 * setting volatile flags that the worker checks after each job step.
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

public class Radio250411_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it before they
	 * broadcast, so receivers calling getCurrentPlaylist already see the new playlist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError also copies it into its STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save and by each expansion, so a main-thread cancel reaches
	 * whichever job is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a CANCEL intent; a new service instance starts with false.
	 */
	private volatile boolean cancelled;

	/**
	 * Passing a max age of 0 makes loadPlaylist accept the stored playlist however old it is,
	 * rather than the 24-hour default onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.pritafen.musicforstudy.Radio250411.PlaylistManager.action.LOAD",
				null, context, Radio250411_PlaylistManager.class);
		intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it was read and judged fresh; on stale, missing, failed or
	 * cancelled loads it returns null and leaves any explanation in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the moment the
				// request began.
				long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled load writes no status here and returns null; the caller decides
				// what to report. A failed one sets ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Example with the default max age of 86,400,000 ms: a file modified 25 hours
					// earlier has age 90,000,000, which exceeds the limit, so the status becomes
					// STALE and null is returned. A negative age, from a modification time later
					// than the clock, is also rejected unless the max age is non-positive.
					long age = currentTimeMillis - this.loader.lastModified;
					// A non-positive max age accepts the stored playlist regardless of its age
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = this.loader.read(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends its
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Static so other components can check progress without binding; valueOf throws
	 * IllegalArgumentException for a string that is not a constant name, while storeStatus writes
	 * only name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"com.pritafen.musicforstudy.Radio250411.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			return PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return "com.pritafen.musicforstudy.Radio250411.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Radio250411_PlaylistManager() {
		super("Radio250411_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a save underway is not cancelled
		// when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents, so a CANCEL reaching onHandleIntent would wait for the
		// running job; flagging here on the main thread lets the running job see it.
		if (intent != null) {
			if ("com.pritafen.musicforstudy.Radio250411.PlaylistManager.action.CANCEL".equals(intent
					.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// The CANCEL intent is still passed to super below and queued, which is why
				// onHandleIntent returns at once for that action.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, skips straight to the ERROR_SAVING report.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from falling through to the error report;
				// an IOException does fall through.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				"com.pritafen.musicforstudy.Radio250411.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the status field for its STATUS extra, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		long maxAge;
		String filename;
		Playlist currentPlaylist;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		String saveFilename;
		Intent broadcastIntent;
		// The status is set before each job starts, so the static queries report the job as
		// running while it is in progress.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.pritafen.musicforstudy.Radio250411.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				filename = intent
						.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
				maxAge = intent.getLongExtra(
						"com.pritafen.musicforstudy.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio250411_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME",
									filename);
							broadcastIntent.putExtra(
									"com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							this.localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra carries what loadPlaylist recorded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(
								"com.pritafen.musicforstudy.PlaylistManager.extra.STATUS",
								this.status.name());
						broadcastIntent.putExtra(
								"com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME",
								filename);
						this.localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.pritafen.musicforstudy.Radio250411.PlaylistManager.action.EXPAND"
					.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				currentPlaylist = Radio250411_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// All four resource ids are required: a missing extra leaves 0, and
					// getStringArray throws Resources.NotFoundException for it.
					filesResId = intent
							.getIntExtra(
									"com.pritafen.musicforstudy.PlaylistManager.extra.FILES_RES_ID",
									0);
					titlesResId = intent
							.getIntExtra(
									"com.pritafen.musicforstudy.PlaylistManager.extra.TITLES_RES_ID",
									0);
					descriptionsResId = intent
							.getIntExtra(
									"com.pritafen.musicforstudy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					trackTypesResId = intent
							.getIntExtra(
									"com.pritafen.musicforstudy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					saveFilename = intent
							.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveFilename) && intent
							.getBooleanExtra(
									"com.pritafen.musicforstudy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					Playlist expanded;
					// A cancel seen before the expander exists is reported here; expanded stays
					// null, and the !cancelled test below keeps a second error from being sent.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						expanded = null;
					} else if (currentPlaylist == null) {
						expanded = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							expanded = null;
						} else {
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Name, artist, description, owner class name and genre are copied
								// from the current playlist, so the expanded one keeps its
								// metadata.
								this.expander.name = currentPlaylist.name;
								this.expander.artist = currentPlaylist.artist;
								this.expander.description = currentPlaylist.description;
								this.expander.ownerClassName = currentPlaylist.ownerClassName;
								this.expander.genre = currentPlaylist.genre;
								expanded = this.expander.expand(files, titles, descriptions,
										trackTypes).build();
							} else {
								expanded = null;
							}
						}
					}
					// A cancelled expander takes priority over any result it returned.
					if (this.expander != null && this.expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (expanded != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pritafen.musicforstudy.Radio250411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is swapped for the expanded one before the
							// broadcast, so a following SAVE or getCurrentPlaylist uses the
							// expanded version.
							Radio250411_PlaylistManager.currentPlaylist = expanded;
							broadcastIntent.putExtra(
									"com.pritafen.musicforstudy.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
							this.localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs on this same worker thread after the broadcast, and moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, saveFilename);
						}
					} else if (!cancelled) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.pritafen.musicforstudy.Radio250411.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself; with no current playlist it reports
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio250411_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.pritafen.musicforstudy.PlaylistManager.extra.FILENAME"));
			} else if ("com.pritafen.musicforstudy.Radio250411.PlaylistManager.action.CANCEL".equals(action)) {
				return;
			}
		}
	}
}
