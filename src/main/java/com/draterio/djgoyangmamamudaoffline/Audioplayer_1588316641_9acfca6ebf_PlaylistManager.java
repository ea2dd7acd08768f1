/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, chosen by the
 * action of each incoming intent, and reports each outcome through local broadcasts. Every status
 * change is kept in a volatile field and also persisted to private SharedPreferences, so the
 * static getStatus and is… helpers can answer from any ContextWrapper even while the service is
 * idle. The static currentPlaylist ties the actions together: LOAD sets it, EXPAND reads it and
 * replaces it with the expanded result, and SAVE writes it out. CANCEL is handled in
 * onStartCommand on the main thread, where it flags the running storage or expander, which
 * onHandleIntent checks once that work returns.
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

public class Audioplayer_1588316641_9acfca6ebf_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences file that holds the status under the key "STATUS"; setStatus writes
     * it and the static getStatus reads it.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316641_9acfca6ebf.PlaylistManager";

    /**
     * Static, so it outlives a single service instance and is what getCurrentPlaylist returns; the
     * LOAD and EXPAND paths replace it only on success.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast copy its name into
     * the STATUS extra, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy set its cancelMode on the main thread while
     * loadPlaylist or savePlaylist use it on the worker thread.
     */
    private volatile Playlist.PlaylistStorage storage;

    /**
     * Volatile for the same reason as storage: onStartCommand and onDestroy cancel it from the
     * main thread while EXPAND builds with it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent, and nothing in this class clears it, so later LOAD and EXPAND
     * intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast sent here goes through it, so none can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1588316641_9acfca6ebf_PlaylistManager()
    {
        // The string names the worker thread that IntentService creates.
        super("Audioplayer_1588316641_9acfca6ebf_PlaylistManager");
    }

    /**
     * The max age of 0 disables the age check in loadPlaylist, so a stored playlist of any age is
     * accepted; without the extra, onHandleIntent would fall back to its larger default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316641_9acfca6ebf.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1588316641_9acfca6ebf_PlaylistManager.class);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or too old, and status
     * tells which. A cancelled read that throws nothing leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistStorage();
        if (this.storage != null)
        {
            try
            {
                // Taken before load so that age becomes start time minus the stored timestamp; for
                // example, starting at 10,000 with a timestamp of 4,000 gives age 6,000, accepted
                // with a limit of 8,000 and STALE with 5,000.
                long age = System.currentTimeMillis();
                this.storage.load(this, filename);
                if ((!this.storage.isCancelled()) && (!this.storage.hasFailed())) {
                    age -= this.storage.timestamp;

                    // A limit of zero or less accepts any age; with a positive limit a negative
                    // age, from a timestamp later than the start time, is rejected as STALE.
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                        playlist = this.storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Status is persisted as FRESH before AudioService is told, so anything it
                        // triggers that reads getStatus sees the finished load.
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException notFound)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it works without a running service
     * instance; a missing key gives UNKNOWN, and the stored string always comes from a constant's
     * name, so valueOf can map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (!prefs.contains("STATUS")) {
                return status;
            }
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }
        return status;
    }

    /**
     * Prefix shared by the action and broadcast names used in this class; the extra keys use a
     * different prefix and do not start with it.
     */
    public static String getActionPrefix()
    {
        return "com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316641_9acfca6ebf.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty name, ends with ERROR_SAVING and an error broadcast
     * before any storage is made; otherwise a successful save ends with SAVED and a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistName)
    {
        if ((playlist == null) || (playlistName == null) || ("".equals(playlistName)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistName, null);
            return;
        }
        // SAVING is persisted before the write so isSavingOrExpanding reports true while it runs,
        // and onDestroy leaves this save uncancelled.
        setStatus(PlaylistStatus.SAVING);
        this.storage = new Playlist.PlaylistStorage(playlist);
        if (this.storage == null) {
            return;
        }
        try
        {
            this.storage.save(this, playlistName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(playlistName);
            return;
        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistName, null);
        }
    }

    /**
     * All status changes pass through here so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to send its broadcast, and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316641_9acfca6ebf.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316641_9acfca6ebf.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the error status first; each caller in
        // this class does so right before calling.
        broadcast.putExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load or save in progress is cancelled when the service is destroyed, except while status
     * is SAVING so that a save can finish its write; a pending or running expander is cancelled
     * too.
     */
    @Override
    public void onDestroy()
    {
        if ((this.status != PlaylistStatus.SAVING) &&
                (this.storage != null) && ((this.storage.isLoading()) || (this.storage.isSaving()))) {
            this.storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time, so LOAD, EXPAND
     * and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename;
        long maxAgeMillis;
        Intent broadcast;
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316641_9acfca6ebf.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted before the filename check so isLoadingOrExpanding is true
                // for the whole attempt, including the early error exit.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms applies only when the extra is missing; intents
                // from createLoadIntent always carry 0.
                maxAgeMillis = intent.getLongExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loadPlaylist returns, so a cancel that arrived during the read
                // turns even a loaded playlist into CANCELLED_LOADING.
                if ((this.cancelled) || ((this.storage != null) && (this.storage.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null)
                {
                    broadcast = new Intent();
                    broadcast.setAction("com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316641_9acfca6ebf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status so receivers can tell NOT_FOUND, STALE and ERROR_LOADING
                    // apart.
                    broadcast.putExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(broadcast);
                    return;
                }

                broadcast = new Intent();
                broadcast.setAction("com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316641_9acfca6ebf.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast goes out, so a receiver
                // calling getCurrentPlaylist gets the playlist whose id it receives.
                setCurrentPlaylist(playlist);
                broadcast.putExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(broadcast);
            }

            else if ("com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316641_9acfca6ebf.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND builds a new playlist from the current one plus tracks read from four
                // string-array resources whose ids arrive as extras, each defaulting to 0.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    int trackFilesResId = intent.getIntExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int trackTitlesResId = intent.getIntExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int trackDescriptionsResId = intent.getIntExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the flag extra is true and the filename is not the
                    // empty string.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded = null;

                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null)
                            {
                                String[] trackFiles = resources.getStringArray(trackFilesResId);
                                String[] trackTitles = resources.getStringArray(trackTitlesResId);
                                String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Playback state (index, shuffle, repeat, position) is copied over
                                // so the expanded playlist resumes where the current one stood.
                                this.expander.currentIndex = playlist.currentIndex;
                                this.expander.shuffle = playlist.shuffle;
                                this.expander.repeat = playlist.repeat;
                                this.expander.currentPosition = playlist.currentPosition;
                                expanded = this.expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the expander during build discards the result, even if
                    // build returned a playlist.
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Order here: AudioService is notified, the current playlist is replaced,
                        // PLAYLIST_EXPANDED is sent, then the optional save moves status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expanded);

                        Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction("com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316641_9acfca6ebf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        expandedBroadcast.putExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(expandedBroadcast);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached only when there is no current playlist, so the error broadcast carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else if ("com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316641_9acfca6ebf.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again itself; the save uses the static current playlist
                // and the FILENAME extra as its name.
                setStatus(PlaylistStatus.SAVING);
                String playlistName = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, playlistName);
                return;
            }
            else if ("com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316641_9acfca6ebf.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, so the flags reach a load or
        // expand that is still running on the worker; stopSelf then leads to onDestroy, which
        // cancels again.
        if ((intent != null) && ("com.draterio.djgoyangmamamudaoffline.Audioplayer_1588316641_9acfca6ebf.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
