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

/*
 * Background service that loads, expands and saves playlists.
 * The current status is stored in shared preferences so that
 * other components can query it.
 */
public class Audio521345_PlaylistManager extends IntentService
{
	// broadcast related data
    private LocalBroadcastManager broadcaster;   // broadcaster for sending messages back to listeners

	/**
	 * Written on the worker thread and read from the main thread in onDestroy, so it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // playlist loading and expanding status
	/**
	 * Set only by a cancel intent; never reset, so after a cancel every later intent handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled; 

	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so it survives this service being destroyed; the broadcast methods overwrite it
	 * before sending, so receivers reading it see the new playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * @see android.app.Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	  // Cancel is handled here on the main thread because onHandleIntent runs queued intents one
	  // at a time, so a cancel queued there would only run after the work it is meant to stop.
	  if (intent != null && Audio521345_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) { 
		  
    	  // signal any work in progress to stop processing and return
	      cancelled = true;
	      
		  if (playlistFile != null) {
			// The loader is told to stop by setting its state directly; the loading code checks
			// isCancelling or isCancelled after read returns.
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		  }
		  
		  if (expander != null) expander.cancel();
		  
		  // The cancel intent is still passed to super below and queued, so it reaches
		  // onHandleIntent as a no-op.
		  stopSelf();
	  }
	  return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Create instance of playlist manager. Initialization is done in onCreate.
	 */
	public Audio521345_PlaylistManager() {
	  super("Audio521345_PlaylistManager");
	}
		
    /**
     * Read the status stored by the PlaylistManager.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
	  // UNKNOWN is returned when no status has ever been stored.
	  PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
      SharedPreferences settings = 
      contextWrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
      
      if (settings != null) {
        if (settings.contains(PREFERENCE_KEY_STATUS)) {
	  	  // valueOf throws if the stored string is not a PlaylistStatus name, so values written
	  	  // under this key must come from saveStatus.
	  	  status = PlaylistStatus.valueOf(settings.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
      }
  
      return status;
    }
	
	/**
	 * Current playlist.
	 */
	static Playlist getCurrentPlaylist () {

	  return currentPlaylist;
	}

	static void setCurrentPlaylist (Playlist playlist) {
	  currentPlaylist = playlist;
	}

