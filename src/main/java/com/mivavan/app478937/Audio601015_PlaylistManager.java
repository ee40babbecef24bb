/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the work by the
 * intent action in onHandleIntent and reporting each outcome as a local broadcast. Every step
 * records a PlaylistStatus twice: in the volatile field and in private SharedPreferences under
 * STATUS. The static helpers such as readStatus and isLoading read that stored copy, so other
 * components can check progress without binding. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE read, so a load or setCurrentPlaylist must come
 * first. A CANCEL intent is handled in onStartCommand on the main thread, which flips cancelled
 * and cancels the in-flight file or expander while the worker is busy.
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

public class Audio601015_PlaylistManager extends IntentService
{
	/**
	 * The request actions pick a branch in onHandleIntent; the broadcast actions name the local
	 * broadcasts sent back with the results.
	 */
	private static final String ACTION_LOAD = "com.mivavan.app478937.Audio601015.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivavan.app478937.Audio601015.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivavan.app478937.Audio601015.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivavan.app478937.Audio601015.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOADED = "com.mivavan.app478937.Audio601015.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED = "com.mivavan.app478937.Audio601015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPANDED = "com.mivavan.app478937.Audio601015.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVED = "com.mivavan.app478937.Audio601015.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivavan.app478937.Audio601015.PlaylistManager.broadcast.ERROR";
	/**
	 * These extra keys are shared by the request intents and the result broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivavan.app478937.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivavan.app478937.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Key under which setStatus stores the status in the PREFS_NAME preferences; readStatus reads
	 * the same key.
	 */
	private static final String STATUS = "STATUS";
	private static final String PREFIX = "com.mivavan.app478937.Audio601015.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivavan.app478937.Audio601015.PlaylistManager";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance within the process; LOAD and EXPAND replace
	 * it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never reset, so after a cancel every later LOAD or EXPAND
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio601015_PlaylistManager()
	{
		super("Audio601015_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
	 * maxAgeMillisecs > 0; without the extra, onHandleIntent falls back to 86400000 ms (one day).
	 */
	static Intent buildLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio601015_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when cancelled, failed, stale or missing; status is set for failure, stale,
	 * missing and IO errors but not for cancel.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist ret = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) return ret;
		
		try
		{
			// The clock is read before open, so the age is measured from when the load began, not
			// from when the file finished opening.
			final long systemTime = System.currentTimeMillis();
			playlistFile.open(this, filename);
			if (playlistFile.isCancelled() || playlistFile.isFailed())
			{
				if (!playlistFile.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return ret;
			}
			// For example, systemTime 1,000,000 and timestamp 400,000 give an age of 600,000,
			// which is fresh under a one-day limit; a negative age (timestamp in the future)
			// counts as stale.
			final long playlistAge = systemTime - playlistFile.timestamp; 
			if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return ret;
			}
			ret = playlistFile.read(this);
			
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before currentPlaylist changes; onHandleIntent assigns
			// currentPlaylist and sends the broadcast afterwards.
			AudioService.onPlaylistLoaded(ret);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return ret;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains(Audio601015_PlaylistManager.STATUS))
            {
                ret = PlaylistStatus.valueOf(sharedPreferences.getString(Audio601015_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null filename is passed on as null, so the error broadcast then has no filename extra.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is recorded before the write, and onDestroy checks it so that it does not mark a
		// file cancelled while it is being written.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		
		if (playlistFile == null) return;
		
		try
		{
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus(Audio601015_PlaylistManager.STATUS, status);
	}

	private void broadcastSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new status as soon
	 * as setStatus returns.
	 */
	private void saveStatus(final String property, final PlaylistStatus status)
	{
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences == null) return;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) return;
		editor.putString(property, status.name());
		editor.commit();
	}

	/**
	 * The STATUS extra carries the current field value, so callers must call setStatus before
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading too.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true during EXPANDING, because an expand can end in a save.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancellation here is skipped while SAVING, so an unfinished write is not flagged
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to one day; buildLoadIntent always sends 0, which disables
			// the check.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// This also catches a builder cancelled during an earlier EXPAND on this same
			// instance, because builder is never cleared.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (builder != null && builder.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				if (playlist != null)
				{
					final Intent intent2 = new Intent();
					intent2.setAction(ACTION_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					intent2.putExtra(EXTRA_FILENAME, filename);
					intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent2);
				}
				return;
			}
			// NOT_LOADED carries whatever status loadPlaylist left, for example STALE, NOT_FOUND
			// or ERROR_LOADING.
			final Intent intent2 = new Intent();
			intent2.setAction(ACTION_NOT_LOADED);
			intent2.addCategory(Intent.CATEGORY_DEFAULT);
			intent2.putExtra(EXTRA_STATUS, status.name());
			intent2.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent2);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expands whatever playlist was last loaded or set; if there is none, control falls
			// through to ERROR_EXPANDING with no playlist id.
			final Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String currentPlaylistId = null;
			if (playlist != null)
			{
				currentPlaylistId = playlist.id;
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename still passes here, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					final Resources resources = getResources();
					
					if (resources != null)
					{
						builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
						if (builder != null)
						{
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							// Copies the metadata that the expander constructor does not take, so
							// the expanded playlist keeps the original version, dates and options.
							builder.version = playlist.version;
							builder.updated = playlist.updated;
							builder.created = playlist.created;
							builder.options = playlist.options;

							expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Catches a cancel that onStartCommand made through builder.cancel() while expand
				// was running.
				if (builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						final Intent intent2 = new Intent();
						intent2.setAction(ACTION_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast and before the optional
						// save, so a later SAVE writes the expanded playlist.
						currentPlaylist = expandedPlaylist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intent2);
					}
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, playlistFilename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again on its own path; setting it here first covers the
			// moment before it runs.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Cancel is handled here because onHandleIntent runs requests one at a time and could not
		// see a cancel until the current work ends. The intent still goes on to super, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (builder != null) builder.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
