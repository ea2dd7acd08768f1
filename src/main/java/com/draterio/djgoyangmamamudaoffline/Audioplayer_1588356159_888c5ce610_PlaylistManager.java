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

/**
 * An {@link IntentService} subclass for handling Playlist management actions. This manages the loading,
 * saving and expanding of a {@link Playlist} on a non-UI service thread, broadcasting the resulting changes
 * in state to any interested receivers.
 */
public class Audioplayer_1588356159_888c5ce610_PlaylistManager extends IntentService
{
    /** The local broadcast manager. */
    private LocalBroadcastManager broadcastManager;
    /** The currently loaded (or expanded) playlist. */
    private static Playlist currentPlaylist;
/** Current operating status. */
private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
/** Flag that is set when the client has requested to cancel an operation. */
private volatile boolean cancelRequested;
/** Helper object for loading and saving Playlist objects. */
private volatile Playlist.PlaylistStorage storage;
/** Helper object for creating expanded Playlist objects. */
private volatile Playlist.PlaylistExpander expander;
    /**
     * Static helper function for creating a new Intent for requesting that this Manager load a Playlist file,
     * regardless of the file's age.
     *
     * @param context of the calling application or activity.
     * @param name of the playlist file.
     * @return a new Intent for loading a playlist file
     */static Intent createLoadIntent(Context context,
String name){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588356159_888c5ce610_PlaylistManager.class);
        intent.putExtra(
        EXTRA_FILENAME,name);
// 0 disables the age check in loadPlaylist, so any existing file is accepted.
intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,0L
        );
        return intent;
    }

    /** Creates the Playlist Manager. */
    public Audioplayer_1588356159_888c5ce610_PlaylistManager(){
        super("Audioplayer_1588356159_888c5ce610_PlaylistManager");
    }

    /** Obtains the local broadcast manager. */
    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    /** Handles cancel requests as soon as they arrive. */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        // This runs on the main thread as each request arrives, while onHandleIntent may still be
        // busy on the worker thread. That is why a cancel can reach a load, save or expansion
        // already in progress. cancelRequested then stays set for the rest of this service
        // instance.
        if(intent != null){
            String action=intent.getAction();
            if(ACTION_CANCEL.equals(action)){
                cancelRequested = true;
                if(storage != null){
                    storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
                }
                if(expander != null){
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it when its turn
        // comes.
        return super.onStartCommand(intent,flags,startId);
    }

    /** Cancels any in-process loading or expansion of the Playlist. */
    @Override
    public void onDestroy(){
        // An in-progress save is deliberately left running when the service is destroyed. Only
        // reads, and saves not flagged SAVING, are cancelled.
        if(status != PlaylistStatus.SAVING){
            if(storage != null && (storage.isLoading() || storage.isSaving())){
                storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
            }
        }
        if(expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles an incoming Intent and broadcasts status updates as they occur.
     *
     * @param intent from the calling Activity or Service.
     */@Override
    protected void onHandleIntent(Intent intent){
        if(intent != null){
            Playlist playlist;
            String action=intent.getAction();
            String filename;
            if(ACTION_LOAD.equals(action)){
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the limit is one day (1000*60*60*24 = 86,400,000 ms,
                // which fits in an int). createLoadIntent passes 0 to mean no limit.
                long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,ONE_DAY_MILLISECS);
                // The broadcast omits the filename extra when it is null.
                if(filename == null || "".equals(filename)){
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }else{
                    playlist = loadPlaylist(filename,maxAge);
                    // A result is published only if no cancel arrived, the load actually finished
                    // and the expander left from an earlier expansion in this instance is not
                    // cancelled. Otherwise the status becomes CANCELLED_LOADING.
                    if(! cancelRequested && (storage == null || ! storage.isLoading())
                            && (expander == null || ! expander.isCancelled())){
                        if(playlist != null){
                            Audioplayer_1588356159_888c5ce610_PlaylistManager.setCurrentPlaylist(playlist);
                            Intent broadcast=new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILENAME,filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }else{
                            Intent broadcast=new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist explains the failure, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS,status.name());
                            broadcast.putExtra(EXTRA_FILENAME,filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }else{
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                }
            }else if(ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                playlist = getCurrentPlaylist();
                if(playlist == null){  // no playlist currently loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }else{
                    // The pre-expansion ID is kept so that cancel and error broadcasts name the
                    // playlist that was current when the request began.
                    String oldPlaylistId=playlist.id;
                    // All four resource IDs must be supplied. 0 is never a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException, and nothing here
                    // catches it.
                    int            filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int            titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean     save       =! "".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    Playlist result         = null;
                    Resources resources=null;
                    if(cancelRequested){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        return;
                    }else if(playlist != null && ((resources = getResources()) != null)){
                        /** Build a new expanded playlist with the given parameters. */
                        expander=new Playlist.PlaylistExpander(playlist.id,playlist.name);
                        if(expander != null){
                            String[] fileNames=resources.getStringArray(filesResId);
                            String[] titles=resources.getStringArray(titlesResId);
                            String[] descriptions=resources.getStringArray(descriptionsResId);
                            String[] trackTypes=resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source playlist's current index, shuffle, repeat and position.
                            expander.currentIndex = playlist.currentIndex;
                            expander.shuffle = playlist.shuffle;
                            expander.repeat = playlist.repeat;
                            expander.currentPosition = playlist.currentPosition;
                            result=expander.addTracks(fileNames,titles,descriptions,trackTypes).build();
                        }
                    }
                    // Cancellation is checked first, so a result produced by a cancelled build is
                    // discarded.
                    if(expander != null && expander.isCancelled()){  // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,oldPlaylistId);
                    }else if(result != null){
                        // now broadcast that the expansion has completed
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        // The current playlist is replaced before broadcasting, so receivers
                        // that call getCurrentPlaylist see the expanded one.
                        Audioplayer_1588356159_888c5ce610_PlaylistManager.setCurrentPlaylist(result);
                        Intent broadcast=new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,result.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // Saving happens after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if(save){
                            savePlaylist(result,filename);
                        }
                    }else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,oldPlaylistId);
                    }
                }
            }else if(ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(),filename);
            }else if(ACTION_CANCEL.equals(action)){
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Load a local playlist using PlaylistStorage.
     *
     * @param filename name of the file to load
     * @param maxAgeMillis maximum age in milliseconds (0 or less means no limit)
     * @return the loaded Playlist (or null if none was found and loaded)
     */
    private Playlist loadPlaylist(String filename,long maxAgeMillis){
        Playlist p=null;
        storage = new Playlist.PlaylistStorage();
        if(storage == null){
            return null;
        }
        try{
            // The time is taken before loading, so time spent reading the file is not counted as
            // age.
            long now     = System.currentTimeMillis();
            storage.load(this,filename);
            // The load was interrupted or cancelled. The result is null and the status stays
            // LOADING.
            if(storage.isLoading() || storage.isCancelled()){
                p=null;
            }else if(storage.hasFailed()){
                setStatus(PlaylistStatus.ERROR_LOADING);
            }else{
                long age = now - storage.timestamp;
                // A maxAgeMillis of 0 or less skips the age check. A negative age, meaning the
                // file is dated after now, also counts as stale. Example: with a one-day limit of
                // 86,400,000 ms, a file modified 25 hours ago has an age of 90,000,000 ms and is
                // reported STALE.
                if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)){
                    setStatus(PlaylistStatus.STALE);
                    p=null;
                }else{
                    p=storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
            }
        }catch(FileNotFoundException fnfe){
            p=null;
            setStatus(PlaylistStatus.NOT_FOUND);
        }catch(IOException e){
            e.printStackTrace();
            p=null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Saves a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist,String filename){
        boolean saved=false;
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
        if(playlist != null && filename != null && ! "".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so that a cancel request can reach this save.
            storage = new Playlist.PlaylistStorage(playlist);
            if(storage == null){
                return;
            }
            try{
                storage.save(this,filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
        }
        if(! saved){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Sets and persists the current status.
     * @param newStatus to set
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        // The status is persisted so that the static queries can read it from other components and
        // from later service instances.
        putStatus(KEY_STATUS,status);
    }

    /** Broadcasts Saved Playlist event. */
    private void broadcastPlaylistSaved(String filename){
        Intent broadcast=new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Store a playlist's status in shared preferences. */
    private void putStatus(String key,PlaylistStatus value){
        SharedPreferences prefs=getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if(prefs == null){
            return;
        }
        SharedPreferences.Editor e=prefs.edit();
        if(e == null){
            return;
        }
        e.putString(key,value.name());
        // commit() blocks until the value is written. That is acceptable because setStatus runs
        // only on the service's worker thread.
        e.commit();
    }

    /**
     * Utility function for broadcasting an error message.
     * @param playlistId to include in the broadcast message, when applicable
     */
    private void broadcastError(String filename,String playlistId){
        Intent broadcast=new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must be set before calling this method, because the broadcast carries
        // whatever status is current.
        broadcast.putExtra(EXTRA_STATUS,status.name());
        if(filename != null) broadcast.putExtra(EXTRA_FILENAME,filename);
        if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Utility function for retrieving a playlist's status from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs=context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(KEY_STATUS)){
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the currently loaded playlist, or one currently being expanded,
     * or {@code null} if neither of these is the case. The status of the expansion
     * can be retrieved using {@link #isLoadingOrExpanding(ContextWrapper) isLoadingOrExpanding}
     * and {@link #isExpanding(ContextWrapper) isExpanding}.
     * @return the current Playlist (or {@code null} if none is loaded)
     */
    static Playlist getCurrentPlaylist(){
        // This is static so the playlist outlives the service instance, which IntentService
        // destroys once its queue is empty.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist=playlist;
    }

    /**
     * Indicates whether or not this manager is currently expanding a playlist.
     * This flag will be true until a new expanded playlist is created or an error occurs
     * during a Playlist Expander operation.
     * @return {@code true} if this Manager is currently expanding a playlist; {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper context){
        // This reflects the last persisted status, not whether a worker thread is running now.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Every action and broadcast name is built from this prefix, so changing it changes what
     * receivers must filter on.
     */
    public static String getActionPrefix(){
        return "com.draterio.djgoyangmamamudaoffline.Audioplayer_1588356159_888c5ce610.PlaylistManager.";
    }

    /**
     * Indicates whether or not this manager is currently loading or expanding a playlist.
     * This flag will be true between the moment when a "Load" or "Expand" Intent message
     * is received until the corresponding result is available.
     * @return {@code true} if this manager is currently loading or expanding a playlist;
     * {@code false} otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status=readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }    /** Location of SharedPreferences file. */static final String PREFS_NAME="com.draterio.djgoyangmamamudaoffline.Audioplayer_1588356159_888c5ce610"+".PlaylistManager";/** Shared preferences key for a playlist's current status. */static final String KEY_STATUS=
        "STATUS";
    /**
     * Flag indicating whether or not this manager is currently saving a playlist.
     * This flag will be true between the moment when a "Save" Intent message
     * is received until the corresponding result is available.
     * @return {@code true} if this manager is currently saving a playlist;
     * {@code false} otherwise.
     */static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status=readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }/** Use this intent action to request that playlist be loaded. */private static final String ACTION_LOAD=getActionPrefix()+"action.LOAD";
/** Use this intent action to request that playlist be expanded. */
private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
/** Use this intent action to request that playlist be saved. */
private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
/** Use this intent action to request that an in-progress operation be cancelled. */
private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** Intent extra key for a playlist file name. */private static final String EXTRA_FILENAME="com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.FILENAME";/** Use this intent action to receive a playlist load result. */private static final String BROADCAST_PLAYLIST_LOADED=
        getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    /** Use this intent action to receive a playlist load result. */
    private static final String      BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";/** Use this intent action to receive a playlist saved result. */private static final String BROADCAST_PLAYLIST_SAVED=
        getActionPrefix()+"broadcast.PLAYLIST_SAVED";/** Use this intent action to receive a playlist expanded message. */private static final String BROADCAST_PLAYLIST_EXPANDED=
        getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";/** Use this intent action to receive an error message. */private static final String BROADCAST_ERROR=
        getActionPrefix()+"broadcast.ERROR";/** Use this intent extra key to denote the current status of this manager. */private static final String EXTRA_STATUS=
        "com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.STATUS";
/** Use for extra parameter for {@link #ACTION_EXPAND} intent to denote the res ID for the expanded file names. */
private static final String EXTRA_FILES_RES_ID = "com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.FILES_RES_ID";/** Use for extra parameter for {@link #ACTION_EXPAND} intent to denote the res ID for the track titles. */private static final String EXTRA_TITLES_RES_ID=
        "com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.TITLES_RES_ID";/** Use for extra parameter for {@link #ACTION_EXPAND} intent to denote the res ID for the track types. */private static final String EXTRA_TRACK_TYPES_RES_ID=
        "com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
/** Use for extra parameter for {@link #ACTION_EXPAND} intent to denote whether to save after expanding. */
private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Use for extra parameter for {@link #ACTION_EXPAND} intent to denote the res ID for the track descriptions. */private static final String EXTRA_DESCRIPTIONS_RES_ID=
        "com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Intent extra key for a playlist ID. */
    private static final String EXTRA_PLAYLIST_ID                     = "com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or less means no age limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.draterio.djgoyangmamamudaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** One day in millisecs. */private static final long ONE_DAY_MILLISECS =
        1000 * 60 * 60 * 24;
}
