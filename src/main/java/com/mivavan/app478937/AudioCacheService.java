/*
 * Holds one in-memory audio cache map keyed by URL, lets callers switch between named cache files,
 * and drives helper services (AudioCacheSaver, AudioCacheLoader, FileDownloader,
 * AudioCacheUpdater) through intents whose replies come back as local broadcasts. Four inner
 * receivers turn those replies into item state changes and relayed AudioCache broadcasts.
 * savingFile and loadingFile hold the file with a save or load in flight so repeated requests for
 * it are dropped. pendingDownloads and activeDownloads track the downloads that keep the service
 * in the foreground. lastChangeTime and lastSaveTime decide whether a save is started when the
 * last download ends or the service is destroyed. A static name-to-map registry is filled before a
 * save starts, because the saver intent carries only the file name.
 */
package com.mivavan.app478937;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheInterface method below delegates to the current map and returns false, an empty
 * string or CacheItem.empty() when the map is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Receivers for the helper services' replies; each is created and registered in onCreate and
     * unregistered and set to null in onDestroy, so null means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate before any receiver is registered or any broadcast is sent; each outgoing
     * broadcast of this class uses it.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Extra listener that statusListener forwards item changes to when it is non-null.
     */
    private StatusListener listener;

    /**
     * Name of the cache file whose save is in flight, "" when idle; saveCache drops a request for
     * the same name, and the saver receiver ignores replies for other names.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is in flight, "" when idle; loadCache drops a second
     * request for the same name.
     */
    private String loadingFile;
    /**
     * Name the current map belongs to; stays "" until the first switchToCache, and is the fallback
     * when SAVE_CACHE or LOAD_CACHE carry no file name.
     */
    private String currentFile = "";
    /**
     * File to load once the running save finishes; each saver outcome loads it and resets it to
     * "", and loadCache clears it when it starts that same file.
     */
    private String pendingLoadFile = "";

    /**
     * Both are System.currentTimeMillis() values; hasChanges compares them, so a change made after
     * the last confirmed save makes the next saveIfChanged write.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Count of downloads holding the foreground notification; showForeground adds one and each
     * finished, cancelled or failed download removes one, clamped at zero.
     */
    private int activeDownloads;

    /**
     * Static, so it outlives any one service instance; created on the first registerCache and maps
     * a cache file name to its map.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * URLs handed to FileDownloader whose result has not yet arrived; created on first use and set
     * back to null when it empties, so null also means none pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Relays the map's own deletion results: success becomes a DELETED broadcast, failure an ERROR
     * broadcast that carries the formatted message and the key.
     */
    private AudioCacheMap.EntryDeleteListener deleteListener = new AudioCacheMap.EntryDeleteListener() {

        @Override
        public void onEntryDeleted(String key, String deletePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, deletePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, deletePath));
            }
        }
    };

    /**
     * Starting map, used until switchToCache replaces it with a registered or freshly loaded one.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Attached to whichever map is current; each item state change both marks the cache as changed
     * and notifies local listeners.
     */
    private StatusListener statusListener = new StatusListener() {

        @Override
        public void onItemStatusChanged(String key, CacheItem.CacheItemState state) {
            // Example: a save confirmed at 4000 and a change here at 5000 give hasChanges() true
            // until the next SAVED reply for this file.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivavan.app478937.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so receivers must parse it with
            // CacheItemState.valueOf.
            intent.putExtra("com.mivavan.app478937.extra.STATUS", state.name());
            intent.putExtra("com.mivavan.app478937.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);
            if (listener != null) {
                listener.onItemStatusChanged(key, state);
            }
        }
    };

    /**
     * A null or empty name is ignored, and a null map removes the entry instead of storing it,
     * because ConcurrentHashMap accepts neither null keys nor null values.
     */
    public static void registerCache(String file, AudioCacheMap map) {
        if (file == null || file.length() <= 0) return;
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) return;
        if (map == null) {
            caches.remove(file);
        } else {
            caches.put(file, map);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has ever been registered, or when
     * nothing is stored under the name.
     */
    public static AudioCacheMap getCache(String file) {
        if (file == null || file.length() <= 0 || caches == null) return null;
        return caches.get(file);
    }

    /**
     * localBroadcast must be set first, since the receivers below register through it and
     * statusListener sends through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the "audio_cache" ID created here is
        // the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // A quiet, low-importance channel: hidden on the lock screen, no badge, no lights, no
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the AudioCacheMap.EMPTY placeholder with a fresh one before
        // the status listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Without this listener, item state changes would neither update lastChangeTime nor be
        // broadcast.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Listens for every outcome FileDownloader reports: started, progress, done, cancelled
            // and failed.
            IntentFilter filter = new IntentFilter("com.mivavan.app478937.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivavan.app478937.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivavan.app478937.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivavan.app478937.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivavan.app478937.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivavan.app478937.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivavan.app478937.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivavan.app478937.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Marks no save as in flight, so the first saveCache call is not dropped by the
                // duplicate check.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivavan.app478937.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivavan.app478937.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivavan.app478937.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivavan.app478937.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Marks no load as in flight, for the same reason as savingFile above.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivavan.app478937.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivavan.app478937.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivavan.app478937.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Receivers go first so no late reply touches the map while it is being detached.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here keeps the final saveIfChanged from being dropped as a
            // duplicate of a save still in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache and currentFile are still set, since saveCache needs both the map
        // and its name.
        saveIfChanged();
        if (cache != null) {
            // The map can stay reachable through the static registry, so its listeners are cleared
            // to stop it calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    /**
     * Dispatches on the intent action; START_NOT_STICKY means the system does not recreate the
     * service after killing it just to redeliver nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivavan.app478937.AudioCache.action.START")) {
            // Nothing to do on start
        } else if (action.equals("com.mivavan.app478937.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivavan.app478937.extra.FILENAME");
            // Example: SAVE_CACHE without a FILENAME while currentFile is "a.cache" saves
            // "a.cache"; if both are empty, saveCache drops the request.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivavan.app478937.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when no item state has changed since
            // the last confirmed save.
            if (!onlyIfChanged || hasChanges()) {
                startSave(file);
            }
        } else if (action.equals("com.mivavan.app478937.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivavan.app478937.extra.FILENAME");
            // LOAD_CACHE uses the same fallback to currentFile as SAVE_CACHE.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            loadCache(file);
        } else if (action.equals("com.mivavan.app478937.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivavan.app478937.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivavan.app478937.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivavan.app478937.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivavan.app478937.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivavan.app478937.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivavan.app478937.extra.FROM_URI");
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more download; the notification ID is fixed, so repeated calls replace
     * one notification instead of adding more.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Leaves the foreground only when the count reaches zero; clamping keeps an extra release from
     * pushing the count below zero.
     */
    private void releaseForeground() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Registers the map under the file name before starting the saver, because the intent carries
     * only the name. A request for the name already being saved is dropped; a different name
     * replaces savingFile, so replies for the earlier name are then ignored.
     */
    private void saveCache(String file, AudioCacheMap map) {
        if (file == null || file.length() <= 0 || map == null || file.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(file, map);
        intent.putExtra("com.mivavan.app478937.extra.FILENAME", file);
        savingFile = file;
        // On Android O and later a service started this way has to call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Does not change the current map; the LOADED reply for currentFile is what switches to the
     * loaded data.
     */
    void loadCache(String file) {
        if (file == null || file.length() <= 0 || file.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivavan.app478937.extra.FILENAME", file);
        loadingFile = file;
        startService(intent);
        // A load started directly for the file also queued behind a save clears that queue entry,
        // so it is not started twice.
        if (file.equals(pendingLoadFile)) {
            pendingLoadFile = "";
        }
    }
    /**
     * Asks the loader to load the file with MERGE_AND_DELETE set; the loader receiver then folds
     * it into the current cache and deletes it. Files flagged not found earlier and the current
     * file are skipped.
     */
    public void mergeAndDelete(String file) {
        if (file.length() <= 0 || isNotFound(this, file) || file.equals(currentFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivavan.app478937.extra.FILENAME", file);
        intent.putExtra("com.mivavan.app478937.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
    /**
     * Cases: same file does nothing. No current file yet: the items gathered so far are merged
     * into the target. Otherwise the current cache is saved first, unless its own load is still in
     * flight, and then the switch happens without merging.
     */
    public void switchToCache(String file) {
        if (file.length() <= 0) return;
        if (cache != null) {
            if (file.equals(currentFile)) return;
            if (currentFile == null || currentFile.length() <= 0) {
                switchCache(file, true);
                return;
            }
            if (!currentFile.equals(loadingFile)) {
                saveCurrentCache();
            }
        }
        switchCache(file, false);
    }
    /**
     * With no registered map, a new empty map is registered and its file load started; when LOADED
     * arrives for this file, the loader receiver calls this again with merge true and picks up
     * whatever map is then registered under the name.
     */
    private void switchCache(String file, boolean merge) {
        AudioCacheMap map = getCache(file);
        if (map == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(file, cache);
            loadCache(file);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Merging only when asked and when the maps differ keeps a map from merging into
            // itself when the loaded map is the one already current.
            if (merge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // Set last, after loadCache has recorded the file in loadingFile, so the LOADED reply
        // matches currentFile.
        currentFile = file;
    }
    /**
     * Registers under the current name first so the saver, which gets only the name, reaches the
     * current map.
     */
    private void saveCurrentCache() {
        registerCache(currentFile, cache);
        startSave(currentFile);
    }
    private void startSave(String file) {
        saveCache(file, cache);
    }

    /**
     * Reads the flag from the private "AudioCacheService" preferences under "notfound_" plus the
     * name, e.g. "notfound_old.cache"; a null or empty name counts as not flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                return pref.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }
    /**
     * Only ever writes true, so a flagged name stays skipped by mergeAndDelete.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (pref == null) return;
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so isNotFound sees the flag immediately.
        editor.apply();
    }
    boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }
    /**
     * ArraySet keeps one entry per URL, so adding a URL that is already pending changes nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    /**
     * Each broadcast helper below sends a local AudioCache.broadcast intent with CATEGORY_DEFAULT;
     * this one reports that a cache file has been loaded or merged.
     */
    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivavan.app478937.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivavan.app478937.extra.FILENAME", file);
        localBroadcast.sendBroadcast(intent);
    }
    /**
     * Generic error with an empty FILE extra, used when no key or message is at hand.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivavan.app478937.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivavan.app478937.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }
    /**
     * Carries the text in ERROR_MESSAGE and the item key in FILE, so listeners can tell which item
     * failed.
     */
    void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivavan.app478937.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivavan.app478937.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivavan.app478937.extra.FILE", url);
        localBroadcast.sendBroadcast(intent);
    }
    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivavan.app478937.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivavan.app478937.extra.FILENAME", file);
        localBroadcast.sendBroadcast(intent);
    }
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivavan.app478937.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivavan.app478937.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivavan.app478937.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }
    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivavan.app478937.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivavan.app478937.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivavan.app478937.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }
    /**
     * Sent when a download request finds the file already on disk; FROM_URI and TO_PATH match
     * those of a DOWNLOADED broadcast.
     */
    void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivavan.app478937.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivavan.app478937.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivavan.app478937.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }
    /**
     * Called when the last active download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            saveCache(currentFile, cache);
        }
    }
    /**
     * lastSaveTime is set only by a SAVED reply for the file in savingFile, so cancelled or failed
     * saves leave the cache counted as changed. Example: change at 1200, save at 1000 gives true;
     * a SAVED at 1300 gives false.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused; later setContentText and setProgress calls change this shared
     * builder, and their values carry into later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The value passed as the first constructor argument of each new AudioCacheMap created here.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public boolean containsItem(String key) {
        return (cache != null ? cache.containsItem(key) : false);
    }

    @Override
    public CacheItem getItem(String key) {
        return (cache != null ? cache.getItem(key) : CacheItem.empty());
    }

    @Override
    public void setItemState(String key, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setItemState(key, state);
        }
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(key, flag);
        }
    }

    @Override
    public String getItemFileName(String key) {
        return (cache != null ? cache.getItemFileName(key) : "");
    }

    @Override
    public String getItemPath(String key) {
        return (cache != null ? cache.getItemPath(key) : "");
    }

    @Override
    public boolean hasItemFile(String key) {
        return (cache != null ? cache.hasFile(key) : false);
    }

    @Override
    public void setItemIndex(String key, int index) {
        if (cache != null) {
            cache.setItemIndex(key, index);
        }
    }

    @Override
    public void setItemIndexState(String key, int index, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setItemIndexState(key, index, state);
        }
    }

    @Override
    public boolean downloadItem(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already on disk, or handed to FileDownloader;
     * false when there is no cache, no URL or no network. An already pending URL returns before
     * the foreground count is raised.
     */
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) return true;
        // The service enters the foreground before the checks below. Each early return leaves the
        // foreground again, since no completion event follows it.
        showForeground(getNotificationBuilder().setContentText("").build());
        if (cache == null || url == null || url.length() <= 0) {
            releaseForeground();
            return false;
        }
        // An item recorded as downloaded whose file is gone from disk falls through and is
        // downloaded again.
        if (!overwrite && cache.hasFile(url)) {
            String path = cache.getItemPath(url);
            File f = new File(path);
            if (f.exists()) {
                cache.setItemState(url, CacheItem.CacheItemState.READY);
                broadcastAlreadyInCache(url, path);
                releaseForeground();
                return true;
            }
        }
        // Only the network check decides between starting the download and giving up; the item is
        // QUEUED before the downloader is started.
        if (NetworkState.isAvailable()) {
            cache.setItemState(url, CacheItem.CacheItemState.QUEUED);
            // mkdirs returns false when the directory already exists, so its result is not
            // checked.
            new File(cache.getDirectory()).mkdirs();
            String target = cache.createItemPath(url);
            // The path is stored in the map before the intent is built, and the intent reads it
            // back from the map.
            cache.setItemPath(url, target);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivavan.app478937.extra.FROM_URI", url);
            intent.putExtra("com.mivavan.app478937.extra.TO_PATH", cache.getItemPath(url));
            intent.putExtra("com.mivavan.app478937.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", autoplay);
            // Tags the reply with the cache file active now, so the receiver can tell a reply for
            // this cache from one for a file switched away from.
            intent.putExtra("com.mivavan.app478937.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.mivavan.app478937.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always gets OVERWRITE false; the caller's overwrite only controls the
            // already-in-cache check above.
            intent.putExtra("com.mivavan.app478937.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            // Rejects HTML responses as audio.
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.mivavan.app478937.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            // The foreground count raised above stays held until a DOWNLOADED, CANCELLED or ERROR
            // reply releases it.
            addPending(url);
            return true;
        }
        releaseForeground();
        return false;
    }

    /**
     * Only items QUEUED or DOWNLOADING are cancelled; the outcome arrives later as the
     * downloader's CANCELLED broadcast.
     */
    @Override
    public void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) return;
        CacheItem.CacheItemState state = cache.getItemState(uri);
        if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
            Intent intent = new Intent("com.mivavan.app478937.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivavan.app478937.extra.FROM_URI", uri);
            intent.putExtra("com.mivavan.app478937.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivavan.app478937.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Returns false for no cache, an empty name, no network or an item without a file; otherwise
     * true, even if deletion runs later and fails.
     */
    @Override
    public boolean deleteItem(String fileName) {
        if (cache == null) return false;
        if (fileName == null || fileName.length() <= 0 || !NetworkState.isAvailable()) return false;
        if (!cache.hasFile(fileName)) return false;
        String path = cache.getItemPath(fileName);
        // An item without a path is reported as deleted without changing its flag or state.
        if (path == null || path.length() <= 0) return true;
        File f = new File(path);
        // A file already gone from disk only needs its flag cleared and the item reset to READY.
        if (!f.exists()) {
            cache.setItemFlag(fileName, false);
            cache.setItemState(fileName, CacheItem.CacheItemState.READY);
            return true;
        }
        // Captures the map current now, so the callback updates the map the item belongs to even
        // if the cache is switched before deletion finishes.
        final AudioCacheMap map = cache;
        AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public void onStatusChanged(boolean success) {
                if (success) {
                    map.setItemFlag(fileName, false);
                    map.setItemState(fileName, CacheItem.CacheItemState.READY);
                    broadcastDeleted(fileName, path);
                } else {
                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        deleter.execute(path);
        return true;
    }

    @Override
    public String getCacheDirectory() {
        return (cache != null ? cache.getDirectory() : "");
    }

    /**
     * Handles replies only for the file in savingFile; each outcome clears savingFile and then
     * starts the load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivavan.app478937.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivavan.app478937.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save advances lastSaveTime, which is what makes hasChanges
                    // false again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.mivavan.app478937.AudioCache.broadcast.SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.mivavan.app478937.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(sendIntent);
                    savingFile = "";
                    // The load waits for the save so the file is not read while it is still being
                    // written.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivavan.app478937.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivavan.app478937.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivavan.app478937.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivavan.app478937.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes: a merge-and-delete request folds the loaded file into the current
     * cache, and a plain load switches to it only if it is still the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivavan.app478937.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivavan.app478937.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivavan.app478937.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) return;
                        // The loaded map is looked up in the registry under the merged file's
                        // name; if nothing is registered there, nothing happens.
                        AudioCacheMap map = getCache(filename);
                        if (map != null) {
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // The current items are merged into the loaded map, which then
                                // becomes current and is registered under the current name, so the
                                // merged data is saved under currentFile.
                                if (map != cache && cache != null) {
                                    map.mergeFrom(cache);
                                }
                                cache = map;
                                registerCache(currentFile, cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where openFileOutput writes.
                            File f = getFileStreamPath(filename);
                            String path = f.getAbsolutePath();
                            if (f.exists()) {
                                // The result of deleting the merged file is not used
                                AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public void onStatusChanged(boolean success) {
                                    }
                                });
                                deleter.execute(path);
                            }
                            // Flagging the name makes mergeAndDelete skip it from now on, even
                            // when the delete above fails.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && caches != null) {
                                // Drops the registry entry so the merged file's map is not reused
                                // under its old name.
                                caches.remove(filename);
                            }
                            // Marks the cache as changed so the next save writes the merged result
                            // under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Merge true folds items gathered during the load into the loaded map.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivavan.app478937.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivavan.app478937.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivavan.app478937.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivavan.app478937.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivavan.app478937.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivavan.app478937.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivavan.app478937.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivavan.app478937.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are dropped without a broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Each branch acts when the reply belongs to the current cache file or the URL is present in
     * the current map; replies failing both checks are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.mivavan.app478937.extra.AUDIO_CACHE_FILENAME");
            boolean currentFileEquals = false;
            if (cacheFile != null) {
                currentFileEquals = cacheFile.equals(currentFile);
            }
            if ("com.mivavan.app478937.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivavan.app478937.extra.FROM_URI");
                // addPending here also covers downloads started elsewhere for the current cache,
                // so their end releases the foreground count.
                if (url != null && url.length() > 0 && (currentFileEquals || cache.containsItem(url))) {
                    String target = intent.getStringExtra("com.mivavan.app478937.extra.TO_PATH");
                    cache.setItemState(url, CacheItem.CacheItemState.DOWNLOADING);
                    addPending(url);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.mivavan.app478937.AudioCache.broadcast.DOWNLOADING");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", url);
                    sendIntent.putExtra("com.mivavan.app478937.extra.TO_PATH", target);
                    localBroadcast.sendBroadcast(sendIntent);
                }
            }
            if ("com.mivavan.app478937.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivavan.app478937.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentFileEquals || cache.containsItem(url)) {
                        String target = intent.getStringExtra("com.mivavan.app478937.extra.TO_PATH");
                        // The flag is set before the state change, so listeners told DOWNLOADED
                        // see the file recorded.
                        cache.setItemFlag(url, true);
                        cache.setItemState(url, CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivavan.app478937.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // The count is lowered unless the reply is for another cache file and the
                        // URL is not pending here. Example: a reply tagged with an older file for
                        // a URL never queued by this instance leaves activeDownloads untouched.
                        boolean decrease = true;
                        if (!currentFileEquals && !isPending(url)) {
                            decrease = false;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, target);
                        if (decrease) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The save runs before leaving the foreground, so it starts while
                                // the service is still in the foreground.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed, with all its original
                    // extras plus file name, key and path, to AudioCacheUpdater so that file's
                    // stored cache records it.
                    if (!currentFileEquals) {
                        String path = intent.getStringExtra("com.mivavan.app478937.extra.TO_PATH");
                        if (cacheFile != null && cacheFile.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            Intent updateCache = new Intent("com.mivavan.app478937.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateCache.putExtras(intent.getExtras());
                            }
                            updateCache.putExtra("com.mivavan.app478937.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updateCache.putExtra("com.mivavan.app478937.extra.KEY", url);
                            updateCache.putExtra("com.mivavan.app478937.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateCache);
                        }
                    }
                }
            } else if ("com.mivavan.app478937.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivavan.app478937.extra.FROM_URI");
                // Progress for an unrelated cache and URL is ignored.
                if (url == null || url.length() <= 0 || (!currentFileEquals && !cache.containsItem(url))) return;
                long progressBytes = intent.getLongExtra("com.mivavan.app478937.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.mivavan.app478937.extra.TOTAL_BYTES", 0L);
                String target = intent.getStringExtra("com.mivavan.app478937.extra.TO_PATH");
                String file = "";
                // Shows only the last path segment. Examples: "/data/cache/a.mp3" gives "a.mp3",
                // "C:\music\b.mp3" gives "b.mp3", "c.mp3" stays "c.mp3".
                if (target != null) {
                    int indexUnix = target.lastIndexOf('/');
                    if (indexUnix < 0) {
                        int indexWindows = target.lastIndexOf('\\');
                        if (indexWindows >= 0) {
                            file = target.substring(indexWindows + 1);
                        } else {
                            file = target;
                        }
                    } else {
                        file = target.substring(indexUnix + 1);
                    }
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(file)
                        .setProgress((int) totalBytes, (int) progressBytes, false).build();
                // Reusing the foreground notification ID updates the one notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.mivavan.app478937.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivavan.app478937.extra.FROM_URI");
                if (url == null || url.length() <= 0 || (!currentFileEquals && !cache.containsItem(url))) return;
                // The state is set even when the pending check below then returns early.
                cache.setItemState(url, CacheItem.CacheItemState.CANCELLED);
                boolean decrease = true;
                if (!currentFileEquals && !isPending(url)) {
                    decrease = false;
                }
                if (!decrease) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(url);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.mivavan.app478937.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivavan.app478937.extra.FROM_URI");
                if (url == null || url.length() <= 0 || (!currentFileEquals && !cache.containsItem(url))) return;
                cache.setItemState(url, CacheItem.CacheItemState.ERROR);
                String message = intent.getStringExtra("com.mivavan.app478937.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.mivavan.app478937.AudioCache.broadcast.ERROR");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.mivavan.app478937.extra.FILE", message);
                    localBroadcast.sendBroadcast(sendIntent);
                } else {
                    broadcastError();
                }
                boolean decrease = true;
                if (!currentFileEquals && !isPending(url)) {
                    decrease = false;
                }
                if (!decrease) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(url);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's replies for downloads tagged with another cache file; only URLs
     * still pending here release the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivavan.app478937.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivavan.app478937.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                String path = intent.getStringExtra("com.mivavan.app478937.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivavan.app478937.extra.AUTOPLAY", false);
                // Autoplay fires here, after the other cache file records the download.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                if (isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(uri, path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, path);
                }
            } else if ("com.mivavan.app478937.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivavan.app478937.extra.KEY");
                // Cancelled or failed updates only release the count for pending URLs, and send no
                // broadcast of their own.
                if (uri == null || uri.length() <= 0 || !isPending(uri)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.mivavan.app478937.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivavan.app478937.extra.KEY");
                if (uri == null || uri.length() <= 0 || !isPending(uri)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
}
