/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * started by intents whose actions carry ACTION_PREFIX. Each job records its progress through
 * setStatus, which updates the volatile field and persists the name in private shared preferences,
 * so the static readStatus helpers can report it to other components. Results go out as local
 * broadcasts. Successful loads and expansions replace the static currentPlaylist that EXPAND and
 * SAVE then work on. CANCEL is intercepted in onStartCommand on the main thread, where it flags
 * the active loader or expander that the worker checks.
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

public class Audio464943_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
	 * EXPAND and SAVE read it, so a load, an expansion or setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or set them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, on CANCEL; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so a cancel or onDestroy can reach the job in progress; the loader field is
	 * reused for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio464943_PlaylistManager() {
		super("Audio464943_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio464943_PlaylistManager.class);
		intent.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
		intent.putExtra(getExtraPrefix() + EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent because that queue runs intents one by one,
		// so a queued CANCEL would only be seen after the running job ended.
		if (intent != null && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; saving also uses the loader field, and this check
		// keeps destroy from marking that save cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelState = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				// A missing key gives UNKNOWN; a stored name that no constant matches makes
				// valueOf throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Each status check below rereads the persisted value, so it reflects the last setStatus made
	 * by any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
				// defaults to one day
				long maxAgeInMilliSecs = intent.getLongExtra(getExtraPrefix() + EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// A cancel during the load wins over any result and reports CANCELLED_LOADING,
					// even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// In this branch the status stays STALE, NOT_FOUND or ERROR_LOADING as set
						// by loadPlaylist. Receivers get it in the broadcast.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist inputPlaylist = currentPlaylist;
				Playlist outputPlaylist = null;
				String inputPlaylistId = null;
				if (inputPlaylist != null) {
					inputPlaylistId = inputPlaylist.id;
					// Each array id defaults to 0 when its extra is absent, so callers must supply
					// all four.
					int filesResId = intent.getIntExtra(getExtraPrefix() + Audio464943_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(getExtraPrefix() + Audio464943_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(getExtraPrefix() + Audio464943_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(getExtraPrefix() + Audio464943_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(getExtraPrefix() + Audio464943_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test, so when the save extra is set a save is
					// attempted and savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(getExtraPrefix() + Audio464943_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					} else {
						if (inputPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field before expanding so a CANCEL arriving
								// meanwhile can stop it.
								expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// The input's description, creation value, type and flags
									// carry over to the output.
									expander.description = inputPlaylist.description;
									expander.created = inputPlaylist.created;
									expander.type = inputPlaylist.type;
									expander.flags = inputPlaylist.flags;
									outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it built a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					} else if (outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the input playlist first, then
						// broadcastPlaylistExpanded makes the output current, and only then is the
						// output saved.
						AudioService.onPlaylistExpanded(inputPlaylist);
						broadcastPlaylistExpanded(outputPlaylist);
						if (savePlaylist) {
							savePlaylist(outputPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(getExtraPrefix() + EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getBroadcastPrefix() + BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Made current before sending, so a receiver that calls getCurrentPlaylist sees the new
		// playlist.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String originalFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getBroadcastPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers whether the file was STALE, NOT_FOUND or failed to load.
		broadcastIntent.putExtra(getExtraPrefix() + EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(getExtraPrefix() + EXTRA_FILENAME, originalFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getBroadcastPrefix() + BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(getExtraPrefix() + EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when known, so receivers must allow for either
		// being absent.
		if (filename != null) {
			broadcastIntent.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getBroadcastPrefix() + BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(getExtraPrefix() + EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getBroadcastPrefix() + BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(getExtraPrefix() + EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status once setStatus returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(STATUS, newStatus);
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a load; the SAVING status set just before keeps
			// onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returns early so the error path below runs only for bad arguments or an
				// IOException.
				return;
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {

		boolean valid = true;
		long fileAgeInMilliSecs;
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before the load. A file modified two days ago, checked
				// against the one-day default, is STALE and null is returned; a future timestamp
				// gives a negative age and is stale too.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled but not failed load sets no status here, leaving LOADING for
				// onHandleIntent to turn into CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					fileAgeInMilliSecs = now - loader.lastModified;
					if (maxAgeInMilliSecs > 0L) {
						if (fileAgeInMilliSecs < 0L || fileAgeInMilliSecs > maxAgeInMilliSecs) {
							valid = false;
							setStatus(PlaylistStatus.STALE);
						}
					}
					if(valid) {
						// The playlist is read only when fresh, and AudioService is told before
						// the caller broadcasts it.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException io) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Intent actions
	private static final String ACTION_PREFIX = "com.pritafen.musicforstudy.Audio464943.PlaylistManager.action.";
	/**
	 * Action names are matched with getActionPrefix prepended, both in createLoadIntent and in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = "LOAD";
	private static final String ACTION_SAVE = "SAVE";
	private static final String ACTION_EXPAND = "EXPAND";
	private static final String ACTION_CANCEL = "CANCEL";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/** The prefix of this manager's names, as the other managers' getPrefix gives it. */
	public static String getPrefix() {
		return "com.pritafen.musicforstudy.Audio464943.PlaylistManager.";
	}

	// Receivable broadcasts
	private static final String BROADCAST_PREFIX = "com.pritafen.musicforstudy.Audio464943.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "ERROR";

	private static String getBroadcastPrefix() {
		return BROADCAST_PREFIX;
	}

	// Intent extras
	private static final String EXTRA_PREFIX = "com.pritafen.musicforstudy.PlaylistManager.extra.";
	/**
	 * Extra keys are used with getExtraPrefix prepended, both when intents are built and when they
	 * are read.
	 */
	private static final String EXTRA_FILENAME = "FILENAME";
	private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
	private static final String EXTRA_STATUS = "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";

	private static String getExtraPrefix() {
		return EXTRA_PREFIX;
	}

	// Shared preferences
	private static final String SHARED_PREFS_NAME = "com.pritafen.musicforstudy.Audio464943.PlaylistManager";
	/**
	 * Key under which setStatus persists the status name in the preferences file named
	 * SHARED_PREFS_NAME.
	 */
	private static final String STATUS = "STATUS";

	private static String getPrefsName() {
		return SHARED_PREFS_NAME;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers seed the playlist that EXPAND and SAVE operate on without a load.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio464943_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
