/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Callers send action intents; onHandleIntent sends each
 * one to loadPlaylist, the resource-driven expansion or savePlaylist, and each path records a
 * PlaylistStatus with setStatus before sending a broadcast that carries that status. The status is
 * also written to SharedPreferences, so the static isLoading, isExpanding and isSaving checks can
 * read it from any context without a running instance. The last playlist loaded or expanded is
 * kept in a static field shared with other classes, and a cancel intent flags the worker's loader
 * and expander from the main thread.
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

// As an IntentService, PlaylistManager can run the tasks in a background thread.
public class Audio601019_PlaylistManager extends IntentService {
    /**
     * Namespace for the broadcast and action names below; getPrefix exposes it to other classes.
     */
    public static final String PREFIX = "com.mivavan.app478937.Audio601019.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivavan.app478937.Audio601019.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTRA_PREFIX = "com.mivavan.app478937.PlaylistManager.extra.";
    
    /**
     * Receivers filter on these actions, and every broadcast sent here also adds CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";
    
    /**
     * Of these actions, only the load action has a factory in this class, createLoadIntent.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Resource IDs of the four string arrays the expand action reads; each defaults to 0 when the
     * extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * How old, in milliseconds, a saved file may be before a load reports STALE; zero or a
	 * negative value turns the check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private LocalBroadcastManager localBroadcaster;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared here, so later requests handled by the same
	 * instance also see it.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the reader from loadPlaylist or the writer from savePlaylist, whichever ran last, so
	 * cancellation can reach either.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives the service instance; replaced just before a loaded or expanded
	 * broadcast, and used as the source for expand and save.
	 */
	private static Playlist currentPlaylist;
	
	public Audio601019_PlaylistManager() {
		super("Audio601019_PlaylistManager");
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);	
	}

	@Override
	public void onDestroy() {
		// A file in the middle of a save is not marked cancelled at teardown, but pending or
		// running loads and expansions are.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio601019_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy in onHandleIntent instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}		
		
		// The cancel intent is still queued by super, and onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The cancel check comes after the load returns because the flags can be set
					// from the main thread during the load, and it wins over any playlist that was
					// read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Send broadcast message that we are done loading.
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// Reached for NOT_FOUND, STALE or ERROR_LOADING; the status extra
							// tells receivers which one happened.
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							intentBroadcast.putExtra(EXTRA_STATUS, status.name());
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcaster.sendBroadcast(intentBroadcast);							
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String filename = "";
				
				// Takes a snapshot of the shared playlist and its id, so the report at the end
				// uses them even if currentPlaylist is replaced meanwhile.
				Playlist origPlaylist = currentPlaylist;
				String origPlaylistId = null;
				if (origPlaylist != null) {
					origPlaylistId = origPlaylist.id;
					
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save after expansion needs both the flag and a non-empty filename.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					
					if (!cancelled) {
						if (origPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
								if (expander != null) {
							        // All four IDs must name string-array resources; the expander
							        // receives the arrays in this order.
							        String[] files = res.getStringArray(filesResId);
							        String[] titles = res.getStringArray(titlesResId);
							        String[] descriptions = res.getStringArray(descriptionsResId);
							        String[] trackTypes = res.getStringArray(trackTypesResId);
							        // Copies metadata from the original so the expanded playlist
							        // keeps its version, timestamps and options.
							        expander.version = origPlaylist.version;
							        expander.updated = origPlaylist.updated;
							        expander.created = origPlaylist.created;
							        expander.options = origPlaylist.options;
									Playlist.PlaylistExpander expanded = expander.expand(files, titles, descriptions, trackTypes);
									playlist = expanded.build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
					}
				}
				// Outcomes are checked in order: an earlier cancel, a cancel during expansion,
				// success, then error, so each expand request sends one outcome broadcast, plus
				// the save result when one was requested.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// The cancel before expanding has already been reported.
				} else if (origPlaylist != null && expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					// Send broadcast message that we are done expanding.
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}
					
					// The save runs on this same worker right away and writes the expanded
					// playlist, which broadcastPlaylistExpanded has just made current.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there
				// is none or no filename.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore
			}
		}
	}

	/**
	 * Reads the persisted status, so callers without a service instance can ask for it; returns
	 * UNKNOWN when nothing is stored. The stored string is parsed with valueOf, so it must be a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns a playlist only when the file opened without being cancelled or failing and was
	 * fresh enough; every other case returns null and leaves the reason in status. A cancelled
	 * open leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// For example, with start 1000000 and timestamp 900000, diff is 100000, well
					// under the one-day default, so the file is read. A timestamp later than start
					// makes diff negative, which also counts as STALE.
					long diff = start - loader.timestamp;
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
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
	 * The status extra is read from the field, so every caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ERROR_BROADCAST);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intentBroadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Assigned before sending, so receivers that call getCurrentPlaylist get the new playlist.
		currentPlaylist = playlist;
		intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcaster.sendBroadcast(intentBroadcast);
	}
	
	private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
		if (playlist != null) {
	        Intent intentBroadcast = new Intent();
	        intentBroadcast.setAction(PLAYLIST_LOADED_BROADCAST);
	        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcaster.sendBroadcast(intentBroadcast);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intentBroadcast);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every change is persisted with a synchronous commit, so a getStatus call made right
		// after sees the new value.
		saveStatusPref(KEY_STATUS, status);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The writer is stored in loader so a cancel intent can reach it; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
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

	public static String getPrefix() {
		return PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING ? true : false);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		// Both LOADING and EXPANDING count as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ? true : false);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		// EXPANDING also counts as saving.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ? true : false);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio601019_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so the file loads no matter how old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
}
