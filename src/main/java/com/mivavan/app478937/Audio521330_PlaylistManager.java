package com.mivavan.app478937;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs load, expand and save one at a time on a single worker thread; cancel is
 * handled earlier, in onStartCommand, on the main thread.
 */
public class Audio521330_PlaylistManager extends IntentService {
	/**
	 * Set by a cancel request and never reset, so once set every later load or expand on this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread replaces it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so the playlist outlives this service; expand reads it, and load and expand replace
	 * it on success.
	 */
	private static Playlist loadedPlaylist;
	
	// The "status" tells us what is currently happening. It is also written
	// to SharedPreferences so that other components can read it.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Action names.
	private final static String ACTION_PREFIX = "com.mivavan.app478937.Audio521330.PlaylistManager.";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// Messages to use when sending broadcasts about the status of these
	// asynchronous actions.
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extra parameters we might want to send in an intent for any of the
	// actions listed above.
	// These might be relayed via broadcasts as well.
	private final static String EXTRA_PREFIX = "com.mivavan.app478937.PlaylistManager.extra.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// We are using the SharedPreferences system to store the "status" variable
	// so that it can be shared between modules.
	private final static String SHARED_PREFS_FILE = "com.mivavan.app478937.Audio521330.PlaylistManager";
	private final static String SHARED_PREFS_STATUS = "STATUS";


	public Audio521330_PlaylistManager() {
		super("Audio521330_PlaylistManager");
	}

	/**
	 * This convenience method returns properly-populated Intent that will be
	 * later used to initiate loading the Playlist (with a max-age parameter of
	 * 0, meaning no time limit).
	 * 
	 * @param context
	 *            required
	 * @param playlistFilename
	 *            required
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String playlistFilename ) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio521330_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		// Zero disables the age check; an intent without this extra gets one day instead (see
		// onHandleIntent).
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return (i);
	}

	/**
	 * Loads the playlist
	 * 
	 * @param playlistFilename
	 *            the name of the playlist file
	 * @param maxAgeInMs
	 *            0 or less means no time limit
	 * @return playlist object or null
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeInMs) {
		Playlist pl = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				long loadTime = System.currentTimeMillis();
				playlistFile.open(this, playlistFilename);
				// A cancelled load returns null without setting a status here; a failed load
				// reports ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					pl = null;
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: loaded at 10,000 with a file timestamp of 4,000 gives an age of
					// 6,000; with a limit of 5,000 that is stale.
					long age = loadTime - playlistFile.timestamp;
					// A negative age means the file is dated in the future and counts as stale
					// only when a limit is set.
					if (maxAgeInMs > 0L && (age < 0L || age > maxAgeInMs)) {
						// The file is older than the age limit (or dated in
						// the future).
						pl = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// The file was loaded, and it was not stale.
						pl = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Tell AudioService only after the status is FRESH, so a reader of the
						// status sees the new state.
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException e1) {
				pl = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				pl = null;
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			pl = null;
		}
		return pl;
	}

	/**
	 * This is a convenience method wrapper around getSharedPreferences,
	 * getString and PlaylistStatus.valueOf to return the right status.
	 * 
	 * @param context
	 *            required
	 * @return a PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
			String statusName = prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return (status);
	}

	/**
	 * Provides other code with access to the action prefix
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Allows other components to directly set the Playlist which is
	 * currently loaded.
	 * 
	 * @param lp
	 */
	static void setLoadedPlaylist(Playlist lp) {
		Audio521330_PlaylistManager.loadedPlaylist = lp;
	}

	/**
	 * Saves the playlist to a file.
	 * @param pl
	 * @param playlistFilename
	 */
	private void savePlaylist(Playlist pl, String playlistFilename) {
		// A null playlist or a null or empty filename falls through to the error status and error
		// broadcast below.
		if (pl != null && playlistFilename!=null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(pl);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(playlistFilename);
				// Return here so a successful save does not also report ERROR_SAVING.
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}					
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(playlistFilename, (String)null);
	}
	// --------------------------------------------
	// The following is ancillary code that:
	// -- manages the SharedPreferences in order to store the STATUS of
	// loading/expanding/saving etc...
	// -- and overrides IntentService methods
	// -- sends broadcast messages about the STATUS.

