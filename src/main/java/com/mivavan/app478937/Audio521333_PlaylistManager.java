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
 * Runs each LOAD, EXPAND and SAVE intent in turn on one worker thread, while CANCEL is taken in
 * onStartCommand on the main thread so it can reach a job that is still running. The status is
 * mirrored into shared preferences so other components can read it through the static helpers
 * without binding to the service.
 */
public class Audio521333_PlaylistManager extends IntentService {
  
  // broadcast types
  private static final String BROADCAST_PREFIX_LCL =
    "com.mivavan.app478937.Audio521333.PlaylistManager.broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED =
    BROADCAST_PREFIX_LCL + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED =
    BROADCAST_PREFIX_LCL + "PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED =
    BROADCAST_PREFIX_LCL + "PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
    BROADCAST_PREFIX_LCL + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ERROR = 
    BROADCAST_PREFIX_LCL + "ERROR";
  
  // actions
  private static final String ACTION_PREFIX_LCL =
    "com.mivavan.app478937.Audio521333.PlaylistManager.action.";
  public static final String ACTION_LOAD = ACTION_PREFIX_LCL + "LOAD";
  static final String ACTION_SAVE = ACTION_PREFIX_LCL + "SAVE";
  static final String ACTION_EXPAND = ACTION_PREFIX_LCL + "EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX_LCL + "CANCEL";
  
  // passed in extras
  private static final String EXTRAS_PREFIX_LCL =
    "com.mivavan.app478937.PlaylistManager.extra.";
  private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX_LCL + "PLAYLIST_ID";
  public static final String EXTRA_FILENAME = EXTRAS_PREFIX_LCL + "FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX_LCL + "MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX_LCL + "SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS = EXTRAS_PREFIX_LCL + "STATUS";
  static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX_LCL + "FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX_LCL + "TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX_LCL + "DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX_LCL + "TRACK_TYPES_RES_ID";
  
  // local broadcast manager
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Static so the playlist outlives the service instance; IntentService stops itself when its
   * queue is empty, so an instance field would be lost between intents.
   */
  private static Playlist currentPlaylist = null;
  
  // the loader
  private volatile Playlist.PlaylistFile loader = null;
  
  // flag for cancelled state
  private volatile boolean cancelled = false;
  
  // current status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  // expander
  private volatile Playlist.PlaylistExpander expander = null;
  
  public Audio521333_PlaylistManager() {
    super("Audio521333_PlaylistManager");
  }
  
  /**
   * Create intent for loading a playlist
   * @param context - context
   * @param filename - name of file to load
   * @return Intent
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent load = new Intent(ACTION_LOAD, null, context, Audio521333_PlaylistManager.class);
    load.putExtra(EXTRA_FILENAME, filename);
    // Zero turns off the age check in loadPlaylist; without this extra, onHandleIntent falls back
    // to a one day limit.
    load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // load regardless of age
    return load;
  }
  
  /**
   * Load the playlist from a file
   * @param filename - name of file to load
   * @param maxAgeMillisecs - maximum age to acceptable file in milliseconds.  
   * Older files will be treated as stale.  If set to 0, the file will be loaded
   * regardless of its age.
   * @return loaded playlist, or null if there was an error
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        // Taken before load so that the time spent reading the file does not count toward the
        // file's age.
        long currTime = System.currentTimeMillis();
        loader.open(this, filename);
        // stop if cancelled or failed
        if (loader.isCancelled() || loader.isFailed()) {
          if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        
        // check file timestamp to validate freshness
        long diff = currTime - loader.timestamp;
        // A negative diff means the file timestamp lies in the future, and that counts as stale
        // unless the age check is off. For example, with a one day limit (86400000) a file saved
        // 90000000 ms ago is stale.
        if ((maxAgeMillisecs <= 0) || ((diff >= 0) && (diff <= maxAgeMillisecs))) {
          // load the playlist
          playlist = loader.read(this);
          // set status
          setStatus(PlaylistStatus.FRESH);
          // post it to audio service
          AudioService.onPlaylistLoaded(playlist);
        } else {
          // stale
          setStatus(PlaylistStatus.STALE);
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
   * Get status of PlaylistManager from shared preferences
   * @param context - context
   * @return status
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences(
      "com.mivavan.app478937.Audio521333.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains("STATUS")) {
        // valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
        // constant.
        status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  /**
   * Get prefix for names used by the playlist manager
   * @return prefix
   */
  public static String getPrefix() {
    return "com.mivavan.app478937.Audio521333.PlaylistManager.";
  }
  
