/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through local broadcasts and a status stored in private shared preferences. Requests arrive as
 * intents, and onHandleIntent handles them one at a time on the worker thread, choosing by action
 * to load from a file, expand the current playlist with tracks from string-array resources, or
 * save it. The last loaded or expanded playlist sits in a static field that expand and save read.
 * Cancellation arrives through onStartCommand on the main thread, which sets volatile flags that
 * the worker checks after its long steps. Other components track progress with the static status
 * helpers, which read the stored status rather than this instance.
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

public class Audioplayer_1588316647_d72f87c606_PlaylistManager extends IntentService {
    /**
     * Prefixes every action and broadcast name, so receivers must match the full prefixed string;
     * getPrefixName exposes it.
     */
    private static final String PREFIX = "com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316647_d72f87c606.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.";
    /**
     * Names the private preferences file that holds the single STATUS entry shared by setStatus
     * and getStatus.
     */
    private static final String PREFS_NAME = "com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316647_d72f87c606.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /**
     * Public so other components can send it; onStartCommand acts on it at once instead of waiting
     * behind queued work.
     */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Sent after a successful, uncancelled load, carrying the filename and the playlist's id.
     */
    public static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * If the playlist could not be loaded, this broadcast is sent out.
     */
    public static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast playlist ID after it has been expanded.
     */
    public static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Maximum age in milliseconds of a saved playlist. Zero or less turns the staleness check off,
     * and an absent extra means 86,400,000 ms, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Carries the filename that was saved.
     */
    public static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS with the status at the time of sending, plus the filename or playlist
     * id when the caller passes one.
     */
    public static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Mirrors the stored status for this instance; volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at the start of each load or save so onStartCommand and onDestroy can cancel the
     * one in progress.
     */
    private volatile Playlist.PlaylistStorage storage;
    /**
     * Replaced on each expand run, and cancelled from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by an ACTION_CANCEL intent and never cleared here, so once set, every later load or
     * expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance; it is replaced only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1588316647_d72f87c606_PlaylistManager() {
        super("Audioplayer_1588316647_d72f87c606_PlaylistManager");
    }

    /**
     * Builds the ACTION_LOAD request with a max age of 0, which turns the staleness check off, so
     * a file of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1588316647_d72f87c606_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. All but
     * cancellation set their own status; cancellation leaves it at LOADING for the caller to sort
     * out.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist result = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // Taken before loading, so time spent reading does not count toward the age.
                long loadTime = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long elapsed = loadTime - storage.timestamp;
                    // A negative elapsed value, meaning a timestamp later than now, also counts as
                    // stale. Example: with maxAge 86,400,000, a timestamp 25 hours old gives
                    // elapsed 90,000,000, which is over the limit, so STALE; one 10 hours old
                    // gives 36,000,000 and loads.
                    if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)){
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation, so
                    // it receives the playlist even if the load is then reported as cancelled.
                    AudioService.onPlaylistLoaded(result);
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Retrieve the status last reported by the PlaylistManager.
     * @param anyComponent any Context or other class that extends ContextWrapper
     * @return the PlaylistStatus found in our shared preferences
     */
    static PlaylistStatus getStatus(final ContextWrapper anyComponent) {
        // Reads the stored value rather than any instance field, so it works from any component in
        // the process; with no stored entry it returns UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = anyComponent.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusKey = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusKey);
        }

        return result;
    }

    public static String getPrefixName() {
        return PREFIX;
    }

    @SuppressWarnings("unused")
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast; only a successful save returns early after SAVED and the saved broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return; // success exit point
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus playlistStatus) {
        // Keeps the field and the preferences in step. broadcastError reads the field, so callers
        // set the error status before broadcasting.
        status = playlistStatus;
        putStatus(STATUS_KEY, playlistStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String statusKey, final PlaylistStatus playlistStatus) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusKey, playlistStatus.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why it failed only from this extra, which holds whatever setStatus last
        // recorded.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("unused")
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Like the two helpers below, this reflects the latest step of whichever instance last
        // wrote the status, not of a particular request.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("WeakerAccess")
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("WeakerAccess")
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, and IntentService calls onCreate before any intent
        // reaches onStartCommand or onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel a save in progress
        if (status != PlaylistStatus.SAVING) {
            // Cancel playlist loading if busy
            if (storage != null && (storage.isLoading() || storage.isSaving())) {
                storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
            }
        }
        // Cancel playlist expansion if busy
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        // The cancel flags are set before super.onDestroy shuts down the worker queue.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day; createLoadIntent always sends 0
                // instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // Status goes from LOADING straight to ERROR_LOADING, and the error broadcast
                // leaves a null filename out of the intent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The potentially long-running load code runs here
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading because cancellation arrives on the main thread while
                    // loadPlaylist runs. It overrides any result, so a loaded playlist is dropped
                    // and currentPlaylist stays unchanged.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(PLAYLIST_LOADED_ACTION);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers calling getCurrentPlaylist see the
                            // new playlist.
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(result);
                        } else {
                            Intent result = new Intent();
                            result.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(result);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static currentPlaylist, so a load or setCurrentPlaylist
                // must have run first; otherwise it ends in ERROR_EXPANDING with neither id nor
                // filename in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                if (currentPlaylist != null) {
                    String id = currentPlaylist.id;
                    // Each resource id defaults to 0 when absent, and the four arrays read with
                    // them go to addTracks together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since only the empty string is excluded;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // we're canceled, save ourself some time
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // Stored in the field before the slow work so onStartCommand or
                                // onDestroy can cancel it while tracks are added.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    // carry the playlist's properties over to the expanded playlist
                                    expander.currentIndex = currentPlaylist.currentIndex;
                                    expander.shuffle = currentPlaylist.shuffle;
                                    expander.repeat = currentPlaylist.repeat;
                                    expander.currentPosition = currentPlaylist.currentPosition;
                                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation wins over a built result, so a cancelled expansion never
                    // replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        // Status, AudioService and currentPlaylist are all updated before the
                        // broadcast, so receivers see the expanded playlist as current.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        Intent result = new Intent();
                        result.setAction(PLAYLIST_EXPANDED_ACTION);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        localBroadcastManager.sendBroadcast(result);

                        if (saveAfterExpanding) {
                            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                            // so EXPANDED is visible only briefly.
                            savePlaylist(expanded, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while the worker may be partway through a load or
                // expand; these flags make the worker stop and report cancellation afterwards.
                cancelled = true;
                if (storage != null) {
                    storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to end, which leads to onDestroy and its own cancelling of any
                // busy storage or expander.
                stopSelf();
            }
        }
        // super still queues the cancel intent, so it reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
