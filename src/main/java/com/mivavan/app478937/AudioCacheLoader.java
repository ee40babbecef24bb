/*
 * IntentService that handles each intent on a worker thread, one at a time, so loading a cache
 * file stays off the main thread. The caller learns the outcome only through a local broadcast,
 * whose action is settled after the load attempt.
 */
package com.mivavan.app478937;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's files directory into a new AudioCacheMap, registers
 * it with AudioCacheService.registerCache, and reports LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE echoed back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivavan.app478937.extra.FILENAME");
        // The result starts with the LOADED action and is overwritten only on failure, so a
        // successful load needs no further step.
        Intent result = new Intent("com.mivavan.app478937.AudioCacheLoader.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivavan.app478937.extra.FILENAME", file);
        // A request without MERGE_AND_DELETE is echoed back with that extra set to false.
        result.putExtra("com.mivavan.app478937.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivavan.app478937.extra.MERGE_AND_DELETE", false));
        File f = getFileStreamPath(file);
        // A missing file skips loading and registration entirely and reports FILE_NOT_FOUND.
        if (!f.exists()) {
            result.setAction("com.mivavan.app478937.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                AudioCacheService.registerCache(file, AudioCacheMap.load(f, AudioCacheService.defaultCacheSize()));
            } catch (Exception e) {
                e.printStackTrace();
                result.setAction("com.mivavan.app478937.AudioCacheLoader.broadcast.ERROR");
            }
        }
        // Reached on every path, so each request gets exactly one broadcast, which receivers can
        // match by the FILENAME extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
