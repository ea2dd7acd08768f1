/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and records a status in private shared
 * preferences, which other components read through the static query helpers. A load reads a stored
 * playlist, keeps it only if it is fresh enough, and publishes it as the process-wide loaded
 * playlist. An expand rebuilds that loaded playlist from four resource string arrays and can then
 * save it, and a save writes the loaded playlist. Cancel requests are caught in onStartCommand, so
 * they can flag and stop work that is already running on the worker.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
	private static final String PACKAGE = "com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316647_a6fd4eec37";
	private static final String PREFIX = PACKAGE + ".PlaylistManager.";
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.draterio.djgoyangmamamudaoffline.PlaylistManager.";
	public static String getPrefix() {
		return PREFIX;
	}
	
	////////////////////////////////////////
	// Public Constants
	////////////////////////////////////////
	public final static String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
	public final static String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
	public final static String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";
	/**
	 * These broadcasts go through LocalBroadcastManager, so only receivers in this process get
	 * them; the ERROR and NOT_LOADED broadcasts carry the status name in EXTRA_STATUS.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";

	/**
	 * Keys shared by request intents and result broadcasts; the resource id extras read as 0 when
	 * absent.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	
	
	////////////////////////////////////////
	// Private Constants
	////////////////////////////////////////
	private static final String SHARED_PREFERENCES_ID = PACKAGE + ".PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int; it is the age limit a LOAD intent
	 * gets when it has no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY_MILLISECS = (((24 * 60) * 60) * 1000);

	////////////////////////////////////////
	// Instance Variables
	////////////////////////////////////////
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The running job's storage and expander are held in fields so that onStartCommand and
	 * onDestroy, on the main thread, can cancel them; volatile makes each newly assigned object
	 * visible across threads.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and not reset anywhere here, so later LOAD and EXPAND requests
	 * on the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	////////////////////////////////////////
	// Class Variables
	////////////////////////////////////////
	private static Playlist loadedPlaylist;

	/**
	 * Static, so a playlist published by a load or expand outlives this service instance and is
	 * what later SAVE and EXPAND requests work on.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Gives UNKNOWN when no status was ever written; valueOf throws if the stored name matches no
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c
				.getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
	 */
	static Intent loadIntent(final Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Expanding also counts as loading, so callers waiting for a playlist keep waiting through the
	 * expansion.
	 */
	static boolean isLoading(final ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	static boolean isExpanding(final ContextWrapper c) {
		return (PlaylistStatus.EXPANDING == getStatus(c));
	}

	static boolean isSavingOrExpanding(final ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}
	

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1588316647_a6fd4eec37_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}
	

	/**
	 * A save in progress is not cancelled here; in any other state an active load or save on the
	 * storage is cancelled, as is any pending or running expansion.
	 */
	@Override
	public void onDestroy() {
		if (PlaylistStatus.SAVING != this.status) {
			if (null != this.storage) {
				if (this.storage.isLoading() || this.storage.isSaving()) {
					this.storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
				}
			}
		}
		if (null != this.expander) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoading reports true while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if ((null == filename) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (this.cancelled
							|| (null != this.storage && this.storage
									.isCancelled())
							|| (null != this.expander && this.expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null == playlist) {
						// A null result covers NOT_FOUND, STALE and ERROR_LOADING; the broadcast
						// tells them apart through the status it carries.
						broadcastNotLoaded(filename);
					}
					else {
						broadcastLoaded(filename, playlist);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist reports ERROR_SAVING when nothing is loaded or the filename is null
				// or empty.
				Playlist playlist = getLoadedPlaylist();
				savePlaylist(playlist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag to be true and the filename not to be an empty string; a null
					// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterwards = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (null != playlist) {
						Resources resources = this.getResources();
						if (null != resources) {
							this.expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (null != this.expander) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Index, shuffle, repeat and position are copied from the loaded
								// playlist onto the expanded one.
								this.expander.currentIndex = playlist.currentIndex;
								this.expander.shuffle = playlist.shuffle;
								this.expander.repeat = playlist.repeat;
								this.expander.currentPosition = playlist.currentPosition;
								expandedPlaylist = this.expander.addTracks(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence over a built playlist.
					if (null != this.expander && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcastExpanded also replaces loadedPlaylist, so a SAVE after this
						// writes the expanded version.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastExpanded(playlist, expandedPlaylist);
						if (saveAfterwards) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, whereas onHandleIntent would
		// only see it after the current job ends; the intent is still queued by super, and
		// onHandleIntent ignores it.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (null != this.storage) {
				this.storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
			}
			if (null != this.expander) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist result = null;
		try {
			this.storage = new Playlist.PlaylistStorage();
			if (null != this.storage) {
				final long loadStartMillis = System.currentTimeMillis();
				this.storage.load(this, filename);
				if (!this.storage.isCancelled()
						&& !this.storage.hasFailed()) {
					// Age is the start time minus the stored timestamp: stored at 1,000 and loaded
					// at 3,600,001,000 gives 3,600,000 ms (one hour), within a one-day limit, so
					// the result is FRESH. A timestamp in the future gives a negative age and
					// STALE, unless the limit is 0 or less.
					final long loadElapsedMillis = loadStartMillis - this.storage.timestamp;
					if ((maxAgeMillisecs <= 0)
							|| ((loadElapsedMillis >= 0) && (loadElapsedMillis <= maxAgeMillisecs))) {
						result = this.storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException x) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// give NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			result = null;
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			result = null;
		}
		return result;
	}

	private void savePlaylist(final Playlist playlist,
			final String filename) {
		boolean error = false;
		if ((null == playlist) || (null == filename) || "".equals(filename)) {
			error = true;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets a cancel request or onDestroy reach the storage that is
			// doing this save.
			this.storage = new Playlist.PlaylistStorage(playlist);
			if (null == this.storage) {
				return;
			}
			else {
				try {
					this.storage.save(this, filename);
				}
				catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
	}

	/**
	 * The field feeds the broadcast extras, and the preference feeds getStatus in other
	 * components; commit writes synchronously, so a read that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Published before the send, so receivers calling getLoadedPlaylist see this playlist.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist playlist,
			final Playlist expandedPlaylist) {
		if (null != expandedPlaylist) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the in-memory status, so callers set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with errors, the status must already hold the NOT_FOUND, STALE or ERROR_LOADING
		// outcome from loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
}
