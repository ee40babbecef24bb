/*
 * Runs a playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and drives
 * playback by binding to AudioService and sending it play, pause, stop, previous and next intents.
 * Playback state comes back as local broadcasts. AudioServiceReceiver updates the title, seek bar,
 * time texts and play/pause buttons, while PlaylistManagerReceiver swaps in playlists that
 * Audio521345_PlaylistManager has loaded or expanded and hands them to the service. A second
 * binding to AudioCacheService starts CacheSyncTask, which brings each item's cache state in line
 * with the files on disk and with the player. Both bindings and all three receivers are set up in
 * onStart and released in onStop. Shuffle and repeat modes are kept in shared preferences, and
 * context menu actions are routed by menu group id.
 */
package com.mivavan.app478937;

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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.app478937.AudioService.PlaybackState;
import com.mivavan.app478937.CacheItem.CacheItemState;
import com.mivavan.app478937.Playlist.AdvanceReason;
import com.mivavan.app478937.Playlist.PlaylistExpander;
import com.mivavan.app478937.Playlist.PlaylistSource;
import com.mivavan.app478937.Playlist.RepeatMode;
import com.mivavan.app478937.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the PlaylistAdapter callbacks, so the adapter built in refreshList calls back into
 * onPlaylistItemSelected for row taps and onCreateItemContextMenu for long presses; the same
 * object also listens for clicks on the player buttons.
 */