  /**
   * Call to set the current playlist
   * @param playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Save a playlist
   * @param playlist
   * @param filename
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Null or empty input skips saving and goes straight to ERROR_SAVING and an error broadcast,
    // with the filename passed along even when it is null.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the field, so a later CANCEL or onDestroy acts on this save rather than on an
      // earlier load.
      loader = new Playlist.PlaylistFile(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Set the status of the playlist manager
   * @param status - one of the states
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // save to shared preferences
    saveStatus("STATUS", status);
  }
  
  /**
   * Broadcast that playlist was saved
   * @param filename
   */
  private void broadcastPlaylistSaved(String filename) {
    // notify that the saving is finished
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    // send it
    broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * Save the status value to shared preferences
   * @param key - key
   * @param value - value
   */
  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences sp = getSharedPreferences(
      "com.mivavan.app478937.Audio521333.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor prefsEditor = sp.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(key, value.name());
        // commit is synchronous, so a process reading the preferences right after this call sees
        // the new status.
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * Broadcast an error
   * @param filename
   * @param playlistID
   */
  private void broadcastError(String filename, String playlistID) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the status at the time of sending, so setStatus must run before any call here.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    // pass extras
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      // pass playlist id
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    // send it
    broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * Get the current playlist
   * @return playlist or null if none is set
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }  
  
  /**
   * Check whether the playlist manager is currently expanding a playlist
   * @param context - context
   * @return true if expanding
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Check whether the playlist manager is currently loading or expanding a playlist
   * @param context - context
   * @return true if loading or expanding
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Check whether the playlist manager is currently saving or expanding a playlist
   * @param context - context
   * @return true if saving or expanding
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // create broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Only CANCEL is handled here; every action, CANCEL included, is still passed to super so it
      // is queued for onHandleIntent.
      if (ACTION_CANCEL.equals(action)) {
        // signal to the loader (if it exists) to cancel the load/save
        cancelled = true;
        if (loader != null) {
          // Writes the loader state directly, which load and save are expected to check while they
          // run.
          loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // signal to the expander to cancel the expansion
        if (expander != null) {
          expander.cancel();
        }
        // clean up
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      // check action
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // check filename
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // check max age (defaults to one day)
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // do it
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // check if cancelled
          if (cancelled || 
            (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
            // cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // signal a broadcast error
            broadcastError(filename, null);
            return;
          }
          boolean success = false;
          if (playlist == null) {
            success = false;
          } else {
            success = true;
          }
          if (success && playlist != null) {
            // notify that the loading is finished
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set only on success, so a failed load keeps the previous current playlist.
            Audio521333_PlaylistManager.setCurrentPlaylist(playlist);
            // pass extra info
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // send it
            broadcastManager.sendBroadcast(broadcast);
          } else {
            // notify that the loading did not complete
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries FRESH-failing reasons such as STALE or NOT_FOUND as set by loadPlaylist.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            // pass extra info
            broadcast.putExtra(EXTRA_FILENAME, filename);
            // send it
            broadcastManager.sendBroadcast(broadcast);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        // broadcast error
        broadcastError(filename, null);
      } else if (ACTION_EXPAND.equals(action)) {
        // check current playlist
        setStatus(PlaylistStatus.EXPANDING);
        Playlist oldPlaylist = getCurrentPlaylist();
        if (oldPlaylist != null) {
          String playlistID = oldPlaylist.id;
          // get parameters
          int itemFilesResID = intent.getIntExtra(Audio521333_PlaylistManager.EXTRA_FILES_RES_ID, 0);
          int itemTitlesResID = intent.getIntExtra(Audio521333_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
          int itemDescriptionsResID = intent.getIntExtra(Audio521333_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
          int itemTrackTypesResID = intent.getIntExtra(Audio521333_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
          // get name of file under which to save new playlist
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // A null filename passes this test, so saveAfterExpanding may be true and savePlaylist
          // then reports ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // expand it
          Playlist newPlaylist = null;
          if (cancelled) {
            // cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // signal a broadcast error
            broadcastError(null, oldPlaylist.id);
            return;
          } else if (oldPlaylist != null) {
            // check resources
            Resources res = getResources();
            if (res != null) {
              // create an expander, passing current playlist id and filename
              expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
              if (expander != null) {
                String[] itemFiles = res.getStringArray(itemFilesResID);
                String[] itemTitles = res.getStringArray(itemTitlesResID);
                String[] itemDescriptions = res.getStringArray(itemDescriptionsResID);
                String[] itemTrackTypes = res.getStringArray(itemTrackTypesResID);
                // pass other data
                expander.version = oldPlaylist.version;
                expander.updated = oldPlaylist.updated;
                expander.created = oldPlaylist.created;
                expander.options = oldPlaylist.options;
                // expand
                newPlaylist = expander.expand(
                  itemFiles, itemTitles, itemDescriptions, itemTrackTypes
                  ).build();
              }
            }
          }
          // check if cancelled
          if (expander != null && expander.isCancelled()) {
            // cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // signal a broadcast error
            broadcastError(null, playlistID);
            return;
          }
          // examine results
          if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // send to audio service
            AudioService.onPlaylistExpanded(newPlaylist);
            // broadcast that it has been expanded
            if (newPlaylist != null) {
              // create intent for a local broadcast receiver
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the loaded one as current before the broadcast is
              // sent, so receivers reading getCurrentPlaylist see the new one.
              Audio521333_PlaylistManager.setCurrentPlaylist(newPlaylist);
              // pass extra info
              broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              // send it
              broadcastManager.sendBroadcast(broadcast);
            }
            // save if requested
            if (saveAfterExpanding) {
              // Saving changes status to SAVING and then SAVED or ERROR_SAVING, so EXPANDED does
              // not persist.
              savePlaylist(newPlaylist, filename);
            }
          } else {
            // error
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // signal that expansion was not finished
            broadcastError(null, playlistID);
          }
        } else {
          // error
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // signal that expansion was not finished
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // save playlist
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(
          Audio521333_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // does nothing (handled in onStartCommand)
      }
    }
  }
  
  @Override
  public void onDestroy() {
    // if the playlist is currently being saved, we don't want to cancel it.
    // if the loader is still at work, signal that it should be cancelled
    if (status != PlaylistStatus.SAVING && 
      loader != null && (loader.isPending() || loader.isRunning())) {
      // signal loader to cancel
      loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    }
    // cancel expander
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
}
