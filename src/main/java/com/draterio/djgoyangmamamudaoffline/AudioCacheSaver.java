/*
 * Saves a registered cache map in the background: onHandleIntent looks the map up by the filename
 * extra in AudioCacheService, writes it with the static save method, which AudioCacheUpdater also
 * uses, and sends one local broadcast whose action ends in the result. The service enters the
 * foreground in onCreate, before any intent is handled.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, reporting
 * SAVED, CANCELLED or ERROR by local broadcast.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String BROADCAST = "com.draterio.djgoyangmamamudaoffline.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.draterio.djgoyangmamamudaoffline.extra.FILENAME";

    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the services AudioCacheService starts with startForegroundService,
     * on the channel it creates.
     */
    static Notification foregroundNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    static void save(Context context, String filename, AudioCacheMap cacheMap) throws IOException, JSONException
    {
        // MODE_PRIVATE replaces earlier content: the file is emptied when opened, so a write that
        // throws can leave it holding partial output.
        OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try {
            cacheMap.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Calling startForeground in onCreate meets the rule that a service started with
        // startForegroundService soon enters the foreground; AudioCacheUpdater shows the same
        // notification under the same id.
        startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
    }

    /**
     * A save that has not ended when the service is destroyed reports CANCELLED.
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
            // Looked up before the cancelled check; null when nothing is registered under the
            // name, which leaves ERROR.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            String result = "ERROR";
            if (this.cancelled) {
                result = "CANCELLED";
            } else if (cacheMap != null) {
                try {
                    save(this, filename, cacheMap);
                    result = "SAVED";
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
            Intent broadcast = new Intent(BROADCAST + result);
            // Receivers' filters need CATEGORY_DEFAULT too, since LocalBroadcastManager matches
            // only filters that hold every category of the intent.
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }
}
