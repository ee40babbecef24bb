/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and saving a status in shared preferences. A load
 * opens a playlist file and checks its timestamp against a maximum age. It reads the file only
 * when the file is fresh enough, and the result becomes the static current playlist that expand
 * and save then work on. An expand builds a new playlist from four string-array resources, copies
 * metadata from the current playlist, replaces it, and can go straight on to a save. Cancel
 * requests are caught in onStartCommand on the main thread and set volatile flags that the worker
 * checks, while static helpers read the saved status so other components can tell whether work is
 * in progress.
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
 * An {@link IntentService} subclass for managing audio playlist loading,
 * persistence and processing in a background service thread.
 */
public class Audio601024_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, and the preferences file name is also built from
     * it.
     */
    private static final String ACTION_PREFIX =
            "com.mivavan.app478937.Audio601024.PlaylistManager.";

    // extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX =
            "com.mivavan.app478937.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND_PLAYLIST =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL_PLAYLIST =
            ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";


    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * Holds milliseconds; a load without this extra uses one day (1000*60*60*24 = 86,400,000), and
     * zero turns the age check off.
     */
    private static final String EXTRA_MAX_AGE =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String BROADCAST_ACTION_PREFIX =
            ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Key under which updateStatus stores the status enum's name.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance and is shared by load, expand, save and the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread; nothing here
     * clears it, so it stays set for the life of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last value given to updateStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The file and expander in use are kept in volatile fields so that onStartCommand and
     * onDestroy, on the main thread, can mark them cancelled while the worker is still using them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Assigned in onCreate, so it is ready before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Sets a max age of zero, so loads started through this factory skip the staleness check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio601024_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }

    public Audio601024_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio601024_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING
            && playlistFile != null
            && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000l * 60l * 60l * 24l);

                // A missing or empty filename is reported as ERROR_LOADING before any file is
                // touched.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {

                    // loadPlaylist sets the status itself: STALE, FRESH, NOT_FOUND or
                    // ERROR_LOADING.
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);

                    // All three cancel signals are checked after the load returns; if any is set,
                    // the result is dropped and CANCELLED_LOADING replaces whatever status
                    // loadPlaylist set.
                    if (!cancelled && ((playlistFile == null || !playlistFile.isCancelled()) &&
                     (playlistExpander == null || !playlistExpander.isCancelled()))) {

                        // A null result means the file was stale, missing or failed, and the
                        // status extra lets receivers tell which.
                        if (newPlaylist == null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        else {
                            if (newPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Only a successful load replaces the current playlist.
                                currentPlaylist = newPlaylist;

                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot of the static playlist, so a later setCurrentPlaylist call
                // does not change this run.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Resources resources = null;
                int filesArrayResId = 0;
                int descriptionsArrayResId = 0;
                int titlesArrayResId = 0;
                int trackTypesArrayResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each resource id is 0 when its extra is absent.
                    filesArrayResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    descriptionsArrayResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    titlesArrayResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    trackTypesArrayResId =
                            intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist newPlaylist = null;

                    // A cancel that arrived before expansion returns early, and no expander is
                    // created.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while it runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files =
                                        resources.getStringArray(
                                                filesArrayResId);
                                String[] titles =
                                        resources.getStringArray(
                                                titlesArrayResId);
                                String[] descriptions =
                                        resources.getStringArray(
                                                descriptionsArrayResId);
                                String[] trackTypes =
                                        resources.getStringArray(
                                                trackTypesArrayResId);

                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Copies version, timestamps and options so the expanded playlist
                                // keeps the source's metadata.
                                expander.version = playlist.version;
                                expander.updated = playlist.updated;
                                expander.created = playlist.created;
                                expander.options = playlist.options;

                                newPlaylist =
                                        expander.expand(
                                                files, titles,
                                                descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled expand
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast goes out and before the
                        // current playlist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs right away on the same worker thread, moving the status to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // onDestroy checks for SAVING so that it leaves a write in progress alone.
                updateStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current when this intent is handled; a null playlist
                // gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // stopped always in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel reaches the running work instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // The service is asked to stop, but the cancel intent is still passed to super
                // below; its branch in onHandleIntent does nothing.
                stopSelf();
            }
        }

        // super queues the intent for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the file opens, is neither cancelled nor failed, and is within the max
     * age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {

                // load playlist, if needed
                long currentTime = System.currentTimeMillis();

                playlistFile.open(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
                    // exceeds maxAge, so the status becomes STALE and the file is not read; a
                    // timestamp in the future gives a negative age and is also stale.
                    long age = currentTime - playlistFile.timestamp;
                    if (maxAge > 0l && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        newPlaylist = playlistFile.read(this);

                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before the caller checks for cancellation.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
                else if (playlistFile.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Checks its arguments, then writes through a new PlaylistFile that replaces the field, so
     * onDestroy sees the file being saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            updateStatus(PlaylistStatus.SAVING);

            // Replacing the field drops any reference to a file left over from a load.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A write failure sets ERROR_SAVING and sends an error broadcast that carries
                    // the filename.
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates both the field and the preferences, so readStatus in other components sees the same
     * value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status name is read from the field, so callers set the status first; the filename and id
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Example: the file name is ACTION_PREFIX with its trailing dot removed,
     * "com.mivavan.app478937.Audio601024.PlaylistManager".
     */
    private static final String PLAYLIST_MANAGER_PREFS =
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise it parses the stored name back
     * into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expand is saved as in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expand is saved as in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the static playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
