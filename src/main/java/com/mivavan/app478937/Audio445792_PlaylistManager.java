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

/**
 * Manages loading, saving, and expanding playlists in a
 * background handler thread, and broadcasts their status.
 * Call {@link #getCurrentPlaylist} to access the playlist.
 */
public class Audio445792_PlaylistManager extends IntentService {

	public static final String PARENT_ACTION_PREFIX = "com.mivavan.app478937.Audio445792.";
	public static final String ACTION_PREFIX = PARENT_ACTION_PREFIX + "PlaylistManager.";
	/**
	 * The preferences name is the action prefix without its trailing dot.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/**
	 * The prefix of the intent extra keys, which, unlike the action prefix,
	 * does not contain the activity name.
	 */
	private static final String EXTRA_PREFIX = "com.mivavan.app478937.PlaylistManager.";

	private static final String STATUS_KEY = "STATUS";

	/**
     * Name of intent action to load an existing playlist in a background thread.
     */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
     * Name of intent action to expand a playlist in a background thread.
     * This action is sent to {@link #onHandleIntent} to start expanding
     * the playlist.
     */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
     * Name of intent action to save a playlist in a background thread.
     * This action is sent to {@link #onHandleIntent} to start saving
     * the playlist. If saving was successful, the action {@link #ACTION_SAVED}
     * is broadcasted, including the extra {@code #EXTRA_FILENAME}. The intent extra
     * {@code #EXTRA_FILENAME} is the filename to save the playlist as.
     */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
     * Name of intent broadcast to indicate the playlist was loaded successfully.
     * This intent includes the {@code #EXTRA_FILENAME} and {@code EXTRA_PLAYLIST_ID}
     * extra data.
     */
	public static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
     * Name of intent broadcast to indicate the playlist was expanded successfully.
     * This intent includes the {@code #EXTRA_PLAYLIST_ID} extra data.
     */
	public static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
     * Name of intent broadcast to indicate the playlist was saved successfully.
     * This intent includes the {@code #EXTRA_FILENAME} extra data.
     */
	public static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
     * Name of intent broadcast to indicate the playlist could not be loaded.
     * This intent includes the extra data {@code EXTRA_FILENAME} and {@code #EXTRA_STATUS}.
     */
	public static final String ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
     * Name of intent action to attempt to cancel loading and expanding
     * the playlist in a background thread.
     */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of intent broadcast to indicate an error or a cancellation while
     * loading, expanding or saving the playlist. It includes the extra
     * {@code #EXTRA_STATUS} and, if known, {@code #EXTRA_FILENAME} and
     * {@code #EXTRA_PLAYLIST_ID}.
     */
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The intent extra data key for the extra filename string.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * The intent extra data key for the status string.
	 * This is included in the ERROR broadcast.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * The intent extra data key for the playlist id string.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * The intent extra data key for the extra maxAge parameter for loading the playlist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * The intent extra data key for the XML files string array resource id.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	/**
	 * The intent extra data key for the XML titles string array resource id.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	/**
	 * The intent extra data key for the XML descriptions string array resource id.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * The intent extra data key for the XML track types string array resource id.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The intent extra data key to save the playlist after it is expanded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * The current playlist stored in the PlaylistManager, either
	 * an expanded current playlist received by running the ACTION_EXPAND
	 * intent, or a loaded playlist received by running the ACTION_LOAD
	 * intent.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The broadcaster used to broadcast the playlist events locally.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * The latest status written via setStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Flag set when a cancel intent arrives in onStartCommand.
	 */
	private volatile boolean cancelled;

	public Audio445792_PlaylistManager() {
		super("Audio445792_PlaylistManager");
	}

	/**
	 * Creates an intent for loading the playlist, typically to be
	 * passed to startService, which then runs the intent in this
	 * class's {@link #onHandleIntent} on a worker thread. The cached
	 * playlist is accepted regardless of its age.
	 * 
	 * @param context Context activity
	 * @param filename The name of the playlist file to load
	 * @return The intent to be passed to startService.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(Audio445792_PlaylistManager.ACTION_LOAD, null, context, Audio445792_PlaylistManager.class);
	    intent.putExtra(Audio445792_PlaylistManager.EXTRA_FILENAME, filename);
	    // A max age of 0 means no limit. If this extra is left out, onHandleIntent uses one day
	    // instead.
	    intent.putExtra(Audio445792_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}

	/**
	 * Synchronously loads the playlist file.
	 * 
	 * @param filename The name of the playlist file
	 * @param maxAgeMillisecs The maximum age of the cached playlist, or 0 for no limit
	 * @return null if it could not be loaded, or it is older than a positive maximum age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        PlaylistStatus localStatus = null;
    
        // The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
        // while load() is running.
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                // The time is read before the load, so the file's age is measured from the start
                // of the request.
                long currentTimeMillis = System.currentTimeMillis();
                
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileLoadedTime = loader.timestamp;
                    long age = currentTimeMillis - fileLoadedTime;
                    // With a positive limit, the age must fall between 0 and the limit. For a
                    // limit of 86400000 ms, a file that is 1000 ms old passes, and one that is
                    // 90000000 ms old is STALE. A file time in the future gives a negative age,
                    // which also fails.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } 
                // A cancelled or failed loader returns null here without changing the status, so
                // the status stays LOADING.
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                localStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                localStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Only the catch blocks reach this line. The status becomes NOT_FOUND or
            // ERROR_LOADING, and the method returns null.
            setStatus(localStatus);

        }
        return playlist;
    }

	/**
	 * Gets the playlist status stored in the shared preferences.
	 * 
	 * @param context The context, typically the main activity
	 * @return the playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                // valueOf throws if the stored string is not the name of a PlaylistStatus
                // constant.
                status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

	/**
	 * The action prefix for all actions sent from this PlaylistManager.
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist synchronously using the provided filename
	 * and broadcasts the result. The outcome is stored in the
	 * {@link #status} field.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    // A null playlist, or a null or empty filename, skips the save and goes straight to
	    // ERROR_SAVING.
	    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
             // Saving replaces the loader field, so a cancel or onDestroy after this point acts on
             // the save loader.
             loader = new Playlist.PlaylistFile(playlist);
             if (loader == null) {
                 return;
             }
             try
             {
                 loader.write(this, filename);
                 setStatus(PlaylistStatus.SAVED);
                 broadcastPlaylistSaved(filename);
                 return;
             }
             catch (IOException e)
             {
                 e.printStackTrace();
             }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	 * Stores the status in the field {@link #status}
	 * and in Shared Preferences using key {@link #STATUS_KEY}.
	 * 
	 * @param status the status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        // The status is also written to preferences so that the static is* checks can read it from
        // other components.
        storeStatus(STATUS_KEY, status);
    }

	/**
	 * Broadcasts an intent that the playlist was saved.
	 * The broadcast includes the action {@link #ACTION_SAVED},
	 * and extra data key {@link #EXTRA_FILENAME}.
	 * 
	 * @param filename The name of the file the playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}

	/**
	 * Stores the status in Application Shared Preferences
	 * 
	 * @param key The status key to store the status under
	 * @param status The status
	 */
	private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the next readStatus sees this value.
                editor.commit();
            }
        }
    }

	/**
	 * Broadcasts any error in loading, expanding or saving the playlist.
	 * The broadcast includes the action {@link #ACTION_ERROR}, the extra data
	 * key {@link #EXTRA_STATUS}, and the keys {@link #EXTRA_FILENAME} and
	 * {@link #EXTRA_PLAYLIST_ID} (if they exist).
	 * 
	 * @param filename The filename of the playlist
	 * @param playlistId The playlist's id, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS carries the status field, so setStatus must be called before this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
	}

	/**
	 * The current playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the playlist is currently expanding,
	 * based on the saved playlist status.
	 * <p>
	 * This calls {@link #readStatus} to get the actual status.
	 */
	static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
	
	/**
	 * Returns true if the playlist is currently loading or expanding,
	 * based on the saved playlist status.
	 * <p>
	 * This calls {@link #readStatus} to get the actual status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }
	
	/**
	 * Returns true if the playlist is currently saving or expanding,
	 * based on the saved playlist status.
	 * <p>
	 * This calls {@link #readStatus} to get the actual status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled when the service is destroyed, so a save can
		// finish writing.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOAD A PLAYLIST
			setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the max-age extra, a cached playlist older than one day is treated as stale.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } 

            // This runs in a IntentService thread	    		
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // If either the flag or the loader or expander was cancelled, a loaded playlist is
            // dropped and CANCELLED_LOADING is reported.
            if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(ACTION_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes current only after the cancel checks have
                    // passed.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(playlistLoadedIntent);

                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells the receiver why nothing was loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING if the loader failed.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(playlistNotLoadedIntent);

                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

		} else if (ACTION_EXPAND.equals(action)) {
    	    // EXPAND A PLAYLIST
			setStatus(PlaylistStatus.EXPANDING);
            // Expansion reads the playlist that a previous LOAD or setCurrentPlaylist call left in
            // currentPlaylist.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {

                String playlistId = sourcePlaylist.id;

                // A missing resource id defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still allows saving here, but savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                } else if (sourcePlaylist != null) {

                    Resources resources = getResources();
                    if (resources != null) {

                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.expander != null) {
                            String[] filenames = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.version = sourcePlaylist.version;
                            playlistExpander.updated = sourcePlaylist.updated;
                            playlistExpander.created = sourcePlaylist.created;
                            playlistExpander.options = sourcePlaylist.options;
                            playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // The expander's own cancel state is checked after expand() returns, so an
                // expansion cancelled partway is reported as cancelled, not as expanded.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers can read
                        // the expanded playlist through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after EXPANDED has been broadcast, and reports its own SAVED
                    // or ERROR_SAVING status.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

		} else if (ACTION_SAVE.equals(action)) {
    	   // SAVE PLAYLIST
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = null;
                playlist = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
    	} else if (ACTION_CANCEL.equals(action)) {
    	    // Cancelling is handled in onStartCommand.
    	}
	}

	/**
	 * Handles a cancel intent right away, before it is queued for
	 * {@link #onHandleIntent}, by flagging the cancellation, stopping
	 * the running loader and expander and stopping the service.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Only a flag is set, which onHandleIntent checks after
            // loading or expanding to exit prematurely.
            cancelled = true;

            if (loader != null) {
	            if (loader.state != Playlist.PlaylistFile.LoadState.CANCELLED) {
	                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
	            }
            }
            if (expander != null) {
	            expander.cancel();
            }

            // stopSelf runs after the running work has been marked cancelled.
            stopSelf();
        }

        // Cancel intents are still queued as well, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}
