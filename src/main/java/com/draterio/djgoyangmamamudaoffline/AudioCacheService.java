/*
 * Keeps an in-memory map of downloaded audio files for the current cache file and drives helper
 * services by intent: FileDownloader fetches files, AudioCacheSaver writes a map under a filename,
 * AudioCacheLoader reads one back, and AudioCacheUpdater records downloads tagged with another
 * cache file. Their results come back as local broadcasts to four inner receivers. These update
 * the map, the pending-download set and the foreground download counter, then re-broadcast
 * AudioCache.* events to the app. Maps are kept in a static registry keyed by cache filename, and
 * only that filename travels in the saver and loader intents. Change and save timestamps decide
 * whether a save is needed when the last download ends, when switching files and on destroy.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached two ways: callers that bind get this instance through LocalBinder and call the
 * CacheService methods directly, and callers that start it send AudioCache.action.* intents to
 * onStartCommand. Both routes end in the same download, delete, save and load methods.
 */
public class AudioCacheService extends Service implements CacheService
{
    /**
     * Number of downloads started through startForegroundNotification that have not finished. Each
     * finish handler decrements it. When it reaches zero it is clamped to 0, the map is saved if
     * changed, and the foreground notification is removed.
     */
    private int activeDownloadCount;
    /**
     * Set in onCreate. Progress updates are posted through it under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so text set on it stays in later builds until it is set again.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys with a download in flight. It is null rather than empty when nothing is pending; every
     * handler nulls it when the last key is removed, and isPending checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock time of the last map change. It is set by the status listener and after loads and
     * merges, and hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Changes only when a SAVED result matches savingFilename, and then takes saveStartTime rather
     * than the arrival time.
     */
    private long lastSaveTime;
    /**
     * When the running save was asked for; a change after it still counts as unsaved once it ends.
     */
    private long saveStartTime;
    /**
     * Name of the load in flight, or empty for none. loadCache skips a repeat of it, and loader
     * results without the merge flag count only when they match it.
     */
    private String loadingFilename;
    /**
     * Name being saved, or empty for none. startSaver refuses a second save of the same name while
     * it is set, and saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Cache file the current map belongs to; empty until setCurrentFile. Downloads are tagged with
     * it, which is how downloader broadcasts are matched to this map.
     */
    private String currentFilename = "";
    /**
     * When non-empty, the saver receiver starts a load of this name after the running save ends,
     * whatever the outcome, and then clears it.
     */
    private String pendingLoadFilename = "";
    /**
     * The four receivers are created and registered in onCreate only while null, and are
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra listener, called after each status change has been broadcast; it may be null.
     */
    private CacheService.CacheStatusListener listener;