	/**
	 * Create intent for loading the current playlist.
	 * 
	 * @param context The application context used to create the intent.
	 * @param filename The name of the file to load playlist from.
	 */
    static Intent createLoadIntent (Context context, String filename) {

  	  Intent intent = new Intent(Audio521345_PlaylistManager.ACTION_LOAD, null, context, Audio521345_PlaylistManager.class);

      // adding some data
      intent.putExtra(Audio521345_PlaylistManager.EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check in loadPlaylist, so an explicit load accepts
      // a file of any age.
      intent.putExtra(Audio521345_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
    }

	/**
	 * A PlaylistManager is alive while it is expanding a playlist.
	 */
	static boolean isAlive (ContextWrapper contextWrapper) {
	  // Only EXPANDING counts as alive; a load or save in progress does not.
	  return Audio521345_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if a playlist is currently loading.
	 */
	static boolean isLoading (ContextWrapper contextWrapper) {
	  PlaylistStatus status = Audio521345_PlaylistManager.getStatus(contextWrapper);
	  // EXPANDING counts as loading as well, because an expand can end in a save.
	  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is currently saving.
	 */
	static boolean isSaving (ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);
	  // EXPANDING counts as saving as well, because an expand may save its result when
	  // EXTRA_SAVE_AFTER_EXPANDING is set.
	  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
	  super.onCreate();

      // getting the broadcaster
      broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so a write that has started is allowed
		// to finish.
		if (status != PlaylistStatus.SAVING) {
	      if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
	    	playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
	      }
		}
	      
	    if (expander != null && (expander.isRunning() || expander.isPending())) {
	      expander.cancel();
	    }
		
		super.onDestroy();
	}
	
	/**
	 * @see android.app.IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	  if (intent != null) {
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {

		  setStatus(PlaylistStatus.LOADING);
		  final String filename = intent.getStringExtra(EXTRA_FILENAME);
		  // If the extra is missing the default of one day applies; createLoadIntent always passes
		  // 0, which disables the check.
		  final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_STALE_AGE_MILLISECS);
		  
		  if (filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_LOADING);
	        this.broadcastError(filename, null);
		  }
		  else {

		    // load the file
		    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

		    // Any one of the three cancel signals, whether the flag, the loader or the expander,
		    // turns a finished load into CANCELLED_LOADING.
		    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
		    		          (expander    == null || !expander.isCancelled())) {

              // return resulting playlist to listening activity
		      if (playlist != null) {
			    this.broadcastPlaylistLoaded(filename, playlist);
		      }
		      else {
			    // A null playlist without cancellation means STALE, NOT_FOUND or ERROR_LOADING,
			    // which loadPlaylist already stored and which the broadcast sends as EXTRA_STATUS.
			    this.broadcastPlaylistNotLoaded(filename);
		      }
		    }
		    else {
			  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		      this.broadcastError(filename, null);
		    }
		  }
		} 
		else if (ACTION_EXPAND.equals(action)) {

		  setStatus(PlaylistStatus.EXPANDING);
		  final Playlist basePlaylist = getCurrentPlaylist();
		  
		  if (basePlaylist != null) {
			final String playlistId = basePlaylist.id; 
			
		    // A resource id of 0 is not a valid resource, so getStringArray throws unless every id
		    // extra is supplied.
		    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename is not ruled out here; savePlaylist rejects it later with
			// ERROR_SAVING.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
			
		    if (cancelled) {
			  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		      this.broadcastError(null, basePlaylist.id);
		      return;
	        }
		    else if (basePlaylist != null) {
		      Resources res = this.getResources();
		      if (res != null) {
                // The expander is stored in a field before expanding so that onStartCommand and
                // onDestroy can cancel it.
                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

                if (expander != null) {

                    expander.version = basePlaylist.version;
                    expander.updated = basePlaylist.updated;
                    expander.created = basePlaylist.created;
                    expander.options = basePlaylist.options;

                    playlist = expander.expand(res.getStringArray(filesResId),
                                               res.getStringArray(titlesResId),
                                               res.getStringArray(descriptionsResId),
                                               res.getStringArray(trackTypesResId)).build();
                }
              }
            }
		  
		    // set result status
		    if (expander != null && expander.isCancelled()) {
			  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		      this.broadcastError(null, playlistId);
		    }
		    else if (playlist != null) {

              setStatus(PlaylistStatus.EXPANDED);

		      AudioService.onPlaylistExpanded(playlist);
		      
		      this.broadcastPlaylistExpanded(null, playlist);
		  				
		      // call save if requested
		      if (save) {
			    // Saving runs after the EXPANDED broadcast, so listeners get the playlist before
			    // the write finishes.
			    savePlaylist(playlist, filename);
		      }
		    }
		    else {
			  setStatus(PlaylistStatus.ERROR_EXPANDING);
		      this.broadcastError(null, playlistId);
		    }
		  }
		  else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    this.broadcastError(null, null);
		  }
		}
		else if (ACTION_SAVE.equals(action)) {

		  setStatus(PlaylistStatus.SAVING);
		  savePlaylist(Audio521345_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
		  // nothing to do, cancellation is handled in onStartCommand
		}
	  }
	}

	/**
	 * Loads playlist from the specified file.
	 * 
	 * @param filename The filename of the playlist file to read. 
	 * @param maxAgeMillisecs A file older than this many milliseconds in
	 * the past is considered stale.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
	  Playlist playlist = null;

      playlistFile = new Playlist.PlaylistFile();
	  if (playlistFile != null) {

		try {
		  // The time is taken before reading, so the age is measured from when the read started.
		  final long now = System.currentTimeMillis();
		
		  // start reading file
	  	  playlistFile.open(this, filename);

		  if (playlistFile.isCancelled() || playlistFile.isFailed()) {
			// reading was cancelled or failed, nothing to return
			if (!playlistFile.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
		  }
		  else {
		    final long ageMillisecs = now - playlistFile.timestamp;
		    // A negative age means the file timestamp is in the future; that is also treated as
		    // stale. Example: with a 1-day limit, a file 25 hours old is stale.
		    if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {

	  		  // file is too old to be read, just return status
		      setStatus(PlaylistStatus.STALE);
		    }
		    else {

		      // read file into playlist
	  		  playlist = playlistFile.read(this);

              // set status
			  setStatus(PlaylistStatus.FRESH);

	  		  // Called only for a fresh playlist; stale, missing or cancelled loads do not notify
	  		  // AudioService.
	  		  AudioService.onPlaylistLoaded(playlist);
		    }
		  }
		} 
	    catch (FileNotFoundException e) {
	  		  setStatus(PlaylistStatus.NOT_FOUND);
	    } 
        catch (IOException e) {
  	      e.printStackTrace();
  		  setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	  }

	  return playlist;
	}

	/**
	 * Save the specified playlist to file.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
	  if (playlist == null || filename == null || "".equals(filename) ) {
		setStatus(PlaylistStatus.ERROR_SAVING);
	    this.broadcastError(filename, null);
	  }
	  else {
		setStatus(PlaylistStatus.SAVING);

		// This replaces any loader left from a load, so cancel requests from then on reach the
		// writer.
		playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
  		  return;
        }
        else {                    
		  try {
			  playlistFile.write(this, filename);

		      setStatus(PlaylistStatus.SAVED);
		      this.broadcastPlaylistSaved(filename);
	  } 
		  catch (IOException e) {
			e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    this.broadcastError(filename, null);
		  } // catch
		} // if
	  } // if
	}
	
	private void setStatus (PlaylistStatus status) {
	  this.status = status;
      saveStatus(PREFERENCE_KEY_STATUS, status);
	}

	/**
	 * Store the status in shared preferences under the given key.
	 */
	private void saveStatus (String key, PlaylistStatus status) {
      SharedPreferences settings = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putString(key, status.name());
          // commit writes synchronously, so a status read right after setStatus sees the new
          // value.
          editor.commit();
        }
      }
	}

