/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts whose actions start with
 * getActionPrefix(). Every status change is kept in the volatile status field and also written to
 * shared preferences, so the static helpers can query progress from other components without a
 * service instance. The loaded or expanded playlist is held in the static currentPlaylist, which
 * EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come first. CANCEL is handled
 * in onStartCommand on the main thread, which sets flags on the running loader or expander that
 * the worker later checks.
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

public class Audio521357_PlaylistManager extends IntentService {
    /**
     * Written by setStatus on the worker thread and read on the main thread by onDestroy; volatile
     * makes the latest value visible to both threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds a reader during LOAD and a writer during SAVE, because savePlaylist replaces it;
     * onDestroy uses status to tell the two apart.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Static, so it outlives the service instance between requests in the same process; EXPAND
     * uses it as the source playlist and SAVE writes it.
     */
    private static Playlist currentPlaylist;
    
    // Reads the last status saved to the shared preferences
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Returned unchanged when no status has been stored yet.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences("com.mivavan.app478937.Audio521357.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                // valueOf throws IllegalArgumentException for a string that is not an enum
                // constant name; setStatus only stores name(), so values written by this class
                // read back cleanly.
                readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return readStatus;
    }
    /**
     * Based on the stored value, so it reflects the last status written by any instance of the
     * service, not just a running one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Shared by every action and broadcast name, e.g. the load action is this prefix followed by
     * "action.LOAD".
     */
    public static String getActionPrefix()
    {
        return "com.mivavan.app478937.Audio521357.PlaylistManager.";
    }
    /**
     * A max age of 0 switches off the staleness check, since loadPlaylist only compares ages when
     * the limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Naming the class makes the intent explicit, so it is delivered to this service.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio521357_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", filename);
        
        // No maximum age check when a playlist is loaded through this intent
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        
        return intent;
    }
    
    public Audio521357_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio521357_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // For sending local broadcasts within the application
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        
        // Stop any loading or expansion that is still in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Each action is compared with the prefixed name; an unmatched action is ignored.
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                Playlist playlist;
                String filename;
                
                // Load the playlist (intent parameters)
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAge = intent.getLongExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !("".equals(filename)))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    
                    // See whether we should finish steps that follow the completion of loading the playlist (which may
                    // have failed if the file didn't exist or contained errors).
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Continue loading from file: (after successful loading)
                        if (playlist != null)
                        {
                            // Broadcast to the rest of the app that the playlist is now available
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Couldn't load file: broadcast a failure (after unsuccessful loading)
                        Intent broadcastIntent;
                        broadcastIntent = new Intent();
                        // The STATUS extra tells receivers why loading failed, e.g. STALE from the
                        // age check or NOT_FOUND from a missing file.
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                Playlist playlist = null;
                
                // Create/initialise the expander
                String playlistId;
                int filesResId;
                String filename;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local once, so a setCurrentPlaylist call during expansion does not
                // change the source being expanded.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null)
                {
                    playlistId = sourcePlaylist.id;
                    // An absent id arrives as 0, which getStringArray rejects with
                    // Resources.NotFoundException; that exception propagates out of
                    // onHandleIntent.
                    filesResId = intent.getIntExtra("com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME");
                    // For a null filename "".equals(null) is false, so doSave can still be true;
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    boolean doSave = (!"".equals(filename) && intent.getBooleanExtra("com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A CANCEL received before this request started ends it here without building
                    // an expander.
                    if (cancelled)
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else
                    {
                        if (sourcePlaylist != null)
                        {
                            Resources rsrc = this.getResources();
                            if (rsrc != null)
                            {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;
                                
                                // Kept in the field, not a local, so onStartCommand and onDestroy
                                // can cancel it while expand is running.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                if (expander != null)
                                {
                                    files = (rsrc.getStringArray(filesResId));
                                    titles = (rsrc.getStringArray(titlesResId));
                                    descriptions = (rsrc.getStringArray(descriptionsResId));
                                    trackTypes = (rsrc.getStringArray(trackTypesResId));
                                    
                                    // Copies the source metadata so the expanded playlist keeps
                                    // its version, timestamps and options.
                                    expander.version = sourcePlaylist.version;
                                    expander.updated = sourcePlaylist.updated;
                                    expander.created = sourcePlaylist.created;
                                    expander.options = sourcePlaylist.options;
                                    
                                    // Expand the playlist
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                                else
                                {
                                    playlist = null;
                                }
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    // Checked after expand returns and before anything is published, so a
                    // cancelled expansion never reaches AudioService or currentPlaylist.
                    if (expander != null && expander.isCancelled())
                    {
                        // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    if (playlist != null)
                    {
                        // Indicate expansion complete (after successful expansion)
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            // Broadcast to the rest of the app that the playlist is now available
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later SAVE writes the expanded
                            // version rather than the loaded one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                            // Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers get
                            // that broadcast before the save result.
                            if (doSave)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                    else
                    {
                        // Not expanded successfully (possibly cancelled): broadcast a failure (after unsuccessful expansion)
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Without a current playlist nothing can be expanded; the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // Save the current playlist (intent parameters)
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Nothing to do here: cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it takes effect even while
            // the worker is busy with an earlier request.
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancel whatever is in progress
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                
                // Request to stop this service (as soon as possible)
                stopSelf();
            }
        }
        // Queues every intent, CANCEL included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                // The time is taken before the file is opened, so age is measured from the start
                // of the load.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Check if file is too old
                    long fileAgeMillisecs = (((long) currentTimeMillis) - loader.timestamp);
                    // A limit of 0 or less turns the age check off.
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        // Returns null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED with
                        // status STALE.
                        return playlist;
                    }
                    
                    // Continue loading from file: (after successful loading)
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent's cancellation check, so it
                    // can receive a playlist that is then reported as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // Playlist doesn't exist
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                // Any other I/O failure is logged and mapped to ERROR_LOADING.
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            
            // Couldn't load file
            setStatus(errorStatus);
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING without
        // touching loader.
        if (playlist != null && filename != null && !("".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any reader left from a load; the SAVING status set just before stops
            // onDestroy from cancelling this writer.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
            {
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
        // Reached when the guard fails or the write throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * All status changes go through here, keeping the field and the stored value in step.
     */
    private void setStatus(PlaylistStatus enumStatus)
    {
        status = enumStatus;
        saveStatus("STATUS", enumStatus);
    }
    
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivavan.app478937.Audio521357.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before the next step runs or a broadcast is sent.
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra is read from the status field, so setStatus must be called before this for
     * the broadcast to carry the right reason.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Static, so other components can read the current playlist without binding to or starting the
     * service.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Replaces the playlist that a later EXPAND or SAVE will use; it does not change the stored
     * status or send a broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
}
