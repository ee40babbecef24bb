/*
 * Runs a playlist screen for audio tracks: it lists the tracks, offers play, pause, previous,
 * next, shuffle, repeat and a seek bar, and hands playback to AudioService and cache work to
 * AudioCacheService, binding both in onStart and unbinding them in onStop. The playlist is either
 * built straight from array resources or loaded, expanded and saved by the
 * Audio447766_PlaylistManager service. The playlist travels to and from that service through the
 * manager's static current-playlist slot, and results come back as local broadcasts. Player state
 * flows back through AudioServiceReceiver, and progressUpdater polls the position once a second
 * while playing. Row context menus set ringtones after settings and storage permission steps,
 * share track text, fetch track info through a progress dialog and an info dialog, and drive cache
 * downloads.
 */
package com.mivavan.app478937;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Tapping a row arrives through ItemClickListener and starts that track. A long press builds the
 * row's context menu through ContextMenuListener. The control buttons wired in onCreate all report
 * to onClick.
 */
public class Audio447766 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet chosen; onCreate fills it from StationNames.currentIndex, and the share
     * paths use it for the station-name fallback text.
     */
    int stationId = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected or refreshList first has both a playlist and the service plays it and
     * resets the field to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Static, so all instances share one helper; it is only asked for the theme check in
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();
    private static boolean firstRun = true;
    /**
     * Activity request code for the system write-settings screen; onActivityResult matches it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Codes 1 to 3 serve both as the sound "type" passed to setSoundWithPermission and as the
     * permission request code, so onRequestPermissionsResult can tell from the code alone which
     * sound to set.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Hold the sound type and the playlist row while a permission dialog or the settings screen is
     * open; -1 in either means nothing is pending. pendingPermissionType holds the row position,
     * not a type.
     */
    private int pendingPermissionCode = -1, pendingPermissionType = -1;  
    /**
     * When true, track 0 is played once both the playlist and the bound service exist; onCreate
     * starts it at false.
     */
    private boolean pendingAutoPlay;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private boolean configChanging;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped by each blink tick; true means the next tick makes the current time visible.
     */
    private boolean blinkState = false;
    private int toolbarColor;
    /**
     * Feature switches. The first four decide which context-menu entries exist and whether a
     * selection is acted on; shareActionEnabled keeps or removes the toolbar share item.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareActionEnabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation, and several paths compare it with the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;
    /**
     * Can be swapped for the equivalent instance held by the service or delivered by the playlist
     * manager, so other code should not cache it.
     */
    private Playlist playlist;    
    protected RecyclerView recyclerView; 
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean playlistExpandable;
    /**
     * bindRequested stops onStart from binding again before the connection callback arrives;
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false, bindRequested = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    /**
     * Both colours are overwritten in applyColors, which onCreate calls.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Created with the activity on the UI thread, so runnables posted from loader callbacks run on
     * that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Non-null only after onCreateOptionsMenu has run with needRefreshAction set;
     * showRefreshAction and hideRefreshAction skip the view work while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
     * can start it later; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheInterface cachedPlaylistInfo;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Inflated in onCreateDialog and read later by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to get the scroll offset.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, and a non-null value on
     * restore marks a fetch that was under way before recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info loader. Cancelling the progress dialog or destroying the activity cancels it.
     */
    InfoLoadTask infoTask;
    /**
     * Volatile so a write from another thread is seen by the UI thread. hasStatusChanged compares
     * stream URLs against it.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's ScrollView, restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;

    // Blinks the current time while playback is paused.
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // With no time view yet, the tick does nothing and blinkState keeps its value.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Example: title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)". If
     * showUrl() is true the URL follows after a space. The text is then placed into the
     * listening_to format string.
     */
    private String describeItem(AudioItem item) {
        // Builds the text from the title and any album, artist and year,
        // falling back to the item's URI when there is no title.
        String message = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean addAlbum = album != null && album.length() > 0;
                boolean addArtist = artist != null && artist.length() > 0;
                boolean addYear = year != null && year.length() > 0;
                // The bracket appears only when at least one of album, artist or year is
                // non-empty, and the parts are joined by ", " in that order.
                if (addAlbum || addArtist || addYear) {
                    trackTitle += " (";
                    if (addAlbum) {
                        trackTitle += album;
                        if (addArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (addYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (addArtist) {
                        trackTitle += artist;
                        if (addYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (addYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.showUrl()) {
                    // trackTitle is non-empty on this branch, so the space is always added before
                    // the URL.
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.url;
                }
                message = trackTitle;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    message = item.url;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Registered in onStart through LocalBroadcastManager and unregistered in onStop, so
     * broadcasts arrive only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are only relevant while this activity's playlist is playing.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivavan.app478937.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivavan.app478937.extra.STATE");
                intent.getIntExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state extra is missing or names no PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
				// A new track is starting: take its title from the service, show pause, stop any
				// blinking and reset the bar and time to zero.
				case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayControls(true);
                    showCurrentTime();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
					break;
				case Playing:
                    updateSeekBar();
                    updatePlayControls(true);
                    showCurrentTime();
					break;
				// Pausing starts the blink of the current time; the Playing and Preparing cases
				// stop it again through showCurrentTime.
				case Paused:
                    updatePlayControls(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
					break;
				case Stopped:
                    // onStop nulls seekBar, so it is looked up again before the reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayControls(false);
                    showCurrentTime();
                    // Clear the title unless it still shows the "no track" text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
					break;
				default:
					break;
                }
                // Rows show per-track playback state, so the list is redrawn after every state
                // change. recyclerView is assumed set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivavan.app478937.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position uses the same units as the seek bar maximum, which updateSeekBar
                    // sets from the service's duration.
                    int position = intent.getIntExtra("com.mivavan.app478937.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivavan.app478937.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. While the player is stopped,
                // incoming text is blanked unless the title currently shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivavan.app478937.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivavan.app478937.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivavan.app478937.extra.ERROR_MESSAGE");
                // A null error message leaves the current title unchanged.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivavan.app478937.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivavan.app478937.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results for the load, expand and save requests started by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivavan.app478937.Audio447766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before playlist is replaced, so it compares against the old playlist: true
                // when the service has no playlist or holds one equivalent to ours.
                boolean wasPlaying = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist));
                // The modes are read before the swap so that the user's current shuffle and repeat
                // choice carries onto the loaded playlist instead of whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio447766_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first so the new playlist's current index matches the
                    // playing track before the list is drawn from it.
                    syncServicePlaylist(playlist);
                    // Once the new playlist has been loaded, use it to populate
                    // the list.
                    refreshList();
                    // Refresh the modes.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager, with the carried-over
                    // modes.
                    savePlaylist();
                    // audioService is non-null here because wasPlaying requires it.
                    if (wasPlaying) {                           
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    // After the reload the seek bar, and the blink if playback is paused, are
                    // brought in line with the service.
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivavan.app478937.Audio447766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the manager is asked to build one from the
                // resources; expandPlaylist also starts the refresh progress.
                expandPlaylist();
            } else if ("com.mivavan.app478937.Audio447766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but without the save and seek bar steps; the
                // expand request itself asked the manager to save afterwards.
                boolean wasPlaying = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio447766_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Ends the progress started by expandPlaylist, even when the manager delivered no
                // playlist.
                hideRefreshAction();
            } else if ("com.mivavan.app478937.Audio447766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivavan.app478937.Audio447766.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivavan.app478937.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        // Only a failed expand ends the refresh progress; other error statuses
                        // leave it running.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist's tracks in line with the
    // network settings and the player's state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute. The task reads this activity's playlist and both
         * services from its worker thread.
         */
        Audio447766 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns a Boolean that is true when any cache item's flag or state was changed, so
         * onPostExecute knows whether to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean changed = false;
            Playlist plist = activity.playlist;
            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // is false.
            if (plist == null || activity.cacheService == null) {
                return changed;
            }
            // Caching and download permission are read once per run. They come from the storage
            // and the network state.
            boolean cacheEnabled = isExternalStorageMounted(); 
            // Queued downloads are restarted only while connected.
            boolean playbackEnabled = NetworkState.isConnected();
            if (activity.audioService != null) {
                // With the player bound, each track is also checked against the track the player
                // is on, so PLAYING, STREAMING and PAUSED cache states can be corrected.
                boolean playingPlist = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                AudioItem currentTrack = null;
                if (playingPlist) {
                    currentTrack = activity.audioService.getCurrentItem();
                } else {
                    // When another playlist is playing, currentTrack is AudioItem.empty() rather
                    // than the service's item, so no track of this playlist is taken as current.
                    currentTrack = AudioItem.empty();
                }
                int n = activity.playlist.size();
                // The loop checks isCancelled before each track, so onStop's cancel ends it early.
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track == null) {
                        continue;
                    }
                    String fileUrl = track.url;
                    boolean isCurrentTrack = track.isSameAs(currentTrack);
                    // Look for a saved cache item for this file.
                    if (activity.cacheService.containsItem(fileUrl)) {
                        CacheItem ci = activity.cacheService.getItem(fileUrl);
                        // A pinned item loses its flag when the cached file can't be used, because
                        // storage is unmounted or the file is gone.
                        if (ci.pinned) {
                            boolean isReady = cacheEnabled && activity.isCacheFileReady(ci.fileName);
                            if (!isReady) {
                                activity.cacheService.setItemFlag(fileUrl, false);
                                changed = true;
                            }
                        } else if (ci.state == CacheItem.CacheItemState.DOWNLOADED) {
                            boolean isReady = cacheEnabled && activity.isCacheFileReady(ci.fileName);
                            if (isReady) {
                                activity.cacheService.setItemFlag(fileUrl, true);
                            } else {
                                activity.cacheService.setItemState(fileUrl, CacheItem.CacheItemState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheItemState state = ci.state;
                        // Example: a QUEUED, downloadable, non-stream track with the network up is
                        // sent to downloadItem again. With no connection, or for a stream, nothing
                        // happens.
                        if (playbackEnabled && state == CacheItem.CacheItemState.QUEUED) {
                            // Restart the queued download.
                            if (track.isDownloadable() && !track.type.isStream()) {
                                activity.cacheService.downloadItem(track.url);
                            }
                        } else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                            // A track left in PLAYING or STREAMING is set to STOPPED when the
                            // player has moved to another track or another playlist.
                            if (!playingPlist || !isCurrentTrack) {
                                // No longer playing this file.
                                activity.cacheService.setItemState(fileUrl, CacheItem.CacheItemState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // Runs for the current track even when it has no cache entry, so setItemState
                    // may be asked about a URL the service didn't contain before.
                    if (playingPlist && isCurrentTrack) {
                        // This file is playing. Set the state of the cache item to
                        // the state of the player.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemState(fileUrl, CacheItem.CacheItemState.STREAMING);
                            } else {
                                activity.cacheService.setItemState(fileUrl, CacheItem.CacheItemState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemState(fileUrl, CacheItem.CacheItemState.PAUSED);
                            changed = true;
                        }
                    }
                }
             } else {
                 // Without the player service only the pinned and DOWNLOADED checks apply;
                 // playback-related states are left as they are.
                 int n = activity.playlist.size();
                 for (int i = 0; i < n && !isCancelled(); i++) {
                     AudioItem track = activity.playlist.getItem(i);
                     if (track == null) {
                         continue;
                     }
                     String fileUrl = track.url;
                     if (activity.cacheService.containsItem(fileUrl)) {
                         CacheItem ci = activity.cacheService.getItem(fileUrl);
                         if (ci.pinned) {
                             boolean isReady = cacheEnabled && activity.isCacheFileReady(ci.fileName);
                             if (!isReady) {
                                 activity.cacheService.setItemFlag(fileUrl, false);
                                 changed = true;
                             }
                         } else if (ci.state == CacheItem.CacheItemState.DOWNLOADED) {
                             boolean isReady = cacheEnabled && activity.isCacheFileReady(ci.fileName);
                             if (isReady) {
                                 activity.cacheService.setItemFlag(fileUrl, true);
                             } else {
                                 activity.cacheService.setItemState(fileUrl, CacheItem.CacheItemState.NONE);
                             }
                             changed = true;
                         }
                     }
                 }
             }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean on every path, so the cast holds. A cancelled
            // run never redraws.
            Boolean b = (Boolean) result;
            if (!isCancelled() && b) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its service field, and get() returns the
            // instance.
            ServiceBinder svcBinder = (ServiceBinder) service;
            audioService = (AudioService) svcBinder.service.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            // Reconciles the activity's playlist with the service's. An empty or missing service
            // playlist is replaced by ours; an equivalent one replaces ours, so both share one
            // object and one current index.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getCurrentPlaylist();
                if (p == null || p.size() == 0) {
                    // If the service isn't playing a playlist, give it
                    // the current one.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    // Auto-start is turned off so that handing over the playlist does not by
                    // itself start playback.
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(p)) {
                    // The service holds an equivalent playlist; use its instance.
                    playlist = p;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    // The adapter is pointed at the service's instance so the rows reflect that
                    // instance's current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // An explicit track from the launching intent wins over pendingAutoPlay, and both
                // are cleared once used so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are refreshed here because the getters fall back to the service's
            // modes when no preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder svcBinder = (ServiceBinder) service;
            // The binder's get() provides the cache service instance.
            cacheService = (AudioCacheService) svcBinder.service.get();
            cacheBound = true;
            // The service switches to the shared cache file, then folds this activity's own cache
            // file into it and deletes that file.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio447766_cache.dat");
            // A fresh sync task is started on every connection; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio447766.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cachedPlaylistInfo = null;
        }
    };

    /**
     * The request code is the sound type and pendingPermissionType holds the row position.
     * Example: code 2 granted for row 4 sets row 4 as the notification sound. A denial or empty
     * result sets nothing, and both pending values are cleared for every code, the default branch
     * included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
			}
            break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
            {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
            break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
            {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
			}
            break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }
        pendingPermissionCode = -1;
        pendingPermissionType = -1;
    }

    @Override
	public void onBackPressed() {
        super.onBackPressed();
	}

    /**
     * Loads the banner into the content ad layout once the base class decides ads may load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * For expandable playlists the manager's saved status decides what happens on return: EXPANDED
     * triggers a new expand, and SAVED triggers a load that accepts a saved copy up to 86400000 ms
     * (one day) old.
     */
    @Override
	protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio447766_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent is reachable only when navHelper's theme check for "material" passes.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.checkTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio447766_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A primary of -1 means no colour was found, so the controls keep their background. The
     * secondary colour is passed on as-is; applyColors treats -1 as "derive from the toolbar
     * theme".
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(secondary);
    }

    @Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio447766_activity_title);

        // The ViewStub is replaced by the music_controls layout. NO_ID lets the inflated view keep
        // the id set in its own layout. If inflation gives nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewGroup.NO_ID);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control is looked up and wired only if present, so a layout without some of them
        // still works; play and pause are kept in fields for updatePlayControls.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several later methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // This local shadows the field and only influences the maxAge choice below; the field is
        // set separately from the bundle.
        boolean showingTrackInfo = false;
        boolean getInfoResumed = false;
        if (stationId == -1) {
            stationId = StationNames.currentIndex(this);
        }
        // Restores the track-info dialog state, a pending info fetch, the title and the
        // refresh-menu flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                getInfoResumed = true;
            }
            
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track should auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no second request is made; the result
        // arrives later through PlaylistManagerReceiver.
        boolean haveData = Audio447766_PlaylistManager.isLoadingOrExpanding(this);
        if (!haveData) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio447766_track_types, R.array.Audio447766_track_files);
            // An expandable playlist gets the refresh menu item and is loaded through the manager;
            // a reply of PLAYLIST_NOT_LOADED leads to an expand.
            if (playlistExpandable) {
                needRefreshAction = true;
                /* Try and load a saved playlist, but if no saved playlist is
                 * found, try and expand.
                 */
                long maxAgeMillis = 0L;
                // Example: a normal start passes 86400000 ms, so a saved playlist up to one day
                // old is accepted. When restoring with the info dialog open or a fetch under way,
                // 0 is passed instead.
                if (!showingTrackInfo && !getInfoResumed) {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist directly from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used by expandPlaylist, so both paths produce the same playlist
                // identity.
                expander.id = "Audio447766/playlist_19";
                Playlist.PlaylistExpander expanderWithIds = expander.withResources(this, R.array.Audio447766_track_files, R.array.Audio447766_track_titles, R.array.Audio447766_track_descriptions, R.array.Audio447766_track_types);
                expanderWithIds.source = Playlist.PlaylistSource.AUTOMATIC;
                expanderWithIds.shuffleMode = getShuffleMode();
                expanderWithIds.repeatMode = getRepeatMode();
                expanderWithIds.ownerClass = getClass().getName();
                // The playlist is built synchronously and shown at once; the service gets it
                // later, in onServiceConnected.
                playlist = expanderWithIds.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are computed here; after
            // recreation they already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio447766_track_types, R.array.Audio447766_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress for an expand already running.
            if (Audio447766_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys act on the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout)); 

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors take colours from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
     * refills them on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
		case TRACK_INFO_DIALOG_ID:
	        // The inflated view is kept in trackInfoView so onPrepareDialog can fill its fields on
	        // each show.
	        trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
			return new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Either closing path clears showingTrackInfo, so a later recreation
                            // won't reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
		case GETTING_TRACK_INFO_DIALOG_ID:
			ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the loader and removes the dialog, so the next showDialog
                    // builds a new progress dialog and onPrepareDialog starts a new fetch.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
				}
			});
			return progress;
		}
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG_ID:
            // Only filled while showingTrackInfo is set. Each optional section below (artist,
            // album, year, stream status, description) shows its heading, line and text only when
            // the text is non-empty, and hides all three otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading), artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading), albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading), yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading), shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading), descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text is laid out; an
                            // earlier scrollTo could be clamped to the old content height.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() { 
                                    @Override
                                    public void run() { 
                                        scrollview.scrollTo(0, trackInfoScrollY); 
                                    } 
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case GETTING_TRACK_INFO_DIALOG_ID:
            // The loader is chosen by item type: streams use StreamInfoTask, assets use
            // AssetInfoTask on an opened file descriptor, and anything else uses FileInfoTask on
            // the URL. Each result comes back through a callback that ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
				if (item.type.isStream()) {
					// For a stream whose URL differs from lastBadHtml the stream metadata is
					// fetched. When it matches, the info is shown at once with empty metadata.
					if (hasStatusChanged(item.url)) {
                        pendingItem = item;
                        Audio447766TrackMetadataListener metadataListener = new Audio447766TrackMetadataListener(this, item);
                        StreamInfoTask loader = new StreamInfoTask(metadataListener);
                        infoTask = loader;
                        loader.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
				}
				pendingItem = item;
				Audio447766TrackInfoCallback infoListener = new Audio447766TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetLoader = new AssetInfoTask(infoListener);
                    infoTask = assetLoader;
                    try {
                        String uri = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and URL "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio447766ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask remoteLoader = new FileInfoTask(infoListener);
                infoTask = remoteLoader;
                remoteLoader.execute(new String[]{item.url});
            } else {
                // Without a pending item there is nothing to fetch: the progress dialog is
                // removed and the failure shown.
                if (handler != null) {
                    handler.post(new Audio447766TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * Clears the loader state at once, then fills and shows the dialog on the UI thread. Null meta
     * and the shared StreamMetadata.empty() both mean there is no stream data.
     */
    void showTrackInfo(AudioItem item, StreamMetadata meta) {
        // Final copies are needed because the values are used inside the posted Runnable.
        final AudioItem item_ = item;
        final StreamMetadata meta_ = meta;
        // Cleared right away, before the posted work runs, so a cancel during that gap finds no
        // task to stop.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String description;
                    // Identity comparison: only the shared empty() instance, or null, counts as
                    // "no metadata".
                    if (meta_ != null && meta_ != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio" with stream title "Song" gives "Radio", a
                        // blank line, then "Song".
                        if (meta_.getStreamTitle().length() > 0) {
                            trackInfoTitle = item_.title + lineSeparator + lineSeparator + meta_.getStreamTitle();
                        } else {
                            trackInfoTitle = item_.title;
                        }
                        // Five lines joined by the line separator: online if streamStatus is
                        // non-zero and offline otherwise, then current and unique listeners, peak
                        // listeners, max listeners and bitrate.
                        description = getString(
                                (meta_.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, meta_.currentListeners, meta_.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, meta_.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, meta_.maxListeners) + lineSeparator + 
                                getString(R.string.metadata_bitrate, meta_.bitrate);
                    } else {
                        trackInfoTitle = item_.title;
                        description = "";
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked so values from an earlier dialog don't
                    // appear; the scroll also starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item_.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasStatusChanged(item_.url);
                }
            });
        }        
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. Example: with lastBadHtml null,
     * any non-null URL gives true.
     */
    private boolean hasStatusChanged(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks the file on disk, and the sync task calls it from its worker thread. A null or empty
     * name, or no cache service, means not ready.
     */
    private boolean isCacheFileReady(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping its current
    // track in step with the track the service is playing.
    private void syncServicePlaylist(Playlist newP) {
        if (audioService != null && newP != null) {
            Playlist oldP = audioService.getCurrentPlaylist();
            if (oldP != null) {
                Playlist.prepare();
                // When the service's playlist already matches the activity's playlist, nothing is
                // moved. Otherwise the position is carried over only if old and new are
                // equivalent; for a different playlist the method returns without handing it to
                // the service.
                if (!oldP.matches(playlist)) {
                    if (!oldP.isSameAs(newP)) {
                        return;
                    }
                    // The old playlist's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is searched in the new playlist, first as
                    // an item, then by URL, giving -1 if absent.
                    int newPos = oldP.getCurrentIndex();
                    if (newPos == -1 || !AudioItem.areSame(oldP.getItem(newPos), audioService.getCurrentItem())) {
                        AudioItem latestItem = audioService.getCurrentItem();
                        if (latestItem != null) {
                            newPos = newP.indexOf(latestItem);
                            if (newPos == -1) {
                                newPos = newP.indexOf(latestItem.url);
                            }
                        } else {
                            newPos = -1;
                        }
                    }
                    // An index that isn't in the new playlist, such as -1, leaves its current
                    // index unchanged.
                    if (newP.hasItem(newPos)) {
                        newP.setCurrentIndex(newPos);
                    }
                }
                // The new playlist inherits the service's playback state so rows drawn from it
                // show the right state.
                newP.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, so a first playlist is handed over
            // without index matching.
            audioService.setPlaylist(newP);
            audioService.trackIndex = 0;
        }
    }

    /**
     * SHUFFLE keeps the current image and tints it with the active colour; SEQUENTIAL and any
     * other mode reset the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

				default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The activity's playlist is reshuffled on each switch to SHUFFLE. The service's playlist is
     * shuffled as well only when it has different tracks or there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sP = audioService != null ? audioService.getCurrentPlaylist() : null;
        if (sP != null) {
            sP.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null && !sP.hasSameTracks(playlist)) || playlist == null) {
                    sP.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by name under PLAYLIST_MODE; getShuffleMode reads this first, so the
        // stored mode wins over the playlist's own field.
        SharedPreferences settings = getPreferences2();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes use the plain icon in the inactive colour. ALL_TRACKS uses the plain
     * icon and ONE_TRACK the single-repeat icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.themeColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
				default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the activity's playlist and the preferences under REPEAT_MODE.
     * A null or empty toast message shows nothing, as the options menu uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPreferences2();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
	public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always hands the activity's playlist to the service first, then asks it to play
            // the playlist's current index, or 0 with no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist the step is left to the service.
                // Otherwise only the local cursor moves and the list is redrawn, and with no
                // playlist a toast is shown.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes and announces the new state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles off -> one track -> all tracks -> off.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
					default:
                        break;
                }
            }            
        }
    }

    /**
     * statusText is stored even when the view can't be found, so the text survives into instance
     * state and later comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // The view is found lazily; onStop and playTrack null the field, forcing a new lookup on
        // the next call.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Pause is shown only when the caller reports playing and the service holds this playlist;
     * otherwise play is shown. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying) {
            if (isPlayingPlaylist()) {
                playing = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blink and forces the time visible; without a time view nothing happens, and the
     * blink keeps running.
     */
    private void showCurrentTime() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The type and position are stored first so the dialog and result callbacks can finish the
     * job. Without storage permission the request, with the type as its code, finishes in
     * onRequestPermissionsResult. With permission the sound is set at once and the pending values
     * are cleared.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingPermissionCode = type;
        pendingPermissionType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the user first sees an explanation,
			// and only OK leads to the permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then ask again.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
							case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                            }
							break;
							case DialogInterface.BUTTON_POSITIVE:
                            {
								// pendingPermissionCode equals the type stored above, so the
								// result still maps to the right sound.
								ActivityCompat.requestPermissions(Audio447766.this, 
										new String[] 
										{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, 
										pendingPermissionCode);
                            }
							break;
							default:
                            {
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                            }
						} 
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
					}
                });
                return;
			}
            // No explanation needed: request the permission.
			ActivityCompat.requestPermissions(this, 
					new String[] 
					{
						Manifest.permission.WRITE_EXTERNAL_STORAGE 
					}, 
					type);
            return;
        }
        // A type other than the three codes sets nothing, and the pending values are still
        // cleared.
        switch (type) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
		}
        pendingPermissionCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * True when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE; setting a
     * ringtone is offered only then.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Settings.System.canWrite exists from Android M; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

    /**
     * The stored type and position wait for the user to return from the system write-settings
     * screen; Cancel or dismissal clears them.
     */
    private void requestWriteSettings(int type, int position) {
        pendingPermissionCode = type;
        pendingPermissionType = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
						// The settings screen is opened for this app's package, and its result
						// arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivavan.app478937"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                pendingPermissionCode = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /**
     * Once write-settings is granted and both pending values are still set, the flow continues to
     * the storage permission step; a refusal clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingPermissionType != -1) {
                        setSoundWithPermission(pendingPermissionCode, pendingPermissionType);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Negative positions are ignored; analytics names are looked up after playback starts.
     */
    @Override
    public void onPlaylistItemSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
	}

    /**
     * Lower-cases "Audio" and adds "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist's index moves first, then the item comes from the adapter. Without an adapter
     * item or a bound service the index change is the only effect.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playingItem = adapter != null ? (AudioItem) adapter.getItem(index)
                : null;
        if (playingItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            // The play request carries the row index, so the service starts that track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the title view to be looked up again on the next setTrackTitle.
            trackTitleView = null;
            // If the service is not yet bound, the play intent is also used to bind it.
            // onServiceConnected then updates the seek bar, which here happens at once when
            // already bound.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Every entry stores the row position as its item id and the action as its group id: FIRST
     * ringtone, +1 notification, +2 alarm, +3 share, +5 track info. A missing row adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.hasItem(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices that report telephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position, and -1 passes the item to the base class. Groups from
     * FIRST+10 to FIRST+18 drive cache and playback actions; any other group is passed to the base
     * class.
     */
    @Override
	public boolean onContextItemSelected(MenuItem aItem) {
        int position = aItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(aItem);
        }
		switch (aItem.getGroupId()) {
			case Menu.FIRST:
            {
                if (ringtoneEnabled) {
                    // Each sound action needs write-settings permission first; that path, through
                    // onActivityResult, then continues to the storage permission step.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
				    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					}
			    }
            }
			break;

			case Menu.FIRST + 1:
            {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
				    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
					}
			    }
            }
			break;

			case Menu.FIRST + 2:
            {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
				    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
					}
			    }
            }
			break;

			case Menu.FIRST + 3:
            {
                if (shareEnabled) {
				    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String shareText = describeItem(item);
                            // When the item yields empty text, the station name from stationId is
                            // shared instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.nameFor(this, stationId));
                            }
					        intent = new Intent(Intent.ACTION_SEND);
					        intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            int resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						}
                    } else {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				    }
                    if (intent != null) {
                        startActivity(intent);
                    }
			    }
            }
			break;

			case Menu.FIRST + 5:
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // The item is parked in pendingItem because onPrepareDialog starts the
                        // loader when showDialog runs.
                        pendingItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
            }
            break;

            case Menu.FIRST + 10:
            {
                // Download the track into the cache and play it once it's ready.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator so it
                        // won't match and replace another pending intent that has an equal Intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivavan.app478937.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio447766_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivavan.app478937.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for a playlist-manager load
                        // of the saved playlist file, along with the manager's action prefix and
                        // the playlist id.
                        Intent loadIntent = Audio447766_PlaylistManager.buildLoadIntent(this, "Audio447766_playlist.json");
                        playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes by intent, with AUTOPLAY set and the
                            // play PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(item.url, false, true, playPendingIntent);
                            } else {
                                Intent svcIntent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", item.url);
                                svcIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(svcIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case Menu.FIRST + 11:
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Download only, with AUTOPLAY false; streams and non-downloadable items are
                    // skipped.
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        if (cacheService == null) {
                            Intent svcIntent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", item.url);
                            svcIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        } else {
                            cacheService.downloadItem(item.url);
                        }
                    }
                }
            }
            break;

            case Menu.FIRST + 12:
            {
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
            }
            break;

            case Menu.FIRST + 13:
            case Menu.FIRST + 14:
            {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case Menu.FIRST + 15:
            {
				// Pause applies only when the service is playing this playlist and the row is its
				// current track.
				if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
			}
            break;

            case Menu.FIRST + 16:
            {
				if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
				}
			}
            break;

            case Menu.FIRST + 17:
            {
                if (audioService != null && playlist != null) {
				    boolean refresh = false;
                    // For the playing row, playback seeks to 0 and the saved position is reset.
                    // For any other row only the saved position is reset, which needs the cache
                    // service.
                    if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(position)) {
				        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemIndex(playlist.getItemKey(position), 0);
                        }
				        refresh = true;
                    } else if (cacheService != null) {
                        // If not playing, just reset the saved position.
                        cacheService.setItemIndex(playlist.getItemKey(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
			}
            break;

            case Menu.FIRST + 18:
            {
                if (playlist != null) {
				    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Delete goes directly to the bound cache service, or by intent when it
                        // isn't bound.
                        if (cacheService == null) {
                            Intent svcIntent = new Intent("com.mivavan.app478937.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", item.url);
                            startService(svcIntent);
					    } else {
                            cacheService.deleteItem(item.url);
                        }
                    }
                }
			}
			break;

			default:
				return super.onContextItemSelected(aItem);
		}
        // Returning true marks every handled group as consumed.
        return true;
    }

    /**
     * Returns OFF when nothing is stored, and null only if the preferences can't be opened.
     * Enum.valueOf throws if a stored name matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPreferences2();
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPreferences2();
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Because loadRepeatMode returns a value whenever preferences exist, the fallback to the
     * playlist, then the service, then OFF, applies only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the activity's own getPreferences store, separate from the store used for the modes.
     */
    private void restoreListIndex() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int firstVisibleRow = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleRow);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service holds an equivalent
     * playlist; most UI updates depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && 
                playlist.isSameAs(audioService.getCurrentPlaylist()));
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivavan.app478937.Audio447766.PlaylistManager.action.SAVE", null, this, Audio447766_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio447766_playlist.json");
        // The playlist is handed to the manager through static storage.
        Audio447766_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved copy
     * within maxAgeMillis is found.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivavan.app478937.Audio447766.PlaylistManager.action.LOAD", null, this, Audio447766_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio447766_playlist.json");
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The expander passed to the manager carries only the id, source, modes and owner class; the
     * manager reads the track arrays from the resource ids in the intent, then saves the result.
     */
    private void expandPlaylist() {
        // Built on the application context.
        Intent intent = new Intent("com.mivavan.app478937.Audio447766.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio447766_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio447766/playlist_19";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The built playlist is handed to the manager through static storage.
        Audio447766_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447766_track_files);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447766_track_titles);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447766_track_descriptions);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447766_track_types);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio447766_playlist.json");
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh progress, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends.
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its click and context listeners; later
        // calls just give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio447766));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        boolean triggeredLoad = false;
        // Auto-play runs only when the service is starting, or paused on a different playlist.
        // Example: autoPlayTrack 3 with the service paused on another playlist plays track 3.
        // Either way the request is consumed so it can't fire twice.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                triggeredLoad = true;
                boolean wasPlaying = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isStarting() || (audioService.isPaused() && !wasPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                triggeredLoad = true;
                boolean wasPlaying = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isStarting() || (audioService.isPaused() && !wasPlaying)) {
                    playTrack(0);
                }
            }
            if (triggeredLoad) {
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * With no menu item yet, the request is remembered in progressPending so onCreateOptionsMenu
     * can start the progress later.
     */
    private void showRefreshAction() {
        boolean startInProgress = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startInProgress = false;
        }
        progressPending = startInProgress;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressPending = false;
    }

    /**
     * Reschedules itself every 1000 ms only while the service reports playing; once playback
     * stops, the next run doesn't post again. A position of -1 is set on the bar as-is and shown
     * as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
		}
    };

    private void updateSeekBar() {
        // Looked up every time because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service playing this playlist, everything is reset: the bar is disabled,
            // both times read "0:00", the title shows no_track and the blink stops.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                showCurrentTime();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The maximum is the track duration, so positions from the service and from
                    // broadcasts map straight onto the bar.
                    seekBar.setMax(duration);
                    // The service title replaces the current one only when no title view was
                    // cached, there is no text, or the text is no_track; other text is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String text = null;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while this playlist is the service's; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
				    }

			    });
                updatePlayControls(audioService.isPlaying());
			}
		}
    }

    /**
     * A contrast of -1 takes the active colour from the toolbar theme's primary colour, and keeps
     * the previous activeColor when no toolbar theme is set. The inactive colour comes from the
     * theme's accent, with activeColor passed as the second argument. Play, pause, prev, next and
     * the text are tinted active; shuffle and repeat are tinted inactive.
     */
    private void applyColors(int contrast) {
        if (contrast == -1) {
            int theme = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
            if (theme != 0) {
                contrast = ThemeUtils.primaryColorOf(ThemeUtils.styleOf(this, theme));
                activeColor = contrast;
            }
        } else {
            activeColor = contrast;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.accentColorOf(ThemeUtils.styleOf(this, theme), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order: storage mounted, a playlist, a valid row, not a live stream, and telephony
     * for the ringtone type. Each failure shows its own toast, and a pass starts
     * SetRingtoneService with the item, folder and type.
     */
    private void setRingtoneFromItem(int position, int type) {
        // The ringtone is set by SetRingtoneService, off the UI thread.
		if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.hasItem(position) ? playlist.getItem(position)
                        : null;
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
						return;
                    }
                    // Example: a notification or alarm sound can be set on a device without
                    // telephony; only the ringtone type needs it.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivavan.app478937.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
                    int resId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            } else {
                int resId = R.string.error_no_playlist;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
		}
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button value; dismissal
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
	}

    /**
     * Named private store for the shuffle and repeat modes.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.mivavan.app478937.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is under way; onCreate treats its presence as a resumed fetch.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }
    
    /**
     * The share item is shown as an action with its icon, or removed. The refresh item is kept
     * only when needRefreshAction is set, and progress asked for before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the options menu from XML.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
					default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        // Repeat entries need a playlist, and without one the item falls through to the base
        // class.
        if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            // Shuffle entries are not marked handled, so the base class also sees them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.refresh) {
            // The list position is saved before the expand so the reloaded list can scroll back to
            // it.
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            String shareText = "";
            // The service's track title is preferred, unless it is empty or no_track, with the URL
            // added when the item allows it. Otherwise the playlist's current item is described,
            // and finally the station name is used.
            if (audioService != null && audioService.hasTrack()) {
                String track = audioService.getTrackTitle();
                if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, track);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StationNames.nameFor(this, stationId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
		}
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is about to be recreated; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onResume() {
        super.onResume();
    }

    @Override
	public void onPause() {
        super.onPause();
        // The list position and current track are saved each time the activity leaves the
        // foreground.
        saveListState();
        configChanging = false;
    }

    @Override
	public void onStart() {
        super.onStart();
        
        // The player type preference is refreshed on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound once per start cycle; BIND_AUTO_CREATE creates them if needed.
        // Results arrive in the two connection callbacks.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivavan.app478937.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivavan.app478937.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if onStop left its field null, so none is registered
        // twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivavan.app478937.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivavan.app478937.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivavan.app478937.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivavan.app478937.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivavan.app478937.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivavan.app478937.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivavan.app478937.Audio447766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivavan.app478937.Audio447766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivavan.app478937.Audio447766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivavan.app478937.Audio447766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivavan.app478937.Audio447766.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
        // Until the player connects, this shows the no_track state.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio447766_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before unbinding, since it reads the cache service from its
        // worker thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
		}
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and any refresh progress
        // is ended.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running info loader is cancelled and the blink stopped so neither outlives the
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
		}
        pendingItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }
}
