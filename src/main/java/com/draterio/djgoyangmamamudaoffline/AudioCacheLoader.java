/*
 * Loads a saved cache map in the background: onHandleIntent builds it with the static load method,
 * registers it with AudioCacheService and sends one local broadcast whose action ends in the
 * result. IntentService runs intents one at a time on a worker thread, so loads never overlap
 * here.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name,
 * reporting LOADED, FILE_NOT_FOUND, CANCELLED or ERROR by local broadcast with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST = "com.draterio.djgoyangmamamudaoffline.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.draterio.djgoyangmamamudaoffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.draterio.djgoyangmamamudaoffline.extra.MERGE_AND_DELETE";

    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Reads the app's private file of that name into a new map with no listeners.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException
    {
        // read adds the file's items without evicting, so a file with more items than the default
        // size is kept whole until an item is next added.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        InputStream in = context.openFileInput(filename);
        try {
            cacheMap.read(in);
        } finally {
            in.close();
        }
        return cacheMap;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load that has not ended when the service is destroyed reports CANCELLED.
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
        if (intent != null) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            String result = "ERROR";
            try {
                if (this.cancelled) {
                    result = "CANCELLED";
                } else {
                    // Registered before the broadcast, so a receiver of LOADED can already fetch
                    // the map from AudioCacheService.
                    AudioCacheService.registerCacheMap(filename, load(this, filename));
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            Intent broadcast = new Intent(BROADCAST + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            // MERGE_AND_DELETE is unused here, only passed on to the receiver, false by default.
            broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }
}
