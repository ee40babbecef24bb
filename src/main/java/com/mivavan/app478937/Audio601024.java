/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and sends playback requests to a bound AudioService while a bound AudioCacheService tracks
 * downloaded files. The playlist is either built at once from string-array resources or, when
 * expandable, loaded and expanded by the playlist manager service, which replies through local
 * broadcasts that PlaylistManagerReceiver turns into a new list. onStart binds both services and
 * registers the receivers, and onStop unbinds and unregisters them. When the audio service
 * connects, its playlist is reconciled with this one and any auto-play from the launch intent
 * runs. Broadcasts from the audio service move the seek bar, times and title only while this
 * playlist is the one the service plays. Context-menu actions set ringtones after permission
 * checks, share tracks, show track info dialogs and manage cached downloads.
 */
package com.mivavan.app478937;

import android.Manifest;
import android.app.AlertDialog;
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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

public class Audio601024 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shown in the time labels whenever no real position is known, for example when the service
     * reports -1 or playback stops.
     */
    private static final String ZERO_TIME = "0:00";

    private static boolean sFirstRun = true;

    /**
     * One helper shared by every instance of this activity; isParentReachable uses it to test the
     * current theme.
     */
    private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;  // Music control background color

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
     * recreation. Several checks compare it with the no_track string to decide whether a broadcast
     * may overwrite or blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive a
     * disconnect; serviceBound tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by the cache connection callback and cleared on disconnect or when onStop unbinds.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started on each cache service connection and cancelled in onStop, so at most
     * one tracked task runs per binding.
     */
    private RefreshCacheTask refreshCacheTask;

    /**
     * Inflated by onCreateDialog for the track info dialog, filled by onPrepareDialog, and read by
     * onSaveInstanceState to capture the description scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info description; saved with the instance state and reapplied
     * by a posted scrollTo once the dialog is laid out.
     */
    int trackInfoScrollY;

    /**
     * Snapshot of what the track info dialog shows; showTrackInfo sets artist, album and year to
     * empty, so only title, stream details and description come from a load.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, cleared
     * when a result arrives or the load is cancelled, and saved as a parcelable so a recreated
     * activity restarts the load.
     */
    AudioItem pendingInfoItem;
    /**
     * Running background info load; the progress dialog's cancel listener and onDestroy cancel it.
     */
    InfoLoadTask infoTask;
    /**
     * A live stream info load starts only when the item's URL differs from this value. It is saved
     * and restored with the instance state and declared volatile so reads from other threads see
     * the latest write.
     */
    volatile String lastBad7Html;

    /**
     * True when the track resources need expansion by the playlist manager; then onStop saves the
     * playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Keys under which onSaveInstanceState stores dialog, refresh and title state for onCreate to
     * read back.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD7_HTML = "LastBad7Html";

    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String EXTRA_STATUS_TEXT = "StatusText";
    /**
     * The toolbar refresh item, kept only when needRefreshAction is set; expanding its action view
     * is how refresh progress is shown.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; the OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Station index used for the fallback share text; -1 until onCreate fills it from
     * StationNames.currentIndex.
     */
    int launchedFromIntentIndex = -1;
    /**
     * The list this activity shows. It may be swapped for the service's own instance when both are
     * the same playlist, so index and state changes are shared.
     */
    private Playlist playlist;

    private AudioCacheInterface infoCallbackHolder;

    /**
     * The ringtone request (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission answer; reset to -1 once the answer is handled or the dialog is dismissed.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 50;

    /**
     * Preference keys under which the shuffle and repeat mode names are stored in the file
     * returned by getPrefs.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast reused for mode changes, so rapid taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Both tints start at the same value; applyThemeColors replaces them from the toolbar theme or
     * the toolbar swatch.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * bindingInProgress stops onStart from binding again while a bind is outstanding; onStop's
     * unbind resets both flags so the next onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Gates for the ringtone, notification and alarm entries in the context menu and their
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    /**
     * shareAllowed gates sharing from the context menu; showShareAction decides whether the
     * toolbar keeps its share action.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    private SeekBar seekBar;
    /**
     * Toggled by titleBlinker on each run to flash the current time label while paused.
     */
    private boolean titleBlinkVisible = false;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Used to post dialog work to the main thread, so info-load callbacks from any thread can
     * reach the UI.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack launch extra; -1 means none. It is consumed, and reset to
     * -1, the first time the service connection or refreshList acts on it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to the audio service; connecting reconciles playlists and runs pending auto-play,
     * disconnecting only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service instance; the result is still checked for null below
            // before use.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateSeekBarAndControls();
            // A track that is paused on this playlist resumes its flashing time label after a
            // reconnect, such as after rotation.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                // If the service holds no tracks, it is given this playlist at index 0 without
                // auto-start, so the next play request uses this list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already plays this same playlist, its instance is adopted
                    // and handed to the adapter, so rows show the service's current index and
                    // state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The auto-play index from the launch intent takes priority and is played once,
                // then reset so a later reconnect does not play it again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn after connecting, because the mode getters can fall back to
            // the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Connection to the cache service; each connect switches cache files and starts a fresh
     * RefreshCacheTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;

            // Switches to the shared cache file, then merges entries from this activity's own
            // cache file, before the refresh task starts reading entries.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio601024_cache.dat");
            // The task reads all its state through its activity field, so that field is assigned
            // before execute.
            refreshCacheTask = new RefreshCacheTask();
            refreshCacheTask.activity = Audio601024.this;
            refreshCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            infoCallbackHolder = null;
        }

    };

    /**
     * Each run swaps the current time label between visible and invisible; it is started when
     * playback pauses and stopped by stopTitleBlink, which also makes the label visible again.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends on its
     * own once playback stops or pauses.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(ZERO_TIME);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts from
     * SetRingtoneService and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivavan.app478937.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivavan.app478937.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the current one,
     * keeps the user's shuffle and repeat modes and is pushed to the service; a failed load starts
     * an expansion; an expand error stops the refresh animation. Saved broadcasts need no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivavan.app478937.Audio601024.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old one; the service is re-pointed only when it holds
                // nothing or already holds this playlist.
                boolean updateService = audioService != null && (audioService.getCurrentPlaylist() == null
                        || audioService.getCurrentPlaylist().isSameAs(playlist));

                // Modes are read before the swap, so the loaded list inherits the user's current
                // modes rather than whatever it was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio601024_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and playback state into the new list
                    // before the list view is rebuilt from it.
                    applyPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is written back through the manager; the expanded
                    // branch below leaves saving to the manager's SAVE_AFTER_EXPANDING request.
                    savePlaylist();

                    // Restarts the service at index 0 on the new list only when the earlier check
                    // allowed it, so another playlist that is playing is not replaced.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBarAndControls();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

            } else if ("com.mivavan.app478937.Audio601024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the track
                // resources; the manager answers with an expanded or error broadcast.
                expandPlaylist();

            } else if ("com.mivavan.app478937.Audio601024.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same steps as the loaded branch, except the playlist is not saved here and the
                // refresh animation ends afterwards.
                boolean updateService = audioService != null && (audioService.getCurrentPlaylist() == null
                        || audioService.getCurrentPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio601024_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Stopped whether or not a playlist came back, so the refresh action never keeps
                // spinning after an expansion ends.
                stopRefreshAnimation();

            } else if (!"com.mivavan.app478937.Audio601024.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivavan.app478937.Audio601024.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds an enum constant name; PlaylistStatus.valueOf throws on
                // any other string, and only ERROR_EXPANDING changes the UI.
                String statusString = intent.getStringExtra(
                        "com.mivavan.app478937.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    /**
     * Turns audio service broadcasts into UI updates: state changes set buttons, seek bar and
     * blinking; position changes move the seek bar; text changes set the title; errors show their
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless this playlist is the one the service plays, so
            // playback started elsewhere does not move these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivavan.app478937.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.mivavan.app478937.extra.STATE");
                intent.getIntExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the state extra is missing or not a state name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {

                    // Preparing already shows the pause button and resets the position to 0:00 so
                    // the new track starts from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(ZERO_TIME);
                        break;

                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(ZERO_TIME);
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is blanked unless it holds the no_track text, which
                        // stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-reads duration and position from the service and restarts the
                    // once-per-second seek bar updates.
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and starts flashing the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the per-track playing markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivavan.app478937.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when absent, and the same value sets the
                // current time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivavan.app478937.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivavan.app478937.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message; while the service is stopped and the
                // title is not no_track, the text is blanked instead, matching the Stopped case
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if (!"com.mivavan.app478937.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivavan.app478937.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch, and a non-null message replaces the
                // title.
                String errorMessage = intent.getStringExtra(
                        "com.mivavan.app478937.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and reconciles cache entries with the files on disk and
     * with what the service is playing. It returns whether any entry changed, so onPostExecute
     * redraws the list only then.
     */
    final class RefreshCacheTask extends AsyncTask<Object, Object, Object> {

        /**
         * Assigned before execute; every field the task reads is reached through this reference.
         */
        Audio601024 activity;

        @Override
        protected final Object doInBackground(Object... params) {

            boolean cacheUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued downloads are started only when the network is connected; other
                // reconciliation runs offline too.
                boolean canDownload = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // Distinguishes the case where the service is playing this very playlist,
                    // since only then may an entry keep a playing, streaming or paused mark.
                    boolean currentPlaylistPlaying =
                            activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item, so isSameAs matches no row of this list.
                    AudioItem currentItem = currentPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once, so the loop bounds stay fixed even if the list
                    // changes during the walk.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        // Checked before every track so the cancel from onStop stops the walk
                        // promptly.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A completed download whose file is gone loses its complete
                                // flag. A DOWNLOADED entry whose file exists is promoted to
                                // complete, and one without a file is reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                // The state comes from the entry fetched at the top of this block,
                                // before any update made just above.
                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // Queued entries are handed to the downloader only for
                                // downloadable items that are not live streams.
                                if (canDownload && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadItem(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheItemState.PLAYING ||
                                        cacheState == CacheItem.CacheItemState.STREAMING) &&
                                        (!currentPlaylistPlaying || !isCurrentTrack)) {
                                    // A playing or streaming mark on any item other than the
                                    // service's current track of this playlist is reset to
                                    // STOPPED, for example one left from an earlier session.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; when stopped it keeps its existing state.
                            if (currentPlaylistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    cacheUpdated = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no playing, streaming or
                    // paused marks are set or cleared.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.url;

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        // An entry whose state needs no change continues without
                                        // setting cacheUpdated, so it does not force a redraw.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Autoboxed to Boolean, which onPostExecute unboxes.
            return cacheUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, which makes touching the adapter here valid.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            // The redraw is skipped when the task was cancelled, nothing changed, or the
            // activity's list view is gone.
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share or now-playing text as "title (artist, album, year)" with empty parts
     * dropped, then appends the URL when the item allows it. For title "Song", no artist, album
     * "Live" and year "1999" the inner text is "Song (Live, 1999)". Without a title the URL alone
     * is used, and the result is wrapped in the listening_to format string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String yearName = audioItem.year;

                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveYear = yearName != null && yearName.length() > 0;

                // Commas go only between present parts; with artist "A" and year "2001" alone the
                // suffix is " (A, 2001)".
                trackInfo = trackName;
                if (haveArtist || haveAlbum || haveYear) {
                    trackInfo += " (";
                    if (haveArtist) {
                        trackInfo += artistName;
                        if (haveAlbum) {
                            trackInfo += ", " + albumName;
                        }
                        if (haveYear) {
                            trackInfo += ", " + yearName;
                        }
                    } else if (haveAlbum) {
                        trackInfo += albumName;
                        if (haveYear) {
                            trackInfo += ", " + yearName;
                        }
                    } else if (haveYear) {
                        trackInfo += yearName;
                    }
                    trackInfo += ")";
                }

                if (audioItem.showUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " " + audioItem.url;
                    } else {
                        trackInfo += audioItem.url;
                    }
                }
            } else {
                // Untitled items fall back to the URL; if that is also empty, the inner text stays
                // empty.
                String nowPlayingText = audioItem.url;
                if (nowPlayingText != null && nowPlayingText.length() > 0) {
                    trackInfo = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * statusText changes even when the view cannot be found; the view is looked up once and cached
     * until onStop or playTrackAt drops it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looked up lazily so calls made before or after the controls inflate are harmless.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as the current time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Pause shows only when playing and this playlist is the service's; a different list that is
     * playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Two modes: when this playlist is the service's, the seek bar is enabled and filled from the
     * service and user drags seek; otherwise every control is reset, the title shows no_track and
     * the list is redrawn.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the service's duration, so getPosition values can be used as
                    // progress without conversion.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it is the
                    // no_track text, so a now-playing text from a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(ZERO_TIME);
                    }
                    // The position variable is reused for the duration; -1 shows as 0:00.
                    position = audioService.getDuration();
                    setTotalTimeText(position != -1 ?
                            TimeFormatter.format(position) : ZERO_TIME);
                    // Starts the self-reposting updater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call; drags seek the service only while this
                // list plays, and the time label follows the drag whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(p);
                                }
                                setCurrentTimeText(TimeFormatter.format(p));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }

                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                // Not this playlist, or no service yet: controls are disabled and zeroed, and any
                // blinking stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText(ZERO_TIME);
                setTotalTimeText(ZERO_TIME);
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Visibility is restored because the blinker may have left the label invisible; if the label
     * was never found, the blinker is left as it is.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for a non-null string that differs from lastBad7Html; null gives false, so a stream
     * with no URL never starts a live load.
     */
    private boolean isNewBadHtml(String s) {
        return s != null && !s.equals(lastBad7Html);
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the service
     * supplies the full path and the file is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Receives the result of an info load, clears the pending load at once, and posts the dialog
     * work to the main thread. Stream metadata adds its stream title under the item title and a
     * block of status, listener counts and bitrate; without metadata only the item title and
     * description are shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so its next showDialog
                    // recreates it and onPrepareDialog starts a fresh load.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String titleText;
                    String shoutcastInfo;
                    // The empty metadata instance is recognised by identity, the same object the
                    // caller passes when no live info was fetched.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        titleText = item.title;
                        shoutcastInfo = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        String trackInfo = metadata.getStreamTitle();
                        if (trackInfo.length() > 0) {
                            trackInfo = item.title + nl + nl + trackInfo;
                        } else {
                            trackInfo = item.title;
                        }
                        titleText = trackInfo;
                        String s = "";
                        // Any nonzero stream status counts as online.
                        s += getString(metadata.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        s += nl;
                        s += getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners);
                        s += nl;
                        s += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        s += nl;
                        s += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        s += nl;
                        s += getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcastInfo = s;
                    }
                    trackInfoTitle = titleText;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog leaves the view
                    // untouched when this flag is false.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Before handing a new playlist to the service, carries over the current index and playback
     * state when the service holds another version of the same playlist. If the service holds an
     * unrelated playlist, it returns and the service keeps it. With no service playlist, the new
     * list is simply set.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list matches the activity's list, the index search is skipped
                // and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only when its item at that index is
                    // the service's current item; otherwise the current item is looked up in the
                    // new list, first as an item, then by URL. If the service is at index 3 but
                    // the list was reordered, the index becomes wherever that item now sits.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Guards against -1 or an index outside the new list, in which case the new
                    // list keeps its own index.
                    if (newPlaylist.hasItem(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copied so the list rows show the real playback state at once.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service restarts its index at 0 on the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and for the ringtone type a phone-capable device. Only then does SetRingtoneService receive
     * the item, the playlist folder and the type; each failure shows its own toast instead.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.hasItem(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isNotGsmPhone is true when there is no telephony manager or the phone type
                    // is not NONE, so only devices reporting no phone radio are refused a
                    // ringtone.
                    if (!isNotGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is done by a separate service that reports back through the
                    // ringtone broadcasts registered in onStart.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_ITEM",
                            item);
                    setRingtoneIntent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra("com.mivavan.app478937.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toast messages.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                // Any type other than the three handled ones throws, so callers must pass only
                // ringtone, notification or alarm.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index when a playlist exists. commit writes synchronously before
     * the activity moves on.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Only listIndex is read back here, by restoreListPosition.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Uses the activity's own preferences, unlike the mode settings in getPrefs; with nothing
     * stored it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position. It then plays the pending auto-play track only when the service is
     * starting, or is paused on a different playlist; in every other case the pending index is
     * still dropped.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio601024));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored after the adapter has its data, so the target row exists.
        restoreListPosition();
        // Auto-play needs both a playlist and a service; without them the pending index waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playing = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isStarting() ||
                        (audioService.isPaused() && !playing)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;

            } else if (autoPlayPending) {
                boolean playing = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isStarting() ||
                        (audioService.isPaused() && !playing)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so the flag reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Marks the index as current, hands the whole playlist to the service and sends a play intent
     * carrying the index. If the service is not bound yet it binds with the same intent and the
     * controls update on connection; otherwise they update at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item nothing is sent to the
        // service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // Binding here also sets bindingInProgress, so onStart does not start a second bind
            // meanwhile.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file; the manager replies with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent serviceIntent = new Intent(
                "com.mivavan.app478937.Audio601024.PlaylistManager.action.LOAD", null,
                this, Audio601024_PlaylistManager.class);
        serviceIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME",
                "Audio601024_playlist.json");
        // How old the saved file may be; onCreate passes 0 when a track info dialog is involved
        // and one day otherwise.
        serviceIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Registers an empty playlist with this activity's id, source, modes and owner as the
     * manager's current playlist, then sends the track resource ids to expand it and save the
     * result. The manager answers with PLAYLIST_EXPANDED or ERROR, and the refresh animation runs
     * until then.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivavan.app478937.Audio601024.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio601024_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio601024/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        // Registered as the manager's current playlist before the EXPAND request is sent.
        Audio601024_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four arrays are parallel lists of files, titles, descriptions and types, the same
        // ones onCreate uses for a non-expandable list.
        serviceIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio601024_track_files);
        serviceIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio601024_track_titles);
        serviceIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio601024_track_descriptions);
        serviceIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio601024_track_types);
        serviceIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME",
                "Audio601024_playlist.json");

        // Asks the manager to write the expanded list to the same JSON file that startPlaylistLoad
        // reads.
        serviceIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Hands this activity's playlist to the manager as its current one, then requests a SAVE to
     * the shared JSON file.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivavan.app478937.Audio601024.PlaylistManager.action.SAVE", null,
                this, Audio601024_PlaylistManager.class);
        serviceIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME",
                "Audio601024_playlist.json");
        Audio601024_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * When the refresh item does not exist yet, the request is remembered in refreshAnimating and
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            pending = false;
        } else {
            pending = true;
        }
        refreshAnimating = pending;
    }

    /**
     * Clears the remembered request too, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshAnimating = false;
    }

    /**
     * The activity's list counts as the one being played only when its playlist and the service's
     * playlist are the same playlist by isSameAs. Most UI updates and every broadcast from
     * the audio service depend on this check, so it decides whether the controls reflect the
     * service at all.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Both references must be present; a null service or playlist gives false.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    /**
     * From API 23 writing system settings needs the user's grant; earlier versions need no check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true also when the telephony manager is missing.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ringtone files are written to external storage, so the request is refused when it is not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the active color; every other mode
     * resets the drawable and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it when turned on, and to the
     * service's playlist. It then redraws the indicator, stores the mode name so getShuffleMode
     * returns it, and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getCurrentPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when there is no local playlist or
            // its tracks differ from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored in the shared preferences file, which getShuffleMode reads before any playlist or
        // service value.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            displayToast(toast);
        }
    }

    /**
     * Picks the drawable by mode: repeat-one for ONE_TRACK and the plain repeat icon otherwise;
     * ALL_TRACKS and ONE_TRACK end tinted active, OFF and anything else inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.themeColor(this,
                            R.attr.colorPrimary));
                    repeatImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service, the local playlist, the indicator and the stored preference, then shows
     * the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            displayToast(toast);
        }
    }

    /**
     * A named preferences file rather than the activity's own preferences, which hold only the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivavan.app478937.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Since getSavedRepeatMode supplies OFF when nothing is stored, the playlist and service
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences pref = getPrefs();
        return pref != null ? Playlist.RepeatMode.valueOf(
                pref.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences pref = getPrefs();
        return pref != null ? Playlist.ShuffleMode.valueOf(
                pref.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Empty or null text is ignored; otherwise the single reused toast gets the new text and is
     * shown again.
     */
    private void displayToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. Without it, either a
     * rationale dialog or the system prompt appears, and the request code 1, 2 or 3 returns in
     * onRequestPermissionsResult. With it, the matching ringtone type is set at once and the
     * pending request cleared.
     */
    private void setRingtoneOrSound(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks again only on OK; any other button or cancel clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The same listener serves both buttons, so the button code tells
                                // them apart.
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio601024.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }
            // The request code doubles as the ringtone type code that onRequestPermissionsResult
            // switches on.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Codes outside 1 to 3 set nothing but still clear the pending request below.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Records the request and offers to open the system write-settings screen for this package.
     * The result comes back in onActivityResult with REQUEST_OVERLAY_PERMISSION, which resumes the
     * request if the grant was given.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The screen is opened for a result so onActivityResult can check
                                // the grant on return.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivavan.app478937"));
                                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which checks the button code; dismissing with back
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Derives the icon tints, then paints the controls: play, pause, previous, next and the three
     * text labels get the active color, and the shuffle and repeat indicators get the inactive
     * color. A color of -1 means the active color comes from the toolbar theme's primary color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // If the toolbar theme attribute is missing, the active color keeps its previous
                // value.
                activeIconColor = ThemeUtils.primaryColorOf(ThemeUtils.styleOf(this, toolbarTheme));
            }
        } else {
            activeIconColor = color;
        }
        // The inactive tint defaults to the active one and is replaced by the theme's accent color
        // when a toolbar theme exists, with the active color passed as its fallback.
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.accentColorOf(
                    ThemeUtils.styleOf(this, toolbarTheme), activeIconColor);
        }

        // ImageButton extends ImageView, so the buttons are tinted through the ImageView cast.
        ImageView smallImageView = (ImageView) findViewById(R.id.play);
        if (smallImageView != null) {
            smallImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        smallImageView = (ImageView) findViewById(R.id.pause);
        if (smallImageView != null) {
            smallImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        smallImageView = (ImageView) findViewById(R.id.prev);
        if (smallImageView != null) {
            smallImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        smallImageView = (ImageView) findViewById(R.id.next);
        if (smallImageView != null) {
            smallImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator repaint
        // them by mode once the service connects or a mode changes.
        smallImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (smallImageView != null) {
            smallImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        smallImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (smallImageView != null) {
            smallImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onPlaylistItemSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action in the group id and the track index in the item id, which
     * onContextItemSelected decodes. Track info appears only for a real item, and the ringtone
     * entry only on devices isNotGsmPhone accepts.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist == null || !playlist.hasItem(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Only entries whose allow flag is set are added.
        if (ringtoneAllowed && isNotGsmPhone()) {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio601024_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent is reachable only under the material theme, as decided by the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.checkTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the screen in order: inflate the controls stub and wire the buttons, set up the list,
     * restore saved dialog, title and refresh state, read the auto-play extra, then get a
     * playlist. An expandable list is loaded through the manager, a plain one is built from
     * resources and shown at once, and a manager already busy is left to report through the
     * receiver.
     */
    @Override
    public void onCreate(Bundle in) {
        super.onCreate(in);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio601024_activity_title);

        // If the stub inflates nothing, it is hidden so the empty controls take no space.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set.
        if (launchedFromIntentIndex == -1) {
            launchedFromIntentIndex = StationNames.currentIndex(this);
        }

        // True while the track info dialog is shown or being loaded
        boolean trackInfoPending;
        if (in != null) {
            trackInfoPending = in.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBad7Html = in.getString(EXTRA_LAST_BAD7_HTML);
            // A saved pending info item means a load was in progress, which counts as track info
            // pending.
            pendingInfoItem = (AudioItem) in.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = in.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = in.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = in.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = in.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = in.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = in.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = in.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            // The saved title is shown at once, before the service connects.
            statusText = in.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh animation that was running before recreation restarts once the menu
            // exists.
            refreshAnimating = in.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = in.getBoolean(EXTRA_NEED_REFRESH_ACTION);

            playlistExpandable = in.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding, for example after a rotation, no new
        // request is sent; its broadcast will deliver the list.
        if (!Audio601024_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio601024_track_types,
                    R.array.Audio601024_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved list up to one day old (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) is
                // accepted normally; 0 is passed when a track info dialog is shown or loading.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously from the four parallel arrays and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio601024/playlist_6";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio601024_track_files,
                        R.array.Audio601024_track_titles, R.array.Audio601024_track_descriptions,
                        R.array.Audio601024_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // Only on a fresh start; after recreation these flags came from the saved state.
            if (in == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio601024_track_types,
                        R.array.Audio601024_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio601024_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects theme colors until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Creates the two dialogs once each; their contents are filled or their loads started in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // An indeterminate progress dialog; cancelling it cancels the running load and removes
            // the dialog so the next showDialog prepares it afresh.
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Nothing happens on cancel when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * For track info, fills the title or a placeholder and shows each section's heading, line and
     * text only when that text is non-empty. For the progress dialog, starts the matching info
     * load for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID:
                // Skipped when the dialog is being restored while not meant to be shown, or before
                // its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each of the five sections follows the same pattern: visible with text when
                // present, all three views gone when empty.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textInstance = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textInstance != null) {
                        textInstance.setText(trackInfoArtist);
                        textInstance.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textInstance != null) {
                        textInstance.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textInstance = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textInstance != null) {
                        textInstance.setText(trackInfoAlbum);
                        textInstance.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textInstance != null) {
                        textInstance.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textInstance = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textInstance != null) {
                        textInstance.setText(trackInfoYear);
                        textInstance.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textInstance != null) {
                        textInstance.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textInstance = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textInstance != null) {
                        textInstance.setText(trackInfoShoutcast);
                        textInstance.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textInstance != null) {
                        textInstance.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textInstance = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textInstance != null) {
                        textInstance.setText(trackInfoDescription);
                        textInstance.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll applies after layout; an immediate scrollTo
                            // would have no content to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textInstance != null) {
                        textInstance.setVisibility(View.GONE);
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                // Chooses the load by item: no item shows an error, a stream with a new URL
                // fetches live metadata, a stream without one shows the plain info, an asset is
                // read from the packaged assets, and any other item is read as a file from its
                // URL.
                final AudioItem item = pendingInfoItem;
                if (item == null) {
                    // No item recorded
                    if (mainHandler != null) {
                        mainHandler.post(new Audio601024TrackInfoErrorRunnable(this));
                    }
                } else if (item.type.isStream()) {
                    // Streams whose URL matches lastBad7Html, or have no URL, skip the live fetch
                    // and show empty metadata.
                    if (isNewBadHtml(item.url)) {
                        // Get live info
                        pendingInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio601024TrackMetadataListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }

                } else {
                    // Set again so the load survives a recreation through onSaveInstanceState.
                    pendingInfoItem = item;
                    Audio601024TrackInfoCallback tagListener = new Audio601024TrackInfoCallback(this, item);
                    // Assets are opened through an AssetFileDescriptor, so the task reads the
                    // packaged file directly.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Folder "music" with URL "a.mp3" gives "music/a.mp3"; a null or empty
                            // folder leaves "a.mp3".
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio601024ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset files are read by URL in the background.
                        FileInfoTask fileTask = new FileInfoTask(tagListener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.url});
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Keeps the share action always on the toolbar or removes it, and keeps the refresh item only
     * when needRefreshAction is set, starting a remembered animation once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The nested check repeats the outer one, so the icon is set whenever the share item
        // exists.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without a refresh item, refreshMenuItem is cleared so the animation methods have nothing
        // to expand.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles current-track, refresh, repeat, share, shuffle and stop items; anything not marked
     * handled also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The position is saved before expanding so refreshList restores it when the expanded
            // broadcast rebuilds the list.
            case R.id.refresh:
                // Save/persist list position...
                saveListPosition();

                // Clearing & re-expanding list...
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text prefers the service's track title plus the URL when allowed, then the
            // local playlist's current item, then the station name. With no track loaded and no
            // current index, "listening to" plus the station name is shared.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                // The station fallback also applies when the service has a track whose title is
                // empty or the no_track text and whose URL is hidden.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.nameFor(this, launchedFromIntentIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            // The shuffle items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is marked handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio items matching the current shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks the off item and every other mode the on item.
                MenuItem subitem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subitem = submenu.findItem(itemId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the track index and the group id the action. Groups 1 to 3 set a
     * ringtone type, 4 shares, 6 shows info, 11 downloads then plays, 12 downloads, 13 cancels a
     * download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 marks an item not created with a track index, so the base class handles it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Unknown groups fall to the default branch and go to the base class.
        int groupId = item.getGroupId();
        Intent intent = null;

        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Write-settings permission is checked first; setRingtoneOrSound then checks
                    // storage permission.
                    if (canWriteSettings()) {
                        setRingtoneOrSound(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // The share text comes from the selected track, not the one playing.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String shareText = getNowPlayingText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StationNames.nameFor(this, launchedFromIntentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // The item is recorded before showDialog so onPrepareDialog knows which track to load.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        pendingInfoItem = infoItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            // Builds a play intent for the track, wraps it in a PendingIntent and gives it to the
            // downloader, which can start playback when the download ends. Only downloadable
            // non-stream items qualify.
            case 11:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, since PendingIntents that match on request code and intent are
                        // reused along with their old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String caption = playItem.title;

                        Intent audioPlayIntent = new Intent("com.mivavan.app478937.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioPlayIntent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", trackIndex);
                        audioPlayIntent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioPlayIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        audioPlayIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio601024_PlaylistManager.getActionPrefix());
                        if (caption != null && !caption.isEmpty()) {
                            audioPlayIntent.putExtra("com.mivavan.app478937.extra.TITLE", caption);
                        }
                        // A pending load intent lets the audio service load this playlist from its
                        // JSON file by itself.
                        Intent loadIntent = Audio601024_PlaylistManager.createLoadIntent(
                                this, "Audio601024_playlist.json");
                        audioPlayIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // With flags 0, an existing matching PendingIntent would be returned
                        // unchanged; the unique request code avoids that.
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, audioPlayIntent, 0);

                        // Uses the bound cache service directly when present, otherwise starts it
                        // with a download intent carrying the auto-play extras.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(playItem.url, false, true, pendingIntent);
                            } else {
                                Intent dlIntent = new Intent(
                                        "com.mivavan.app478937.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                dlIntent.putExtra("com.mivavan.app478937.extra.FROM_URI",
                                        playItem.url);
                                dlIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY",
                                        true);
                                dlIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(dlIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with AUTOPLAY false when going through an intent.
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isDownloadable()
                            && !downloadItem.type.isStream()) {
                        if (audioCacheService == null) {
                            Intent dlIntent = new Intent(
                                    "com.mivavan.app478937.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            dlIntent.putExtra("com.mivavan.app478937.extra.FROM_URI",
                                    downloadItem.url);
                            dlIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY",
                                    false);
                            startService(dlIntent);
                        } else {
                            audioCacheService.downloadItem(downloadItem.url);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.url);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when this track is current in the playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getCurrentPlaylist())
                        && playlist.isCurrent(trackIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getCurrentPlaylist())
                        && playlist.isCurrent(trackIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            // For the current playing track, seeks to 0 and resets its stored cache index; for any
            // other track, resets the stored index when the cache service is bound. The list is
            // redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getItemKey(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemIndex(playlist.getItemKey(trackIndex), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the track's cached copy through the bound service, or through a DELETE
            // intent when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(trackIndex);
                    if (deleteItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivavan.app478937.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivavan.app478937.extra.FROM_URI",
                                    deleteItem.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(deleteItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Codes 1, 2 and 3 map to ringtone, notification and alarm; a granted result sets that type
     * for the pending track. The pending request is cleared for every code, whether granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // Cleared after every answer, so a later grant cannot replay an old request.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the pending request
     * through setRingtoneOrSound, which may still ask for storage permission; a refusal clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    // Both pending values must be set; a cleared request is not replayed.
                    setRingtoneOrSound(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist and its current index to the service; pause and stop send bare
     * intents; previous and next go to the service while this list plays and otherwise only move
     * the local index. The indicators step through shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Without a playlist the track index sent is 0.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When another playlist is playing, previous only moves the local index and redraws,
            // leaving playback untouched.
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;

        }
    }

    /**
     * Delayed ad loads also refresh this screen's banner.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The flag is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle in) {
        super.onRestoreInstanceState(in);
    }

    /**
     * Saves the pending info item, dialog contents, refresh flags and title so onCreate can
     * restore them; the scroll offset is read from the live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(final Bundle out) {
        super.onSaveInstanceState(out);

        if (pendingInfoItem != null) {
            out.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingInfoItem);
        }
        out.putString(EXTRA_LAST_BAD7_HTML, lastBad7Html);

        out.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // Without a live view the previous trackInfoScrollY is not written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        out.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        out.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        out.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        out.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        out.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        out.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        out.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        out.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);

        out.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        out.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * The list position is saved each time the activity leaves the foreground, so it survives even
     * if onStop never runs.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Binds both services unless a binding is live or in progress, registers the three local
     * receivers once each, and syncs the controls with whatever is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        // (re)bind Audio service if necessary
        if (!serviceBound && !bindingInProgress) {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            bindingInProgress = true;
            Intent intent = new Intent(
                    "com.mivavan.app478937.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same branch, so it rebinds exactly when the audio
            // service does.
            bindService(new Intent("com.mivavan.app478937.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent; onStop nulls them so the next onStart registers
        // new ones.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivavan.app478937.broadcast.STATE_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivavan.app478937.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivavan.app478937.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivavan.app478937.Audio601024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivavan.app478937.Audio601024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivavan.app478937.Audio601024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivavan.app478937.Audio601024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivavan.app478937.Audio601024.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the services connect, so the controls first show the unbound state and are
        // refreshed on connection.
        updateSeekBarAndControls();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds
     * both services, unregisters receivers, drops cached views and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, so its in-flight work is not
        // overlapped.
        if (playlistExpandable) {
            if (!Audio601024_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption lets the loop's isCancelled checks end the walk.
        if (refreshCacheTask != null) {
            refreshCacheTask.cancel(true);
            refreshCacheTask = null;
        }

        // Unbind Audio service...
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped so later lookups find the current layout instead of stale
        // references.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any info load and drops the pending item and service reference before stopping the
     * blinker.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * On a return to an expandable list, the saved manager status decides the refresh: EXPANDED
     * runs the expansion again and SAVED loads the saved file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio601024_PlaylistManager.readStatus(this);
            // Other statuses leave the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the text color then sets the
     * icon tints, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout the base activity inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
