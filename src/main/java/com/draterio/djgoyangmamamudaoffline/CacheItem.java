/*
 * Mutable holder with public fields; defaults are no path, READY, progress 0 and not downloaded,
 * and AudioCacheMap writes and reads these four fields.
 */
package com.draterio.djgoyangmamamudaoffline;

/**
 * One cached track: where its file is, how far its download got and whether it is on disk.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean downloaded;

    /**
     * A fresh item, returned for keys the cache does not hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