	/**
	 * Broadcast an intent that a file was saved.
	 * 
	 * @param filename The name of the saved file.
	 */
	private void broadcastPlaylistSaved (String filename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent); // Broadcasts the Intent to receivers in this application. 
	}

	/**
	 * Broadcast an intent that a playlist was expanded.
	 * 
	 * @param filename Not included in the broadcast.
	 * @param playlist The expanded playlist as an object.
	 */
	private void broadcastPlaylistExpanded (String filename, Playlist playlist) {

	  Intent playlistIntent = new Intent();

	  playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	  playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  // This replaces the shared current playlist before receivers are notified.
	  currentPlaylist = playlist;
	  playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	  broadcaster.sendBroadcast(playlistIntent); // Broadcasts the Intent to receivers in this application.
	}

	/**
	 * Broadcast an intent that a file was loaded.
	 * 
	 * @param filename The filename where the PlaylistManager is saved
	 * @param playlist The PlaylistManager as an object.
	 */
	private void broadcastPlaylistLoaded (String filename, Playlist playlist) {

	  Intent playlistIntent = new Intent();

	  playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
	  playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  currentPlaylist = playlist;
	  playlistIntent.putExtra(EXTRA_FILENAME, filename);
	  playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	  broadcaster.sendBroadcast(playlistIntent); // Broadcasts the Intent to receivers in this application.
	}
	
	/**
	 * Broadcast an intent that a file was not loaded.
	 * 
	 * @param filename The filename that could not be loaded
	 */
	private void broadcastPlaylistNotLoaded (String filename) {

	  Intent playlistIntent = new Intent();

	  playlistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	  playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  // EXTRA_STATUS carries the last value passed to setStatus, so the status must be set before
	  // any broadcast.
	  playlistIntent.putExtra(EXTRA_STATUS, this.status.name());
	  playlistIntent.putExtra(EXTRA_FILENAME, filename);
	  broadcaster.sendBroadcast(playlistIntent); // Broadcasts the Intent to receivers in this application.
	}
	
	private void broadcastError (String filename, String playlistId) {
	  Intent intent = new Intent();
	  intent.setAction(ACTION_ERROR);
	  intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null) {
	    intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(intent);
	}
	
	public static String getActionPrefix () {
	  return "com.mivavan.app478937.Audio521345.PlaylistManager.";
	}

	private static final String ACTION_LOAD 
	  = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND
	  = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE
      = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL	    
	  = getActionPrefix() + "action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED
      = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED
      = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED
      = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED
      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR
	  = getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME        = "com.mivavan.app478937.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID    = "com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID   = "com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID     = "com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID";
	       static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivavan.app478937.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
	 */
	public static final long DEFAULT_MAX_PLAYLIST_STALE_AGE_MILLISECS = 24L
	                                                                    * 60L
	                                                                    * 60L
	                                                                    * 1000L; // stale file age: 1 day

	public static final String PREFERENCE_NAME = "com.mivavan.app478937.Audio521345.PlaylistManager";
    public static final String PREFERENCE_KEY_STATUS = "STATUS";
    
}
