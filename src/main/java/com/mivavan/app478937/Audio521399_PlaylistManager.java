/*
 * Loads a playlist from a named file, expands it from string-array resources and saves it, all on
 * the IntentService worker thread, and reports each outcome through local broadcasts.
 * onHandleIntent dispatches on the action suffix (LOAD, EXPAND, SAVE), while onStartCommand picks
 * out CANCEL on the main thread and flags the storage and expander in use. Every status change
 * goes through setStatus, which keeps it in a volatile field and in private SharedPreferences, so
 * static helpers can read it without the service. Results pass between requests through a static
 * playlist field, and broadcasts carry only the playlist id, so EXPAND and SAVE act on whatever
 * LOAD or EXPAND stored last.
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

/**
 * 
 * An {@link IntentService} which loads, expands and saves playlists off the UI thread.
 * <p/>
 * {@link android.content.BroadcastReceiver}s can register for the local intents sent by this service to learn the results.
 * <p/>
 */
public class Audio521399_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate and used by every broadcast method.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Expander of the current EXPAND request, kept in a field so a cancel or onDestroy can reach
	 * it while expand runs.
	 */
	private volatile Playlist.PlaylistExpander builder;

	/**
	 * Static, so it outlives a single service instance; receivers fetch the playlist here using
	 * the id from a broadcast.
	 */
	private static Playlist loadedPlaylist = null;

	// Set when a cancel request arrives; keeps pending load and expand
	// results from being reported as successful.
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save, so cancel and onDestroy only ever see the latest file
	 * operation.
	 */
	private volatile Playlist.PlaylistFile storage;

	public Audio521399_PlaylistManager() {
		// The name is passed to IntentService, which uses it to name its worker thread.
		super("Audio521399_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// broadcast local intents (don't let other apps see them)
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Creates an intent that asks this service to load the named playlist file.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String playlistXmlResourceName) {
		// The action is built from the same prefix onHandleIntent compares against.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio521399_PlaylistManager.class);
		intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", playlistXmlResourceName);
		// No age limit
		intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * Loads the playlist from the named file unless the file is older than
	 * the given maximum age (0 means no limit).
	 */
	private Playlist loadPlaylist(String playlistXmlResourceName, long maxAgeMilliseconds) {
		// Returns null unless the file opens, passes the age check and is read; on failure the
		// status records why.
		Playlist newPlaylist = null;
		PlaylistStatus problemStatus = null;
		storage = new Playlist.PlaylistFile();
		if (storage != null) {
		try {
			// The time is taken before open, so the time spent opening does not add to the file's
			// age.
			long timeNow = System.currentTimeMillis();
			storage.open(this, playlistXmlResourceName);
			// A cancelled or failed open that throws nothing sets neither a playlist nor a problem
			// status, so the status stays LOADING.
			if (!storage.isCancelled() && !storage.isFailed()) {
				long fileAgeMillis = timeNow - storage.timestamp;
				// With a one-day limit (86,400,000 ms), a file stamped 90,000,000 ms ago is STALE;
				// a timestamp in the future also counts as stale, but with a limit of 0 any age
				// passes.
				if (maxAgeMilliseconds > 0L && (fileAgeMillis < 0L || fileAgeMillis > maxAgeMilliseconds))  {
					problemStatus = PlaylistStatus.STALE;
				} else {
					// not expired or no limit set
					newPlaylist = storage.read(this);
					// AudioService is told here, before onHandleIntent checks for cancellation.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				}
			}
		} catch (FileNotFoundException fnfe) {
			// These statuses reach listeners as the STATUS extra of PLAYLIST_NOT_LOADED.
			problemStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioex) {
			ioex.printStackTrace();
			problemStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (problemStatus != null) {
			setStatus(problemStatus);
		}
		}
		return newPlaylist;
	}
	/**
	 * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivavan.app478937.Audio521399.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			s = PlaylistStatus.valueOf(statusName);
		}
		return s;
	}
	public static String getActionPrefix() {
		// Shared by every action and broadcast name, so senders and receivers must build names
		// from it.
		return "com.mivavan.app478937.Audio521399.PlaylistManager.";
	}
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	/**
	 * Writes the playlist to the named file and broadcasts the outcome.
	 */
	private void savePlaylist(
			  Playlist playlist
			, String outputFileName
			) {
		// Only assigned on error paths; success returns early.
		PlaylistStatus savingStatus;
		// The else below pairs with this if, because the try is its whole body: a null playlist or
		// a null or empty name goes straight to ERROR_SAVING.
		if (playlist != null && outputFileName != null && !"".equals(outputFileName))
		try {
			// Stored before writing, so isSavingOrExpanding reports true during the write and
			// onDestroy leaves this storage uncancelled.
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);
			if (storage != null) {
				storage.write(this, outputFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(outputFileName);
				return;
			} else {
				return;
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			savingStatus = PlaylistStatus.ERROR_SAVING;
		} catch (IOException ex) {
			ex.printStackTrace();
			savingStatus = PlaylistStatus.ERROR_SAVING;
		} else {
			savingStatus = PlaylistStatus.ERROR_SAVING;
		}
		// If we got here, an error happened.
		setStatus(savingStatus);
		// The name may be null here; broadcastError reads the ERROR_SAVING status from the field
		// set just above.
		broadcastError(outputFileName, null);
	}
	private void setStatus(PlaylistStatus s) {
		// The field is set first for broadcasts in this instance, then persisted for the static
		// readers.
		status = s;
		putStatus("STATUS", s);
	}
	private void broadcastPlaylistSaved(String outputFileName) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", outputFileName);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void putStatus(String statusKey, PlaylistStatus status) {
	    // Uses only app-local private storage for this shared data.
	    SharedPreferences sharedPref = getSharedPreferences("com.mivavan.app478937.Audio521399.PlaylistManager", Context.MODE_PRIVATE);
	    if (sharedPref != null) {
	    	SharedPreferences.Editor editor = sharedPref.edit();
	    	if (editor != null) {
	    		editor.putString(statusKey, status.name());
	    		// commit writes synchronously on the worker thread, so the new status is stored
	    		// once setStatus returns.
	    		editor.commit();
	    	}
	    }
	}
	
	/**
	 * Sends a broadcast to listeners.
	 * 
	 * @param errorFileName
	 *            The file name, or null.
	 * @param playlistId
	 *            The playlist id, or null.
	 */
	private void broadcastError(String errorFileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current field, so each caller sets the error status before calling this.
		errorIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.STATUS", status.name());
		if (errorFileName != null) {
			errorIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", errorFileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any context, even with no service instance
	 * alive.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix()+"action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String xmlResourceName = intent.getStringExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day; createLoadIntent always puts 0, so its
				// loads have no limit.
				long maxAge =
					intent.getLongExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS",
							24L * 60L * 60L * 1000L); // One day in milliseconds
				Playlist newPlaylist = null;
				// A missing or empty name fails before any file access.
				if (xmlResourceName == null || "".equals(xmlResourceName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(xmlResourceName, null);
					return;
				}
				newPlaylist = loadPlaylist(xmlResourceName, maxAge);
				// Any of the three cancellation signals turns the result into CANCELLED_LOADING,
				// even if a playlist was read.
				if (!cancelled
						&& (storage == null || !storage.isCancelled())
						&& (builder == null || !builder.isCancelled())
				) {
					if (newPlaylist != null) {
						// If successful, broadcast it locally
						if (newPlaylist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is shared statically; only its id goes into the intent
							setLoadedPlaylist(newPlaylist);
							playlistLoadedIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", xmlResourceName);
							// The playlist itself stays in the static field; receivers look it up
							// through getLoadedPlaylist.
							playlistLoadedIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// The STATUS extra carries what loadPlaylist set: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a silent open failure.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", xmlResourceName);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(xmlResourceName, null);
				}
			} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the last loaded playlist; if there is none, ERROR_EXPANDING is broadcast
				// with neither a file name nor an id.
				Playlist basePlaylist = getLoadedPlaylist();
				if (basePlaylist != null) { 
					Playlist expandedPlaylist = null;
					String baseId = basePlaylist.id;
					int subfilesId = 0;
					int subtitlesId = 0;
					int subdescriptionsId = 0;
					int subtypesId = 0;
					String saveFilename = "";
					boolean doSave = false;
					// The ids default to 0, so each of the four extras must name a string-array
					// resource.
					subfilesId = intent.getIntExtra("com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID", 0);
					subtitlesId = intent.getIntExtra("com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID", 0);
					subdescriptionsId = intent.getIntExtra("com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					subtypesId = intent.getIntExtra("com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					saveFilename = intent.getStringExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME");
					// Needs SAVE_AFTER_EXPANDING true and a non-empty name; a null name passes
					// this test, but savePlaylist then reports ERROR_SAVING.
					doSave = !"".equals(saveFilename)
							&& intent.getBooleanExtra("com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel received before this point stops the request before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							// This program is using string arrays for resources.
							Resources res = getResources();
							if (res != null) {
								// The builder is stored before expand runs, so onStartCommand can
								// cancel it mid-expansion.
								builder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
								if (builder != null) {
									String[] filenames = res.getStringArray(subfilesId);
									String[] titles = res.getStringArray(subtitlesId);
									String[] descriptions = res.getStringArray(subdescriptionsId);
									String[] types = res.getStringArray(subtypesId);
									// Metadata is copied from the base playlist, so the expanded
									// playlist keeps its folder, version and dates.
									builder.folder = basePlaylist.folder;
									builder.version = basePlaylist.version;
									builder.updated = basePlaylist.updated;
									builder.created = basePlaylist.created;
									expandedPlaylist = builder.expand(
											filenames
											, titles
											, descriptions
											, types
											).build();
								}
							}
						}
					}
					// Cancellation is checked first, so a playlist built before the cancel is not
					// reported as expanded.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the static playlist is replaced and
						// broadcast; the optional save runs last, on the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is shared statically; only its id goes into the intent
							setLoadedPlaylist(expandedPlaylist);
							playlistExpandedIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						if (doSave) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String outputFileName = intent.getStringExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever playlist the static field holds at that moment, which may
				// be null.
				Playlist playlist = getLoadedPlaylist();
				savePlaylist(playlist, outputFileName);
			} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(
			  Intent intent
			, int flags
			, int startId
			) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches a request still
		// running on the worker thread; the intent is still passed to super and later does nothing
		// in onHandleIntent.
		if (intent != null
				&& (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
			// Nothing resets this flag, so it stays set for the rest of this service instance's
			// life.
			cancelled = true;
			if (storage != null) storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (builder != null) builder.cancel();
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
}
