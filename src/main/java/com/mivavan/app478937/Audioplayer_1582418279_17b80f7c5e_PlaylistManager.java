/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread. It reports each outcome through a status value that is also stored in shared
 * preferences, and through local broadcasts. Static helpers build the load intent and read the
 * stored status, so other components can ask whether a load or save is under way without binding.
 * The static current playlist is shared with other code: LOAD and EXPAND replace it on success,
 * and SAVE writes it out. A CANCEL request is acted on from onStartCommand on the main thread by
 * flagging the file or expander the worker is using. AudioService is notified of a loaded or
 * expanded playlist before the result is broadcast.
 */
package com.mivavan.app478937;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582418279_17b80f7c5e_PlaylistManager extends IntentService {
	private static final String PREFS_PREFIX = "com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.";
	/**
	 * Preferences file and key where setStatus stores the current status name, so getStatus can
	 * read it from any ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * onHandleIntent acts on LOAD, EXPAND and SAVE; CANCEL is acted on in onStartCommand before it
	 * is queued.
	 */
	private static final String ACTION_LOAD = "com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions; each one is sent with CATEGORY_DEFAULT and some of the EXTRA_* keys
	 * below.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.broadcast.ERROR";

	/**
	 * LOAD reads filename and max age, EXPAND reads the four resource ids, filename and save flag,
	 * and replies carry status, filename or playlist id.
	 */
	private static final String EXTRA_FILENAME = "com.mivavan.app478937.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivavan.app478937.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set in onCreate and used by every broadcast, so no broadcast can be sent before onCreate has
	 * run.
	 */
	private LocalBroadcastManager localBroadcast;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so onStartCommand and onDestroy can mark or cancel the object the worker is
	 * currently using.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only ever set to true, so in this service instance every LOAD or EXPAND handled after a
	 * CANCEL is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives the service instance; other code can read or replace it through the
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates a Playlist Manager Service Intent to run the LOAD action.
	 *
	 * @param context the current Context
	 * @param filename the name of the file to load the playlist from
	 *
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582418279_17b80f7c5e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// loadPlaylist skips the age check when the max age is zero or less; onHandleIntent would
		// use one day if this extra were missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// Zero indicates to ignore age of file
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Gets the status of the Playlist Manager
	 *
	 * @param contextWrapper
	 * @return PlaylistStatus playlist manager status
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing was ever stored; otherwise valueOf turns the stored name
		// back into the enum, e.g. "SAVED" gives SAVED.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	/**
	 * True if playlist loading or expanding
	 *
	 * @param context
	 * @return true if loading
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True if playlist expanding
	 *
	 * @param context
	 * @return true if expanding
	 */
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True if playlist is being saved/expanded
	 *
	 * @param context
	 * @return true if saving
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audioplayer_1582418279_17b80f7c5e_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audioplayer_1582418279_17b80f7c5e_PlaylistManager");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread, so a CANCEL takes effect while onHandleIntent may still be
		// busy with an earlier intent on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					// Marks the in-flight file cancelled; the worker's isCancelled check after
					// loadPlaylist then reports CANCELLED_LOADING.
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stop the service; a running onHandleIntent finishes on its own
				stopSelf();
			}
		}

		// Every intent, CANCEL included, is passed on and queued for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Creates a broadcast intent to indicate that an error occurred.
	 *
	 * @param filename the name of the file the error was messing with
	 * @param playlistId the playlist id of the playlist
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed, e.g. ERROR_SAVING or
		// CANCELLED_EXPANDING; filename and playlist id are added only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file being saved is left alone so that destroying the service does not mark a write as
		// cancelled; only a pending or running load is marked.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		// A pending or running expansion is cancelled whatever the status is.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
		// broadcast; nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that onDestroy sees it; because status is SAVING, onDestroy
			// will not mark it cancelled.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}

			try {
				// An IOException from write ends in ERROR_SAVING and an error broadcast, and no
				// SAVED broadcast is sent.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Status is set first, so isLoading reports true for the whole request, even when
				// the filename turns out to be missing.
				setStatus(PlaylistStatus.LOADING);

				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max age defaults to one day; createLoadIntent always sends 0, which
				// turns off the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;

				if (saveFilename == null || "".equals(saveFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(saveFilename, null);
				}
				else {
					playlist = loadPlaylist(saveFilename, maxAgeMillis);

					// Cancellation wins even if loadPlaylist returned a playlist; the playlist is
					// then neither stored nor broadcast as loaded.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(saveFilename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast is sent, so
								// receivers can fetch it with getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcast.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is NOT_FOUND, STALE or ERROR_LOADING as set by
							// loadPlaylist.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
							localBroadcast.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					final String playlistId = playlist.id;

					// Resource ids default to 0 when absent; the four string arrays they name are
					// passed together to expand.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving after expansion happens only if the flag is set and the filename is
					// not the empty string.
					final boolean saveAfter = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;

					// A CANCEL seen before this point ends the request without building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						final Resources resources = getResources();

						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] fileTitles = resources.getStringArray(titlesResId);
								String[] fileDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Version, timestamps and options are copied from the current
								// playlist so the expanded playlist keeps them.
								playlistExpander.version = playlist.version;
								playlistExpander.updated = playlist.updated;
								playlistExpander.created = playlist.created;
								playlistExpander.options = playlist.options;

								newPlaylist = playlistExpander.expand(files, fileTitles, fileDescriptions, trackTypes).build();
							}
						}
					}

					// If the expander was cancelled from the main thread during expand, the result
					// is discarded even when build returned one.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only after AudioService has been
								// notified with newPlaylist.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								localBroadcast.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the expanded broadcast, so status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its
							// own broadcast.
							if (saveAfter) {
								savePlaylist(newPlaylist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and deals with a null playlist or filename
				// itself.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = getCurrentPlaylist();
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Opens the file, checks its age and reads it only when it is fresh enough. The outcome is
	 * left in status: FRESH, STALE, NOT_FOUND or ERROR_LOADING, or unchanged at LOADING if the
	 * file was cancelled. A playlist is returned only on the FRESH path.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return playlist;
		}

		try {
			// The time is taken before open, so time spent opening does not add to the file's age.
			final long now = System.currentTimeMillis();

			playlistFile.open(this, filename);

			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				final long ageMillis = now - playlistFile.timestamp;

				// With a max age of 86400000 and a file 90000000 ms old, the result is STALE. A
				// max age of 0 or less skips the check, and a negative age (timestamp in the
				// future) also counts as STALE.
				if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
					playlist = playlistFile.read(Audioplayer_1582418279_17b80f7c5e_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before the caller checks whether the request was
					// cancelled.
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
		return playlist;
	}

	/**
	 * Puts the status into the shared preferences so it can be read by others
	 *
	 * @param key
	 * @param status
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes to disk before returning, so the stored status is already saved
				// when the broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Sets the status for the Playlist Manager
	 *
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		// Every status change in this class goes through here, so the field and the stored
		// preference stay in step.
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	public static String getPrefix() {
		return PREFS_PREFIX;
	}
}
