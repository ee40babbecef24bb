/*
 * Declares the operations clients use on the offline-copy cache. Items are looked up, and their
 * state, flag and index are updated, by a string key. Downloads are started or cancelled by uri,
 * items are deleted by file name, and the cache directory can be read.
 */
package com.mivavan.app478937;

/** The offline-copy cache as its clients use it; AudioCacheService holds the active map. */
public interface AudioCacheInterface {
    boolean containsItem(String key);

    CacheItem getItem(String key);

    void setItemState(String key, CacheItem.CacheItemState state);

    void setItemFlag(String key, boolean flag);

    String getItemFileName(String key);

    String getItemPath(String key);

    boolean hasItemFile(String key);

    void setItemIndex(String key, int index);

    void setItemIndexState(String key, int index, CacheItem.CacheItemState state);

    boolean downloadItem(String uri);

    void cancelDownload(String uri);

    boolean deleteItem(String fileName);

    String getCacheDirectory();
}
