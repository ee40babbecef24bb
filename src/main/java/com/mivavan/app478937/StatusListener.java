package com.mivavan.app478937;

/** Told of every state change of an item in an AudioCacheMap. */
public interface StatusListener {
    /**
     * The key is the item's key in the map; the state is the one it just entered.
     */
    void onItemStatusChanged(String key, CacheItem.CacheItemState state);
}
