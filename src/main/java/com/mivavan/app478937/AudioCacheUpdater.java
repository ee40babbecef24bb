package com.mivavan.app478937;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under it, else the file itself) and saves that file. Reports SAVED or ERROR with all
 * the request's extras echoed back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivavan.app478937.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivavan.app478937.extra.KEY");
        Intent result = new Intent("com.mivavan.app478937.AudioCacheUpdater.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is echoed back, so receivers can match a reply to its KEY and PATH.
        result.putExtras(intent.getExtras());
        try {
            File f = getFileStreamPath(file);
            AudioCacheMap map = AudioCacheService.getCache(file);
            // With no registered map the file is loaded, or a new map is started if there is no
            // file, and only the file changes. A registered map is also changed in memory.
            if (map == null) {
                map = (f.exists() ? AudioCacheMap.load(f, AudioCacheService.defaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null));
            }
            map.setItemPath(key, intent.getStringExtra("com.mivavan.app478937.extra.PATH"));
            // Path and flag are set before the state, so statusListener, told last, sees a
            // complete downloaded item.
            map.setItemFlag(key, true);
            map.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
            // Saved to the file even when the map is the registered one.
            map.save(f);
        } catch (Exception e) {
            e.printStackTrace();
            result.setAction("com.mivavan.app478937.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
