package com.mivavan.app478937;

/**
 * One entry of an AudioCacheMap: the offline copy of a track. The map keys it by the track's URL,
 * which the item keeps as its fileName, as the cache service's callers name it.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * The track's URL, this item's key in its AudioCacheMap.
     */
    public String fileName;
    /** Where the offline copy is stored. */
    public String path = "";
    /** Set while the offline copy is on disk. */
    public boolean pinned;
    public CacheItemState state = CacheItemState.NONE;
    public int index = -1;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * A placeholder with an empty file name, in state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
