/*
 * Keeps per-track cache records in an access-ordered LinkedHashMap whose size cap evicts the least
 * recently used record and deletes its pinned file. Setters go through obtain, which creates a
 * record on first use. Getters return a blank CacheItem for unknown keys and add nothing. save
 * writes the records as a JSON array in recency order, and load replays them through obtain, so
 * the restored order matches the saved one. The public accessors that read or write records lock
 * the map, and mergeFrom also locks the other map.
 */
package com.mivavan.app478937;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URL, least recently used first. Past its
 * capacity the eldest entry is dropped and its offline copy deleted, which deleteListener hears of.
 * Worker services save and load maps, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told of each evicted record that was pinned with a non-empty path; deleted is the result of
     * File.delete on deletePath.
     */
    public interface EntryDeleteListener {
        void onEntryDeleted(String key, String deletePath, boolean deleted);
    }

    /** Stands for "no cache"; it is never given listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    EntryDeleteListener deleteListener;
    StatusListener statusListener;

    private final String directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EntryDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true flag selects access order, so every get and put moves the entry to the tail and
        // the head is the record least recently read or written.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion. With capacity 0, as in EMPTY, obtain's fresh record
                // is dropped at once, and since it is not yet pinned no file is touched, so EMPTY
                // never keeps anything.
                if (size() <= capacity) return false;
                CacheItem item = eldest.getValue();
                // A record that is unpinned or has an empty path is dropped without touching the
                // disk; the entry is removed either way.
                if (item.pinned && item.path.length() > 0) {
                    boolean deleted = new File(item.path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onEntryDeleted(eldest.getKey(), item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Callers hold the lock. The get counts as an access, so touching an existing record also
     * makes it the most recent.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gets a fresh blank record that is not stored, so writes to it are lost; a
     * known key becomes the most recent.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized CacheItem.CacheItemState getItemState(String key) {
        return getItem(key).state;
    }

    /**
     * Creates the record if needed; the status listener hears only real changes, so setting the
     * same state twice notifies once.
     */
    public synchronized void setItemState(String key, CacheItem.CacheItemState state) {
        CacheItem item = obtain(key);
        if (item.state == state) return;
        item.state = state;
        if (statusListener != null) {
            statusListener.onItemStatusChanged(key, state);
        }
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        obtain(key).pinned = flag;
    }

    public synchronized void setItemIndex(String key, int index) {
        obtain(key).index = index;
    }

    public synchronized void setItemIndexState(String key, int index, CacheItem.CacheItemState state) {
        setItemIndex(key, index);
        setItemState(key, state);
    }

    public synchronized void setItemPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getItemFileName(String key) {
        return new File(getItemPath(key)).getName();
    }

    public synchronized boolean hasFile(String key) {
        return getItem(key).pinned;
    }

    public String getDirectory() {
        return directory;
    }

    /** A file in the cache directory named after the URL, kept apart from same-named tracks by the URL's hash. */
    public String createItemPath(String url) {
        // A URL whose hashCode is -1 gets the prefix ffffffff, since toHexString prints negative
        // values in two's complement.
        return new File(directory, Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null)).getPath();
    }

    /** Takes over the other map's items; they win over this map's items under the same key. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // putAll stores the other map's CacheItem objects themselves, so both maps share them
        // afterwards; each put can evict this map's eldest record and delete its pinned file.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized void save(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            // The key is written from the item's fileName, which obtain sets to the map key, so
            // load restores the same keys.
            array.put(new JSONObject().put("key", item.fileName).put("path", item.path).put("pinned", item.pinned)
                    .put("state", item.state.name()).put("index", item.index));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static AudioCacheMap load(File file, int capacity) throws IOException, JSONException {
        // The whole file is read into one buffer sized by its length.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
        // The map gets no delete listener, so if the file holds more records than capacity, the
        // earliest are evicted and their pinned files deleted without notice.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = map.obtain(o.getString("key"));
            item.path = o.getString("path");
            item.pinned = o.getBoolean("pinned");
            // A state name not in CacheItemState throws IllegalArgumentException rather than
            // JSONException.
            item.state = CacheItem.CacheItemState.valueOf(o.getString("state"));
            item.index = o.getInt("index");
        }
        return map;
    }
}
