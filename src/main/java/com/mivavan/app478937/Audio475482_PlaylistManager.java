/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. LOAD reads a playlist file, optionally rejecting
 * it when its timestamp is too old, and stores the result in the static loadedPlaylist. EXPAND
 * rebuilds that playlist from string-array resources and replaces it, and SAVE writes it to a
 * file. Each status change goes both to a field and to private SharedPreferences, so the static
 * query methods can report progress from any component without binding. A CANCEL request is caught
 * in onStartCommand on the main thread, marks the running file read or expander as cancelled and
 * stops the service.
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
public class Audio475482_PlaylistManager extends IntentService
{
	/**
	 * onHandleIntent and onStartCommand compare incoming intent actions against these strings with
	 * equals.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when a LOAD intent carries no max-age extra.
	 */
	private static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hrs
	private static final String EXTRA_FILENAME = "com.mivavan.app478937.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivavan.app478937.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Sent when a load ends without a playlist and without cancellation; its status extra carries
	 * the status loadPlaylist set.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_FOUND = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept as fields so onStartCommand and onDestroy can cancel the file read or expansion in
	 * progress from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request; nothing in this class clears it, so later LOAD and EXPAND requests
	 * handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	public static final String EXTRA_PLAYLIST_ID = "com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives the service instance: LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it, and other classes reach it through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	//=====================================
	public Audio475482_PlaylistManager() {
		super("Audio475482_PlaylistManager");
	}

	//=====================================
	static Intent createLoadIntent(Context packageContext, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
		// accepted whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio475482_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	//=====================================
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Read saved playlist
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null)
			return playlist;

		try {
			long curTime = System.currentTimeMillis();
			playlistFile.open(this, filename);

			// If open left the file cancelled, no status is set here and null is returned, so
			// onHandleIntent reports the cancellation.
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				long age = curTime - playlistFile.timestamp;
				// Example: with a max age of 86,400,000 and a file written 90,000,000 ms ago, the
				// age exceeds the limit and the load ends STALE; a negative age, from a timestamp
				// later than the clock, is also treated as stale.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (playlistFile.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException one because FileNotFoundException is its
			// subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	//-----------------------------------------------------------------------------
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet; valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusStr;
		
		// The preference file name must match the one saveStatus writes, or readers would only
		// ever see UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.mivavan.app478937.Audio475482.PlaylistManager", MODE_PRIVATE);
		if (prefs == null || !prefs.contains("STATUS"))
			return status;
		
		statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		status = PlaylistStatus.valueOf(statusStr);
		return status;
	}

	//-----------------------------------------------------------------------------
	static public String getActionPrefix()
	{
		// Called from static field initialisers, so it must not depend on instance state.
		return "com.mivavan.app478937.Audio475482.PlaylistManager.";
	}

	//-----------------------------------------------------------------------------
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	//-----------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) {
		// Is there a playlist and a filename?
		if (playlist == null || filename == null || "".equals(filename)) {
			// A missing playlist or a null or empty filename fails before any file is touched; the
			// error broadcast carries the filename as given, which may be null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is stored before writing so that onDestroy leaves an unfinished save running and
		// isSavingOrExpanding reports true.
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null)
			return;
		
		try {
			playlistFile.write(this, filename);
			// SAVED is stored before the broadcast, so a receiver calling getStatus already sees
			// it.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	//=====================================
	private void setStatus(PlaylistStatus status) {
		// Callers set the status before calling broadcastError because that method copies the
		// current status into its intent.
		this.status = status;
		saveStatus("STATUS", status);
	}

	//-----------------------------------------------------------------------------
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	//-----------------------------------------------------------------------------
	private void saveStatus(String key, PlaylistStatus value) {
		
		SharedPreferences prefs = getSharedPreferences("com.mivavan.app478937.Audio475482.PlaylistManager", MODE_PRIVATE);
		if (prefs == null)
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(key, value.name());
			// commit writes synchronously, so the static query methods see the new value as soon
			// as setStatus returns.
			editor.commit();
		}
	}

	//-----------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present, while filename and playlist id are added only when
		// non-null, so receivers must allow for their absence.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	//-----------------------------------------------------------------------------
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	//-----------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	

	//-----------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	

	//-----------------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	

	//-----------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, which relies on onCreate having run before any intent
		// is handled, as the service lifecycle ensures.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	//-----------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// If saving anything, let it finish
		if (status != PlaylistStatus.SAVING) {
			// Cancel any loading
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		// Cancel any expanding
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		// A save in progress is left alone, while loads and expansions are marked cancelled before
		// the worker thread is shut down.
		super.onDestroy();
	}

	//=====================================
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the filename is checked so that isLoadingOrExpanding
			// reports true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra yields the 24-hour default; createLoadIntent always sends 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
 				return;
			}
			
			// Did it successfully load?
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
			// whatever loadPlaylist returned.
			if (cancelled ||
					(playlistFile != null && playlistFile.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				// Notify receivers that it's cancelled
				broadcastError(filename, null);
				return;
			}
			else if (playlist == null) {
				// The status set by loadPlaylist travels with this broadcast so receivers can tell
				// why no playlist was loaded.
				Intent playlistStatusIntent = new Intent();
				playlistStatusIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_FOUND);
				playlistStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistStatusIntent.putExtra(EXTRA_STATUS, status.name());
				playlistStatusIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistStatusIntent);
				return;
			}
			
			if (playlist != null) {
				Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so receivers calling getLoadedPlaylist get this
				// playlist.
				loadedPlaylist = playlist;
				playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(playlistLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// EXPANDING is stored first so isExpanding and the combined queries report it while
			// the resources are processed.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist origPlaylist = loadedPlaylist;
			Playlist newPlaylist = null;
			if (origPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Missing resource-id extras default to 0, which getStringArray rejects with
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so when the flag is set savePlaylist
			// still runs and then reports ERROR_SAVING.
			boolean saveAfterExpanding =
					(! "".equals(filename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Expand from original playlist

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylist.id);
				return;
			}
			else if (origPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// Create a playlist builder from this playlist's source
					// so we can expand it
					expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
					if (expander != null) {
						String files[] = res.getStringArray(filesResId);
						String titles[] = res.getStringArray(titlesResId);
						String descriptions[] = res.getStringArray(descriptionsResId);
						String trackTypes[] = res.getStringArray(trackTypesResId);

						// Copying these fields keeps the original's version, dates and options on
						// the expanded playlist.
						expander.version = origPlaylist.version;
						expander.updated = origPlaylist.updated;
						expander.created = origPlaylist.created;
						expander.options = origPlaylist.options;
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Did it successfully expand?
			if (expander != null && expander.isCancelled()) {
				// A cancel that arrives during expand wins over any playlist it returned.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylist.id);
				return;
			}
			else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(newPlaylist);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origPlaylist.id);
				return;
			}
			
			if (newPlaylist != null) {
				Intent playlistExpandedIntent = new Intent();
				playlistExpandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast so receivers reading getLoadedPlaylist see the
				// expanded version.
				loadedPlaylist = newPlaylist;
				playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(playlistExpandedIntent);
			}
			
			// Saving happens after the expanded broadcast, so receivers hear EXPANDED before SAVED
			// or an error.
			if (saveAfterExpanding)
				savePlaylist(newPlaylist, filename);
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever loadedPlaylist holds now; because the field is static, it may come
			// from an earlier load or expand in another instance.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}

	//-----------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect while the worker is
		// still busy with an earlier intent instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			this.stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
