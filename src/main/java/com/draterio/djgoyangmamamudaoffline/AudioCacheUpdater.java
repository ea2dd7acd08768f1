/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent picks the map to
 * change (registered, loaded from file, or new), sets path, flag and status through the map's
 * setters, saves it with AudioCacheSaver.save and sends one result broadcast. Like AudioCacheSaver
 * it enters the foreground in onCreate with the shared notification.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the current one: marks KEY downloaded at PATH
 * in the map of AUDIO_CACHE_FILENAME and saves that file, reporting SAVED, CANCELLED or ERROR
 * by local broadcast with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT echoed.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.draterio.djgoyangmamamudaoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.draterio.djgoyangmamamudaoffline.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.draterio.djgoyangmamamudaoffline.extra.";

    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
    }

    /**
     * An update that has not ended when the service is destroyed reports CANCELLED.
     */
    @Override
    public void onDestroy()
    {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action, or a null intent, does nothing and sends no broadcast.
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            String path = intent.getStringExtra(EXTRA + "PATH");
            String result = "ERROR";
            try {
                if (this.cancelled) {
                    result = "CANCELLED";
                } else {
                    // The registered map, else the file's, else a new one for a file not written yet
                    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                    // A registered map is changed in place, so its listeners hear each change and
                    // memory and file agree; a map loaded here is saved but not registered.
                    if (cacheMap == null) {
                        try {
                            cacheMap = AudioCacheLoader.load(this, filename);
                        } catch (FileNotFoundException e) {
                            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                        }
                    }
                    cacheMap.setPath(key, path);
                    cacheMap.setDownloaded(key, true);
                    // Status is set last: each setter notifies the status listener, and this final
                    // DOWNLOADED call comes after path and flag are in place.
                    cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    // An IOException or JSONException from load or save skips this and leaves
                    // ERROR.
                    AudioCacheSaver.save(this, filename, cacheMap);
                    result = "SAVED";
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            Intent broadcast = new Intent(BROADCAST + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", filename);
            broadcast.putExtra(EXTRA + "KEY", key);
            broadcast.putExtra(EXTRA + "PATH", path);
            // AUTOPLAY defaults to false; like AUTOPLAY_INTENT it is only passed through for the
            // receiver.
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The cast picks the Parcelable overload of putExtra for the generic
            // getParcelableExtra result; a missing extra is passed on as null.
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }
}
