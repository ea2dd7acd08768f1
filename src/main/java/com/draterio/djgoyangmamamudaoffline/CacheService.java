/*
 * Interface only: it states the calls a client can make by key and by path, while the behaviour
 * lives in the implementing service.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache; AudioCacheService implements it and hands
 * itself out through LocalBinder.
 */
public interface CacheService
{
    interface CacheStatusListener
    {
        /**
         * AudioCacheMap.changed calls this after each setter, with the key and the item's status
         * read back after the change.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    /**
     * Takes the autoplay choice and a PendingIntent along with the request; the meaning of the
     * boolean result is left to the implementation.
     */
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadWithDefaults(String key);

    void cancelDownload(String key);

    boolean deleteCacheFile(String key);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCachedOnDisk(String key);

    String getFilePath(String key);

    String getCacheDirectory();

    String getCacheKey(String path);

    void setItemProgress(String key, int downloadedBytes);

    void setItemProgressAndStatus(String key, int downloadedBytes, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemDownloaded(String key, boolean success);

    void setCurrentFile(String filename);

    void loadIfNotMissing(String filename);
}
