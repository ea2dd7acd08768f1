/*
 * Keeps cache state for tracks as a bounded map, oldest first. Every setter goes through item,
 * which creates a missing entry with put; put evicts the oldest entries past the size and deletes
 * their files on a background task that reports to deleteListener, and the setter then calls
 * changed to notify statusListener. Access to the inner map is synchronized on this object, and
 * copyItems hands out snapshots so merge and write can iterate without holding the lock.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached tracks by key (their URI), oldest first. Past its size the oldest item is dropped
 * and its file deleted. Written and read as a JSON array of items.
 */
public class AudioCacheMap
{
    public interface CacheDeleteListener
    {
        void onDeleteResult(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheDeleteListener deleteListener;
    public CacheService.CacheStatusListener statusListener;
    /**
     * Most items kept; a put that takes the count past it evicts from the oldest end.
     */
    private final int size;
    // Insertion order, so the first entry is the oldest item
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, CacheDeleteListener deleteListener)
    {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the other map's items; where both hold a key, the other map's item wins.
     */
    public final void merge(AudioCacheMap other)
    {
        // Iterates a snapshot of the other map. The same CacheItem objects are put here, not
        // copies, so later changes show in both maps; a key already present keeps its old place in
        // the order.
        for (Map.Entry<String, CacheItem> entry : other.copyItems()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public final synchronized boolean hasItem(String key)
    {
        return this.items.containsKey(key);
    }

    public final synchronized CacheItem getItem(String key)
    {
        CacheItem item = this.items.get(key);
        // A missing key yields a new detached item (READY, no path, not downloaded); changing it
        // changes nothing in this map.
        return item != null ? item : CacheItem.empty();
    }

    public final CacheItem.CacheStatus getStatus(String key)
    {
        return getItem(key).status;
    }

    public final void setStatus(String key, CacheItem.CacheStatus status)
    {
        // item creates a missing entry, so setting any field of an unknown key adds it as the
        // newest item, which can evict the oldest.
        item(key).status = status;
        changed(key);
    }

    public final void setProgress(String key, int progress)
    {
        item(key).progress = progress;
        changed(key);
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status)
    {
        CacheItem item = item(key);
        item.progress = progress;
        item.status = status;
        changed(key);
    }

    public final void setDownloaded(String key, boolean downloaded)
    {
        item(key).downloaded = downloaded;
        changed(key);
    }

    public final boolean isCached(String key)
    {
        return getItem(key).downloaded;
    }

    public final String getPath(String key)
    {
        return getItem(key).path;
    }

    public final void setPath(String key, String path)
    {
        item(key).path = path;
        changed(key);
    }

    /**
     * The same key always gives the same file name, keeping the URI's extension.
     */
    public final String generatePath(String key)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // Example: a key ending in a.mp3 gives the name-based UUID of the key's bytes plus .mp3,
        // inside getDirectory; a key with no extension gives the UUID alone.
        String name = UUID.nameUUIDFromBytes(key.getBytes()) + (extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The app's own music directory on external storage, which needs no permission from API 19.
     */
    public final String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.draterio.djgoyangmamamudaoffline/files/" + Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public final synchronized String getKey(String path)
    {
        // Linear scan, oldest first; the first item whose path equals the argument wins, and no
        // match gives an empty string.
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    final void write(OutputStream out) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : copyItems()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).put("status", item.status.name())
                    .put("progress", item.progress).put("downloaded", item.downloaded));
        }
        out.write(array.toString().getBytes("UTF-8"));
    }

    /**
     * Adds the items written by write, without telling the listeners.
     */
    final synchronized void read(InputStream in) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        // The whole stream is buffered before parsing; a missing field makes the getters throw
        // JSONException, and an unknown status name makes valueOf throw IllegalArgumentException.
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = object.getString("path");
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.progress = object.getInt("progress");
            item.downloaded = object.getBoolean("downloaded");
            // Goes straight into the inner map, past put, so nothing is evicted and no file
            // deleted; a repeated key takes the later object but keeps its first place.
            this.items.put(object.getString("key"), item);
        }
    }

    private synchronized ArrayList<Map.Entry<String, CacheItem>> copyItems()
    {
        return new ArrayList<>(this.items.entrySet());
    }

    private synchronized CacheItem item(String key)
    {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Past the size the oldest items are dropped, and the files of those on disk deleted.
     */
    private synchronized void put(String key, CacheItem item)
    {
        this.items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = this.items.entrySet().iterator();
        // Example: size 3 holding a, b, c; putting d gives four entries, so a is removed and its
        // file, if any, deleted, leaving b, c, d. Replacing an existing key leaves the count
        // unchanged, so nothing is evicted.
        while (this.items.size() > this.size) {
            final String oldestKey = oldest.next().getKey();
            final String path = this.items.get(oldestKey).path;
            // Removal must go through the iterator; removing through the map would make the next
            // call to next throw ConcurrentModificationException.
            oldest.remove();
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onResult(boolean deleted)
                    {
                        // Runs after the deletion, on the main thread; the listener is read only
                        // then.
                        if (AudioCacheMap.this.deleteListener != null) {
                            AudioCacheMap.this.deleteListener.onDeleteResult(oldestKey, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private void changed(String key)
    {
        if (this.statusListener != null) {
            // getStatus reads the item again after the change, so the listener gets its current
            // status; this runs outside the lock, on the caller's thread.
            this.statusListener.onStatusChanged(key, getStatus(key));
        }
    }
}