    /**
     * Static, so maps outlive this service instance and can be found by filename through
     * getCacheMap. It is a ConcurrentHashMap created on the first registration, so it is null
     * until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns the results of deletions done by the map into DELETED or ERROR broadcasts. It must
     * stay above cacheMap: field initializers run in textual order, and the map receives this
     * listener in its constructor.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean success)
        {
            if (success) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                // The error text comes from the string resource, with the path filled in as its
                // argument.
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Default map until setCurrentFile or a load replaces it. Its status listener is attached in
     * onCreate, because broadcastingListener is initialized after this field.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);

    // Marks the cache as changed, broadcasts the status change and forwards it to the listener
    private CacheService.CacheStatusListener broadcastingListener = new CacheService.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            // Updating lastChangeTime is what makes hasUnsavedChanges true, so the next
            // saveCacheIfChanged writes this change.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.draterio.djgoyangmamamudaoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status goes out as its enum name. The key goes in the FILE extra, not FROM_URI
            // as in the download events.
            intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.STATUS", status.name());
            intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Set in onCreate. Every event this class sends or receives goes through it, so all of them
     * stay inside this process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Handles results of saves started by startSaver. An outcome counts only when its filename
     * equals savingFilename, so results for any other name are dropped. A matching result clears
     * savingFilename so the same name can be saved again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.draterio.djgoyangmamamudaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(AudioCacheService.this.savingFilename)) {
                    // Uses the time the save began rather than now, so changes made while the
                    // saver ran stay newer and are saved next time. Example: change at 1000, save
                    // asked at 1500, change at 1700, SAVED at 2000. lastSaveTime becomes 1500,
                    // which is below 1700, so hasUnsavedChanges stays true.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(savedFilename);
                    AudioCacheService.this.savingFilename = "";

                    // The queued load starts only after savingFilename is cleared, so the load
                    // never overlaps the save of the same map.
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.draterio.djgoyangmamamudaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime alone, so its changes still count as
                // unsaved.
                String cancelledFilename = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME");
                if (cancelledFilename != null && cancelledFilename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(cancelledFilename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.draterio.djgoyangmamamudaoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save also leaves lastSaveTime unchanged, and broadcastError sends an
                // empty FILE extra rather than the filename.
                String errorFilename = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME");
                if (errorFilename != null && errorFilename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingLoadFilename != null && AudioCacheService.this.pendingLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFilename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, as sent by loadIfNotMissing,
     * another file's map is folded into the current one and that file is removed. Without the
     * flag, only a load of the current file is applied, through switchToFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.draterio.djgoyangmamamudaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME");
                // A missing or empty filename makes the whole LOADED result a no-op.
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    if (intent.getBooleanExtra("com.draterio.djgoyangmamamudaoffline.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A merge-mode load of the current file itself does nothing and sends no
                        // LOADED.
                        if (!loadedFilename.equals(AudioCacheService.this.currentFilename)) {
                            // The loaded map is looked up by name in the static registry. If none
                            // is registered, nothing is merged, nothing is deleted and no LOADED
                            // is sent.
                            AudioCacheMap newMap = getCacheMap(loadedFilename);
                            if (newMap != null) {
                                // The loaded map gets this service's listeners before it becomes
                                // current, so its later status changes and deletions are
                                // broadcast.
                                newMap.deleteListener = AudioCacheService.this.deleteListener;
                                newMap.statusListener = AudioCacheService.this.broadcastingListener;
                                // Merging is skipped when both are the same object. Otherwise the
                                // current map's entries are merged into the loaded map, which then
                                // replaces it.
                                if (newMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    newMap.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = newMap;
                                // Registered under the current filename, because the loaded name
                                // is dropped below. With an empty currentFilename,
                                // registerCacheMap ignores the call.
                                AudioCacheService.registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);

                                // The merged cache file is no longer needed
                                File cacheFile = AudioCacheService.this.getFileStreamPath(loadedFilename);
                                // Resolves the name inside the app's private files directory,
                                // where getFileStreamPath looks.
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                // The delete runs in a FileDeleteTask and its result is ignored.
                                // If the file is already gone, no task is started.
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean deleted) {}
                                    }).execute(new String[]{ cacheFilePath });
                                }

                                // The not-found flag stops loadIfNotMissing from requesting this
                                // name again, and removing it from the registry drops the old map.
                                AudioCacheService.markFileNotFound(AudioCacheService.this, loadedFilename);
                                if (loadedFilename != null && loadedFilename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(loadedFilename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marking a change makes the next saveCacheIfChanged write the merged
                            // entries to the current file.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(loadedFilename);
                        }
                    } else if (loadedFilename.equals(AudioCacheService.this.currentFilename)) {
                        // switchToFile with merge true takes the map registered under this name,
                        // which is either the placeholder switchToFile registered before asking
                        // for the load or another map registered in its place. If it is a
                        // different object, entries added while the load ran are merged into it
                        // before it becomes current.
                        AudioCacheService.this.switchToFile(loadedFilename, true);
                        if (loadedFilename.equals(AudioCacheService.this.pendingLoadFilename)) {
                            AudioCacheService.this.pendingLoadFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(loadedFilename);
                        // Cleared last so loadCache no longer treats this name as in flight; it
                        // can then be loaded again.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.draterio.djgoyangmamamudaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFilename = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME");
                // Only the load in flight can be cancelled. A cancel for any other name is
                // ignored.
                if (cancelledFilename != null && cancelledFilename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(cancelledFilename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.draterio.djgoyangmamamudaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String notFoundFilename = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME");
                // A merge request for a missing file flags it so it is not requested again, with
                // no error broadcast. A normal load of a missing file reports an error instead and
                // is not flagged.
                if (intent.getBooleanExtra("com.draterio.djgoyangmamamudaoffline.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, notFoundFilename);
                } else if (notFoundFilename != null && notFoundFilename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.draterio.djgoyangmamamudaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorFilename = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME");
                // Merge-mode errors are dropped silently and the file is not flagged, so
                // loadIfNotMissing may request it again.
                if (!intent.getBooleanExtra("com.draterio.djgoyangmamamudaoffline.extra.MERGE_AND_DELETE", false) && errorFilename != null && errorFilename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Tracks FileDownloader broadcasts. A broadcast is applied when it is tagged with the current
     * cache file or when the current map already has an entry for its URI; both tests are computed
     * per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String broadcastFilename = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while the current file is "a" carries the tag "a". If
            // setCurrentFile("b") runs before it finishes, its broadcasts count only if map b has
            // the URI; otherwise its DOWNLOADED result goes to the updater.
            boolean fileMatch = broadcastFilename != null && broadcastFilename.equals(AudioCacheService.this.currentFilename);

            // DOWNLOADING sits outside the else-if chain below. Since the actions differ, at most
            // one branch runs per broadcast.
            if ("com.draterio.djgoyangmamamudaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadingUri = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FROM_URI");
                if (downloadingUri != null && downloadingUri.length() > 0 && (fileMatch || AudioCacheService.this.cacheMap.hasItem(downloadingUri))) {
                    String downloadingPath = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(downloadingUri, CacheItem.CacheStatus.DOWNLOADING);
                    // This also adds keys started by other callers; a duplicate from download() is
                    // harmless because the set ignores it.
                    AudioCacheService.this.addPendingDownload(downloadingUri);
                    AudioCacheService.this.broadcastDownloading(downloadingUri, downloadingPath);
                }
            }

            if ("com.draterio.djgoyangmamamudaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadedUri = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FROM_URI");
                // An empty URI returns before anything else, including the hand-off to the
                // updater.
                if (downloadedUri == null || downloadedUri.length() <= 0) {
                    return;
                }
                if (fileMatch || AudioCacheService.this.cacheMap.hasItem(downloadedUri)) {
                    String downloadedPath = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setDownloaded(downloadedUri, true);
                    AudioCacheService.this.cacheMap.setStatus(downloadedUri, CacheItem.CacheStatus.DOWNLOADED);

                    // A cancelled PendingIntent is ignored, so a failed autoplay never stops the
                    // bookkeeping below.
                    if (intent.getBooleanExtra("com.draterio.djgoyangmamamudaoffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.draterio.djgoyangmamamudaoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Read before the key is removed below. Checked afterwards, it would be false
                    // for every download not tagged with the current file, and the counter would
                    // never drop.
                    boolean wasPending = fileMatch || AudioCacheService.this.isPending(downloadedUri);
                    // Nulling the emptied set keeps null as the one "nothing pending" state.
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(downloadedUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(downloadedUri, downloadedPath);
                    // Example: two downloads make the count 2. The first DOWNLOADED leaves 1. The
                    // second reaches 0, which saves the map if changed and calls
                    // stopForeground(true), removing the notification.
                    if (wasPending) {
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                if (!fileMatch) {
                    // Downloads for another cache file are recorded by the updater service
                    String path = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.TO_PATH");
                    // The updater gets a copy of every extra in this broadcast, including any
                    // autoplay flag and intent, plus the cache filename, KEY and PATH. It is
                    // started as a foreground service. An empty filename, URI or path skips the
                    // hand-off.
                    if (broadcastFilename != null && !broadcastFilename.isEmpty() && downloadedUri != null && !downloadedUri.isEmpty() && path != null && !path.isEmpty()) {
                        Intent svcIntent = new Intent("com.draterio.djgoyangmamamudaoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            svcIntent.putExtras(intent.getExtras());
                        }
                        svcIntent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.AUDIO_CACHE_FILENAME", broadcastFilename);
                        svcIntent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.KEY", downloadedUri);
                        svcIntent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, svcIntent);
                    }
                }

            } else if ("com.draterio.djgoyangmamamudaoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String progressUri = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FROM_URI");
                // Progress only updates the notification; the map and the counters are untouched.
                if (progressUri != null && progressUri.length() > 0 && (fileMatch || AudioCacheService.this.cacheMap.hasItem(progressUri))) {
                    long progressBytes = intent.getLongExtra("com.draterio.djgoyangmamamudaoffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.draterio.djgoyangmamamudaoffline.extra.TOTAL_BYTES", 0);
                    String outputPath = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.TO_PATH");
                    // Only the last path segment is shown. "dir/song.mp3" gives "song.mp3". When
                    // there is no '/', a backslash is tried, so "dir\\song.mp3" gives "song.mp3".
                    // A path with neither separator is shown whole, and a null path shows an empty
                    // text.
                    String fileName = "";
                    if (outputPath != null) {
                        int slashIndex = outputPath.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = outputPath.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            fileName = outputPath.substring(slashIndex + 1);
                        } else {
                            fileName = outputPath;
                        }
                    }
                    // The shared builder is reused, so only the text and the determinate progress
                    // change. The byte counts are cast to int for setProgress.
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Same id as startForeground, so this replaces the foreground notification
                    // instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.draterio.djgoyangmamamudaoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledUri = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FROM_URI");
                if (cancelledUri != null && cancelledUri.length() > 0 && (fileMatch || AudioCacheService.this.cacheMap.hasItem(cancelledUri))) {
                    AudioCacheService.this.cacheMap.setStatus(cancelledUri, CacheItem.CacheStatus.CANCELLED);
                    // Cancel and error release the counter in the same way as DOWNLOADED. No
                    // DOWNLOADED event is sent, and a cancel re-broadcasts nothing of its own.
                    if (fileMatch || AudioCacheService.this.isPending(cancelledUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(cancelledUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

            } else if ("com.draterio.djgoyangmamamudaoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String errorUri = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FROM_URI");
                if (errorUri != null && errorUri.length() > 0 && (fileMatch || AudioCacheService.this.cacheMap.hasItem(errorUri))) {
                    AudioCacheService.this.cacheMap.setStatus(errorUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.ERROR_MESSAGE");
                    // A message from the downloader goes out in the FILE extra of an ERROR
                    // broadcast. Without one, broadcastError sends ERROR with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.draterio.djgoyangmamamudaoffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (fileMatch || AudioCacheService.this.isPending(errorUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(errorUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED hand-offs made for downloads tagged with another cache
     * file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.draterio.djgoyangmamamudaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String savedKey = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.KEY");
                if (savedKey != null && savedKey.length() > 0) {
                    String savedPath = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.PATH");
                    // The autoplay intent arrives here through the copied extras, so it is sent on
                    // this path as well.
                    if (intent.getBooleanExtra("com.draterio.djgoyangmamamudaoffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.draterio.djgoyangmamamudaoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // A key is still pending here only if the DOWNLOADED handler did not accept
                    // it, meaning the URI was neither tagged with the current file nor in the
                    // current map. Its slot is released here. Every other key just gets the
                    // DOWNLOADED event.
                    if (AudioCacheService.this.isPending(savedKey)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(savedKey);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(savedKey, savedPath);
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(savedKey, savedPath);
                    }
                }
            } else if ("com.draterio.djgoyangmamamudaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String cancelledKey = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.KEY");
                // Cancelled or failed updates release only pending keys and broadcast nothing.
                if (cancelledKey != null && cancelledKey.length() > 0 && AudioCacheService.this.isPending(cancelledKey)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(cancelledKey);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloadCount--;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveCacheIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.draterio.djgoyangmamamudaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String errorKey = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.KEY");
                if (errorKey != null && errorKey.length() > 0 && AudioCacheService.this.isPending(errorKey)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(errorKey);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloadCount--;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveCacheIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each call raises the count by one and posts the foreground notification again under the
     * shared id; the finish handlers undo the calls one at a time.
     */
    private void startForegroundNotification(Notification notification)
    {
        this.activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, since ConcurrentHashMap
     * rejects null values.
     */
    public static void registerCacheMap(String cacheFileName, AudioCacheMap cacheMap)
    {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(cacheFileName, cacheMap);
                } else {
                    cacheMaps.remove(cacheFileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String cacheFileName)
    {
        AudioCacheMap result = null;
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(cacheFileName);
        }
        return result;
    }

    /**
     * Writes "notfound_" plus the name as true into this service's private preferences, the same
     * key loadIfNotMissing reads. apply() writes in the background, and nothing in this class
     * clears the flag.
     */
    private static void markFileNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips null or empty names, a null map and a name already being saved. The map is registered
     * under the name before the saver starts, since only the name goes in the intent.
     * saveStartTime is recorded for the SAVED handler.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, cacheMap);
            intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME", filename);
            this.savingFilename = filename;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered for filename, a fresh map is registered and a load is requested;
     * when merge is true, the in-memory map is merged into the fresh one, which the loaded map
     * takes in when LOADED arrives. A registered map gets this service's listeners back before it
     * becomes current.
     */
    private void switchToFile(String filename, boolean merge)
    {
        AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
        if (loadedMap == null) {
            // The old map is kept so it can be merged into the fresh one.
            AudioCacheMap previousMap = this.cacheMap;
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            if (merge && previousMap != null) {
                this.cacheMap.merge(previousMap);
            }
            // The fresh map's delete listener comes through its constructor; its status listener
            // is attached here.
            this.cacheMap.statusListener = this.broadcastingListener;
            // Registering before loadCache means the name already has a map while its load runs.
            AudioCacheService.registerCacheMap(filename, this.cacheMap);
            loadCache(filename);
        } else {
            // A registry map may still carry another instance's listeners, or nulls left by
            // onDestroy, so both are replaced before it becomes current.
            loadedMap.deleteListener = deleteListener;
            loadedMap.statusListener = broadcastingListener;
            if (merge && this.cacheMap != null && loadedMap != this.cacheMap) {
                loadedMap.merge(this.cacheMap);
            }
            this.cacheMap = loadedMap;
        }
        // Set in both branches, only after the new map is in place.
        this.currentFilename = filename;
    }

