package com.mivavan.app478937;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.getCache) to that file in
 * the app's files directory, and reports SAVED or ERROR with FILENAME by local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started in the foreground has to call startForeground soon after it is
        // created, or the system stops it.
        showForeground(this);
    }

    /** AudioCacheService starts the saver and the updater as foreground services, on its notification channel. */
    static void showForeground(Service service) {
        // The saver and the updater share one notification id, so together they show a single
        // notification.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivavan.app478937.extra.FILENAME");
        // One broadcast always goes out: SAVED unless saving throws.
        Intent result = new Intent("com.mivavan.app478937.AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivavan.app478937.extra.FILENAME", file);
        try {
            // When no map is registered under file, getCache's null makes this throw, and the
            // request is reported as ERROR.
            AudioCacheService.getCache(file).save(getFileStreamPath(file));
        } catch (Exception e) {
            e.printStackTrace();
            result.setAction("com.mivavan.app478937.AudioCacheSaver.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
