/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and progress is stored as a status name in private
 * shared preferences so that other components can query it through the static helpers. The current
 * playlist lives in a static field shared across instances: a load or an expand replaces it, while
 * expand and save read it, so it must already be set by a load or by setCurrentPlaylist. Cancel
 * requests arrive through onStartCommand on the main thread and mark the active loader or
 * expander, which the worker checks after each step.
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
public class Audio521374_PlaylistManager extends IntentService {
	/**
	 * Action names are built from getPackagePrefix during static initialisation, so they change if
	 * that prefix changes.
	 */
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	
	private static final String BROADCAST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILENAME = "com.mivavan.app478937.PlaylistManager.extra.FILENAME";
	/**
	 * Package-visible so other classes in the package can put these extras into requests or read
	 * them from the broadcasts.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.mivavan.app478937.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file and key holding the last status as an enum name; readStatus parses it back
	 * with valueOf.
	 */
	private static final String PREFS_NAME = "com.mivavan.app478937.Audio521374.PlaylistManager";
	private static final String STATUS_VALUE = "STATUS";
	
	/**
	 * Per-instance copy of the status, mirrored to preferences by setStatus; broadcastError and
	 * the NOT_LOADED broadcast report its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public Audio521374_PlaylistManager() {
		super("Audio521374_PlaylistManager");
	}

	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio521374_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, whereas an intent without
		// this extra gets the 24 hour default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); //- always load playlist
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or a missing file, leaving the reason in status.
	 * On cancel the status stays LOADING and the caller detects it through fileLoader.isCancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader == null) return null;
		Playlist playlist = null;
		try {
			// The time is taken before open, so a slow open does not add to the measured age.
			long now = System.currentTimeMillis();
			fileLoader.open(this, filename);
			if (fileLoader.isCancelled()) return null;
			if (fileLoader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long age = now - fileLoader.timestamp;
			// Example: with a max age of 86,400,000 and a file timestamp 25 hours old, the age is
			// 90,000,000, so the result is STALE and null. A timestamp in the future gives a
			// negative age and is also treated as stale.
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = fileLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A missing key or missing preferences give UNKNOWN; a stored name that matches no
	 * PlaylistStatus makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusSt;
		SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(STATUS_VALUE)) {
				statusSt = pref.getString(STATUS_VALUE, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusSt);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	public static String getPackagePrefix() {
		return "com.mivavan.app478937.Audio521374.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so the stored status is current before the broadcast that
	 * follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_VALUE, status);
	}

	private void putStatus(String name, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is under way the loader is left alone, so only load work is marked
		// cancelled here.
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			if (fileLoader.isPending() || fileLoader.isRunning()) fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms is used when the caller supplies no max age.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24 * 60 * 60 * 1000));
				if (filename != null && !"".equals(filename)) {
					Playlist playList = loadPlaylist(filename, maxAgeMilliSecs);
					// This is checked before the null result, because a cancelled load also
					// returns null and would otherwise be reported as NOT_LOADED.
					if (cancelled
							|| (fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) { //- action was either cancelled outside, or self
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playList != null) {
						if (playList != null) {
							Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playList);
							msgIntent.putExtra(EXTRA_FILENAME, filename);
							msgIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
							broadcastManager.sendBroadcast(msgIntent);
						}
					} else {
						// The NOT_LOADED broadcast carries the reason from loadPlaylist, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent msgIntent = new Intent();
						msgIntent.setAction(BROADCAST_NOT_LOADED);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						msgIntent.putExtra(EXTRA_STATUS, status.name());
						msgIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(msgIntent);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) { 
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = Audio521374_PlaylistManager.getCurrentPlaylist();
				// Expanding works on the current playlist, so nothing is done unless a playlist
				// has been set first.
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String origPlaylistID = originalPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; if the flag is set, savePlaylist then
				// rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the original id and name and copies version,
						// timestamps and options, so the expanded playlist keeps the original's
						// metadata.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.version = originalPlaylist.version;
							expander.updated = originalPlaylist.updated;
							expander.created = originalPlaylist.created;
							expander.options = originalPlaylist.options;
							Playlist.PlaylistExpander expandedList = expander.expand(files, titles, descriptions, trackTypes);
							expandedPlaylist = expandedList.build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) { //- action was either cancelled outside, or self
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistID);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before it becomes current and
					// before the broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent msgIntent = new Intent();
						msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						msgIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(msgIntent);
					}
					// The save runs only after the EXPANDED broadcast, so receivers see EXPANDED
					// followed by SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(Audio521374_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Sets SAVED and sends a saved broadcast on success. Any IOException, or a null or empty
	 * argument, ends with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reassigns fileLoader to the writer, so a later cancel or onDestroy acts on this object
		// rather than on an earlier loader.
		fileLoader = new Playlist.PlaylistFile(playlist);
		if (fileLoader == null) return;
		try {
			fileLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(msgIntent);
	}
	
	/**
	 * Error broadcasts always carry the status name; the filename and playlist id are added only
	 * when known, since some expand failures have no filename.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) msgIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(msgIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reports true for EXPANDING as well as SAVING, based only on the stored status.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
}