public class Audio521345 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances and used only by isParentReachable to check the current theme.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new ActivityHelper();
    private static boolean enabled = true;
    /**
     * Tints the play, pause, previous and next buttons, both time texts and the active shuffle and
     * repeat icons; applyThemeColors replaces this starting value.
     */
    private int accentColor = -536870913;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    private boolean refreshRunning;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * -1 means not yet chosen; onCreate fills it from StationNames.currentIndex, and the share
     * actions later pass it to StationNames.nameFor for the fallback share text.
     */
    int themeColor = -1;
    private View trackInfoView;
    /**
     * Menu code (1 ringtone, 2 notification, 3 alarm) of a ringtone request that is waiting on a
     * permission dialog, the permission result or the write-settings screen; -1 means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index that goes with pendingPermissionType; it is reset to -1 together with it on
     * every path that finishes or abandons the request.
     */
    private int pendingTrackIndex = -1;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved in the instance state bundle.
     */
    private boolean refreshNeeded;
    /**
     * serviceBound and bindingPending together stop onStart from calling bindService again while a
     * connection exists or is still in flight; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Tint for the inactive shuffle and repeat icons; applyThemeColors derives it from the toolbar
     * theme.
     */
    private int iconColor = -536870913;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the shown code only reads them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied when
     * the dialog is prepared again after a restart.
     */
    int trackInfoScrollY;
    /**
     * trackInfo fields hold the texts that dialog 2 shows; setStreamTrackInfo fills them and
     * onCreate restores them from the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog; it is non-null while a task
     * runs, is saved as "GettingTrackInfo", and after a restart makes onCreate treat the track
     * info as requested.
     */
    AudioItem pendingItem;
    /**
     * Running info task; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoLoadTask pendingTask;
    /**
     * URL compared by hasNewHtml; a stream whose URL equals it skips the metadata fetch and shows
     * empty metadata. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show its content; onPrepareDialog fills the fields only when this
     * is set, and the OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from Audio521345_PlaylistManager (load, expand and save) rather
     * than being built straight from the resource arrays; this decides the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar progressBar;
    private TextView titleView;
    /**
     * Flipped on each blinker tick so the current time text alternates between visible and
     * invisible.
     */
    private boolean timerVisible = false;
    /**
     * Created on the thread that builds the activity, which is the main thread, so runnables
     * posted from task callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh menu item; it is null before the menu is built and when the menu drops the
     * refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; several branches
     * compare it with the no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * Autoplay request for a fresh launch. Whichever of onServiceConnected and refreshList first
     * has both the playlist and the service consumes it and clears it, so playback starts at most
     * once.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the "AutoPlayTrack" extra; -1 means none, and it takes priority over
     * autoPlayPending, which would start at index 0.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Cache sync task started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask metadataTask;
    private AudioCacheInterface loadingTask;
    /**
     * Connection to AudioService; the callbacks run on the main thread after bindService in
     * onStart or playTrackAt.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Pulls the service object out of the binder and stores it for every later call.
            Audio521345.this.audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            Audio521345.this.serviceBound = true;
            // Refreshes the controls first, so the seek bar, times and buttons match the service
            // before the playlist is handed over.
            Audio521345.this.updateControls();
            // Blinking only resumes when this activity's playlist is the one in the service and
            // playback is paused.
            if (!(Audio521345.this.audioService == null || !Audio521345.this.isPlaylistActive() || Audio521345.this.audioService.getPlaybackState() != PlaybackState.Paused || Audio521345.this.blinker == null)) {
                Audio521345.this.blinker.start();
            }
            // Playlist handover: a service with no playlist or an empty one takes ours; a service
            // already holding the same playlist gives us its instance, so the index and state are
            // shared; a service playing another playlist is left untouched.
            if (!(Audio521345.this.playlist == null || Audio521345.this.audioService == null)) {
                Playlist servicePlaylist = Audio521345.this.audioService.getCurrentPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio521345.this.audioService.setPlaylist(Audio521345.this.playlist);
                    Audio521345.this.audioService.trackIndex = 0;
                    Audio521345.this.audioService.setAutoStart(false);
                } else if (Audio521345.this.playlist.isSameAs(servicePlaylist)) {
                    // Adopts the service's object so that later changes to the current index or
                    // shuffle order affect the copy the service plays, and points the adapter at
                    // it.
                    Audio521345.this.playlist = servicePlaylist;
                    Audio521345.this.audioService.trackIndex = 0;
                    Audio521345.this.audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio521345.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit autoplay index wins over the default start at track 0; both flags
                // are cleared here so refreshList will not start playback a second time.
                if (Audio521345.this.autoPlayTrackIndex >= 0) {
                    Audio521345.this.playTrackAt(Audio521345.this.autoPlayTrackIndex);
                    Audio521345.this.autoPlayTrackIndex = -1;
                    Audio521345.this.autoPlayPending = false;
                } else if (Audio521345.this.autoPlayPending) {
                    Audio521345.this.playTrackAt(0);
                    Audio521345.this.autoPlayPending = false;
                }
            }
            // Refreshes the icons after binding, because getShuffleMode and getRepeatMode may fall
            // back to the service's modes.
            Audio521345.this.updateShuffleIcon(Audio521345.this.getShuffleMode());
            Audio521345.this.updateRepeatIcon(Audio521345.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            Audio521345.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; until it arrives, audioCacheService is null and the context
     * menu actions fall back to sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio521345.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            Audio521345.this.cacheBound = true;
            // Points the cache service at the shared "audio_cache.dat" file, then calls
            // mergeAndDelete with this activity's own cache file name.
            Audio521345.this.audioCacheService.switchToCache("audio_cache.dat");
            Audio521345.this.audioCacheService.mergeAndDelete("Audio521345_cache.dat");
            // Starts the sync only now, because its doInBackground needs a non-null
            // audioCacheService.
            Audio521345.this.metadataTask = new CacheSyncTask();
            Audio521345.this.metadataTask.audio = Audio521345.this;
            Audio521345.this.metadataTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio521345.this.cacheBound = false;
            // loadingTask is cleared on disconnect along with the bound flag.
            Audio521345.this.loadingTask = null;
        }
    };
    // Toggles the current time text on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The view may not have been looked up yet, so a tick before the first
            // setCurrentTimeText does nothing.
            if (Audio521345.this.currentTimeView != null) {
                Audio521345.this.currentTimeView.setVisibility(Audio521345.this.timerVisible ? View.VISIBLE : View.INVISIBLE);
                Audio521345.this.timerVisible = !Audio521345.this.timerVisible;
            }
        }
    });
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean progressPaused;
    /**
     * Polls the service about once a second while audio plays and mirrors the position on the seek
     * bar and the current time text.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (Audio521345.this.audioService != null) {
                if (Audio521345.this.progressBar != null) {
                    position = Audio521345.this.audioService.getPosition();
                    // A position of -1 shows "0:00", and the raw value is passed to the seek bar
                    // as well.
                    if (position != -1) {
                        Audio521345.this.progressBar.setProgress(position);
                        Audio521345.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio521345.this.progressBar.setProgress(position);
                        Audio521345.this.setCurrentTimeText("0:00");
                    }
                    // It reschedules itself only while playing; once playback stops the chain
                    // ends, and updateControls starts it again.
                    if (Audio521345.this.audioService.isPlaying()) {
                        Audio521345.this.progressBar.postDelayed(Audio521345.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Background color for the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * One Toast reused by showToast, so quick repeated taps replace the message instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; the creator sets it before execute, and the task reads the playlist,
         * service and cache fields through it from the worker thread.
         */
        Audio521345 audio;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.audio.playlist;
            boolean changed = false;
            if (playlist != null && this.audio.audioCacheService != null) {
                // Both checks are made once per run: whether external storage is mounted (needed
                // to trust cached files) and whether the network is connected (needed to start
                // queued downloads).
                boolean cacheReadable = Audio521345.isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                // With the player bound, the run also fixes the playing, streaming and paused
                // states; without it only the downloaded files are checked.
                if (this.audio.audioService != null) {
                    boolean playlistActive = this.audio.playlist.isSameAs(this.audio.audioService.getCurrentPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so no item in this playlist matches it.
                    AudioItem currentItem = playlistActive ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.audio.playlist.size();
                    changed = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = this.audio.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.audio.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.audio.audioCacheService.getItem(url);
                                // Flagged items lose their flag when storage is unreadable or
                                // their file is gone. Unflagged DOWNLOADED items get the flag back
                                // if the file exists, or drop to NONE. For example, a DOWNLOADED
                                // item whose file was deleted becomes NONE and sets changed.
                                if (cacheItem.pinned) {
                                    if (!(cacheReadable && this.audio.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.audio.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItemState.DOWNLOADED) {
                                    if (cacheReadable && this.audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.audio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.audio.audioCacheService.setItemState(url, CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItemState state = cacheItem.state;
                                // Queued items start downloading only while the network is
                                // connected, and only if the item is downloadable and not a
                                // stream.
                                if (downloadAllowed && state == CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        this.audio.audioCacheService.downloadItem(audioItem.url);
                                    }
                                } else if ((state == CacheItemState.PLAYING || state == CacheItemState.STREAMING) && (!playlistActive || !isCurrent)) {
                                    this.audio.audioCacheService.setItemState(url, CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is taken from the live service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. In any other player
                            // state the item is skipped without marking a change.
                            if (playlistActive && isCurrent) {
                                if (this.audio.audioService.isPlaying()) {
                                    this.audio.audioCacheService.setItemState(url, this.audio.audioService.isStreaming() ? CacheItemState.STREAMING : CacheItemState.PLAYING);
                                } else {
                                    if (!this.audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.audio.audioCacheService.setItemState(url, CacheItemState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player bound, only the file checks run; download, play and stop
                    // states stay as they are.
                    int itemCount = this.audio.playlist.size();
                    changed = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = this.audio.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (this.audio.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.audio.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // A flagged item whose file is still present needs no change,
                                    // so the loop moves on without setting changed.
                                    if (cacheReadable && this.audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.audio.audioCacheService.setItemFlag(url, false);
                                } else {
                                    // Unflagged items are only touched when DOWNLOADED; the file
                                    // decides whether the flag is set or the state falls back to
                                    // NONE.
                                    if (cacheItem.state != CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && this.audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.audio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.audio.audioCacheService.setItemState(url, CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.audio.playlist != null) {
                AudioCacheService service = this.audio.audioCacheService;
            }
            // Returns false whenever the playlist or the cache service is missing.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread and redraws every row only when the sync changed something
            // and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.audio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles broadcasts from AudioService; every action is ignored unless this activity's
     * playlist is the one the service holds, so another playlist's playback never touches this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio521345.this.isPlaylistActive()) {
                RecyclerView.Adapter adapter;
                if ("com.mivavan.app478937.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivavan.app478937.extra.STATE");
                    intent.getIntExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                    // The state extra must be the name of a PlaybackState; valueOf throws for a
                    // missing or unknown name.
                    switch (PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button and the service's title, stops the
                        // blink and rewinds the seek bar and time to zero.
                        case Preparing:
                            if (Audio521345.this.audioService != null) {
                                Audio521345.this.setTrackTitle(Audio521345.this.audioService.getTrackTitle());
                            }
                            Audio521345.this.updatePlayPauseButtons(true);
                            Audio521345.this.stopBlinking();
                            if (Audio521345.this.progressBar != null) {
                                Audio521345.this.progressBar.setProgress(0);
                            }
                            Audio521345.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop clears progressBar, so it is looked up again before being
                            // reset.
                            if (Audio521345.this.progressBar == null) {
                                Audio521345.this.progressBar = (SeekBar) Audio521345.this.findViewById(R.id.seekbar);
                            }
                            if (Audio521345.this.progressBar != null) {
                                Audio521345.this.progressBar.setProgress(0);
                            }
                            Audio521345.this.setCurrentTimeText("0:00");
                            Audio521345.this.updatePlayPauseButtons(false);
                            Audio521345.this.stopBlinking();
                            // The title is blanked on stop unless it already shows the no_track
                            // text; with a null statusText it is left as it is.
                            if (Audio521345.this.statusText != null && !Audio521345.this.statusText.equals(Audio521345.this.getString(R.string.no_track))) {
                                Audio521345.this.setTrackTitle("");
                            }
                            break;
                        // updateControls sets the seek bar maximum and duration and restarts the
                        // once-a-second position polling.
                        case Playing:
                            Audio521345.this.updateControls();
                            Audio521345.this.updatePlayPauseButtons(true);
                            Audio521345.this.stopBlinking();
                            break;
                        // Paused keeps the play button visible and starts blinking the current
                        // time.
                        case Paused:
                            Audio521345.this.updatePlayPauseButtons(false);
                            if (Audio521345.this.blinker != null) {
                                Audio521345.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the rows so their playback indicators follow the
                    // service.
                    adapter = Audio521345.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivavan.app478937.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio521345.this.progressBar != null) {
                        // Moves the seek bar and the current time text to the position carried by
                        // the broadcast, with 0 when the extra is absent.
                        int position = intent.getIntExtra("com.mivavan.app478937.extra.SEEK_POSITION", 0);
                        Audio521345.this.progressBar.setProgress(position);
                        Audio521345.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivavan.app478937.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track. When the service is stopped and the
                    // title is something other than no_track, the new text is replaced by an empty
                    // one. For example, text "Song" with a stopped service and title "Old" gives
                    // "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio521345.this.getString(R.string.no_track);
                    } else if (!(Audio521345.this.audioService == null || Audio521345.this.audioService.getPlaybackState() != PlaybackState.Stopped || Audio521345.this.statusText == null || Audio521345.this.statusText.equals(Audio521345.this.getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    Audio521345.this.setTrackTitle(nowPlayingText);
                } else if ("com.mivavan.app478937.broadcast.ERROR".equals(action)) {
                    // A missing error message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivavan.app478937.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio521345.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles Audio521345_PlaylistManager broadcasts; unlike the service receiver it acts whether
     * or not this playlist is active.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            if ("com.mivavan.app478937.Audio521345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced, so it compares the service's
                // playlist with the old one: true when the service exists and has no playlist or
                // the same playlist.
                updateService = !(Audio521345.this.audioService == null || (Audio521345.this.audioService.getCurrentPlaylist() != null && !Audio521345.this.audioService.getCurrentPlaylist().isSameAs(Audio521345.this.playlist)));
                // Modes are read before the swap and copied onto the loaded playlist, so a reload
                // keeps the user's shuffle and repeat choices.
                repeatMode = Audio521345.this.getRepeatMode();
                shuffleMode = Audio521345.this.getShuffleMode();
                currentPlaylist = Audio521345_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio521345.this.playlist = currentPlaylist;
                    Audio521345.this.playlist.repeatMode = repeatMode;
                    Audio521345.this.playlist.shuffleMode = shuffleMode;
                    // The caller has just set this.playlist to the new playlist, so
                    // syncServicePlaylist gets the same object and carries the service's current
                    // track into it.
                    Audio521345.this.syncServicePlaylist(Audio521345.this.playlist);
                    Audio521345.this.refreshList();
                    Audio521345.this.updateShuffleIcon(Audio521345.this.getShuffleMode());
                    Audio521345.this.updateRepeatIcon(Audio521345.this.getRepeatMode());
                    // Only the LOADED path saves here; the expand request asks the manager to save
                    // after expanding.
                    Audio521345.this.savePlaylist();
                    if (updateService) {
                        Audio521345.this.audioService.setPlaylist(Audio521345.this.playlist);
                        // trackIndex is set to 0 right after each setPlaylist call in this code.
                        Audio521345.this.audioService.trackIndex = 0;
                    }
                    Audio521345.this.updateControls();
                    if (!(Audio521345.this.audioService == null || !Audio521345.this.isPlaylistActive() || Audio521345.this.audioService.getPlaybackState() != PlaybackState.Paused || Audio521345.this.blinker == null)) {
                        Audio521345.this.blinker.start();
                    }
                }
            } else if ("com.mivavan.app478937.Audio521345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                Audio521345.this.expandPlaylist();
            } else if ("com.mivavan.app478937.Audio521345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = !(Audio521345.this.audioService == null || (Audio521345.this.audioService.getCurrentPlaylist() != null && !Audio521345.this.audioService.getCurrentPlaylist().isSameAs(Audio521345.this.playlist)));
                repeatMode = Audio521345.this.getRepeatMode();
                shuffleMode = Audio521345.this.getShuffleMode();
                currentPlaylist = Audio521345_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio521345.this.playlist = currentPlaylist;
                    Audio521345.this.playlist.repeatMode = repeatMode;
                    Audio521345.this.playlist.shuffleMode = shuffleMode;
                    Audio521345.this.syncServicePlaylist(Audio521345.this.playlist);
                    Audio521345.this.refreshList();
                    Audio521345.this.updateShuffleIcon(Audio521345.this.getShuffleMode());
                    Audio521345.this.updateRepeatIcon(Audio521345.this.getRepeatMode());
                    if (updateService) {
                        Audio521345.this.audioService.setPlaylist(Audio521345.this.playlist);
                        Audio521345.this.audioService.trackIndex = 0;
                    }
                }
                // The refresh progress is hidden even when the manager returned no playlist.
                Audio521345.this.hideRefreshItem();
            } else if ("com.mivavan.app478937.Audio521345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivavan.app478937.Audio521345.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivavan.app478937.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING does
                    // anything, by stopping the refresh progress.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio521345.this.hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivavan.app478937.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivavan.app478937.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        if (view.getId() == R.id.play) {
            if (this.audioService != null) {
                // Play hands the whole local playlist to the service and asks it to start at the
                // playlist's current index, or 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.trackIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (view.getId() != R.id.pause) {
            if (view.getId() == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (view.getId() == R.id.prev) {
                // While this playlist is active, previous is forwarded to the service; otherwise
                // only the local cursor moves and no playback starts.
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    // When inactive, next advances the local playlist with the MANUAL reason and
                    // redraws the rows without starting playback.
                    this.playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any other mode counts as shuffled and
                // turns it off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        } else if (this.audioService != null) {
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode under "PLAYLIST_MODE" with a synchronous commit, and shows the message
     * only when it is non-empty; the menu path passes null and gets no toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getCurrentPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The local list has just been shuffled, so the service's list is shuffled on its own
            // only when it does not hold the same tracks as the local one.
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins. loadShuffleMode returns null only when getPrefs does, and only
     * then does the mode come from the playlist, then the service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode;
        ShuffleMode loadShuffleMode = loadShuffleMode();
        if (loadShuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
            return shuffleMode;
        }
        return loadShuffleMode;
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only switches the tint to the accent color and keeps whatever drawable the
            // button already shows; the other modes reset the drawable and use iconColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the icon and stores it
     * under "REPEAT_MODE"; as with shuffle, a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same order as getShuffleMode: the saved preference first, then the playlist, the service,
     * and OFF last.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode;
        RepeatMode loadRepeatMode = loadRepeatMode();
        if (loadRepeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
            return repeatMode;
        }
        return loadRepeatMode;
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses its own repeat-one drawable; ALL_TRACKS differs from OFF only in
            // being tinted with the accent color.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.themeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener handles OK and Cancel, so it must switch on the button value; a
        // back press goes to the cancel listener.
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio521345.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio521345.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task and drops the pending item; removeDialog
                        // discards the managed progress dialog instance.
                        if (Audio521345.this.pendingTask != null) {
                            Audio521345.this.pendingTask.cancel(true);
                            Audio521345.this.pendingTask = null;
                            Audio521345.this.pendingItem = null;
                            Audio521345.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View line;
        TextView artistText;
        View heading;
        TextView valueText;
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is flagged as showing and its view exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows one rule: heading, divider line and text are all GONE
                    // for a null or empty value, and all VISIBLE with the text set otherwise.
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(this.trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(this.trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(this.trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    // The description section comes last, so its early returns end the method.
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(this.trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the view has been laid out
                            // with the new description text, letting the saved offset take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio521345.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3: {
                final AudioItem item = this.pendingItem;
                // With no pending item (for example after a restart that saved none) an
                // UnableToGetInfoTask is posted instead.
                if (item == null) {
                    if (this.handler != null) {
                        this.handler.post(new UnableToGetInfoTask(this));
                    }
                    return;
                }
                if (item.type.isStream()) {
                    // Streams fetch their metadata only when hasNewHtml allows it; otherwise the
                    // dialog opens right away with empty metadata.
                    if (hasNewHtml(item.url)) {
                        this.pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoListener(this, item));
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                final TrackInfoLoadedCallback fileInfoCallback = new TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
                    this.pendingTask = assetInfoTask;
                    try {
                        String uri = item.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are resolved against the playlist folder: folder "music" and
                        // url "a.mp3" give "music/a.mp3", while a null or empty folder leaves
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Any other item has its details read by FileInfoTask from its URL.
                FileInfoTask fileInfoTask = new FileInfoTask(fileInfoCallback);
                this.pendingTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.url});
                return;
            }
            default:
                return;
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager service to rebuild the playlist from the track resource arrays
        // and save it as JSON afterwards.
        Intent intent = new Intent("com.mivavan.app478937.Audio521345.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521345_PlaylistManager.class);
        // An empty playlist with the same id and current modes is registered as the manager's
        // current playlist before the service starts.
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.id = "Audio521345/playlist_11";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Audio521345_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521345_track_files);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521345_track_titles);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521345_track_descriptions);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521345_track_types);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio521345_playlist.json");
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
        // hideRefreshItem.
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position and consumes any autoplay request.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio521345));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist == null || this.audioService == null) {
                return;
            }
            if (this.autoPlayTrackIndex >= 0) {
                boolean playlistActive = this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
                // Autoplay only starts when the service is starting, or is paused on another
                // playlist; the request is cleared either way.
                if (this.audioService.isStarting() || (this.audioService.isPaused() && !playlistActive)) {
                    playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean playlistActive = this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
                if (this.audioService.isStarting() || (this.audioService.isPaused() && !playlistActive)) {
                    playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Holds the shared "PLAYLIST_MODE" and "REPEAT_MODE" keys; the list position uses the
        // activity's own getPreferences file instead.
        return getSharedPreferences("com.mivavan.app478937.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivavan.app478937.Audio521345.PlaylistManager.action.SAVE", null, this, Audio521345_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio521345_playlist.json");
        // The manager's current playlist is set before the SAVE intent so that the service writes
        // this object.
        Audio521345_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the first fully visible row saved by saveListPosition, or to the top
            // when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, and 0 is saved then.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when both the service and the local playlist exist and the service's playlist
        // is the same as ours; most playback UI updates depend on this.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
    }

    private boolean hasNewHtml(String url) {
        // Returns false for a null URL or one equal to lastBadHtml, so "u" with lastBadHtml "u"
        // gives false and any other URL gives true.
        return (url == null || url.equals(this.lastBadHtml)) ? false : true;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False for a missing cache service or an empty file name; otherwise the name is resolved
        // through the cache service and checked on disk.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    // Moves the service's current track position over to the newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; when the service has no playlist,
        // the new one is installed directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already set this.playlist to the new playlist, so this test asks
                // whether the service's playlist matches the new one. If it does not match and is
                // not the same playlist either, the service keeps its own list and the method
                // returns.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when it points at the item the
                    // service is playing; otherwise that item is looked up in the new playlist,
                    // first as an item and then by URL. For example, a playing item now at
                    // position 4 after a reload moves the cursor to 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new playlist's cursor alone.
                    if (newPlaylist.hasItem(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new playlist's rows show whether
                // it is playing or paused.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    /**
     * May be called from task callbacks; the pending state is cleared at once and the dialog work
     * is posted to the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio521345.this.removeDialog(3);
                    Audio521345.this.setStreamTrackInfo(audioItem, streamMetadata);
                    // A new result always opens at the top, unlike a restored dialog, which keeps
                    // its saved scroll.
                    Audio521345.this.trackInfoScrollY = 0;
                    Audio521345.this.showingTrackInfo = true;
                    Audio521345.this.showDialog(2);
                    Audio521345.this.hasNewHtml(audioItem.url);
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        String shoutcast;
        // Non-empty metadata is checked by reference against StreamMetadata.empty().
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            // A non-empty stream title goes under the item title after two line separators:
            // "Radio" and "Song" give "Radio", a blank line, then "Song".
            this.trackInfoTitle = streamMetadata.getStreamTitle().length() > 0 ? audioItem.title + property + property + streamMetadata.getStreamTitle() : audioItem.title;
            // Builds a five-line status block: online or offline (online when streamStatus is
            // nonzero), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcast = getString(streamMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
                    + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)}) + property
                    + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamMetadata.peakListeners)}) + property
                    + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamMetadata.maxListeners)}) + property
                    + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamMetadata.bitrate)});
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so those sections stay hidden for this
        // info.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Remembers the request, then makes sure the storage permission is granted before setting the
     * sound; the menu code doubles as the permission request code, so onRequestPermissionsResult
     * can map 1, 2 and 3 back to the sound type.
     */
    private void setRingtoneWithPermission(int menuCode, int trackIndex) {
        this.pendingPermissionType = menuCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user confirms first and the
            // request is made from the OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio521345.this.pendingPermissionType = -1;
                                Audio521345.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio521345.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio521345.this.pendingPermissionType);
                                return;
                            default:
                                Audio521345.this.pendingPermissionType = -1;
                                Audio521345.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio521345.this.pendingPermissionType = -1;
                        Audio521345.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuCode);
            return;
        }
        // With the permission already granted, the sound is set at once and the pending request is
        // cleared.
        switch (menuCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this app with request
     * code 50; onActivityResult picks the request up from there.
     */
    private void requestWriteSettingsPermission(int menuCode, int trackIndex) {
        this.pendingPermissionType = menuCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio521345.this.pendingPermissionType = -1;
                        Audio521345.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivavan.app478937"));
                        Audio521345.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio521345.this.pendingPermissionType = -1;
                        Audio521345.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio521345.this.pendingPermissionType = -1;
                Audio521345.this.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, a granted permission reruns the ringtone flow, which may
        // still ask for storage access; a refusal drops the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionType == -1 || this.pendingTrackIndex == -1)) {
                    setRingtoneWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 (Android 6.0) there is no runtime write-settings permission, so writing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE hides and
        // refuses the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * telephony when the type is a ringtone; each failure shows its own toast. Otherwise the item,
     * folder and type go to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem;
            if (this.playlist != null) {
                if (this.playlist.hasItem(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivavan.app478937.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio521345_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent is reachable depends on the helper's check of the "material" theme.
        return activityHelper.checkTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int vibrantSwatchColor) {
        // -1 means no swatch, in which case the controls keep their background.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The vibrant swatch drives the accent color, with -1 again falling back to the theme.
        applyThemeColors(vibrantSwatchColor);
    }

    /**
     * With -1, the accent comes from the primary color of the toolbar theme, and is left as it was
     * when that attribute does not resolve (0); any other value is used directly.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.primaryColorOf(ThemeUtils.styleOf(this, toolbarTheme));
            }
        } else {
            this.accentColor = color;
        }
        // iconColor starts as the accent and, when a toolbar theme exists, is taken from its
        // accent color with accentColor passed as the second argument.
        this.iconColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.accentColorOf(ThemeUtils.styleOf(this, toolbarTheme), this.accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Sets up the controls, list and theme, restores saved dialog and refresh state, and picks
        // how the playlist is obtained.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521345_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated controls layout with the id from its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            // Fills themeColor only the first time.
            this.themeColor = StationNames.currentIndex(this);
        }
        boolean trackInfoRequested;
        // A pending info item in the bundle means the progress dialog was open, so it also counts
        // as a track info request.
        if (bundle != null) {
            trackInfoRequested = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoRequested = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is armed only on a fresh launch that did not come from the notification; a
        // rotation or a tap on the notification leaves playback alone.
        this.autoPlayPending = bundle == null && !fromNotification;
        // While the manager is busy, nothing new is requested; on a fresh start the expandable
        // flag is worked out so the refresh item appears, and progress shows if the manager is
        // alive.
        if (Audio521345_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio521345_track_types, R.array.Audio521345_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio521345_PlaylistManager.isAlive(this)) {
                showRefreshItem();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio521345_track_types, R.array.Audio521345_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Loads the saved playlist if it is at most 86400000 ms (24 hours) old, or with a
                // maximum age of 0 when the track info dialog is shown or requested.
                loadPlaylist(!this.showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built straight from the resource arrays and shown
                // without a service round trip.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.id = "Audio521345/playlist_11";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio521345_track_files, R.array.Audio521345_track_titles, R.array.Audio521345_track_descriptions, R.array.Audio521345_track_types);
                playlistExpander.source = PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClass = getClass().getName();
                this.playlist = playlistExpander.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent intent = new Intent("com.mivavan.app478937.Audio521345.PlaylistManager.action.LOAD", null, this, Audio521345_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio521345_playlist.json");
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void updateControls() {
        // The seek bar is looked up again on each call because onStop clears the field.
        this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            // When inactive, everything resets to zero, the title shows no_track and the rows
            // redraw.
            if (this.audioService == null || !isPlaylistActive()) {
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.progressBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.progressBar.setMax(this.audioService.getDuration());
                // The service title is applied only when no title view exists yet or the title is
                // still no_track or null, so error or now-playing text is kept.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getTrackTitle());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.progressBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Restarts the once-a-second poll while audio plays.
                if (this.audioService.isPlaying()) {
                    this.progressBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.progressBar.setProgress(0);
            }
            this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count; the service seeks only when this playlist is active,
                    // but the time text follows the thumb either way.
                    if (fromUser && Audio521345.this.audioService != null) {
                        if (Audio521345.this.isPlaylistActive()) {
                            Audio521345.this.audioService.seekTo(progress);
                        }
                        Audio521345.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // These views are looked up lazily and cached in fields; the setters do nothing while the
        // view is absent.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is requested and this playlist is active;
        // exactly one of the two buttons is visible afterwards.
        if (playing && isPlaylistActive()) {
            playing = true;
        } else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view check, so the text is still saved and compared
        // when the view is missing.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void stopBlinking() {
        // After stopping, the time is made visible again so a blink cannot leave it hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            Intent intent = new Intent("com.mivavan.app478937.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same guarded block, so it too is bound only while
            // no player binding exists or is pending.
            bindService(new Intent("com.mivavan.app478937.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only within this process; each receiver is registered
        // once and cleared in onStop.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivavan.app478937.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivavan.app478937.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivavan.app478937.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivavan.app478937.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivavan.app478937.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivavan.app478937.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivavan.app478937.Audio521345.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivavan.app478937.Audio521345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivavan.app478937.Audio521345.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivavan.app478937.Audio521345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivavan.app478937.Audio521345.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio521345_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached view references are cleared so they are looked up again after the next start.
        this.titleView = null;
        this.progressBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, an EXPANDED manager status rebuilds again and a SAVED status
        // reloads the file with a 24 hour maximum age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio521345_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any info task and stops the blinker before the activity goes away.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with its icon; otherwise it is removed.
        if (this.showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when refreshNeeded is set, and a refresh requested before
        // the menu existed starts its progress now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshRunning) {
                showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    // Without a menu item yet, remembers to show the refresh progress once the menu is created
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            this.refreshRunning = false;
            return;
        }
        // Saved as "StartProgressWhenActionReady", so a pending progress survives a restart until
        // the menu exists.
        this.refreshRunning = true;
    }

    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            // Clears the pending flag even when there is no item to collapse.
            this.refreshMenuItem.collapseActionView();
        }
        this.refreshRunning = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        // goto_current_track only shows a toast. Refresh saves the list position and rebuilds the
        // playlist. The repeat items need a playlist. The shuffle items apply their mode but
        // report unhandled, so the superclass still sees them.
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // With a loaded track, the share text is "listening to" plus the service's title
                // (unless empty or no_track) and the URL when the item allows it; otherwise the
                // playlist's current item is described, and the station name is the last fallback.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getTrackTitle();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (!(currentItem == null || !currentItem.showUrl())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{StationNames.nameFor(this, this.themeColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items in the shuffle and repeat submenus so they match the current
        // modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu2 = menuItem.getSubMenu();
            if (subMenu2 != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu2.findItem(repeatItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A stored name that is not a RepeatMode makes valueOf throw; a missing key gives OFF.
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Same as loadRepeatMode, with SEQUENTIAL as the default.
            shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position each time the screen leaves the foreground.
        saveListPosition();
        this.progressPaused = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the progress as paused when the instance is kept across a configuration change;
        // onPause sets it back to false.
        this.progressPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshRunning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    // Builds "Listening to: title (artist, album, year) [uri]" for sharing
    private String describeTrack(AudioItem audioItem) {
        int hasAlbum;
        int hasYear;
        String text = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            text = audioItem.title;
            // For title "T" with no artist, album "A" and year "1999" the result is "T (A, 1999)";
            // with none of the three the parentheses are left out.
            int hasArtist = (audioItem.artist == null || audioItem.artist.length() <= 0) ? 0 : 1;
            if (audioItem.album == null || audioItem.album.length() <= 0) {
                hasAlbum = 0;
            } else {
                hasAlbum = 1;
            }
            if (audioItem.year == null || audioItem.year.length() <= 0) {
                hasYear = 0;
            } else {
                hasYear = 1;
            }
            if (!(hasArtist == 0 && hasAlbum == 0 && hasYear == 0)) {
                text = text + " (";
                if (hasArtist != 0) {
                    text = text + audioItem.artist;
                    if (hasAlbum != 0) {
                        text = text + ", " + audioItem.album;
                    }
                    if (hasYear != 0) {
                        text = text + ", " + audioItem.year;
                    }
                } else if (hasAlbum != 0) {
                    text = text + audioItem.album;
                    if (hasYear != 0) {
                        text = text + ", " + audioItem.year;
                    }
                } else {
                    if (hasYear != 0) {
                        text = text + audioItem.year;
                    }
                }
                text = text + ")";
            }
            if (audioItem.showUrl()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + audioItem.url;
            }
        } else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
            text = audioItem.url;
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    @Override
    public final void onPlaylistItemSelected(int trackIndex) {
        // Negative indices from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the playlist cursor, then hands the whole playlist to the service and asks it to play
     * the chosen index.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter; without one nothing is sent to the service.
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is cleared so updateControls looks it up again and applies the new
            // track title.
            this.titleView = null;
            if (this.serviceBound) {
                updateControls();
                return;
            }
            // When not bound, the play intent itself is used to bind, and the connection callback
            // finishes the update.
            this.bindingPending = true;
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist != null) {
            if (this.playlist.hasItem(trackIndex)) {
                AudioItem item = this.playlist.getItem(trackIndex);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.showRingtoneOption && hasTelephony()) {
                    contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.showNotificationOption) {
                    contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.showAlarmOption) {
                    contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.showShareOption) {
                    contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track and goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // The ringtone groups first need the write-settings permission, then storage access
            // through setRingtoneWithPermission.
            case 1:
                if (this.showRingtoneOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                // Shares the item's description; a missing item or playlist shows an error toast
                // instead.
                if (this.showShareOption) {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String describeTrack = describeTrack(item);
                            if (describeTrack.length() == 0) {
                                describeTrack = getString(R.string.listening_to, new Object[]{StationNames.nameFor(this, this.themeColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", describeTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item == null) {
                        return true;
                    }
                    // The progress dialog's onPrepareDialog picks up pendingItem and starts the
                    // loading task.
                    this.pendingItem = item;
                    showDialog(3);
                }
                return true;
            }
            // Downloads an item and plays it afterwards; streams and non-downloadable items are
            // skipped.
            case 11: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item == null || !item.isDownloadable() || item.type.isStream()) {
                        return true;
                    }
                    // Separate IdGenerator request codes keep the play and load PendingIntents
                    // from replacing each other, since Android matches PendingIntents by request
                    // code as well as intent.
                    int playRequestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.mivavan.app478937.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_MANAGER_PREFIX", Audio521345_PlaylistManager.getActionPrefix());
                    if (!(title == null || title.isEmpty())) {
                        playIntent.putExtra("com.mivavan.app478937.extra.TITLE", title);
                    }
                    // A PendingIntent that reloads the saved playlist JSON is attached, so the
                    // service can restore the playlist when it plays.
                    Intent loadIntent = Audio521345_PlaylistManager.createLoadIntent(this, "Audio521345_playlist.json");
                    playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                    if (autoPlayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly; otherwise a DOWNLOAD intent
                    // carries the URL, the autoplay flag and the play intent.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(item.url, false, true, autoPlayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return true;
            }
            // Downloads without autoplay, either directly or through a DOWNLOAD intent.
            case 12: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item == null || !item.isDownloadable() || item.type.isStream()) {
                        return true;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.downloadItem(item.url);
                    } else {
                        intent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivavan.app478937.extra.FROM_URI", item.url);
                        intent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                    }
                }
                return true;
            }
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the item is the current track of the active
                // playlist.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getCurrentPlaylist()) ? this.playlist.isCurrent(itemId) : false) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoStart(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getCurrentPlaylist()) ? this.playlist.isCurrent(itemId) : false) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoStart(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                return true;
            case 18:
                // Resets the saved position: the current track also seeks to 0, and other tracks
                // only have their stored cache index set to 0 (which needs the cache service); the
                // rows redraw when something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent;
                    if (this.playlist.isSameAs(this.audioService.getCurrentPlaylist())) {
                        isCurrent = this.playlist.isCurrent(itemId);
                    } else {
                        isCurrent = false;
                    }
                    boolean positionReset;
                    if (isCurrent) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemIndex(this.playlist.getItemKey(itemId), 0);
                        }
                        positionReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemIndex(this.playlist.getItemKey(itemId), 0);
                        positionReset = true;
                    } else {
                        positionReset = false;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Deletes the cached copy directly, or through a DELETE intent when the
                        // cache service is not bound.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.url);
                        } else {
                            Intent deleteIntent = new Intent("com.mivavan.app478937.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }
}