    /**
     * Saves only when something changed since the last save, and only to currentFilename. With no
     * current file, startSaver does nothing.
     */
    private void saveCacheIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Always saves the current map under the given name, changed or not.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, this.cacheMap);
    }

    /**
     * Size argument passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Every AudioCache.* event carries CATEGORY_DEFAULT and is sent through the local broadcast
     * manager.
     */
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.draterio.djgoyangmamamudaoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() instead of starting a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.draterio.djgoyangmamamudaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FROM_URI", uri);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.draterio.djgoyangmamamudaoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FROM_URI", uri);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as the downloader-error path, which puts its message in FILE. Here FILE is
     * empty. broadcastErrorMessage adds ERROR_MESSAGE as well.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.draterio.djgoyangmamamudaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.draterio.djgoyangmamamudaoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.draterio.djgoyangmamamudaoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.draterio.djgoyangmamamudaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so a fresh service reports no unsaved changes until the first status
     * change, load or merge.
     */
    private boolean hasUnsavedChanges()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.draterio.djgoyangmamamudaoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FROM_URI", uri);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.draterio.djgoyangmamamudaoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FROM_URI", uri);
        intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate on API 26 and later.
     * setOnlyAlertOnce keeps the frequent progress rebuilds from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Creates the set on first use, matching the rule that no pending downloads is stored as null.
     */
    private void addPendingDownload(String uri)
    {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * Skips null or empty names and a repeat of the load in flight. A different name replaces
     * loadingFilename, so later non-merge results for the earlier name are ignored. The loader is
     * started with startService, not as a foreground service.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.pendingLoadFilename)) {
                this.pendingLoadFilename = "";
            }
        }
    }

    /**
     * These four setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    @Override
    public final void setItemProgress(String key, int downloadedBytes)
    {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, downloadedBytes);
        }
    }

    @Override
    public final void setItemProgressAndStatus(String key, int downloadedBytes, CacheItem.CacheStatus status)
    {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(key, downloadedBytes, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus status)
    {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemDownloaded(String key, boolean success)
    {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, success);
        }
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    @Override
    public final boolean downloadWithDefaults(String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when its file is already on disk, or when a
     * request was sent. Returns false when there is no map, the key is empty, or there is no
     * network.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A key in flight returns true without a second request, even when overwrite is set.
        if (isPending(key)) {
            return true;
        }
        if (this.cacheMap != null && key != null && key.length() > 0) {
            // A cached entry whose file has disappeared falls through and is downloaded again.
            if (!overwrite && this.cacheMap.isCached(key)) {
                String existingPath = this.cacheMap.getPath(key);
                if (new File(existingPath).exists()) {
                    this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, existingPath);
                    return true;
                }
            }
            // Without network nothing changes and false is returned.
            if (NetworkUtils.isAvailable()) {
                this.cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                // Creates the cache directory first so the downloader has somewhere to write.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The path is generated, stored in the map and then read back for the intent.
                String path = this.cacheMap.generatePath(key);
                this.cacheMap.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FROM_URI", key);
                intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.TO_PATH", this.cacheMap.getPath(key));
                intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.AUTOPLAY", autoplay);
                // The tag lets FileDownloaderReceiver match this download's broadcasts to the
                // current file.
                intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the on-disk check above is skipped.
                intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.draterio.djgoyangmamamudaoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Foreground starts before the downloader does. The content text is reset because
                // the shared builder still holds the last progress file name.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Added after the downloader is started; the DOWNLOADING broadcast adds it again
                // harmlessly.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String key)
    {
        // Only queued or downloading items get a cancel request. The pending set and the counter
        // are released later by the CANCELLED broadcast, not here.
        if (this.cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = this.cacheMap.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.draterio.djgoyangmamamudaoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FROM_URI", key);
                intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * For a cached key it returns true even when the path is empty and nothing is done.
     */
    @Override
    public final boolean deleteCacheFile(String key)
    {
        // Returns false with no map, an empty key, or a key that is not cached.
        if (this.cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        if (this.cacheMap.isCached(key)) {
            final String path = this.cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The delete runs in a background task. Its callback updates whichever map is
                    // current when it runs.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted)
                        {
                            if (deleted) {
                                AudioCacheService.this.cacheMap.setDownloaded(key, false);
                                AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(new String[]{ path });
                } else {
                    // A file already gone is reset in place with no DELETED broadcast.
                    this.cacheMap.setDownloaded(key, false);
                    this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String key)
    {
        // With no map these getters return fallbacks: CacheItem.empty() here, false or "" in the
        // others.
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key)
    {
        return this.cacheMap != null && this.cacheMap.hasItem(key);
    }

    @Override
    public final boolean isCachedOnDisk(String key)
    {
        return this.cacheMap != null && this.cacheMap.isCached(key);
    }

    @Override
    public final String getFilePath(String key)
    {
        return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
    }

    @Override
    public final String getCacheDirectory()
    {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    @Override
    public final String getCacheKey(String path)
    {
        return this.cacheMap != null ? this.cacheMap.getKey(path) : "";
    }

    @Override
    public final void loadIfNotMissing(String filename)
    {
        // Skips names flagged as not found and the current file. It does not set loadingFilename,
        // so results return through the MERGE_AND_DELETE branches without disturbing a normal
        // load.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME", filename);
                intent.putExtra("com.draterio.djgoyangmamamudaoffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final void setCurrentFile(String filename)
    {
        // Example: with no current file, setCurrentFile("a") merges entries gathered so far into
        // a's map. A later setCurrentFile("b") registers and saves a's map under "a", then
        // switches to b without merging. Empty names are ignored. With no map, as after onDestroy,
        // it switches without saving.
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                // Saved unconditionally, not only when changed, because this map stops being
                // current.
                AudioCacheService.registerCacheMap(this.currentFilename, this.cacheMap);
                saveCache(this.currentFilename);
            }
            switchToFile(filename, false);
        }
    }

    final boolean isPending(String key)
    {
        // Safe to call with a null key or before anything is pending.
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // LocalBinder hands this instance to in-process callers.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come first: every broadcast and receiver registration below uses it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkUtils gets the application context, which outlives this service.
        NetworkUtils.context = getApplicationContext();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and later. It has low importance, is hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing or EMPTY map so every later call has a real map to work on.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        // Attached here because the field initializer runs before broadcastingListener exists.
        this.cacheMap.statusListener = broadcastingListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draterio.djgoyangmamamudaoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.draterio.djgoyangmamamudaoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.draterio.djgoyangmamamudaoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.draterio.djgoyangmamamudaoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.draterio.djgoyangmamamudaoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draterio.djgoyangmamamudaoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.draterio.djgoyangmamamudaoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.draterio.djgoyangmamamudaoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Starts with no save in flight, so the first startSaver is not mistaken for a
                // duplicate.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draterio.djgoyangmamamudaoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.draterio.djgoyangmamamudaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.draterio.djgoyangmamamudaoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.draterio.djgoyangmamamudaoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Starts with no load in flight.
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.draterio.djgoyangmamamudaoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.draterio.djgoyangmamamudaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.draterio.djgoyangmamamudaoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The receivers are already gone, so the SAVED result of this save is not handled here.
        // savingFilename was cleared above, so this save is not skipped as a duplicate of one
        // still running.
        saveCacheIfChanged();
        if (this.cacheMap != null) {
            // The map may remain in the static registry after the service is gone; clearing its
            // listeners stops it calling into this instance.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        // With no map, every CacheService method returns its fallback or does nothing.
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * START_NOT_STICKY: the system does not restart the service after killing it. SAVE_CACHE
     * and LOAD_CACHE fall back to the current file when no filename is given. SET_ITEM and unknown
     * actions do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null action would throw here; START_NOT_STICKY means the system does not redeliver a
        // null intent after killing the service.
        String action = intent.getAction();
        if (action.equals("com.draterio.djgoyangmamamudaoffline.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.draterio.djgoyangmamamudaoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME");
            // Example: a SAVE_CACHE with no FILENAME while the current file is "a" saves to "a".
            // If there is no current file either, saveCache gets an empty name and startSaver does
            // nothing.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // Checked after the fallback, and against the service-wide timestamps whichever
            // filename was chosen.
            if (intent.getBooleanExtra("com.draterio.djgoyangmamamudaoffline.extra.ONLY_IF_CHANGED", false) && !hasUnsavedChanges()) {
                return START_NOT_STICKY;
            }
            saveCache(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.draterio.djgoyangmamamudaoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            loadCache(filename);
            return START_NOT_STICKY;
        } else {
            if (!action.equals("com.draterio.djgoyangmamamudaoffline.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.draterio.djgoyangmamamudaoffline.AudioCache.action.DOWNLOAD")) {
                    String downloadKey = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.draterio.djgoyangmamamudaoffline.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.draterio.djgoyangmamamudaoffline.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.draterio.djgoyangmamamudaoffline.extra.AUTOPLAY_INTENT");
                    // The boolean result is dropped; outcomes reach callers only through
                    // broadcasts.
                    download(downloadKey, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.draterio.djgoyangmamamudaoffline.AudioCache.action.DELETE")) {
                    String deleteKey = intent.getStringExtra("com.draterio.djgoyangmamamudaoffline.extra.FROM_URI");
                    // Deletion results likewise go out only as DELETED or ERROR broadcasts.
                    deleteCacheFile(deleteKey);
                }
            }
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Removing the app's task does nothing beyond the default; downloads in flight keep
        // running.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
}
