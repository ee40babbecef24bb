/*
 * Runs playlist load, expand and save jobs one at a time on a worker thread, each picked by the
 * action of an incoming intent. Results go out as local broadcasts, and every status change is
 * also written to SharedPreferences so the static readStatus and is* helpers can report progress
 * without a service instance. The static currentPlaylist links the jobs: a successful load or
 * expand sets it, and expand and save read it, so one of those must come first. A cancel intent is
 * handled in onStartCommand on the main thread, which flags the service and cancels the active
 * loader or expander while the worker may still be busy.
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

public class Audio583450_PlaylistManager extends IntentService {
    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio583450_PlaylistManager() {
        super("Audio583450_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 turns off the staleness test,
     * because loadPlaylist only applies that test when the max age is above 0.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio583450_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // ignore file age in this app
        return intent;
    }

    /**
     * Returns the read playlist, or null on any failure. UNKNOWN means no error was found, so the
     * FRESH status set on success is not overwritten. If the loader ends up cancelled or failed,
     * no error is recorded, the status stays LOADING and null is returned.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxPlaylistFileAgeMillisecs) {
        Playlist loadedPlaylist = null;
        PlaylistStatus errorOnLoad = PlaylistStatus.UNKNOWN;
        // Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.open(this, playlistFileName);

                // check loader status, it could have been cancelled while loading
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with a max of 3600000, a start of 10000000 and a file timestamp of
                    // 5000000, the age is 5000000, so the file is STALE. A timestamp later than
                    // the start gives a negative age, which is also treated as stale.
                    long playlistFileAge = startTime - loader.timestamp;
                    if (maxPlaylistFileAgeMillisecs > 0 && (playlistFileAge < 0 || playlistFileAge > maxPlaylistFileAgeMillisecs)) {
                        // Stale playlist given maximum age
                        errorOnLoad = PlaylistStatus.STALE;
                    } else {
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation or sends its broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                errorOnLoad = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorOnLoad = PlaylistStatus.ERROR_LOADING;
            }
            if (errorOnLoad != PlaylistStatus.UNKNOWN) {
                setStatus(errorOnLoad);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status name, so it reflects the latest setStatus even from outside the
     * service. A missing key gives UNKNOWN. valueOf throws if the stored text is not an enum
     * constant name, but saveStatus only ever writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return PM_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Compares against the persisted value, not the instance field.
        return Audio583450_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist, a null name or an empty name is rejected with ERROR_SAVING, without
     * touching any file. Otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING if
     * the write throws, and a broadcast is sent in either case.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy's check on SAVING is what keeps a running
            // write from being marked cancelled.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
    }


    /**
     * The field must be set before any broadcast, because broadcastError and the not-loaded
     * broadcast read status for their status extra.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String playlistFileName) {
        final Intent intent = new Intent();
        intent.setAction(Audio583450_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio583450_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus currentStatus) {
        // commit() writes synchronously, so readers see the new status before the next step runs.
        // Blocking is acceptable because this runs on the worker thread.
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, currentStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so every caller calls setStatus first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            // Null names and ids are left out rather than sent as null extras.
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent sends anything. IntentService only dispatches intents
        // after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader left over from a save is not marked cancelled, so a write still in progress is
        // not interrupted.
        if (status != PlaylistStatus.SAVING) {
            // Stop any loading activity
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Cancels by writing the state directly, the same way onStartCommand does.
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Stop any expanding activity
        	expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent is processed in turn on the single worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoading is already
                // true during validation.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to one day. createLoadIntent always
                // passes 0.
                final long maxPlaylistFileAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(playlistFileName, maxPlaylistFileAgeMillisecs);
                    // A cancel overrides a successful load: CANCELLED_LOADING is reported even
                    // though AudioService was already given the playlist in loadPlaylist. Because
                    // cancelled stays true for the rest of this service instance, later loads on
                    // the same instance also report as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {
                        // broadcast playlist loaded message
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent responseIntent = new Intent();
                                responseIntent.setAction(ACTION_PLAYLIST_LOADED);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful, uncancelled load replaces the shared
                                // playlist.
                                currentPlaylist = playlist;
                                responseIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                                responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(responseIntent);
                            }
                        } else {
                            // broadcast playlist not loaded message
                            final Intent responseIntent = new Intent();
                            responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here can be STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING if the loader stopped without throwing.
                            responseIntent.putExtra(EXTRA_STATUS, status.name()); // status changed with last call to loadPlaylist()
                            responseIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            localBroadcastManager.sendBroadcast(responseIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
                // partway through expansion.
                final Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist != null) {
                    final String playlistId = expandingPlaylist.id;

                    // STEP 1 - expand given playlist.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name is ruled out here. A missing name with the flag set still
                    // reaches savePlaylist, which rejects it and reports ERROR_SAVING.
                    final boolean doSavePlaylist = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Stops before any resource work if a cancel arrived first.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    } else if (expandingPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Expand given playlist with supplied metadata
                            expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // Copies the source playlist's metadata so the built playlist
                                // keeps its version, timestamps and options.
                                expander.version = expandingPlaylist.version;
                                expander.updated = expandingPlaylist.updated;
                                expander.created = expandingPlaylist.created;
                                expander.options = expandingPlaylist.options;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // STEP 2 - broadcast playlist expanded message (or not).
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is notified with the expanded playlist, as is the
                        // broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent responseIntent = new Intent();
                            responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later SAVE intent writes the
                            // expanded version.
                            currentPlaylist = expandedPlaylist;
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(responseIntent);
                        }

                        // STEP 3 - save expanded playlist.
                        if (doSavePlaylist) {
                            // Runs after the expanded broadcast, so the status goes EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error has no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever load or expand last stored. If that is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist savePlaylist = currentPlaylist;
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(savePlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle a message from the application to "cancel"
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop. onDestroy then also cancels any pending or running
            // expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Namespace shared by the action, extra and preference names.
     */
    private static final String PREF_PREFIX = "com.mivavan.app478937.";

    /**
     * Actions and broadcasts use this longer prefix, while the extras use PREF_PREFIX followed by
     * PlaylistManager.extra.
     */
    private static final String PM_PREFIX = PREF_PREFIX + "Audio583450.PlaylistManager.";
    /**
     * Name of the preferences file that holds the status under PREF_STATUS.
     */
    private static final String PREFS_NAME = PREF_PREFIX + "Audio583450.PlaylistManager";
    private static final String ACTION_EXPAND = PM_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PM_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PM_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PM_PREFIX + "action.CANCEL";
    private static final String ACTION_ERROR = PM_PREFIX + "broadcast.ERROR";
    /**
     * Package-visible, unlike the other actions, so code in the package can refer to this
     * broadcast.
     */
    static final String ACTION_PLAYLIST_EXPANDED = PM_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = PM_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PM_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = PM_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREF_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = PREF_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PREF_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PREF_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = PREF_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREF_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PREF_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = PREF_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREF_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it is shared by every instance of the service and by callers of the static
     * accessors.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class clears it.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced on each expand and cancelled from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Replaced on each load or save and cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loader = null;
    /**
     * In-memory copy of the last status set. readStatus reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate and used for every broadcast.
     */
    private LocalBroadcastManager localBroadcastManager;

}