	/**
	 * This method sets the "status" variable as well as writing to Preferences
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The status is saved, both in this module and in SharedPreferences.
		status = newStatus;
		// Written on every change so other components can poll the status through readStatus.
		writeStatus(SHARED_PREFS_STATUS, newStatus);
	}

	/**
	 * This method sends a broadcast from the BroadcastManager
	 * 
	 * @param playlistFilename
	 */
	private void sendPlaylistSaved(String playlistFilename) {
		Intent iCommand = new Intent();
		iCommand.setAction(PLAYLIST_SAVED);
		iCommand.addCategory(Intent.CATEGORY_DEFAULT);
		iCommand.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(iCommand);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor spe = prefs.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows.
				spe.commit();
			}
		}
	}

	/**
	 * This method sends a broadcast from the BroadcastManager
	 * 
	 * @param playlistFilename
	 * @param playlistId
	 */
	private void sendError(String playlistFilename, String playlistId) {
		Intent iCommand = new Intent();
		iCommand.setAction(ERROR);
		iCommand.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so callers must set the error status before calling this.
		iCommand.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			iCommand.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			iCommand.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(iCommand);
	}
	


	/**
	 * This method returns the currently-working playlist.
	 * @return
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Tells whether a playlist is currently expanding.
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus status = Audio521330_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	/**
	 * Tells whether a playlist is currently loading or expanding.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isExpandingOrLoading = false;
		PlaylistStatus status = Audio521330_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isExpandingOrLoading = true;
		}
		return isExpandingOrLoading;
	}

	/**
	 * Tells whether a playlist is currently saving or expanding.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = Audio521330_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSavingOrExpanding = true;
		}
		return isSavingOrExpanding;
	}

	/**
	 * Creates the broadcast manager used to announce the results of the
	 * actions.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops any loading or expanding that is still in progress.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut short.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistFile != null) {
				if (this.playlistFile.isPending() || this.playlistFile.isRunning()) {
					this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String actionName = intent.getAction();
			if (ACTION_LOAD.equals(actionName)) {
				String playlistFilename = "";
				setStatus(PlaylistStatus.LOADING);
				Intent iCommand;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist pl = null;
				playlistFilename = filename;
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAgeInMs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// no playlist id is sent with this error
					sendError(playlistFilename, (String) null);
					return; // ----------------------------------->>>
				}
				// Checked after loading because a cancel can arrive on the main thread while
				// loadPlaylist runs.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(playlistFilename, (String) null);
					return; // ----------------------------------->>>
				}
				if (pl != null) {
					if (pl != null) {
						iCommand = new Intent();
						iCommand.setAction(PLAYLIST_LOADED);
						iCommand.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only after a successful, uncancelled
						// load.
						loadedPlaylist = pl;
						iCommand.putExtra(EXTRA_FILENAME, playlistFilename);
						iCommand.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(iCommand);
					}
				} else {
					iCommand = new Intent();
					iCommand.setAction(PLAYLIST_NOT_LOADED);
					iCommand.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND.
					iCommand.putExtra(EXTRA_STATUS, status.name());
					iCommand.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(iCommand);
				}
			} else if (ACTION_EXPAND.equals(actionName)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				Intent iCommand;
				pl = getLoadedPlaylist();
				// The playlist as it was before expanding.
				String playlistId = "";
				String playlistFilename = "";
				if (pl != null) {
					playlistId = pl.id;
					// A missing resource id gives 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding is requested with an extra; an
					// empty filename disables it.
					boolean savePlaylistAfterExpandingPlaylist = ("".equals(playlistFilename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						pl = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError((String) null, playlistId);
						return;
					} else if (pl!=null) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titleArray = res.getStringArray(titlesResId);
								String[] descArray = res.getStringArray(descResId);
								String[] trackTypeArray = res.getStringArray(trackTypeResId);
								expander.version = pl.version;
								expander.updated = pl.updated;
								expander.created = pl.created;
								expander.options = pl.options;
								Playlist newPl = expander.expand(filesArray,titleArray,descArray,trackTypeArray).build();
								pl = newPl;
							} else {
								pl = null;
							}
						} else {
							pl = null;
						}
					}
					// The expander may have been cancelled from the main thread during expand.
					if (expander != null && expander.isCancelled()) {
						pl = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError((String) null, playlistId);
					} else {
						if (pl != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(pl);
							if (pl != null) {
								iCommand = new Intent();
								iCommand.setAction(PLAYLIST_EXPANDED);
								iCommand.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one before it is
								// saved.
								loadedPlaylist = pl;
								iCommand.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(iCommand);
							}
							if (savePlaylistAfterExpandingPlaylist) {
								savePlaylist(pl, playlistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError((String) null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(actionName)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared at the time this intent is handled, which may
				// be null.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(actionName)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles the cancel action as soon as it arrives, before it is queued
	 * for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String actionName = intent.getAction();
			if (ACTION_CANCEL.equals(actionName)) {
				// The flag is checked by the load and expand actions; any
				// loading or expanding in progress is cancelled as well.
				cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf then onDestroy cancel the remaining work.
				this.stopSelf();
			}
		}
		// Cancel intents are still queued; onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
}
