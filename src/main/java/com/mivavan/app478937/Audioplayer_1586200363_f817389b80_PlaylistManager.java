/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker thread,
 * and reports each outcome as a local broadcast. A load reads a playlist file, accepts it only if
 * it is young enough, and stores it in the static current playlist. An expand builds a larger
 * playlist from that current playlist plus four string-array resources, and may then save it. A
 * save writes the current playlist to a file. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so other components can query progress through the
 * static helpers. Expand and save work on the current playlist, so a load or setCurrentPlaylist
 * must come first; a cancel request reaches the running job from the main thread.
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
 * a service on a separate handler thread: loading, expanding and saving playlists.
 */
public class Audioplayer_1586200363_f817389b80_PlaylistManager extends IntentService {
    /**
     * All action and broadcast names share this prefix, which getActionPrefix exposes so receivers
     * can match them.
     */
    private static final String ACTION_BASE = "com.mivavan.app478937.Audioplayer_1586200363_f817389b80.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    /**
     * Extras use their own prefix, independent of ACTION_BASE; the same keys appear on incoming
     * request intents and on outgoing broadcasts.
     */
    private static final String EXTRA_BASE = "com.mivavan.app478937.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    /**
     * The preferences file name is the action prefix without its trailing dot.
     */
    private static final String SHARED_PREFERENCES_KEY = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
    private static final String STATUS_KEY = "STATUS";
    /**
     * This is the default maximum playlist age, 86,400,000 ms, used when a load intent carries no
     * max-age extra.
     */
    private static final int MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;
    /**
     * Static, so it survives between service instances: loads and expansions replace it, saves and
     * expansions read it, and other classes reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because these fields are written on the worker thread in onHandleIntent, and read
     * or changed on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so any job this same instance handles
     * afterwards is reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile fileLoader;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1586200363_f817389b80_PlaylistManager() {
        super("Audioplayer_1586200363_f817389b80_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist from a file with a
     * specified name. The Intent can be passed to
     * {@link Context#startService(android.content.Intent)}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1586200363_f817389b80_PlaylistManager.class);
        intent.putExtra(Audioplayer_1586200363_f817389b80_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp, overriding the
        // one-day default.
        intent.putExtra(Audioplayer_1586200363_f817389b80_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Reads the persisted status instead of the instance field, so it works without a reference to
     * the service and after the service is gone; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusFromSharedPrefs = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(STATUS_KEY)) {
            // writeStatus stores enum names, which valueOf maps back to constants.
            statusFromSharedPrefs =
                    PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return statusFromSharedPrefs;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus statusFromSharedPrefs = readStatus(context);
        return statusFromSharedPrefs == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusFromSharedPrefs = readStatus(context);
        return statusFromSharedPrefs == PlaylistStatus.LOADING ||
                statusFromSharedPrefs == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusFromSharedPrefs = readStatus(context);
        return statusFromSharedPrefs == PlaylistStatus.SAVING ||
                statusFromSharedPrefs == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist p1) {
        currentPlaylist = p1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file write is not interrupted; a pending or
        // running load is marked cancelled directly through its state field.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending()|| fileLoader.isRunning()) ) {
            fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would see
        // the cancel only after the current job finished; so the flag and the cancel calls reach a
        // job that is still in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Cancel intents are still queued by the superclass; onHandleIntent then ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so status queries see the
                // request at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, files older than one day are rejected as stale.
                final long maxAgeMillis = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // The load counts as cancelled if a cancel request arrived or either worker
                    // reports cancellation, even when a playlist was read; the error broadcast
                    // then carries CANCELLED_LOADING.
                    if (cancelled ||
                            !((fileLoader == null || !fileLoader.isCancelled()) && (
                                    expander == null || !expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // success
                        if (loadedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist, which later
                            // expand and save requests work on.
                            currentPlaylist = loadedPlaylist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // failure
                        Intent localIntent = new Intent();
                        // When the result is null, this broadcast carries the status loadPlaylist
                        // left behind, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can
                        // tell why.
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist initialPlaylist = null;
                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filenameToSaveExpandedPlaylistIn = null;
                boolean saveAfterExpanding = false;

                // Expansion works on whatever playlist is current; with none, the request fails
                // with ERROR_EXPANDING and no playlist id.
                initialPlaylist = currentPlaylist;
                String playlistId = null;
                if (initialPlaylist != null) {
                    playlistId = initialPlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filenameToSaveExpandedPlaylistIn = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the extra is true and the filename is not
                    // empty; a missing filename still passes this test, but savePlaylist then
                    // rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filenameToSaveExpandedPlaylistIn) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier stops the job before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, initialPlaylist.id);
                        return;
                    } else if (initialPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in the field so that a cancel request or
                            // onDestroy can stop it while expand runs.
                            expander = new Playlist.PlaylistExpander(initialPlaylist.id,
                                    initialPlaylist.name);

                            if (expander != null) {
                                // Resource ids default to 0 when an extra is missing; the four
                                // arrays are passed together to the expander.
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the initial playlist so that the
                                // expanded one keeps its version, timestamps and options.
                                expander.version = initialPlaylist.version;
                                expander.updated = initialPlaylist.updated;
                                expander.created = initialPlaylist.created;
                                expander.options = initialPlaylist.options;

                                expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }

                // A cancel that arrived during expand takes precedence over a built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notified with the playlist as it is after expansion.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // receivers calling getCurrentPlaylist see it.
                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }

                    // The save runs after the expanded broadcast, on the same worker thread, and
                    // sends its own saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filenameToSaveExpandedPlaylistIn);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist; a null playlist or an empty filename ends in
                // ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Updates both the in-memory status used in broadcasts and the persisted copy read by
     * readStatus; callers must set the status before sending, since sendError and the not-loaded
     * broadcast read it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS_KEY, newStatus);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(
                SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (sharedPrefs != null && (editor = sharedPrefs.edit()) != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the new status is stored before the job takes its
            // next step.
            editor.commit();
        }
    }

    /**
     * Returns the playlist only when the file opened, was neither cancelled nor failed, and is
     * within maxAgeMillis; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field so that cancel requests and onDestroy can mark it cancelled while it
        // runs.
        fileLoader = new Playlist.PlaylistFile();
        Playlist loadedPlaylist = null;
        if (fileLoader == null) {
            return loadedPlaylist;
        }
        try {
            long now = System.currentTimeMillis();
            fileLoader.open(this, filename);

            if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                // Example with the one-day default: a file stamped two days ago gives now -
                // timestamp = 172,800,000, which exceeds 86,400,000, so the status becomes STALE
                // and nothing is read; a timestamp later than now gives a negative difference and
                // is also treated as stale.
                if (maxAgeMillis <= 0 ||
                        ((now - fileLoader.timestamp) >= 0 && (now - fileLoader.timestamp) <= maxAgeMillis)) {
                    loadedPlaylist = fileLoader.read(this);
                    // FRESH is set only after the read returns without an exception.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (fileLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces the field; onDestroy sees SAVING and leaves it running, but a
            // cancel request can still mark it cancelled.
            fileLoader = new Playlist.PlaylistFile(playlistToSave);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * The status extra carries whichever status was set last, naming the failure or cancellation;
     * the filename and playlist id are added only when known.
     */
    private void sendError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }
}
