/*
 * Runs playlist loading, expansion and saving on a background worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents. onHandleIntent dispatches each action, and each step records a
 * PlaylistStatus both in the volatile status field and in private shared preferences, so the
 * static readStatus, isLoading, isSaving and isExpanding helpers can query progress from any
 * ContextWrapper. Results go out as local broadcasts carrying the file name, playlist id or status
 * name. The last loaded or expanded playlist lives in a static field that EXPAND and SAVE act on,
 * so a LOAD or setCurrentPlaylist must come first. CANCEL is handled on the main thread in
 * onStartCommand, which sets a flag and cancels the active loader or expander.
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

public class Audio521371_PlaylistManager extends IntentService {
	/**
	 * Action for loading a playlist from a file.
	 */
	public static final String Audio521371_PlaylistManagerACTION_LOAD = "com.mivavan.app478937.Audio521371.PlaylistManager.action.LOAD";
	
	/**
	 * Broadcast for successfully loaded playlists.
	 */
	public static final String Audio521371_PlaylistManagerBROADCAST_PLAYLISTLOADED = "com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast for failed playlist load attempt.
	 */
	public static final String Audio521371_PlaylistManagerBROADCAST_PLAYLISTNOTLOADED = "com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast intent extra for playlist status.
	 */
	public static final String Audio521371_PlaylistManagerEXTRA_STATUS = "com.mivavan.app478937.PlaylistManager.extra.STATUS";
	
	/**
	 * Broadcast intent extra for playlist id.
	 */
	public static final String Audio521371_PlaylistManagerEXTRA_ID = "com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast intent extra for playlist file name.
	 */
	public static final String Audio521371_PlaylistManagerEXTRA_FILENAME = "com.mivavan.app478937.PlaylistManager.extra.FILENAME";
	
	/**
	 * Broadcast for playlist expansion.
	 */
	public static final String Audio521371_PlaylistManagerBROADCAST_PLAYLISTEXPANDED = "com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast for playlist save.
	 */
	public static final String Audio521371_PlaylistManagerBROADCAST_PLAYLISTSAVED = "com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast for Error.
	 */
	public static final String Audio521371_PlaylistManagerBROADCAST_ERROR = "com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Intent extra for the maximum accepted playlist age in milliseconds.
	 */
	public static final String Audio521371_PlaylistManagerEXTRA_MAXAGE = "com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String Audio521371_PlaylistManagerACTION_CANCEL = "com.mivavan.app478937.Audio521371.PlaylistManager.action.CANCEL";
	
	public static final String Audio521371_PlaylistManagerACTION_EXPAND = "com.mivavan.app478937.Audio521371.PlaylistManager.action.EXPAND";
	
	public static final String Audio521371_PlaylistManagerACTION_SAVE = "com.mivavan.app478937.Audio521371.PlaylistManager.action.SAVE";
	
	/**
	 * This and the next three extras carry string-array resource ids read by EXPAND; each defaults
	 * to 0 when absent.
	 */
	public static final String Audio521371_PlaylistManagerEXTRA_FILES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String Audio521371_PlaylistManagerEXTRA_TITLES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String Audio521371_PlaylistManagerEXTRA_DESCRIPTIONS_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String Audio521371_PlaylistManagerEXTRA_TRACK_TYPES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Read by EXPAND. It only takes effect when the FILENAME extra is not the empty string. A
	 * missing (null) file name still passes that test, and savePlaylist then ends in ERROR_SAVING.
	 */
	public static final String Audio521371_PlaylistManagerEXTRA_AUTOSAVE = "com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared across service instances. It is written by a successful LOAD, by EXPAND and by
	 * setCurrentPlaylist, and it is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy change its state on the main thread while the
	 * worker thread uses it. savePlaylist also reuses this field for the writer.
	 */
	private volatile Playlist.PlaylistFile loader;
	
	/**
	 * Shared preferences holding the manager's last status.
	 */
	public static final String Audio521371_PlaylistManagerPREFS_NAME = "com.mivavan.app478937.Audio521371.PlaylistManager";
	/**
	 * Key under PREFS_NAME. Its value is a PlaylistStatus constant's name().
	 */
	public static final String Audio521371_PlaylistManagerPREFS_STATUS = "STATUS";
	
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast method
	 * can rely on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile for the same cross-thread cancellation reason as loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Default constructor.
	 */
	public Audio521371_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Audio521371_PlaylistManager");
	}
	
	/**
	 * Sets max age to 0, which disables the staleness check in loadPlaylist. Without the extra,
	 * onHandleIntent would fall back to 86400000 ms (24 × 60 × 60 × 1000, one day).
	 */
	static Intent createLoadIntent(final Context appContext, final String url) {
		final Intent intent = new Intent(Audio521371_PlaylistManagerACTION_LOAD, null, appContext,
				Audio521371_PlaylistManager.class);
		intent.putExtra(Audio521371_PlaylistManagerEXTRA_FILENAME, url);
		intent.putExtra(Audio521371_PlaylistManagerEXTRA_MAXAGE, 0l);
		return intent;
	}
	
	/**
	 * Opens the file, rejects it if too old, then reads it and notifies AudioService. It returns
	 * null when the file is stale, not found or hits an IOException, each with its own status. It
	 * also returns null when the loader ends cancelled or failed; in that case the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(final String url, final long maxAgeMillis) {
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				final long startTime = java.lang.System.currentTimeMillis();
				loader.open(this, url);
				if (!(loader.isCancelled() || loader.isFailed())) {
					// Age is measured from the time taken before open(). Example: with maxAge
					// 86400000 and a timestamp 90000000 ms earlier, age exceeds maxAge and the
					// result is STALE. A negative age, meaning a timestamp in the future, is also
					// treated as stale.
					final long age = startTime - loader.timestamp;
					if (maxAgeMillis > 0L  && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					final Playlist playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
		}
		return null;
	}
	
	
	/**
	 * Returns UNKNOWN until some status has been persisted. The stored string must be a
	 * PlaylistStatus constant name, as written by saveStatusPref, because valueOf rejects anything
	 * else.
	 */
	static PlaylistStatus readStatus(final ContextWrapper appContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = appContext.getSharedPreferences(
				Audio521371_PlaylistManagerPREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio521371_PlaylistManagerPREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(Audio521371_PlaylistManagerPREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return Audio521371_PlaylistManagerPREFS_NAME + ".";
	}

	/**
	 * Lets other code install the playlist that later EXPAND or SAVE intents use, without running
	 * a LOAD.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING. Otherwise the
	 * status moves through SAVING to SAVED plus a saved broadcast, or to ERROR_SAVING plus an
	 * error broadcast when write throws IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (final IOException e) {
			e.printStackTrace();
			}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * The in-memory field is set first because broadcastError and the not-loaded broadcast read it
	 * right after. The persisted copy serves readStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusPref(Audio521371_PlaylistManagerPREFS_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Audio521371_PlaylistManagerBROADCAST_PLAYLISTSAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio521371_PlaylistManagerEXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * commit() writes synchronously, so the status is on disk before the caller continues.
	 */
	private void saveStatusPref (final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				Audio521371_PlaylistManagerPREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * The status name is always included. The file name and id are added only when non-null, so
	 * receivers must allow for either extra being absent.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Audio521371_PlaylistManagerBROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio521371_PlaylistManagerEXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Audio521371_PlaylistManagerEXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcast.putExtra(Audio521371_PlaylistManagerEXTRA_ID, id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last recorded state, not whether
	 * the service is running.
	 */
	static boolean isExpanding(final ContextWrapper appContext) {
		return (readStatus(appContext) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(final ContextWrapper appContext) {
		final PlaylistStatus status = readStatus(appContext);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper appContext) {
		final PlaylistStatus status = readStatus(appContext);
		// EXPANDING also counts as saving, since an expansion with autosave ends in a save.
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled on destroy unless a save is in progress. This
		// leaves a write that savePlaylist started to finish. An active expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING && 
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService calls this on its worker thread, one intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio521371_PlaylistManagerACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio521371_PlaylistManagerEXTRA_FILENAME);
				// A missing extra means a one-day limit. A value of 0 or less turns the age check
				// off.
				final long maxAgeMillis = intent.getLongExtra(Audio521371_PlaylistManagerEXTRA_MAXAGE, 86400000l);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over the load result. The flag, a cancelled loader, or an
				// expander cancelled earlier on this instance all turn even a successfully read
				// playlist into CANCELLED_LOADING.
				if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist == null) {
						// The STATUS extra carries what loadPlaylist recorded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader ended failed or cancelled.
						final Intent broadcast = new Intent();
						broadcast.setAction(Audio521371_PlaylistManagerBROADCAST_PLAYLISTNOTLOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Audio521371_PlaylistManagerEXTRA_STATUS, status.name());
						broadcast.putExtra(Audio521371_PlaylistManagerEXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(Audio521371_PlaylistManagerBROADCAST_PLAYLISTLOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before sending, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(Audio521371_PlaylistManagerEXTRA_FILENAME, filename);
							broadcast.putExtra(Audio521371_PlaylistManagerEXTRA_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (Audio521371_PlaylistManagerACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared static, so the rest of this branch works on one playlist
				// even if setCurrentPlaylist is called meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String id = playlist.id;
					Playlist newPlaylist = null;
					final int filesId = intent.getIntExtra(
							Audio521371_PlaylistManagerEXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(
							Audio521371_PlaylistManagerEXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							Audio521371_PlaylistManagerEXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							Audio521371_PlaylistManagerEXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio521371_PlaylistManagerEXTRA_FILENAME);
					final boolean autoSave = (!"".equals(filename) && 
							intent.getBooleanExtra(
									Audio521371_PlaylistManagerEXTRA_AUTOSAVE, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Only the id and name go through the constructor. Version, timestamps
							// and options are copied next so the expanded playlist keeps them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.version = playlist.version;
								expander.updated = playlist.updated;
								expander.created = playlist.created;
								expander.options = playlist.options;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}							
						}
					}
					// If getResources() returned null, no expander was built and newPlaylist stays
					// null. That case falls through to ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// The service is notified with the expanded playlist, which also
						// replaces currentPlaylist.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(Audio521371_PlaylistManagerBROADCAST_PLAYLISTEXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(Audio521371_PlaylistManagerEXTRA_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the expanded broadcast. The status then moves from EXPANDED
						// to SAVING and on to SAVED or ERROR_SAVING.
						if (autoSave) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// No current playlist, so neither a file name nor an id is available for the
					// error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);				
					broadcastError(null, null);
				}
			}
			else if (Audio521371_PlaylistManagerACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or file
				// name.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;	

				final String filename = intent.getStringExtra(Audio521371_PlaylistManagerEXTRA_FILENAME);			
				savePlaylist(playlist, filename);
			}
			else if (Audio521371_PlaylistManagerACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Set only by onStartCommand and never cleared. Any later LOAD or EXPAND handled by this same
	 * instance therefore ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while another intent is still being handled. The CANCEL intent is still passed to
		// super afterwards, and onHandleIntent ignores it.
		if (intent != null && 
				Audio521371_PlaylistManagerACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * In-memory copy of the last status. It starts as UNKNOWN for each new service instance, while
	 * the persisted value survives across instances.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
