/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, each
 * started by an intent, and reports each outcome to the rest of the app through local broadcasts.
 * A loaded or expanded playlist is kept in a static field, so expand and save requests work on
 * whatever the last load or expand left there, and a load normally has to come before them. Every
 * step records a status both in a field and in shared preferences, which lets the static query
 * methods report progress after the service has stopped. Cancel requests are handled on the main
 * thread as they arrive, setting flags that the worker checks after each step.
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

public class Audio521362_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance; written by a successful load or expand and
	 * by setSharedPlaylist, and read by expand, save and getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	
	
	/**
	 * Set only by a cancel intent and never cleared, so once set it holds for every later request
	 * handled by this same service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * These volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread, so the cancel path sees the object currently in use.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcastError reads it, so callers set the
	 * status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager; // This is used to enable important communication between this service and Activities.  
	
	public Audio521362_PlaylistManager() {
		super("Audio521362_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return _ACTION_PREFIX;
	}
	
	/**
	 * An age of 0 takes the no-limit branch in loadPlaylist, whereas a load intent lacking this
	 * extra falls back to the 24 hour default.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(_ACTION_LOAD, null, context, Audio521362_PlaylistManager.class);
		intent.putExtra(_EXTRA_FILENAME, filename);
		intent.putExtra(_EXTRA_MAX_AGE_MILLISECS, 0L); // A max age of 0 puts no restriction on the age of the playlist.
		return intent;
	}
	
	
	/* These constants are used in the shared preferences associated with PlaylistManager. */
	
	private static final String _SHARED_PREF_KEY = "com.mivavan.app478937.Audio521362.PlaylistManager";
	
	private static final String _KEY_STATUS = "STATUS";
	
	private static final String _ACTION_PREFIX = "com.mivavan.app478937.Audio521362.PlaylistManager.";
	
	private static final String _ACTION_LOAD = _ACTION_PREFIX + "action.LOAD";
	
	private static final String _BROADCAST_PREFIX = _ACTION_PREFIX + "broadcast.";
	
	private static final String _BROADCAST_PLAYLIST_LOADED = _BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	private static final String _BROADCAST_PLAYLIST_NOT_LOADED = _BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String _BROADCAST_PLAYLIST_EXPANDED = _BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String _BROADCAST_PLAYLIST_SAVED = _BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String _BROADCAST_ERROR = _BROADCAST_PREFIX + "ERROR";
	
	private static final String _ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND";
	
	private static final String _ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";
	
	private static final String _ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";
	
	private static final String _EXTRA_PREFIX = "com.mivavan.app478937.PlaylistManager.extra.";
	
	private static final String _EXTRA_FILENAME = _EXTRA_PREFIX + "FILENAME";
	
	private static final String _EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String _EXTRA_STATUS = _EXTRA_PREFIX + "STATUS";
	
	private static final String _EXTRA_FILES_RES_ID = _EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String _EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + "TITLES_RES_ID";
	
	private static final String _EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	private static final String _EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String _EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String _EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final long _DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours
	
	

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Use LocalBroadcastManager for broadcasts within the app.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancel is dealt with here rather than in onHandleIntent because the worker handles intents
	 * one by one, so a queued cancel would only be reached after the long operation it is meant to
	 * stop.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// If a specific action is requested for cancellation set a flag so that further work will cease as soon as possible.
		if (intent != null && _ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Cancel any PlaylistFile operation.
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			// Cancel any PlaylistExpander operation.
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Since any ongoing long-running operations will be cancelled, cause the service to stop itself.
			stopSelf();
		}
		// Let IntentService queue the intent for onHandleIntent().
		return super.onStartCommand(intent, flags, startId);
	}
		
	/**
	 * During a save the file operation is left alone so the write can complete; loads and
	 * expansions are cancelled.
	 */
	@Override
	public void onDestroy() {
		// Unless a playlist is being saved, cancel any ongoing file operation so that it will wind itself down.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time, so at most one load, expand or save is in
	 * progress and each branch can use the shared fields freely.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(_EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(_EXTRA_MAX_AGE_MILLISECS, _DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) { // If no filename is provided then there's nothing to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded and reported as CANCELLED_LOADING.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) { // Broadcast the loaded playlist.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(_BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							broadcast.putExtra(_EXTRA_FILENAME, filename);
							broadcast.putExtra(_EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else { // Broadcast the error condition.
						// A null playlist here means loadPlaylist left a status such as STALE,
						// NOT_FOUND or ERROR_LOADING, which this broadcast carries.
						Intent broadcast = new Intent();
						broadcast.setAction(_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(_EXTRA_STATUS, status.name());
						broadcast.putExtra(_EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setSharedPlaylist cannot change the
				// playlist partway through the expansion.
				final Playlist parentPlaylist = sharedPlaylist;
				if (parentPlaylist == null) { // There's no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = parentPlaylist.id; // cache the playlistId of this playlist in case playlist later gets cleared.
					// Missing extras default to resource id 0.
					final int filesResId = intent.getIntExtra(_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(_EXTRA_FILENAME); // Filename for the expanded playlist
					// An empty filename disables saving; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpading = !"".equals(filename) && intent.getBooleanExtra(_EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) { // If cancellation was requested there's no need to proceed.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylist.id);
						return;
					} else if (parentPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the parent's version, timestamps and
								// options.
								playlistExpander.version = parentPlaylist.version;
								playlistExpander.updated = parentPlaylist.updated;
								playlistExpander.created = parentPlaylist.created;
								playlistExpander.options = parentPlaylist.options;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so even a playlist that was fully built is
					// dropped and CANCELLED_EXPANDING is reported with the cached id.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The static playlist is replaced before the broadcast is sent, so
						// receivers that call getSharedPlaylist get the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							broadcast.putExtra(_EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs on the same worker thread after the broadcast, so listeners
						// hear of the expansion before the write starts.
						if (saveAfterExpading) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(_EXTRA_FILENAME);
				// Saves whatever playlist the last load or expand stored; if there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (_ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns the playlist only when the file opened cleanly and is fresh enough; every other path
	 * returns null with the status saying why. A maxAgeMillis of zero or less accepts any age.
	 * Example: with a max of 86400000 and a timestamp 3600000 ms old, lastLoadAge is 3600000, so
	 * the file is read and FRESH is set; a timestamp 90000000 ms old, or one later than the
	 * current time giving a negative age, yields STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The age is measured from the time taken before opening, so time spent in open
				// does not add to it.
				long currentTime = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long lastLoadAge = currentTime - playlistFile.timestamp;
					if (maxAgeMillis <= 0 || (lastLoadAge >= 0 && lastLoadAge <= maxAgeMillis)) {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Ends either with SAVED and a saved broadcast or with ERROR_SAVING and an error broadcast.
	 * The new PlaylistFile replaces the field, so a cancel from onStartCommand reaches this write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) { // There's nothing to save!
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) { // It should be impossible for no PlaylistFile instance to be created.
				
			} else {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}		
	}

	/**
	 * Persisted with commit, which writes before returning, so a later getStoredStatus from
	 * another component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status; // Keep a local copy of the status too
		storeStatus(_KEY_STATUS, status); // And store it persistently too (so that it can be retrieved after the service has started & stopped).
	}

	/**
	 * Reads the status persisted by setStatus; returns UNKNOWN when nothing was ever stored.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(_SHARED_PREF_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(_KEY_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	private void storeStatus(final String key, PlaylistStatus playlistStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(_SHARED_PREF_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null filename or id is left out of the extras, so receivers must allow for their absence;
	 * the status extra always carries the current status name.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(_EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(_EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(_EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(_EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they answer without a running service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = getStoredStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = getStoredStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets other components replace the playlist that later expand and save requests act on.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	
}
