/*
 * Handles one download request at a time on IntentService's worker thread, while CANCEL requests
 * act in onStartCommand on the main thread through cancelTimes. onHandleIntent checks
 * cancellation, connects, rejects non-2xx responses and unwanted MIME types, then copies the body
 * to TO_PATH, checking cancellation before each read. Every outcome leaves through send, which
 * copies the request's extras onto the result.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI at a time into its path, reporting DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR by local broadcast. Every broadcast carries the request's
 * extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.draterio.djgoyangmamamudaoffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.draterio.djgoyangmamamudaoffline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.draterio.djgoyangmamamudaoffline.extra.";
    /**
     * Throttle: at most one PROGRESS per 250 ms, plus one when the count reaches the known length.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * The time of the last CANCEL by URI; it cancels the downloads of that URI requested before it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it stops the running
     * request.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        this.cancelled = true;
        super.onDestroy();
    }

    /**
     * CANCEL acts here, on the main thread, as soon as it arrives, and not after the queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
            // A CANCEL without TIMESTAMP stores Long.MAX_VALUE, which cancels every request for
            // that URI, later ones too; with TIMESTAMP T it cancels requests stamped T or earlier.
            // Entries stay while this instance lives.
            this.cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        // The CANCEL intent is still queued by super; onHandleIntent returns on it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // cancelling is handled in onStartCommand
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            if (isCancelled(intent)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            // DOWNLOADING goes out before connecting, so receivers hear of the start even when the
            // connection fails.
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode connects; example: 404 gives ERROR with the message HTTP 404
            // followed by the server's reason phrase.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // Example: audio/mpeg; charset=x becomes audio/mpeg. No Content-Type gives an empty
            // string, which is rejected only if the list holds one.
            String mimeType = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptableTypes != null && unacceptableTypes.contains(mimeType)) {
                broadcastError(intent, "Unacceptable MIME type " + mimeType);
                return;
            }
            // getContentLength is -1 when the length is unknown, and then only the time throttle
            // sends PROGRESS.
            long totalBytes = connection.getContentLength();
            long receivedBytes = 0;
            long progressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int count; !isCancelled(intent) && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    receivedBytes += count;
                    // progressTime starts at 0, so the first chunk always sends PROGRESS; with
                    // 20000 bytes in reads of up to 8192 bytes, the read that reaches 20000 sends
                    // one too.
                    if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLISECS || receivedBytes == totalBytes) {
                        progressTime = System.currentTimeMillis();
                        Intent progress = new Intent(BROADCAST + "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", receivedBytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        send(intent, progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel that lands after the last read still counts: the finished file is deleted
            // and CANCELLED sent.
            if (isCancelled(intent)) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // A partial file is removed before ERROR carries the exception's text.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = this.cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP counts as 0, so any CANCEL for its URI cancels it.
        return this.cancelled || (cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0));
    }

    private void broadcast(Intent request, String name)
    {
        send(request, new Intent(BROADCAST + name));
    }

    private void broadcastError(Intent request, String errorMessage)
    {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        send(request, intent);
    }

    private void send(Intent request, Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied last, so one with the same key as ERROR_MESSAGE or a
        // progress extra would replace it.
        intent.putExtras(request);
        this.broadcastManager.sendBroadcast(intent);
    }
}
