/*
 * Loads, expands and saves a playlist on an IntentService worker thread, reporting each outcome
 * through local broadcasts. Every status change is also written to SharedPreferences, so the
 * static helpers can answer isLoading, isSaving and similar questions without the service running.
 * The static currentPlaylist is shared between those helpers and the service. The expand and save
 * actions work on it, so a successful load or a setCurrentPlaylist call has to come first. Cancel
 * intents are caught in onStartCommand on the main thread, and they set volatile flags and cancel
 * the loader or expander that the worker thread checks.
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

public class Audio412078_PlaylistManager extends IntentService {

    /**
     * STATUS_KEY is the single entry holding the last status name inside the preferences file
     * named by PREFERENCE_KEY.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String PREFERENCE_KEY = "com.mivavan.app478937.Audio412078.PlaylistManager";
    private static final String LOAD_ACTION = "com.mivavan.app478937.Audio412078.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.mivavan.app478937.Audio412078.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.mivavan.app478937.Audio412078.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.mivavan.app478937.Audio412078.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_LOADED = "com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.ERROR";
    /**
     * Extras use a prefix without the Audio412078 segment, so they don't start with the value
     * returned by getActionPrefix.
     */
    private static final String FILENAME_EXTRA = "com.mivavan.app478937.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_EXTRA = "com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = "com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_STATUS_EXTRA = "com.mivavan.app478937.PlaylistManager.extra.STATUS";
    private static final String FILES_RES_ID_EXTRA = "com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The field is static, so the playlist stays available to the static accessors between service
     * instances within the process.
     */
    private static Playlist currentPlaylist = null;
    // status of background service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * cancelled is set on the main thread and read on the worker thread, which is why it is
     * volatile. Nothing shown resets it, so it stays true for every later intent this instance
     * handles.
     */
    private volatile boolean cancelled = false;
    /**
     * The same loader field holds the file reader during a load and the writer during a save.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcaster = null;

    public Audio412078_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio412078_PlaylistManager.class.getSimpleName());
    }

    // builds an intent that loads the playlist stored under the given filename
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio412078_PlaylistManager.LOAD_ACTION,
                null,
                context,
                Audio412078_PlaylistManager.class
        );
        intent.putExtra(FILENAME_EXTRA, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * The returned prefix begins every action and broadcast constant above, so receivers can match
     * on it.
     */
    public static String getActionPrefix() {
        return "com.mivavan.app478937.Audio412078.PlaylistManager.";
    }

    // stores the playlist that the expand and save actions work on
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. valueOf throws if the stored text
     * isn't an enum constant name, but writeStatus always stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCE_KEY,
                MODE_PRIVATE
        );
        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()
                    )
            );
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while
     * an expansion runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses broadcaster, so they can only run after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop the running reader (UNLESS we're saving, in which case, we want to allow that to finish)
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            // The reader is cancelled by setting its state field directly, while the expander is
            // cancelled through cancel().
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // stop the running expander if it's doing anything
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename, playlistId = null;
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // somebody wants to load a playlist from a file
                filename = intent.getStringExtra(FILENAME_EXTRA);
                // without the extra, a playlist older than one day is considered STALE
                long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
                // A null or empty filename never reaches the loader and ends as ERROR_LOADING with
                // an error broadcast.
                if ((filename != null) && (filename.length() > 0)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any cancellation seen after loading wins: the status becomes
                    // CANCELLED_LOADING even if loadPlaylist had already set FRESH.
                    if (!cancelled &&
                            ((loader == null) || (!loader.isCancelled())) &&
                            ((expander == null) || (!expander.isCancelled()))) {
                        // A null playlist here means stale, not found or failed, and the
                        // not-loaded broadcast carries whichever status loadPlaylist set.
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcastPlaylistLoaded(filename, playlist);
                            }
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // expand the currently loaded playlist with tracks from resource arrays
                playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four arrays are fetched by these ids below, so an EXPAND intent needs
                    // all four extras to name real array resources.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int namesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    filename = intent.getStringExtra(FILENAME_EXTRA);
                    // "".equals(null) is false, so a missing filename with the flag set still
                    // makes saveAfter true, and savePlaylist then reports ERROR_SAVING after the
                    // expanded broadcast.
                    boolean saveAfter =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
                    // A cancel received before this intent was dequeued aborts the expansion right
                    // away.
                    if (cancelled) {
                        // broadcast that the play was unable to be expanded
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name
                            );
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(namesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the version, timestamps and options so the built playlist
                                // keeps the current playlist's metadata.
                                expander.version = playlist.version;
                                expander.updated = playlist.updated;
                                expander.created = playlist.created;
                                expander.options = playlist.options;
                                // onStartCommand or onDestroy can cancel the expander while expand
                                // runs, so its state is checked again below.
                                playlist =
                                        expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation takes precedence over whatever build produced.
                    if ((expander != null) && expander.isCancelled()) {
                        // broadcast that the play was unable to be expanded
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order is status, then the AudioService notification, then the broadcast,
                        // which also makes the expanded playlist current. The save comes last.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service and the broadcast are both given the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Saves whatever is current, which a load or expand broadcast or
                // setCurrentPlaylist put there. A null playlist or filename becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(FILENAME_EXTRA)
                );
            } else if (CANCEL_ACTION.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intercept cancellation actions before they are queued behind running work
        if ((intent != null) && (CANCEL_ACTION.equals(intent.getAction()))) {
            // The worker thread may be inside onHandleIntent at this point, and it sees these
            // flags at its next check.
            cancelled = true;
            // stop the running reader
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, after which onDestroy runs its own cancellation
            // checks.
            stopSelf();
        }
        // The cancel intent is still handed to the superclass, so it is queued like any other and
        // reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    // load the playlist stored under the given filename; returns null if it is stale, cancelled or unreadable
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // The loader is published to the field before open so a cancel arriving during open or
        // read can reach it.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The current time is taken before opening the file, so a slow open doesn't add to
                // the measured age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A reader cancelled during open returns null with the status left at LOADING, and
                // onHandleIntent then turns it into CANCELLED_LOADING.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) return playlist;
                long age = (now - loader.timestamp);
                // Example: maxAge 86400000 with a timestamp two days old gives age 172800000,
                // which is STALE. A timestamp in the future (negative age) is also STALE, and
                // maxAge 0 skips the check.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before the loaded broadcast is sent
                    // from onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // store a playlist in the app data under the given filename; a missing playlist or filename is an error
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // While the status is SAVING, onDestroy leaves this writer alone so the write can finish.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set before anything is broadcast, because broadcastError and
     * broadcastPlaylistNotLoaded put status.name() in their intents.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // keep a copy of the status updated in the app's data so other things can check it without having the
        // service running.
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored by the time setStatus
                // returns to the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent in = new Intent();
        in.setAction(PLAYLIST_LOADED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // Making the loaded playlist current here is what gives later EXPAND and SAVE intents
        // something to work on.
        currentPlaylist = playlist;
        in.putExtra(FILENAME_EXTRA, filename);
        in.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        // Fire the broadcast with intent packaged
        broadcaster.sendBroadcast(in);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent in = new Intent();
        in.setAction(PLAYLIST_EXPANDED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        in.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcaster.sendBroadcast(in);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent in = new Intent();
        in.setAction(PLAYLIST_NOT_LOADED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        in.putExtra(FILENAME_EXTRA, filename);
        // Fire the broadcast with intent packaged
        broadcaster.sendBroadcast(in);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        // this is a base broadcast, other methods exist for resolved playlists with more granularity
        final Intent in = new Intent();
        in.setAction(ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers of the single ERROR action tell which stage failed or was
        // cancelled.
        in.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        if (filename != null) {
            in.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            in.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        // Fire the broadcast with intent packaged
        broadcaster.sendBroadcast(in);
    }

}
