/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static isLoadingOrExpanding, isExpanding and
 * isSavingOrExpanding checks can read progress from other components. A loaded or expanded
 * playlist is kept in the static currentPlaylist; expand and save work on that value, so a load
 * must come first. A CANCEL request is handled in onStartCommand on the main thread, which sets
 * volatile flags that the busy worker and its loader or expander see.
 */
package com.mivavan.app478937;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio447766_PlaylistManager extends IntentService {
    // Intent actions
    public static final String LOAD_PLAYLIST_ACTION =
            getActionPrefix() + "action.LOAD";
    public static final String EXPAND_PLAYLIST_ACTION =
            getActionPrefix() + "action.EXPAND";
    public static final String SAVE_PLAYLIST_ACTION =
            getActionPrefix() + "action.SAVE";
    public static final String CANCEL_ACTION =
            getActionPrefix() + "action.CANCEL";

    // Extras
    public static final String FILENAME_EXTRA =
            "com.mivavan.app478937.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS_EXTRA =
            "com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String FILES_RES_ID_EXTRA =
            "com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA =
            "com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS_EXTRA =
            "com.mivavan.app478937.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA =
            "com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts
    public static final String PLAYLIST_LOADED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Name passed to IntentService, which uses it for the worker thread.
     */
    private static final String NAME = "Audio447766_PlaylistManager";
    /**
     * Key of the one SharedPreferences entry that holds the status name.
     */
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it when they build their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the loader of the current load or the writer of the current save, so cancellation in
     * onStartCommand or onDestroy can reach it from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request in onStartCommand, then checked by the worker after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    public Audio447766_PlaylistManager() {
        super(NAME);
    }

    public static String getActionPrefix() {
        return "com.mivavan.app478937.Audio447766.PlaylistManager.";
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file whatever its timestamp, because a max
     * age of 0 or less skips the staleness check.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent =
                new Intent(LOAD_PLAYLIST_ACTION,
                        null,
                        context,
                        Audio447766_PlaylistManager.class);

        loadIntent.putExtra(FILENAME_EXTRA, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return loadIntent;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio447766_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Opens the file, then reads it only if the open was neither cancelled nor failed and the file
     * is young enough. It records FRESH on success, and STALE, NOT_FOUND or ERROR_LOADING
     * otherwise. If the loader ends cancelled or failed without an exception, the status is left
     * at LOADING. The method returns null in every case but success.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            PlaylistStatus status = null;

            try {
                long starttime = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is measured from the moment before open, against the timestamp the
                    // loader reports for the file.
                    long ageMillisecs = (starttime - loader.timestamp);

                    // With max age 86,400,000 and age 1,000, the playlist is read. With age
                    // 90,000,000, or a negative age from a timestamp after starttime, it is STALE.
                    // With max age 0, any age is read.
                    if (maxAgeMillisecs <= 0
                            || (ageMillisecs >= 0
                            && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        status = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // Status stays null on success or on a silent cancel/fail, so no second status write
            // happens then.
            if (status != null) {
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored string must be a PlaylistStatus name, or
     * valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file is the action prefix without its final dot,
        // "com.mivavan.app478937.Audio447766.PlaylistManager", and must match the name used by
        // saveStatus.
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""),
                        MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status =
                    PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Updates the field and the persisted copy together, so in-process and cross-component readers
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""),
                        MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a status read right after this call sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED on success. A null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new PlaylistFile replaces any loader left from an earlier load, so cancellation
            // now targets this write.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status field as STATUS_EXTRA, so callers must call setStatus before this.
     * The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so the broadcast manager is
        // ready for every handler.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left running. Only a load still running or
        // pending is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // When the extra is absent, the max age defaults to 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, one day.
                long maxAgeMillisecs =
                        intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                                (long) 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loadPlaylist returns, so a cancel during the
                    // read reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current playlist before
                                // the broadcast goes out, so receivers can fetch it with
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING after a silent cancel or failure.
                            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist from a prior load. Without one, the
                // branch ends in ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Get the expander data
                    final int filesResId =
                            intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId =
                            intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs the flag set and a filename other than "". A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                                    false);

                    // A cancel that came in before expansion starts stops here, before any
                    // resource arrays are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id,
                                            playlist.name);

                            if (expander != null) {
                                // Callers must supply all four array resource ids. The default of
                                // 0 is not a valid id, and getStringArray throws for it.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles =
                                        res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                // Copies version, timestamps and options onto the expander, so the
                                // built playlist keeps the source playlist's metadata.
                                expander.version = playlist.version;
                                expander.updated = playlist.updated;
                                expander.created = playlist.created;
                                expander.options = playlist.options;
                                expandedPlaylist =
                                        expander.expand(files,
                                                titles,
                                                descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled from onStartCommand or onDestroy while expand
                    // runs. That outcome is checked first, before any result is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before currentPlaylist is replaced and the
                            // expanded broadcast goes out, as with loading.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on the same worker thread after the expanded
                            // broadcast, so receivers may see EXPANDED before SAVING and SAVED.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // The status is set here before savePlaylist, so the status checks already report
                // saving while it runs.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Nothing to do
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf makes the service stop once no more work is pending. The CANCEL intent is
            // still queued by the super call below, and onHandleIntent ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
