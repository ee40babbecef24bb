/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist with
 * track data from string-array resources, and saves it, reporting each outcome as a local
 * broadcast. onHandleIntent handles the load, expand and save intents one at a time on the worker
 * thread. ACTION_CANCEL is acted on in onStartCommand on the main thread, which flags the
 * in-flight file operation or expander as cancelled. Every step records a PlaylistStatus in a
 * volatile field and in SharedPreferences, so the static is* helpers can read it from other
 * components. The loaded or expanded playlist lives in a static field shared with
 * setPlaylist/getPlaylist, and expanding or saving works only on what that field holds.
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

public class Audio447765_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches on these actions, but ACTION_CANCEL takes effect in onStartCommand
     * before the intent is queued.
     */
    public static final String ACTION_LOAD = "com.mivavan.app478937.Audio447765.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivavan.app478937.Audio447765.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivavan.app478937.Audio447765.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivavan.app478937.Audio447765.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach only
     * receivers registered in this app's process.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivavan.app478937.PlaylistManager.extra.FILENAME";
    /**
     * Zero or a negative value means no age limit; when the extra is absent, ACTION_LOAD defaults
     * to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivavan.app478937.PlaylistManager.extra.STATUS";

	/**
	 * Names the SharedPreferences file in which setStatus persists the status under the key
	 * "STATUS".
	 */
	private static final String PREFS_NAME = "com.mivavan.app478937.Audio447765.PlaylistManager";
    /**
     * Because this is static, it outlives each service instance; it is the source for
     * ACTION_EXPAND and ACTION_SAVE and is replaced only by setPlaylist, a successful load or a
     * successful expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * It is volatile because the worker thread writes it while onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
	//keeps track of in-progress loading/saving of the playlist, so that it can be interrupted by ACTION_CANCEL
    private volatile Playlist.PlaylistFile playlistIo;
    /**
     * This is kept so that onStartCommand and onDestroy can reach the running expander and cancel
     * it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand writes this flag, on ACTION_CANCEL; the load and expand branches read
     * it.
     */
    private volatile boolean cancelled;
    public Audio447765_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio447765_PlaylistManager.class.getSimpleName()); 
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio447765_PlaylistManager.ACTION_LOAD,null,context, Audio447765_PlaylistManager.class);
        intent.putExtra(Audio447765_PlaylistManager.EXTRA_FILENAME,filename);
        // A value of 0 makes loadPlaylist skip the age check, so a file of any age counts as
        // FRESH.
        intent.putExtra(Audio447765_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); //no age limit
        return intent;
    }

    /**
     * Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled open leaves the
     * status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) { //returns null if not loaded or stale
        // If the open is cancelled, or the file is stale or fails to load, loaded stays null and
        // the caller broadcasts PLAYLIST_NOT_LOADED or an error.
        Playlist loaded = null;
        playlistIo = new Playlist.PlaylistFile();
        if (playlistIo != null) {
            try {
                // The age is measured from the moment before open starts. For example, with
                // maxAgeMillis 86400000, a file stamped 3600000 ms earlier is FRESH, while one
                // stamped 90000000 ms earlier is STALE. A timestamp in the future gives a negative
                // age, which also counts as STALE unless there is no limit.
                long curTime = System.currentTimeMillis();
                playlistIo.open(this,filename);
                // A cancelled open is neither read nor failed, so the status keeps the LOADING
                // value set by onHandleIntent.
                if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
                    long age = curTime - playlistIo.timestamp;
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        loaded = playlistIo.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent stores
                        // it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistIo.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * This reads the persisted status, not the instance field, so callers without a service
     * instance get the last value any instance wrote. Enum.valueOf throws if the stored string is
     * not a constant name, but saveStatus writes only status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * This prefix matches the ACTION_ and BROADCAST_ constants but not the EXTRA_ keys, which lack
     * the "Audio447765." segment.
     */
    public static String getActionPrefix() {
        return "com.mivavan.app478937.Audio447765.PlaylistManager.";
    }

    /**
     * The playlist set here becomes the source for the next ACTION_EXPAND or ACTION_SAVE.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to the ERROR_SAVING report below.
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the writer in playlistIo exposes it to onStartCommand, while onDestroy
            // leaves it alone because the status is SAVING.
            playlistIo = new Playlist.PlaylistFile(playlist);
            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.write(this, filename);
                // SAVED is persisted before the broadcast goes out, so a receiver that calls
                // readStatus sees the final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) { //don't try to do anything if can't write
                e.printStackTrace();
            }
        }
        // This handles both rejected input and a failed write, and it reports only the filename,
        // since no playlist id is passed.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);            
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persisting on every change keeps readStatus and the is* helpers in step with this field.
        saveStatus("STATUS",newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the new status is visible to readStatus once
				// setStatus returns; its boolean result is not checked.
				editor.commit();
			}
		}
	}

    private void broadcastError(String lastAttemptedFilename, String lastAttemptedPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS lets receivers tell the error kinds apart, such as CANCELLED_LOADING,
        // ERROR_EXPANDING or ERROR_SAVING.
        broadcast.putExtra(EXTRA_STATUS,status.name());
        if (lastAttemptedFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, lastAttemptedFilename);        
        }
        if (lastAttemptedPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, lastAttemptedPlaylistId);        
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this checks the persisted status, so it reflects the last value
     * written even after the service has been destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
            if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
            return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// broadcastManager must be set before any intent is handled, because every result path
		// sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Abort loading or expanding the playlist
        if (status != PlaylistStatus.SAVING) {
             if (playlistIo != null) {
                 if (playlistIo.isRunning() || playlistIo.isPending()) {
                     playlistIo.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                 }
             }
        }
        if (expander != null) {
            // A pending or running expander is cancelled, and onHandleIntent then reports
            // CANCELLED_EXPANDING when it checks isCancelled.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) { //always in FIFO order; called as each intent comes in to be handled
        Playlist playlist = null;
        String filename = null;
        String playlistId = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,playlistId);                    
                } else {
                    playlist = loadPlaylist(filename,maxAgeMillis);
                    // Cancellation from any of three sources outranks the load result, so a
                    // playlist read just before a cancel is discarded and currentPlaylist is left
                    // unchanged.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,playlistId);                    
                    } else {
                        // A null result covers STALE, NOT_FOUND, ERROR_LOADING and a cancelled
                        // open, and the status extra tells receivers which one happened.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only here, on a successful and
                                // uncancelled load.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Mark the service as working on expanding the playlist
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is used so that a concurrent setPlaylist cannot swap the source in
                // the middle of an expand.
                Playlist source = currentPlaylist;
                if (source != null) { //don't expand unless loaded or set
                    playlistId = source.id;
                    boolean doSaveExpanded = false;
                    // Each ID defaults to 0 when its extra is absent, and all four are passed to
                    // getStringArray, which throws for an ID that names no string array.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descRestId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is requested only for a non-empty filename. A null filename passes
                    // this check, and savePlaylist then rejects it as ERROR_SAVING.
                    if (!("".equals(filename))) {
                        doSaveExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrives before this point stops the expand before an expander
                    // exists, and the return also skips any save.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,source.id);                    
                        return;
                    } else {
                        if (source != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(source.id, source.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descRestId);
                                    String[] trackTypes = res.getStringArray(trackTypeResId);
                                    // Copying version, timestamps and options from the source
                                    // makes the expanded playlist keep the source's metadata and
                                    // not just its id and name.
                                    expander.version = source.version;
                                    expander.updated = source.updated;
                                    expander.created = source.created;
                                    expander.options = source.options;
                                    // expand receives the four resource arrays, and build produces
                                    // the new playlist.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // A cancelled expander discards any playlist that was built, leaving
                    // currentPlaylist as the pre-expansion source.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);                    
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before the optional
                        // save.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (doSaveExpanded) {
                            // The save runs synchronously on the same worker thread, so the status
                            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);                    
                    }
                } else {
                    // Nothing was loaded or set, so the error broadcast carries only the status
                    // and no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again when its input is valid, and a null
                // currentPlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist,filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect at once instead of waiting behind
        // intents already queued for onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    // This marks the in-flight file operation so that loadPlaylist and
                    // onHandleIntent observe it through isCancelled.
                    playlistIo.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, and onDestroy cancels any pending load or
                // expand.
                stopSelf();
            }
        }
        // The cancel intent is still passed to IntentService and queued, but onHandleIntent does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
