/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. Callers build intents, such as the one
 * from createLoadIntent, whose action picks a branch in onHandleIntent: loading goes through
 * loadPlaylist, saving through savePlaylist, and expanding builds a new playlist from four
 * string-array resources with a Playlist.PlaylistExpander. The finished playlist is kept in a
 * static field that outlives the service instance, and expand and save requests read it back, so a
 * load or expand must succeed before they can work. Each step is recorded in shared preferences by
 * setStatus, so other components can poll it with readStatus and the isLoading, isSaving and
 * isExpanding helpers. A cancel intent is handled in onStartCommand on the main thread, which
 * flags the current file and expander so the worker stops early.
 */
package com.mivavan.app478937;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio601013_PlaylistManager extends IntentService {

    /**
     * Last value passed to setStatus. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread. Error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return Audio601013_PlaylistManager.currentPlaylist;
    }

    /**
     * Static, so it outlives any one service instance and is shared by every request in the
     * process. Load and expand replace it; expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * File object of the latest load or save. It is kept in a field so onStartCommand and
     * onDestroy, on the main thread, can mark it cancelled while the worker is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Expander of the latest expand request, kept in a field for the same cross-thread cancelling
     * as playlistFile.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Flag set when a cancel request is received.
    private volatile boolean cancelled;

    /**
     * Shared root for action, broadcast and preference-file names. Extras use the separate
     * EXTRA_PREFIX instead.
     */
    private static final String ACTION_PREFIX = "com.mivavan.app478937.Audio601013.PlaylistManager";

    // Common prefix of the action and broadcast names.
    public static String getActionPrefix() {
        // The trailing dot lets callers match names such as the prefix plus
        // "broadcast.PLAYLIST_LOADED".
        return ACTION_PREFIX + ".";
    }

    // Broadcast action names
    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX;
    /**
     * These are sent through LocalBroadcastManager, so only receivers in this process that
     * registered with it get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + ".broadcast.ERROR";

    // Parameters
    private static final String EXTRA_PREFIX = "com.mivavan.app478937.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    public Audio601013_PlaylistManager() {
        super(Audio601013_PlaylistManager.class.getSimpleName());
    }

    /**
     * Build a 'load playlist from storage' Intent.
     *
     * You can retrieve the result in a receiver that registers to receive the
     * BROADCAST_PLAYLIST_LOADED action (loaded OK), or BROADCAST_PLAYLIST_NOT_LOADED
     * (not loaded) or BROADCAST_ERROR (some other error occurred).
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component sends the intent to this service, where onHandleIntent runs it on
        // the worker thread.
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio601013_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load built here
        // accepts a file of any age. Only an intent without this extra gets the 24-hour default.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private static final String ACTION_LOAD = BROADCAST_ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = BROADCAST_ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = BROADCAST_ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = BROADCAST_ACTION_PREFIX + ".action.CANCEL";

    // Default max age for a playlist if none is specified. (24 hours).
    private static final long DEFAULT_MAX_AGE_MILLISECS = 3600 * 24 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the job the worker is busy with instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            // Cancel any in-progress load or save.
            if (this.playlistFile != null) this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (this.expander != null) this.expander.cancel();
            this.stopSelf(); // stop any already queued actions.
        }
        // The cancel intent is still passed to IntentService and queued, but onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress load, save or expand.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            // Only a pending or running load is marked cancelled. While status is SAVING, the file
            // being written is left alone.
            this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Status is written before any checks, so readStatus reports LOADING while the
                // file is opened.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    // Returns null when the file is missing, stale, unreadable, cancelled or
                    // failed. The status left behind (NOT_FOUND, STALE, ERROR_LOADING, or still
                    // LOADING after a failed open) goes out in the not-loaded broadcast.
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);                    

                    // Checked before the result, so a cancel that arrived mid-load is reported as
                    // an error even if a playlist came back.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // Cancelled - broadcast an error.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Audio601013_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist left by an earlier load or expand. Without
                // one, nothing is built and only an error with no filename or id is sent.
                final Playlist existingPlaylist = Audio601013_PlaylistManager.getCurrentPlaylist();

                if (existingPlaylist == null) {

                    // Haven't got an existing playlist!
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);

                } else {

                    Playlist expandedPlaylist = null;
                    // Kept so failure broadcasts name the playlist that was being expanded.
                    final String prevPlaylistId = existingPlaylist.id;
                    boolean saveAfterExpanding = false;

                    // Resource ids of four parallel string arrays, passed to expand() in this
                    // order.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save flag can still be set.
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Only the service-wide flag can be checked here, before any resources are
                    // read.
                    if (this.cancelled) {

                        // Cancelled.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, existingPlaylist.id);
                        return;

                    } else {

                        // Expand it.
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // A new expander for each request replaces the previous one in the
                            // field, so a cancel targets this expansion.
                            this.expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Set before expand() so the expander starts from the existing
                                // playlist's version, timestamps and options.
                                this.expander.version = existingPlaylist.version;
                                this.expander.updated = existingPlaylist.updated;
                                this.expander.created = existingPlaylist.created;
                                this.expander.options = existingPlaylist.options;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's own flag catches a cancel that arrived during expand(). It is
                    // tested before the result, so a playlist built under a cancel is not
                    // published.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Expansion was aborted.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, prevPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // Successfully expanded - broadcast the playlist.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the static playlist is replaced and
                        // receivers are notified, and only then does the save start. A failed save
                        // therefore doesn't undo the expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio601013_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Save after expanding if requested.
                        if (saveAfterExpanding) {
                            // savePlaylist() broadcasts any errors itself.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Expansion failed (or was cancelled before it started).
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, prevPlaylistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load or expand left. A null playlist or a null
                // or empty filename ends in ERROR_SAVING.
                this.savePlaylist(Audio601013_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }

        }
    }

    /**
     * Status lives in a private preference file named after the action prefix, so components can
     * read it even when the service isn't running.
     */
    private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREFS_STATUS_KEY = "STATUS";

    // Used to find out if playlist loading, saving or expanding is currently in progress.
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            // The stored string must name a PlaylistStatus constant; setStatus always writes
            // status.name().
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // Playlist is in the process of being expanded
    static boolean isExpanding(final ContextWrapper context) {
        boolean result = false;
        if (Audio601013_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    // Playlist is in the process of being loaded or expanded
    static boolean isLoading(final ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = Audio601013_PlaylistManager.readStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it too.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    // Playlist is in the process of being saved or expanded
    static boolean isSaving(final ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = Audio601013_PlaylistManager.readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    // Save status to shared preferences.
    private void setStatus(final PlaylistStatus status) {
        // The field feeds this instance's broadcasts; the preference copy feeds readStatus
        // callers.
        this.status = status;
        this.saveStatus(PREFS_STATUS_KEY, status);
    }

    // Save status value to shared preferences.
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made right afterwards sees
                // the new value. Blocking is acceptable because this runs on the worker thread.
                editor.commit();
            }
        }
    }

    // Loads a playlist from the given file; returns null if it's missing, too old or couldn't be read.
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;

        // Replacing the field lets onStartCommand and onDestroy reach the file that this load is
        // opening.
        this.playlistFile = new Playlist.PlaylistFile();

        if (this.playlistFile != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started.
                final long thisTime = System.currentTimeMillis();
                this.playlistFile.open(this, filename);

                if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
                    // Cancelled or load error - leave null.
                } else {
                    final long age = thisTime - this.playlistFile.timestamp;
                    // Example: with the default 86,400,000 ms, a file stamped 90,000,000 ms
                    // earlier is STALE. A timestamp in the future gives a negative age and is also
                    // STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Playlist is too stale to use - treat as null.
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after read returns. An IOException from read lands in
                        // the catch below as ERROR_LOADING.
                        result = this.playlistFile.read(this); // load into a Playlist object
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is caught ahead of IOException, its superclass, so a
                // missing file is reported as NOT_FOUND rather than as a read error.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty inputs fail without touching storage, and the error broadcast carries
        // ERROR_SAVING as its status.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            // Set again here because expand calls this while status is EXPANDED. SAVING also keeps
            // onDestroy from marking the write cancelled.
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any loader's file object in the field, so cancel handling sees the file
            // being written.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.write(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    // SAVED is stored before the broadcast, so a receiver that polls readStatus
                    // sees it.
                    this.broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error carries the current status, which tells receivers which step failed, for
        // example CANCELLED_EXPANDING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        // Filename and playlist id are optional. Load and save errors send only the filename, and
        // expand errors send only the id when one exists.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        // Called on the worker thread after a successful load or expand. Its package access also
        // lets other classes in the package replace the playlist.
        Audio601013_PlaylistManager.currentPlaylist = playlist;
    }

}
