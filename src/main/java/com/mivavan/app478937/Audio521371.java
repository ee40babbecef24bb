/*
 * Drives an audio playlist screen. Play, pause, stop, next and previous requests go to a bound
 * AudioService as start-service intents, and the seek bar, times, title and list are redrawn from
 * that service's local broadcasts. A bound AudioCacheService keeps per-URL download records, which
 * CacheRefreshTask reconciles in the background. Expandable playlists are loaded, expanded and
 * saved by Audio521371_PlaylistManager, which hands results back through its static current
 * playlist and a broadcast. Bindings and receivers exist only between onStart and onStop, and
 * shuffle and repeat modes persist in a named preferences file.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener, row-selection listener and row context-menu listener.
 * refreshList passes this instance to PlaylistAdapter for all three roles, so row taps and long
 * presses come back to onPlaylistItemSelected and onCreateItemContextMenu.
 */
public class Audio521371 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Receives the audio service's local broadcasts while it is registered, between onStart and
     * onStop. Every action is dropped unless isCurrentPlaylistPlaying confirms that the service
     * holds this screen's playlist. Broadcasts about a different playlist therefore never change
     * the controls shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            // Each action updates only the part of the UI it concerns: state changes redraw the
            // buttons, blink and list; position changes move the seek bar; text changes replace
            // the title; errors show their message in the title line.
            if ("com.mivavan.app478937.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivavan.app478937.extra.STATE");
                intent.getIntExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState constant
                // name, so the service must always send one of those names with this action.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // A new track is starting. The title is taken from the service, the pause button
                // is shown and blinking stops. The position is reset to zero before any
                // POSITION_CHANGED broadcast arrives for the new track.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                // While paused, the current-time text blinks through titleBlinker. Preparing,
                // Playing and Stopped all call stopTitleBlink, which leaves the text visible
                // again.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;
                case Stopped:
                    // onStop clears seekBar, so the view is looked up again before it is reset to
                    // zero.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    // The title is blanked only when it is not already the no-track text.
                    // updateNowPlayingUi may have set that text, and replacing it with an empty
                    // string would leave the title line blank.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                // Rows draw per-state indicators, so every state change redraws the whole list.
                // recyclerView is set in onCreate and is expected to be non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivavan.app478937.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored once onStop has cleared seekBar. The value uses the
                // same units as the seek bar's max, which updateNowPlayingUi sets from
                // getDuration, so it goes to setProgress unchanged.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivavan.app478937.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivavan.app478937.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. Otherwise, when the service
                // reports Stopped while a real title is still showing, the title is blanked,
                // matching what the Stopped state branch does.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.mivavan.app478937.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivavan.app478937.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title line. A broadcast with no message
                // leaves the title as it was.
                String message = intent.getStringExtra("com.mivavan.app478937.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Registered in onStart for SetRingtoneService's success and error actions. Neither action
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivavan.app478937.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivavan.app478937.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Finishes the asynchronous playlist work started by startPlaylistLoad, expandPlaylist and
     * savePlaylist. Loaded and expanded playlists are read from the manager's static current
     * playlist, not from the intent. A failed load falls back to expanding the playlist from the
     * resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A saved playlist was successfully loaded.
                boolean shouldSync = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(mPlaylist) );

                // shouldSync is computed against the old mPlaylist before it is replaced: the
                // service adopts the new list only if it held none or held this same playlist. The
                // current repeat and shuffle modes are captured first and copied onto the new
                // list, so modes stored in the saved file never override the user's choice.
                Playlist.RepeatMode repeatModeBefore = getRepeatMode();
                Playlist.ShuffleMode shuffleModeBefore = getShuffleMode();

                // A null result leaves mPlaylist, the list and the service untouched.
                Playlist playlist = Audio521371_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatModeBefore;
                    mPlaylist.shuffleMode = shuffleModeBefore;

                    // syncServicePlaylist keeps the service's playing item aligned with the new
                    // list before the adapter and indicators redraw.
                    syncServicePlaylist(mPlaylist);

                    refreshList();
                    updateModeIndicators();
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager at once.
                    savePlaylist();

                    if (shouldSync) {
                        audioService.setPlaylist(mPlaylist);
                        audioService.trackIndex = 0;
                    }

                    updateNowPlayingUi();

                    // Restarts the paused-state blink, as onServiceConnected does, so a paused
                    // track of this playlist keeps blinking after the list has been swapped.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be read.
                expandPlaylist();
            }
            else if ("com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An automatic playlist was successfully expanded.
                boolean shouldSync = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(mPlaylist) );

                // This is the same hand-over as the loaded case. The list is not saved here,
                // because expandPlaylist already asks the manager to save after expanding, and the
                // now-playing area is not redrawn.
                Playlist.RepeatMode repeatModeBefore = getRepeatMode();
                Playlist.ShuffleMode shuffleModeBefore = getShuffleMode();

                Playlist playlist = Audio521371_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatModeBefore;
                    mPlaylist.shuffleMode = shuffleModeBefore;

                    syncServicePlaylist(mPlaylist);

                    refreshList();
                    updateModeIndicators();

                    if (shouldSync) {
                        audioService.setPlaylist(mPlaylist);
                        audioService.trackIndex = 0;
                    }
                }

                // The refresh spinner shown by expandPlaylist is collapsed whether or not a
                // playlist came back.
                hideRefreshAction();
            }
            else if ("com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was successfully saved.
            }
            else if ("com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred.
                String message = intent.getStringExtra("com.mivavan.app478937.PlaylistManager.extra.STATUS");
                // The status extra holds a PlaylistStatus constant name, and an unknown name makes
                // valueOf throw. Only ERROR_EXPANDING is acted on: it collapses the refresh
                // spinner that expandPlaylist showed, and other statuses change nothing.
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-URL records with the files on external storage and with
     * what the audio service is playing. It runs off the main thread and then redraws the list if
     * any record changed. activity must be assigned before execute, which the cache connection's
     * onServiceConnected does. onStop cancels the task.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Object> {

        Audio521371 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // Returns Boolean false rather than null, because onPostExecute casts and unboxes the
            // result; a null would fail there.
            if (activity.mPlaylist == null || activity.audioCacheService == null)
                return false;

            boolean itemsChanged = false;
            // Both the storage and the network flag are read once, so every item in one pass is
            // judged against the same policy.
            boolean isCacheAllowed = isExternalStorageMounted();
            boolean isOnline = NetworkState.isConnected();

            // With the audio service bound, the pass also writes play-state records; without it
            // only file presence is checked.
            if (activity.audioService != null) {
                boolean isSamePlaylist = activity.mPlaylist.isSameAs(activity.audioService.getCurrentPlaylist());
                // When the service plays another playlist, AudioItem.empty() stands in as the
                // playing item, so no item here matches it.
                AudioItem playingItem = (isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty() );
                // The size is read once. isCancelled is checked before each item, so cancel(true)
                // from onStop ends the loop between items.
                int max = activity.mPlaylist.size();
                for (int i = 0; i < max && !isCancelled(); ++i) {

                    AudioItem item = activity.mPlaylist.getItem(i);
                    if (item == null)
                        continue;

                    String url = item.url;
                    boolean isSameItem = item.isSameAs(playingItem);

                    // Only URLs the cache already knows are reconciled. A pinned record whose file
                    // is gone, or whose storage is not mounted, gets setItemFlag(false). An
                    // unpinned DOWNLOADED record gets setItemFlag(true) if its file exists and is
                    // reset to NONE otherwise. For example, a DOWNLOADED item whose file was
                    // deleted becomes NONE and its row redraws.
                    if (activity.audioCacheService.containsItem(url)) {
                        CacheItem cachedItem = activity.audioCacheService.getItem(url);

                        if (cachedItem.pinned) {
                            if (!isCacheAllowed || !Audio521371.isCachedFile(activity, cachedItem.fileName)) {
                                activity.audioCacheService.setItemFlag(url, false);
                                itemsChanged = true;
                            }
                        }
                        else if (cachedItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                            if (isCacheAllowed && Audio521371.isCachedFile(activity, cachedItem.fileName)) {
                                activity.audioCacheService.setItemFlag(url, true);
                            }
                            else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.NONE);
                            }
                            itemsChanged = true;
                        }

                        CacheItem.CacheItemState state = cachedItem.state;
                        // Queued downloads are re-submitted only while online, and only if the
                        // item is still downloadable and not a stream.
                        if (isOnline && state == CacheItem.CacheItemState.QUEUED) {
                            // Make sure any items queued are still valid for download.
                            if (item.isDownloadable() && !item.type.isStream())
                                activity.audioCacheService.downloadItem(item.url);
                        }
                        else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                            if (!isSamePlaylist || !isSameItem) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.STOPPED);
                                itemsChanged = true;
                            }
                        }
                    }

                    // The service's current item is then marked STREAMING, PLAYING or PAUSED from
                    // the service's live state, overriding whatever the record held. This runs
                    // even for URLs the cache did not yet contain.
                    if (isSamePlaylist &&  isSameItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.STREAMING);
                                itemsChanged = true;
                            }
                            else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.PLAYING);
                                itemsChanged = true;
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.PAUSED);
                            itemsChanged = true;
                        }
                    }
                }
            }
            else {

                // Without the audio service no item can be matched as playing, so only the pinned
                // and downloaded checks run.
                int max = activity.mPlaylist.size();
                for (int i = 0; i < max && !isCancelled(); ++i) {

                    AudioItem item = activity.mPlaylist.getItem(i);
                    if (item == null)
                        continue;

                    String url = item.url;

                    if (activity.audioCacheService.containsItem(url)) {
                        CacheItem cachedItem = activity.audioCacheService.getItem(url);
                        if (cachedItem.pinned) {
                            if (!isCacheAllowed || !Audio521371.isCachedFile(activity, cachedItem.fileName)) {
                                activity.audioCacheService.setItemFlag(url, false);
                                itemsChanged = true;
                            }
                        }
                        else if (cachedItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                            if (isCacheAllowed && Audio521371.isCachedFile(activity, cachedItem.fileName)) {
                                activity.audioCacheService.setItemFlag(url, true);
                            }
                            else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.NONE);
                            }
                            itemsChanged = true;
                        }
                    }
                }
            }

            return itemsChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task skips the redraw, and the adapter is redrawn only when some record
            // changed.
            if (!isCancelled()) {
                Boolean itemsChanged = (Boolean)result;
                if (itemsChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Type label reported to analytics. getEventName turns it into "audio" plus "_event".
     */
    static final String ACTIVITY_TYPE = "Audio";

    /**
     * Shared helper that isParentReachable uses to test the current theme.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Non-null once the binding started in onStart or playTrack has connected; onDestroy clears
     * it. Most methods null-check it because binding is asynchronous.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The latest cache reconciliation. A new one starts on each cache connection, and onStop
     * cancels it.
     */
    private CacheRefreshTask refreshTask;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The list this screen shows. onServiceConnected replaces it with the service's own instance
     * when both are the same playlist, so the two may be one object or two separate objects.
     */
    private Playlist mPlaylist;
    private boolean retainingInstance;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView, totalTimeView;
    /**
     * True when the track resources describe a playlist that the manager must expand. onRestart
     * and onStop use it to decide whether the playlist is reloaded and saved.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch (no saved state and not opened from a notification). It stays true
     * until onServiceConnected or refreshList, whichever first sees both the service and a
     * playlist, plays track 0 and clears it.
     */
    private boolean initialLoadPending;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-spinner request made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is saved across recreation.
     */
    private boolean refreshNeeded;

    private boolean serviceBound = false;
    /**
     * serviceBinding stops onStart and playTrack from binding again while a connection is pending.
     * onStop resets both flags when it unbinds.
     */
    private boolean serviceBinding = false;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected or refreshList consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Index passed to StationNames to name the station in share text when no track text is
     * available. onCreate fills it from StationNames when unset.
     */
    int stationId = -1;

    // Pending sound request, kept while permissions are requested
    private int pendingPermissionType = -1;
    /**
     * Both fields hold -1 when no request is pending. pendingPermissionType holds a menu id
     * (RINGTONE_MENU_ID, NOTIFICATION_MENU_ID or ALARM_MENU_ID), and that id also serves as the
     * permission request code.
     */
    private int pendingTrackPosition = -1;
    /**
     * Content of the track details dialog. onCreateDialog inflates it and onPrepareDialog fills
     * it.
     */
    private View trackInfoView;
    /**
     * Texts for the details dialog. They are held in fields so that onSaveInstanceState and
     * onCreate can rebuild the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the details dialog, saved while the dialog is showing and
     * reapplied after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog is up; null when no fetch is
     * pending. onDestroy clears it.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoLoadTask infoTask;
    /**
     * URL that isNewTrackHtml rejects, so no stream info task is started for it again. Because the
     * field is volatile, a write from a worker thread is visible to the main thread without
     * locking.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private int displayRotation = -1;
    /**
     * Mirrors the title line's text, because setTrackTitle writes both. The receivers compare it
     * with the no-track string, and it survives recreation through the saved state.
     */
    private String statusText;

    /**
     * Tint for the transport icons, title and time texts. iconColor is the separate tint for the
     * shuffle and repeat indicators in their inactive state.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int iconColor = 0xDFFFFFFF;

    /**
     * One Toast is reused, so repeated mode changes replace the text on screen instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Ids of the managed dialogs. DIALOG_TRACK_DETAILS shows the gathered info, and
     * DIALOG_TRACKINFO is the progress dialog shown while the info is fetched.
     */
    static final int DIALOG_TRACK_DETAILS = 2;
    static final int DIALOG_TRACKINFO = 3;

    /**
     * A swatchColor of -1 means no swatch: the accent then comes from the toolbar theme's primary
     * colour, or stays as it was if the theme attribute is missing. iconColor starts as the accent
     * and is replaced by ThemeUtils.accentColorOf when a toolbar theme exists. The controls are
     * then tinted with the new colours.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.primaryColorOf(ThemeUtils.styleOf(this, toolbarThemeId));
            }
        }
        else {
            accentColor = swatchColor;
        }
        iconColor = accentColor;

        // Blend the toolbar theme color and the accent color.
        int toolbarThemeId = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Resources.Theme backgroundColor = ThemeUtils.styleOf(this, toolbarThemeId);
            iconColor = ThemeUtils.accentColorOf(backgroundColor, accentColor);
        }

        // Play, pause, previous, next, the title and both time texts use accentColor. The two mode
        // indicators use iconColor, which updateShuffleIndicator and updateRepeatIndicator also
        // apply for the inactive state.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Either swatch may be -1 for missing. The first swatch, when present, becomes the controls
     * bar background. The second is passed to applyThemeColors as the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor50, int swatchColor200) {
        if (swatchColor50 != -1) {
            toolbarColor = swatchColor50;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchColor200);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request codes are the menu ids set in saveSoundWithPermission, mapped back to the
     * RINGTONE_TYPE_* values that setAsSound expects. For example NOTIFICATION_MENU_ID 2 maps to
     * RINGTONE_TYPE_NOTIFICATION 2, but ALARM_MENU_ID 3 maps to RINGTONE_TYPE_ALARM 4. An empty
     * grantResults array means the request was interrupted, and nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case RINGTONE_MENU_ID:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingTrackPosition, RINGTONE_TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_MENU_ID:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingTrackPosition, RINGTONE_TYPE_NOTIFICATION);
            }
            break;
        case ALARM_MENU_ID:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingTrackPosition, RINGTONE_TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared for every request code, including those passed to the
        // superclass.
        this.pendingPermissionType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Applies the mode to mPlaylist and to the service's playlist, redraws the indicator, stores
     * the mode name and shows toastText if it is non-empty. Storing the mode matters because
     * getShuffleMode reads the stored value before anything else.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The playlist and the audioService's copy may be different instances, so both are set.
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getCurrentPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only regenerate the shuffled playlist if the items differ.
                boolean isSameList;
                // When both lists hold the same tracks, the service copy is not shuffled again,
                // since it may be the very instance just shuffled through mPlaylist. Without
                // mPlaylist the service copy is always reshuffled.
                if (mPlaylist != null)
                    isSameList = playlist.hasSameTracks(mPlaylist);
                else
                    isSameList = false;

                if (!isSameList)
                    playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so the new mode is already stored when getShuffleMode is
        // next called, for example from onPrepareOptionsMenu.
        SharedPreferences settings = getPreferences3();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than by
     * editing the service's playlist. mPlaylist, the indicator and the stored REPEAT_MODE value
     * are then updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPreferences3();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Creates the reusable toast on first use. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when forPlaying is true and this
     * screen's playlist is the service's; every other case shows play. The buttons are looked up
     * lazily, and a layout without them is tolerated.
     */
    private void updatePlayPauseButtons(boolean forPlaying) {
        boolean showPause = (forPlaying && isCurrentPlaylistPlaying());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sound kinds sent to SetRingtoneService in the RINGTONE_TYPE extra. getSoundTypeName names
     * them in messages and throws for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Validates the request and hands the work to SetRingtoneService. It refuses with a long toast
     * when external storage is not mounted, when the item is a live stream, when a ringtone is
     * requested on a device without phone service, or when the playlist or the item at
     * trackPosition is missing. type must be a RINGTONE_TYPE_* value.
     */
    private void setAsSound(final int trackPosition, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.mPlaylist != null) {
            AudioItem item = null;
            if (this.mPlaylist.hasItem(trackPosition)) {
                item = this.mPlaylist.getItem(trackPosition);
            }
            if (item != null) {
                if (item.type.isStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService()) {
                    if (type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The service receives the item itself plus the playlist folder, so it has what it
                // needs without calling back into the activity.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(AUDIO_ITEM, item);
                intent.putExtra(AUDIO_FOLDER, mPlaylist.folder);
                intent.putExtra(RINGTONE_TYPE, type);
                this.startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * type is a menu id, not a RINGTONE_TYPE_* value. The request is stored first so that an
     * asynchronous permission result can finish it. Without WRITE_EXTERNAL_STORAGE the method asks
     * for it, after an explanation dialog when the platform wants a rationale, and returns;
     * onRequestPermissionsResult then calls setAsSound. With the permission it maps the id to a
     * sound kind at once.
     */
    private void saveSoundWithPermission(int type, int trackPosition) {
        this.pendingPermissionType = type;
        this.pendingTrackPosition = trackPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Choosing Cancel or dismissing the rationale dialog clears the pending request, so a
            // later result cannot act on a stale position.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending menu id doubles as the request code, which is how
                            // onRequestPermissionsResult tells the three sound kinds apart.
                            ActivityCompat.requestPermissions(Audio521371.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        switch (type) {
        case RINGTONE_MENU_ID:
            setAsSound(trackPosition, RINGTONE_TYPE_RINGTONE);
            break;
        case NOTIFICATION_MENU_ID:
            setAsSound(trackPosition, RINGTONE_TYPE_NOTIFICATION);
            break;
        case ALARM_MENU_ID:
            setAsSound(trackPosition, RINGTONE_TYPE_ALARM);
            break;
        default:
            break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Sends the user to the platform screen that grants write access to system settings. The
     * answer comes back in onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which resumes
     * saveSoundWithPermission with the stored type and position.
     */
    private void requestWriteSettings(int type, int trackPosition) {
        this.pendingPermissionType = type;
        this.pendingTrackPosition = trackPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // Opens the settings page for this app's own package rather than the general
                    // list of apps.
                    intent.setData(Uri.parse("package:com.mivavan.app478937"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                default:
                    pendingPermissionType = -1;
                    pendingTrackPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing maxAgeMillis in
     * the max-age extra. The result comes back later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * through PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivavan.app478937.Audio521371.PlaylistManager.action.LOAD", null, this, Audio521371_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio521371_playlist.json");
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * With ACTIVITY_TYPE "Audio", this yields "audio_event".
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Handles the audio service binding. On connect it takes the service from the binder,
     * refreshes the controls, and reconciles playlists: a service with no playlist or an empty one
     * receives mPlaylist, and a service already holding this same playlist lends its instance to
     * the activity and the adapter, so both share one object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateNowPlayingUi();

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Must initialize the service if there's a playlist.
            if (mPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getCurrentPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(mPlaylist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (mPlaylist.isSameAs(playlist)) {
                    mPlaylist = playlist;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A requested autoPlayTrack takes priority over the fresh-launch default of track
                // 0. Either way initialLoadPending is cleared, so refreshList does not start
                // playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialLoadPending = false;
                }
                else if (initialLoadPending) {
                    playTrack(0);
                    initialLoadPending = false;
                }
            }

            // The indicators are redrawn last, after any change of playlist instance above.
            updateModeIndicators();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to the shared cache file and merges this screen's own
     * cache file into it. A new CacheRefreshTask then reconciles the records with storage and
     * playback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            // Switch to the audio cache and merge the activity's own cache file into it.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio521371_cache.dat");

            refreshTask = new CacheRefreshTask();
            refreshTask.activity = Audio521371.this;
            refreshTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheItemTarget = null;
        }
    };

    private AudioCacheInterface cacheItemTarget;

    /**
     * Flashes the current-time text while paused. Each tick flips its visibility through
     * titleBlinkOn. stopTitleBlink makes the text visible again, so stopping never leaves it
     * hidden.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private boolean titleBlinkOn = false;

    /**
     * Acts only once currentTimeView has been looked up; before that the blinker is left as it is.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Polls the service's position once a second. It reschedules itself through
     * seekBar.postDelayed only while isPlaying is true, so it ends on its own after pause or stop.
     * A position of -1 shows 0:00, and ProgressBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Every title change goes through here, so statusText always mirrors the shown text. The view
     * is looked up lazily because onStop and playTrack clear trackTitleView.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * The time texts are also looked up lazily, and nothing happens if the layout lacks them.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Formats an item as its title, then an optional parenthesised list of album, artist and year,
     * then the URL when showUrl is true, all inside the listening_to string. For example, title T
     * with artist A and year Y but no album gives "T (A, Y)". With no title the URL alone is used,
     * and a null item passes an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String albumText = "";
        if (item != null) {
            boolean hasTitle = (item.title != null && item.title.length() > 0);
            boolean hasAlbum = (item.album != null && item.album.length() > 0);
            boolean hasArtist = (item.artist != null && item.artist.length() > 0);
            boolean hasYear = (item.year != null && item.year.length() > 0);
            if (hasTitle) {
                albumText = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    albumText += " (";
                    if (hasAlbum) {
                        albumText += item.album;
                        if (hasArtist) {
                            albumText += ", " + item.artist;
                        }
                        if (hasYear) {
                            albumText += ", " + item.year;
                        }
                    }
                    else if (hasArtist) {
                        albumText += item.artist;
                        if (hasYear) {
                            albumText += ", " + item.year;
                        }
                    }
                    else if (hasYear) {
                        albumText += item.year;
                    }
                    albumText += ")";
                }
                // The URL is appended only for titled items; an untitled item already uses its URL
                // as the text.
                if (item.showUrl()) {
                    if (albumText.length() > 0)
                        albumText += " ";
                    albumText += item.url;
                }
            }
            else {
                hasTitle = (item.url != null && item.url.length() > 0);
                if (hasTitle) {
                    albumText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, albumText);
    }

    /**
     * Fills the dialog fields for a stream item. With metadata other than empty(), the title gains
     * the stream title after a blank line, and the stream text lists status, current and unique
     * listeners, peak, maximum and bitrate, one per line. Otherwise only the item's title and
     * description are used. Artist, album and year are always cleared, so onPrepareDialog hides
     * those rows.
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // StreamMetadata.empty() is the shared "no data" value and is compared by identity.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + newline + newline + metadata.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch and, on the UI thread, replaces the progress dialog with the
     * details dialog, scrolled back to the top. StreamMetadata.empty() stands for no metadata.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog entirely, so a later fetch creates
                    // a fresh one through onCreateDialog.
                    removeDialog(DIALOG_TRACKINFO);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_DETAILS);
                    isNewTrackHtml(item.url);
                }
            });
        }
    }

    /**
     * Hands playlist to the service while keeping the item that is already playing. When the
     * service's list differs from mPlaylist but is the same playlist, the new list's current index
     * is pointed at the playing item. If the service is playing a different playlist, nothing is
     * handed over. The service's playback state is copied onto the new list before the hand-over.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getCurrentPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // If the playlist has changed, set the current index to what's currently playing.
                if (!oldPlaylist.matches(mPlaylist)) {
                    if (!oldPlaylist.isSameAs(playlist))
                        return;
                    // Remap the index to the new playlist.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    int newIndex = -1;
                    // For example, if the old list's current index is 3 and index 3 still holds
                    // the service's current item, the new list's current index becomes 3 without
                    // any search.
                    if (oldIndex != -1 && AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        newIndex = oldIndex;
                    }
                    else {
                        // The list indexes don't match, so search for the playing item.
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            newIndex = playlist.indexOf(playingTrack);
                            if (newIndex == -1)
                                newIndex = playlist.indexOf(playingTrack.url);
                        }
                    }
                    // An index of -1 (item not found) fails hasItem, so the new list keeps its own
                    // current index.
                    if (playlist.hasItem(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Starts trackIndex through the service the same way a notification button would. The index is
     * set on mPlaylist first, the adapter lookup only confirms the row exists, and mPlaylist is
     * handed to the service before the play intent carries the index. recyclerView must already be
     * set, as onCreate does.
     */
    private void playTrack(int trackIndex) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // Use the activity's playlist.
            audioService.setPlaylist(mPlaylist);

            // Set up the initial track to be played.
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            // Use the same action as would be used by a notification button.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // Binding with the play intent creates the service if needed. serviceBinding stops
                // onStart from binding again, and the UI refresh waits for onServiceConnected.
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    // Helper function to get the string for specific type
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
        case RINGTONE_TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RINGTONE_TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RINGTONE_TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            // Only the three RINGTONE_TYPE_* values are accepted; menu ids must be mapped before
            // calling.
            throw new IllegalArgumentException("Invalid type: "+type);
        }
        return getString(stringId);
    }

    /**
     * True only for MEDIA_MOUNTED, which is read-write storage. Read-only and absent storage both
     * count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The guard used throughout: it is true only when the service and mPlaylist both exist and
     * isSameAs says the service holds this playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && mPlaylist != null && mPlaylist.isSameAs(audioService.getCurrentPlaylist()));
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M); earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only a device reporting
     * PHONE_TYPE_NONE counts as without, which hides the ringtone entry and refuses ringtone
     * requests.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasService = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in iconColor, and SHUFFLE tints it with accentColor, so
     * the two modes differ by colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton transportView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (transportView != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                transportView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                transportView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                transportView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                transportView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                transportView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS use the same repeat icon and differ by colour (iconColor versus
     * accentColor). ONE_TRACK switches to the repeat-one icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView transportView = (ImageView) findViewById(R.id.indicator_repeat);
        if (transportView != null) {
            switch (repeatMode) {
            case OFF:
                transportView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                transportView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                transportView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                transportView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                transportView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                transportView.setColorFilter(ThemeUtils.themeColor(this, R.attr.colorPrimary));
                transportView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                transportView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                transportView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the options menu has not been
     * built yet, the request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Always clears progressWhenReady, so a collapsed spinner is not shown again when the menu is
     * rebuilt.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        progressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. When this screen's playlist
     * is the service's, the seek bar is enabled with the duration as max, the position and total
     * time are shown, polling starts if playing, and user drags seek the service. Otherwise
     * everything resets to zero, the title becomes the no-track text and the list is redrawn.
     */
    private void updateNowPlayingUi() {
        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);

                    // The service's title replaces the shown one only when nothing useful is shown
                    // yet. An error message or broadcast text already on screen is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime2 = audioService.getDuration();
                    // A duration of -1 shows 0:00; otherwise TimeFormatter formats the value.
                    setTotalTimeText((totalTime2 != -1 ? TimeFormatter.format(totalTime2) : "0:00"));

                    // Starts the once-a-second progressUpdater loop, which stops itself when
                    // playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the service's. The
                        // setProgress calls from broadcasts and polling arrive with fromUser
                        // false, so they never echo back to the service.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Update the list to reflect the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Transport buttons send the same start-service actions a notification would. Play hands
     * mPlaylist to the service again and starts at its current index. Pause and stop go straight
     * to the service. Previous and next go to the service only while it plays this playlist;
     * otherwise they just move mPlaylist's current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(mPlaylist);
                audioService.trackIndex = 0;
                // Use the same action as would be used by a notification button.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                int index = (mPlaylist != null ? mPlaylist.getCurrentIndex() : 0 );
                intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            else if (mPlaylist != null) {
                mPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            else if (mPlaylist != null) {
                mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming each new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * Context menu group ids. The group says which action was chosen, and the item id carries the
     * row position, which is how onContextItemSelected finds the row.
     */
    private static final int RINGTONE_MENU_ID = 1;
    private static final int NOTIFICATION_MENU_ID = 2;
    private static final int ALARM_MENU_ID = 3;
    private static final int SHARE_MENU_ID = 4;

    /**
     * More group ids handled by onContextItemSelected. Of these, onCreateItemContextMenu adds only
     * TRACK_INFO.
     */
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_FILE = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_FILE = 14;
    private static final int PLAY_FILE_CONTEXT = 15;
    private static final int PAUSE_FILE = 16;
    private static final int STOP_FILE = 17;
    private static final int RESET_FILE = 18;
    private static final int DELETE_FILE = 19;

    /**
     * These flags are never changed in this class, so every entry appears, except the ringtone
     * entry on devices without phone service.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * A row tap plays the tapped position; negative positions are ignored.
     */
    @Override
    public void onPlaylistItemSelected(int position) {
        if (position < 0)
            return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's menu with the position as every item id. A missing playlist or an
     * out-of-range position leaves the menu empty. A null item gets a generic header and no track
     * info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (mPlaylist == null || !mPlaylist.hasItem(position))
            return;

        AudioItem item = mPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and reads the row from the item id. Sound entries first make sure
     * system settings can be written, then ask for external storage permission. Unknown groups and
     * an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        case RINGTONE_MENU_ID:
            if (ringtoneEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettings(RINGTONE_MENU_ID, position);
                    break;
                }
                saveSoundWithPermission(RINGTONE_MENU_ID, position);
            }
            break;
        case NOTIFICATION_MENU_ID:
            if (notificationEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettings(NOTIFICATION_MENU_ID, position);
                    break;
                }
                saveSoundWithPermission(NOTIFICATION_MENU_ID, position);
            }
            break;
        case ALARM_MENU_ID:
            if (alarmEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettings(ALARM_MENU_ID, position);
                    break;
                }
                saveSoundWithPermission(ALARM_MENU_ID, position);
            }
            break;
        case SHARE_MENU_ID:
            if (shareEnabled) {
                intent = null;
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null) {
                        // Share text describes the chosen row's item. The station name is used
                        // only when that text comes out empty.
                        String albumText = buildNowPlayingText(audioItem);
                        if (albumText.length() == 0) {
                            albumText = getString(R.string.listening_to, StationNames.nameFor(this, stationId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, albumText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case TRACK_INFO:
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.getItem(position);
                if (audioItem != null) {
                    pendingInfoItem = audioItem;
                    showDialog(DIALOG_TRACKINFO);
                }
            }
            break;
        // Builds a play intent for this row and playlist and wraps it in a PendingIntent that the
        // cache service fires after downloading, alongside a PendingIntent that reloads the saved
        // playlist file. Each PendingIntent gets a fresh IdGenerator request code, since two
        // PendingIntents that differ only in extras would otherwise share one instance.
        case DOWNLOAD_AND_PLAY:
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                    int requestCode = IdGenerator.next();
                    Playlist playlist = mPlaylist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivavan.app478937.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_MANAGER_PREFIX", Audio521371_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivavan.app478937.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio521371_PlaylistManager.createLoadIntent(this, "Audio521371_playlist.json");
                    playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // A bound cache service takes the request directly. Otherwise the same
                        // request goes out as a DOWNLOAD start intent carrying the autoplay
                        // extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                        }
                        else {
                            intent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivavan.app478937.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case DOWNLOAD_FILE:
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                    // Same pattern without autoplay: a direct call when the cache service is
                    // bound, a DOWNLOAD start intent otherwise.
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivavan.app478937.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    else {
                        audioCacheService.downloadItem(audioItem.url);
                    }
                }
            }
            break;
        case CANCEL_DOWNLOAD:
            if (mPlaylist != null && audioCacheService != null) {
                AudioItem audioItem = mPlaylist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.url);
                }
            }
            break;
        case DELETE_FILE:
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivavan.app478937.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivavan.app478937.extra.FROM_URI", audioItem.url);
                        startService(intent);
                    }
                    else {
                        audioCacheService.deleteItem(audioItem.url);
                    }
                }
            }
            break;
        // For the service's current row, the playback position is rewound and the cached index
        // reset. For any other row, only the cached record's index is reset, and only when the
        // cache service is bound.
        case RESET_FILE:
            if (mPlaylist != null && audioService != null && (mPlaylist.isSameAs(audioService.getCurrentPlaylist()) && mPlaylist.isCurrent(position))) {
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                    audioCacheService.setItemIndex(mPlaylist.getItemKey(position), 0);
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (audioService != null && mPlaylist != null) {
                boolean updated = false;
                if (audioCacheService != null) {
                    audioCacheService.setItemIndex(mPlaylist.getItemKey(position), 0);
                    updated = true;
                }
                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Pause and stop act only on the row that is the service's current track in this playlist.
        case PAUSE_FILE:
            if (audioService != null && mPlaylist != null && (mPlaylist.isSameAs(audioService.getCurrentPlaylist()) && mPlaylist.isCurrent(position))) {
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case STOP_FILE:
            if (audioService != null && mPlaylist != null && (mPlaylist.isSameAs(audioService.getCurrentPlaylist()) && mPlaylist.isCurrent(position))) {
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case PLAY_FILE:
        case PLAY_FILE_CONTEXT:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters here: the controls stub is inflated before its buttons are looked up,
        // and saved UI state is restored before the playlist decision. The playlist is then either
        // requested from the manager or built directly from the resource arrays.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio521371_activity_title);

        // With NO_ID as the inflated id, the inflated layout keeps its own id. If inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content never changes the list's own size, which allows setHasFixedSize.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If there was no station set, look up the default one.
        if (stationId == -1) {
            stationId = StationNames.currentIndex(this);
        }

        // Restores the dialog and title state written by onSaveInstanceState; key is only a reused
        // local.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATEKEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATEKEY_LAST_BAD_HTML);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(STATEKEY_PENDING_INFO_ITEM);

            String key = STATEKEY_TRACK_INFO_TITLE;
            trackInfoTitle = savedInstanceState.getString(key);
            key = STATEKEY_TRACK_INFO_ALBUM;
            trackInfoAlbum = savedInstanceState.getString(key);
            key = STATEKEY_TRACK_INFO_ARTIST;
            trackInfoArtist = savedInstanceState.getString(key);
            key = STATEKEY_TRACK_INFO_YEAR;
            trackInfoYear = savedInstanceState.getString(key);
            key = STATEKEY_TRACK_INFO_SHOUTCAST;
            trackInfoShoutcast = savedInstanceState.getString(key);
            key = STATEKEY_TRACK_INFO_DESCRIPTION;
            trackInfoDescription = savedInstanceState.getString(key);
            key = STATEKEY_TRACK_INFO_SCROLL_Y;
            trackInfoScrollY = savedInstanceState.getInt(key, 0);
            key = STATEKEY_STATUS_TEXT;
            statusText = savedInstanceState.getString(key);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(STATEKEY_START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATEKEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATEKEY_PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // On recreation or a notification launch, initialLoadPending is false, so track 0
            // never auto-plays; an explicit AutoPlayTrack extra is still honoured.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        initialLoadPending = true;
        if (savedInstanceState != null || fromNotification) {
            initialLoadPending = false;
        }

        // While the manager is still expanding from an earlier request, no new load is started.
        // The expandable flags are recomputed only on a fresh start, and the refresh spinner stays
        // up until PLAYLIST_EXPANDED or an ERROR arrives.
        if (Audio521371_PlaylistManager.isExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio521371_track_types, R.array.Audio521371_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean loaded = Audio521371_PlaylistManager.isExpanding(this);
            if (loaded) {
                showRefreshAction();
            }
        }
        else {
            // Otherwise an expandable playlist is loaded from the saved file and arrives later
            // through PlaylistManagerReceiver. A fixed playlist is built at once from the resource
            // arrays, with the current modes, and shown immediately.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio521371_track_types, R.array.Audio521371_track_files);
            if (playlistExpandable) {
                // Load the saved playlist; it is expanded if it can't be loaded.
                refreshNeeded = true;
                // A saved copy up to one day old is accepted (24 * 60 * 60 * 1000 = 86,400,000
                // ms). 0 is passed while track info is showing or pending.
                long maxAgeMillis = (!showingTrackInfo && pendingInfoItem == null) ? 24 * 60 * 60 * 1000 : 0;
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio521371/playlist_15";
                Playlist.PlaylistExpander expander = builder
                        .withResources(this, R.array.Audio521371_track_files, R.array.Audio521371_track_titles, R.array.Audio521371_track_descriptions, R.array.Audio521371_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = this.getClass().getName();
                mPlaylist = expander.build();

                refreshList();

            }
        }

        // Let the volume keys control the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet; onToolbarSwatchReady repaints when one is ready.
        applyThemeColors(-1);
    }

    /**
     * DIALOG_TRACK_DETAILS inflates a fresh details view each time it is created, and OK or cancel
     * clears showingTrackInfo. DIALOG_TRACKINFO is an indeterminate progress dialog. Cancelling it
     * stops the running info task and removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_DETAILS:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case DIALOG_TRACKINFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_TRACKINFO);
                        }
                    }
                });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For the details dialog, artist, album, year, stream text and description each have a
     * heading, a divider line and a text that are shown together when the field has text and
     * hidden together when it is empty. For the progress dialog, this is where the info fetch
     * actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_DETAILS) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == DIALOG_TRACKINFO) {
            // Stream items start a StreamInfoTask on their URL unless it equals lastBadHtml, in
            // which case details are shown at once from the item alone. Asset items open an
            // AssetFileDescriptor under the playlist folder: for example, folder a and URL b.mp3
            // open a/b.mp3. Other items start a FileInfoTask on the URL. Each task gets a listener
            // bound to this activity and item.
            final AudioItem infoItem = this.pendingInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isStream()) {
                    if (isNewTrackHtml(infoItem.url)) {
                        this.pendingInfoItem = infoItem;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio521371TrackMetadataListener(this, infoItem));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{infoItem.url});
                        return;
                    }
                    showTrackInfo(infoItem, StreamMetadata.empty());
                    return;
                }
                this.pendingInfoItem = infoItem;
                Audio521371TrackInfoCallback tagListener = new Audio521371TrackInfoCallback(this, infoItem);
                if (infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    infoTask = assetTask;
                    try {
                        String url = infoItem.url;
                        String folder = mPlaylist != null ? mPlaylist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio521371ShowTrackInfoRunnable(this, infoItem));
                        }
                        return;
                    }
                }
                FileInfoTask urlTask = new FileInfoTask(tagListener);
                infoTask = urlTask;
                urlTask.execute(new String[]{infoItem.url});
                return;
            }
            // With no pending item the progress dialog is removed and the failure toast shown.
            if (uiHandler != null) {
                uiHandler.post(new Audio521371TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept only when refreshNeeded, and its reference lets showRefreshAction
     * expand it. A spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            int showLimit = MenuItem.SHOW_AS_ACTION_ALWAYS;
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(showLimit);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Repeat entries are consumed here only when mPlaylist exists. Shuffle entries, and repeat
     * entries without a playlist, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            return super.onOptionsItemSelected(item);
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            return super.onOptionsItemSelected(item);
        case R.id.repeat_mode_off:
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            }
            return super.onOptionsItemSelected(item);
        case R.id.repeat_mode_single:
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            }
            return super.onOptionsItemSelected(item);
        case R.id.repeat_mode_all:
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            }
            return super.onOptionsItemSelected(item);
        // Always reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            break;
        // The list position is saved first, so refreshList reopens the rebuilt list at the same
        // row through restoreListPosition.
        case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        // Prefers the service's current title and URL. Otherwise it describes mPlaylist's current
        // item, and the station name is the fallback when both give no text.
        case R.id.share:
            {
                AudioItem item2;
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTrackTitle();
                    // The no-track placeholder is never shared as a title.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showUrl()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += item2.url;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    item2 = mPlaylist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(item2);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.nameFor(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
            }
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the effective shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        int id = R.id.repeat_mode_off;
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels any info fetch and stops the blinker, so neither touches the views after
     * destruction; onStop has already unbound the services.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        this.audioService = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * The list position, playback state and current index are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Return from the system write-settings screen: if access was granted, the stored request
     * continues to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    saveSoundWithPermission(pendingPermissionType, pendingTrackPosition);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks that this instance is handing retained state to its replacement; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returning from the background re-syncs an expandable playlist from the manager's last
     * status. EXPANDED expands again from resources, SAVED reloads a saved copy up to a day old,
     * and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the playlist only if it's expandable.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio521371_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long oneDayMillis = 24 * 60 * 60 * 1000;
                startPlaylistLoad(oneDayMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll offset is read from the live view only while the details dialog is showing.
     * Otherwise no scroll key is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null)
            savedInstanceState.putParcelable(STATEKEY_PENDING_INFO_ITEM, pendingInfoItem);
        savedInstanceState.putString(STATEKEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATEKEY_SHOWING_TRACK_INFO, showingTrackInfo);
        String key;
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                key = STATEKEY_TRACK_INFO_SCROLL_Y;
                savedInstanceState.putInt(key, trackInfoScrollY);
            }
        }

        key = STATEKEY_TRACK_INFO_TITLE;
        savedInstanceState.putString(key, trackInfoTitle);
        key = STATEKEY_TRACK_INFO_ALBUM;
        savedInstanceState.putString(key, trackInfoAlbum);
        key = STATEKEY_TRACK_INFO_ARTIST;
        savedInstanceState.putString(key, trackInfoArtist);
        key = STATEKEY_TRACK_INFO_YEAR;
        savedInstanceState.putString(key, trackInfoYear);
        key = STATEKEY_TRACK_INFO_SHOUTCAST;
        savedInstanceState.putString(key, trackInfoShoutcast);
        key = STATEKEY_TRACK_INFO_DESCRIPTION;
        savedInstanceState.putString(key, trackInfoDescription);

        savedInstanceState.putBoolean(STATEKEY_START_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(STATEKEY_REFRESH_NEEDED, refreshNeeded);
        savedInstanceState.putBoolean(STATEKEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATEKEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services once, with serviceBinding blocking a repeat while a connection is
     * pending, and registers the three local receivers, each only if it is not already registered.
     * updateNowPlayingUi runs now and again from onServiceConnected once the binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivavan.app478937.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent("com.mivavan.app478937.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivavan.app478937.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivavan.app478937.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivavan.app478937.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivavan.app478937.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivavan.app478937.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivavan.app478937.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivavan.app478937.Audio521371.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels cache reconciliation, unbinds both services, unregisters the receivers and drops
     * cached views, so no broadcasts are handled while stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist.
            if (!Audio521371_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (serviceBound) {
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            this.unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
          broadcastManager.unregisterReceiver(setRingtoneReceiver);
          setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
          broadcastManager.unregisterReceiver(playlistManagerReceiver);
          playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent screens are named by a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.checkTheme(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio521371_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state and current index, in this activity's private preferences.
     * restoreListPosition reads back only the row.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(LIST_POSITION_KEY, index);

                if (mPlaylist != null) {
                    editor.putString(PLAYER_STATE, mPlaylist.playbackState.name());
                    editor.putInt(CURRENT_TRACK, mPlaylist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(LIST_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The stored preference wins. getStoredShuffleMode defaults to SEQUENTIAL when no value is
     * stored, so the playlist and service fallbacks apply only when the preferences object is
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as both the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPreferences3();
        if (settings != null) {
            String modeName = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPreferences3();
        if (settings != null) {
            String modeName = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * A named file, so every screen using this name shares the stored modes, unlike
     * getPreferences, which is per activity class.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.mivavan.app478937.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The manager answers with PLAYLIST_SAVED, which PlaylistManagerReceiver accepts without
     * changing anything.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivavan.app478937.Audio521371.PlaylistManager.action.SAVE", null, this, Audio521371_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio521371_playlist.json");

        // The playlist is handed to the PlaylistManager through a static variable.
        Audio521371_PlaylistManager.setCurrentPlaylist(mPlaylist);
        this.startService(intent);
    }

    /**
     * Rebuilds the automatic playlist from the track resource arrays in the manager service. A
     * playlist built from an expander carrying the id, source, current modes and owner is staged
     * statically, and the resource ids travel in the intent. The manager saves the result and
     * reports PLAYLIST_EXPANDED or an ERROR, and the refresh spinner stays up until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivavan.app478937.Audio521371.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio521371_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio521371/playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio521371_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID", R.array.Audio521371_track_files);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio521371_track_titles);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio521371_track_descriptions);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio521371_track_types);

        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio521371_playlist.json");
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, or hands the current mPlaylist to the existing one, then
     * restores the scroll position. With the service bound, autoPlayTrack or track 0 plays only if
     * the service is starting or is paused on another playlist; the pending request is cleared
     * either way.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio521371));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(mPlaylist);
        }

        restoreListPosition();

        if (mPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = mPlaylist.isSameAs(audioService.getCurrentPlaylist());
                // Start playing right away if it's preparing, or if it's paused and not the same playlist.
                if (audioService.isStarting() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                initialLoadPending = false;
            }
            else if (initialLoadPending) {
                boolean isSamePlaylist = mPlaylist.isSameAs(audioService.getCurrentPlaylist());
                // Start playing right away if it's preparing, or if it's paused and not the same playlist.
                if (audioService.isStarting() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                initialLoadPending = false;
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * maps it to exists on disk.
     */
    private static boolean isCachedFile(Audio521371 activity, String filePath) {
        return activity.audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(activity.audioCacheService.getItemPath(filePath)).exists();
    }

    /**
     * False for null and for the URL stored in lastBadHtml.
     */
    private boolean isNewTrackHtml(String rawUrl) {
        return (rawUrl != null && !rawUrl.equals(lastBadHtml));
    }

    /**
     * Bundle keys used by onSaveInstanceState and onCreate. Changing a value drops state saved
     * under the old key.
     */
    public static final String STATEKEY_PENDING_INFO_ITEM = "GettingTrackInfo";
    public static final String STATEKEY_LAST_BAD_HTML = "LastBad7Html";
    public static final String STATEKEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    public static final String STATEKEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String STATEKEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String STATEKEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String STATEKEY_TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String STATEKEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    public static final String STATEKEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    public static final String STATEKEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    public static final String STATEKEY_STATUS_TEXT = "StatusText";

    private static final String STATEKEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATEKEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATEKEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Extra names under which setAsSound sends its request to SetRingtoneService.
     */
    private static final String RINGTONE_TYPE = "com.mivavan.app478937.SetRingtoneService.RINGTONE_TYPE";
    private static final String AUDIO_ITEM = "com.mivavan.app478937.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.mivavan.app478937.SetRingtoneService.AUDIO_FOLDER";

    /**
     * Keys in the named preferences file returned by getPreferences3.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the per-activity preferences written by saveListPosition.
     */
    private static final String LIST_POSITION_KEY = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
}
