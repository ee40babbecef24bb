/*
 * Loads, expands and saves playlists on the IntentService worker thread in response to LOAD,
 * EXPAND and SAVE intents, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus in the volatile field and also in SharedPreferences under "STATUS", so the static
 * helpers can read it back from any context. Results pass between steps through the static
 * currentPlaylist: the loaded and expanded broadcasts set it, and EXPAND and SAVE read it, so a
 * load or setCurrentPlaylist must come first. CANCEL is caught in onStartCommand, on the main
 * thread, so it can mark a running loader or expander cancelled while onHandleIntent is busy.
 * onDestroy does the same for unfinished work.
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

public class Audio521338_PlaylistManager extends IntentService {

	// notifications
	public static final String PREFS_NAME = "com.mivavan.app478937.Audio521338.PlaylistManager";
	/**
	 * Broadcast actions go through LocalBroadcastManager, so only receivers registered in this
	 * process get them, and each one carries CATEGORY_DEFAULT.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.mivavan.app478937.Audio521338.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivavan.app478937.Audio521338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivavan.app478937.Audio521338.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivavan.app478937.Audio521338.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mivavan.app478937.Audio521338.PlaylistManager.broadcast.ERROR";

	// intent extras / actions
	public static final String EXTRA_FILENAME = "com.mivavan.app478937.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
	 * the LOAD handler uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds status.name() in the NOT_LOADED and ERROR broadcasts, so receivers can tell, for
     * example, NOT_FOUND from STALE.
     */
    public static final String EXTRA_STATUS = "com.mivavan.app478937.PlaylistManager.extra.STATUS";
	/**
	 * These are resource ids of string arrays that expandPlaylist reads with getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This is honoured only when the filename extra is not empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * onHandleIntent dispatches on these actions, but CANCEL takes effect in onStartCommand and
	 * does nothing in onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.mivavan.app478937.Audio521338.PlaylistManager.action.LOAD",
							   ACTION_EXPAND = "com.mivavan.app478937.Audio521338.PlaylistManager.action.EXPAND",
							   ACTION_SAVE = "com.mivavan.app478937.Audio521338.PlaylistManager.action.SAVE",
							   ACTION_CANCEL = "com.mivavan.app478937.Audio521338.PlaylistManager.action.CANCEL";

	// report whether playlist loaded via broadcast intent or not
	private LocalBroadcastManager broadcastManager;

	// non-null once a playlist has been loaded or saved
	private volatile Playlist.PlaylistFile loader;

	// non-null once a playlist has been expanded from resource arrays
	private volatile Playlist.PlaylistExpander expander;

	// for returning result
	private static Playlist currentPlaylist;

    // last status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// set to true in onStartCommand
	private volatile boolean cancelled;

	/**
	 * The name passed to super is used for the IntentService worker thread.
	 */
	public Audio521338_PlaylistManager() {
		super("Audio521338_PlaylistManager");
	}

	/**
	 * Returns the preferences name followed by a dot, to be used as a key prefix.
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	//
	// EXTERNAL FACING API
	//

	/**
	 * Create intent to schedule a playlist to be loaded
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio521338_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing zero means loadPlaylist skips the staleness check, because that check needs a
		// positive limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // no age limit
		return intent;
	}

	/**
	 * Get most recently loaded or expanded playlist.
	 */
    static Playlist getCurrentPlaylist() {
        // The field is static, so the service instance and every caller in the process share it.
        // It is null until a load or expand succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

	/**
	 * Get the status most recently set.
     */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The status is read from preferences rather than from the instance field, so callers get
		// it without a reference to the running service.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != settings && settings.contains("STATUS")) {
			String value = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// If the stored string names no PlaylistStatus constant, valueOf throws
			// IllegalArgumentException. A missing key gives UNKNOWN.
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	/**
	 * Whether the last stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether the last stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether the last stored status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE will work on.
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}


	//
	// INTENT SERVICE METHODS
    //

	@Override
	public void onCreate() {
		super.onCreate();
		// Every send method uses broadcastManager, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the playlist being written, so it is left alone. An
		// unfinished expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader &&
				(loader.isPending() || loader.isRunning())) {
				// cancel loading if still in progress
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (null != expander &&
			(expander.isPending() || expander.isRunning())) {
			// cancel expansion if expanding
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is ignored, and the status stays unchanged.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is set first so that isLoadingOrExpanding reports it while the file is being
			// read.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // one day
			// A missing or empty filename gives ERROR_LOADING. The ERROR broadcast leaves out the
			// filename extra when the filename is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			// loadPlaylist returns null on cancel, failure, stale file or missing file, and it has
			// already set the matching status.
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);  // null if we cancelled

			// Cancellation is checked after the load, so a CANCEL that arrives mid-read wins: it
			// overwrites any FRESH status with CANCELLED_LOADING.
			if (cancelled ||
				(null != loader && loader.isCancelled()) ||
				(null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
			// The NOT_LOADED broadcast carries the status that loadPlaylist set, such as STALE,
			// NOT_FOUND or ERROR_LOADING.
			if (playlist == null) {
				sendPlaylistNotLoaded(filename);
				return;
			}
			sendPlaylistLoaded(playlist, filename);

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The expand works on whatever currentPlaylist holds. With none, it ends in
			// ERROR_EXPANDING.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			String playlistId = playlist.id;

			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. If the save flag is also set, savePlaylist then
			// reports ERROR_SAVING.
			final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist newPlaylist = expandPlaylist(playlist,
												  filesId, titlesId, descriptionsId, trackTypesId);

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
				return;
			}
			// The order on success is: status EXPANDED, then AudioService is notified, then the
			// broadcast (which sets currentPlaylist), then the optional save, which moves the
			// status on to SAVING and then SAVED or ERROR_SAVING.
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// This receives the expanded playlist, as do the broadcast and currentPlaylist.
				AudioService.onPlaylistExpanded(newPlaylist);
				sendPlaylistExpanded(newPlaylist);
				if (save) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again and handles a null playlist or filename itself.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {
			// don't do anything with this -- intercepted in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be running on the
		// worker. Setting the flag and cancelling the loader and expander here is what reaches
		// work already in progress.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			// handled here, not in onHandleIntent(), so running work sees it
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation for anything
			// still pending.
			stopSelf();
		}
		// super queues the intent, including CANCEL, for onHandleIntent and returns the restart
		// mode.
		return super.onStartCommand(intent, flags, startId);
	}

	//
	// HELPER METHODS
	//

	/**
	 * Loads the named playlist file unless it is older than maxAgeMillisecs (when that is positive).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// The loader is stored in the field before open and read, so onStartCommand and onDestroy
		// can cancel it mid-load.
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return null;
		}

		try {
			// The start time is taken before open, so the file's age is measured from the moment
			// loading began.
			long loaderStart = System.currentTimeMillis();
			loader.open(Audio521338_PlaylistManager.this, filename);
			// A cancelled load returns null and leaves the status at LOADING for the caller to
			// overwrite. A failed load sets ERROR_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;  // user cancelled or it failed
			}
			long fileAge = loaderStart - loader.timestamp;
			// Example: loaderStart 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
			// which is under a one-day limit of 86,400,000, so the file is fresh. A timestamp
			// later than loaderStart gives a negative age, which counts as stale.
			if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// currentPlaylist is not set here; sendPlaylistLoaded sets it after the caller's
			// cancellation check.
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}


	private Playlist expandPlaylist(Playlist playlist,
									int filesId, int titlesId, int descriptionsId, int trackTypesId) {

		// The flag set by onStartCommand is checked before any resources are read.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendError(null, playlist.id);
			return null;
		}
		Resources resources = getResources();
		if (playlist == null || resources == null) {
			return null;
		}

		Playlist newPlaylist = null;
		// The expander is stored in the field before the arrays are read, so a CANCEL can reach it
		// while the expansion runs.
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		if (expander != null) {
			String[] files = resources.getStringArray(filesId);
			String[] titles = resources.getStringArray(titlesId);
			String[] descriptions = resources.getStringArray(descriptionsId);
			String[] trackTypes = resources.getStringArray(trackTypesId);

			// The source playlist's version, timestamps and options are copied over, so the
			// expanded playlist keeps them.
			expander.version = playlist.version;
			expander.updated = playlist.updated;
			expander.created = playlist.created;
			expander.options = playlist.options;
			newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		}
		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast,
		// and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for the writer. onDestroy sees it but skips cancelling it
		// because the status is SAVING.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * The field feeds this instance's broadcasts, and the preferences feed the static getStatus,
	 * so the two always change together.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/**
	 * Broadcasts that the playlist was successfully loaded.
	 */
	private void sendPlaylistLoaded(Playlist playlist, String filename) {
		Intent answer = new Intent();
		answer.setAction(ACTION_PLAYLIST_LOADED);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before the broadcast, so receivers that call getCurrentPlaylist
		// see the new playlist.
		currentPlaylist = playlist;
		answer.putExtra(EXTRA_FILENAME, filename);
		answer.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(answer);
	}

	private void  sendPlaylistNotLoaded(String filename) {
		Intent answer = new Intent();
		answer.setAction(ACTION_PLAYLIST_NOT_LOADED);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(EXTRA_STATUS, status.name());
		answer.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(answer);
	}

	private void sendPlaylistSaved(String filename) {
		Intent answer = new Intent();
		answer.setAction(ACTION_PLAYLIST_SAVED);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(answer);
	}

	private void sendPlaylistExpanded(Playlist playlist) {
		// A null playlist sends nothing and leaves currentPlaylist unchanged.
		if (playlist != null) {
			Intent answer = new Intent();
			answer.setAction(ACTION_PLAYLIST_EXPANDED);
			answer.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			answer.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(answer);
		}
	}

	private void sendError(String filename, String playlistId) {
		Intent answer = new Intent();
		answer.setAction(ACTION_ERROR);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist id extras are added only when non-null, so receivers must
		// allow for either one being absent.
		if (filename != null) {
			answer.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			answer.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(answer);
	}

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (null != prefsEditor) {
				prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that follows it.
                prefsEditor.commit();
            }
        }
    }
}
