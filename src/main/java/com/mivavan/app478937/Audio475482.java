/*
 * Shows a playlist of bundled audio tracks, drives playback through a bound AudioService and keeps
 * download state in step through a bound AudioCacheService. onCreate either builds the playlist
 * directly from resource arrays or asks Audio475482_PlaylistManager to load or expand it. The
 * result of that request comes back as a local broadcast to PlaylistManagerReceiver, which adopts
 * the manager's static playlist and syncs it into the service. onStart binds both services and
 * registers three receivers; onStop saves the playlist, cancels CacheSyncTask, unbinds and
 * unregisters. Once connected, the activity and the service can hold one shared Playlist instance,
 * and shuffle and repeat modes persist in shared preferences.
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
 * The activity is its own listener for the transport buttons and for the adapter's row taps and
 * row context menus. refreshPlaylistView passes this object as all three listeners when it creates
 * the PlaylistAdapter.
 */
public class Audio475482 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean showToolbarImage = true;
    /**
     * These switches gate the ringtone, notification, alarm and share entries both when the
     * context menu is built and when a choice is handled. This class only reads them, so all four
     * actions stay on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuEnabled = true;
    private boolean retained;
    protected LinearLayoutManager layoutManager;
    /**
     * Tells onCreateOptionsMenu whether to keep the refresh item. It is saved in the instance
     * state, so a recreated activity keeps or drops the item the same way.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that came in before the menu item existed.
     * onCreateOptionsMenu replays the request once it has found the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * When true and no autoPlayTrack is set, the next service connection or playlist refresh
     * starts track 0. Each of those paths resets it to false after acting.
     */
    private boolean refreshPending;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the last text given to setTitleText and is saved in the instance state. Several paths
     * compare it with the no_track string to decide whether the title label may be overwritten or
     * cleared.
     */
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Background color of the music controls, taken from the primary toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * used once, by onServiceConnected or refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private AudioCacheInterface pendingTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so quick repeated taps replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, prev and next buttons and for the title and time text. The
     * starting value lasts only until applyThemeColors runs at the end of onCreate.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is inactive. It comes from the
     * toolbar theme's accent color when one exists.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * The service instance obtained from its binder. Every use checks it for null, because it is
     * set only after the connection callback and cleared in onDestroy.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when the AudioService binding completes. It redraws the controls, starts the
        // paused-time blink, and reconciles the two playlists: an empty service receives this
        // activity's list without autostart, and a service already on an equal list lends its own
        // instance. It then plays autoPlayTrack or, if a refresh is pending, track 0, and finally
        // refreshes the mode indicators.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through its service field. Steps below check
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;

            // Redrawn first so the seek bar, times and title reflect the service before the
            // playlist reconciliation below can start a track.
            updatePlaybackUi();

            // A service paused on this list blinks the time label.
            if (audioService != null && isOnServicePlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                // A service with no list, or an empty one, receives this activity's list.
                // Autostart is turned off so that handing over the list does not begin playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance makes the activity and the service share one
                    // current index and playback state. The adapter is pointed at that same
                    // instance so the rows follow it.
                    playlist = servicePlaylist; // use playlist created by service
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter audioAdapter = (PlaylistAdapter)trackList.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack wins over refreshPending. Both are cleared, so each request starts
                // playback at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference itself is dropped in
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Runs when the cache service binding completes. The two cache setup calls finish before
     * CacheSyncTask starts, so the task sees the entries they leave behind.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;

            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio475482_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads this activity's fields from its background thread, so the reference
            // must be set before execute.
            cacheTask.activity = Audio475482.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection leaves audioCacheService set; the cache code paths elsewhere check
            // only that reference.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Background pass that reconciles the cache service's entries with the playlist. For each item
     * it fixes pins against the files on disk. When AudioService is bound it also downloads queued
     * items, marks stale playing entries as stopped, and mirrors the service's current item state.
     * It reports whether anything changed, so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio475482 activity;

        /**
         * Returns false without work when either the playlist or the cache service is missing.
         * onPostExecute then skips the redraw.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist activityPlaylist = activity.playlist;
            if (activityPlaylist == null || activity.audioCacheService == null) {
                return false;
            }
            boolean didSomething = false;

            // A QUEUED entry is downloaded only while this check returns true.
            boolean mobile = NetworkState.isConnected();

            AudioService as;
            as = activity.audioService;
            if (as != null) {
                // When the service plays another list, currentItem is AudioItem.empty(). The later
                // current-item checks are also gated on sameList.
                boolean sameList = activity.playlist.isSameAs(as.getCurrentPlaylist());
                AudioItem currentItem = sameList ? as.getCurrentItem() : AudioItem.empty();
                int n = activity.playlist.size();
                didSomething = false;
                for (int i = 0; i < n; ++i) {
                    // Checked once per item, so the cancel(true) in onStop ends the loop between
                    // items.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String link = item.url;
                    boolean isCurrentItem = item.isSameAs(currentItem);

                    // Only items that already have a cache entry are reconciled; items without one
                    // fall through to the current-item check below.
                    if (activity.audioCacheService.containsItem(link)) {
                        CacheItem ci = activity.audioCacheService.getItem(link);
                        if (ci.pinned) {
                            // A file counts as present when the cached file exists on disk.
                            // Otherwise a pinned entry loses its pin.
                            boolean fileExists = Audio475482.isFileCached(activity, ci.fileName);
                            if (!fileExists) {
                                activity.audioCacheService.setItemFlag(link, false);
                                didSomething = true;
                            }
                        } else {
                            // An unpinned DOWNLOADED entry is pinned if its file exists and reset
                            // to NONE if not. Example: the file was removed from disk, so the
                            // state becomes NONE and didSomething makes the list redraw.
                            if (ci.state == CacheItem.CacheItemState.DOWNLOADED) {
                                boolean fileExists = Audio475482.isFileCached(activity, ci.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(link, true);
                                } else {
                                    activity.audioCacheService.setItemState(link, CacheItem.CacheItemState.NONE);
                                }
                                didSomething = true;
                            }
                        }
                        CacheItem.CacheItemState state = ci.state;
                        // A QUEUED entry starts downloading only when connected and the item is a
                        // downloadable non-stream. Otherwise a PLAYING or STREAMING entry that is
                        // not the service's current item on this list is set to STOPPED.
                        if (mobile && state == CacheItem.CacheItemState.QUEUED) {
                            if (item.isDownloadable()
                                    && !item.type.isStream()) {
                                activity.audioCacheService.downloadItem(item.url);
                            }
                        } else {
                            if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                if (!sameList || !isCurrentItem) {
                                    activity.audioCacheService.setItemState(link, CacheItem.CacheItemState.STOPPED);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                    // The service's current item is marked STREAMING, PLAYING or PAUSED to match
                    // the service. Any other service state leaves the entry alone.
                    if (sameList && isCurrentItem) {
                        if (as.isPlaying()) {
                            if (as.isStreaming()) {
                                activity.audioCacheService.setItemState(link, CacheItem.CacheItemState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemState(link, CacheItem.CacheItemState.PLAYING);
                            }
                            didSomething = true;
                        } else if (as.isPaused()) {
                            activity.audioCacheService.setItemState(link, CacheItem.CacheItemState.PAUSED);
                            didSomething = true;
                        }
                    }
                }
            } else {
                // Without a bound AudioService only the pin and file checks run. No downloads
                // start and no playback states change.
                int n = activity.playlist.size();
                didSomething = false;
                for (int i = 0; i < n; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String link = item.url;

                    if (activity.audioCacheService.containsItem(link)) {
                        CacheItem ci = activity.audioCacheService.getItem(link);
                        if (ci.pinned) {
                            boolean fileExists = Audio475482.isFileCached(activity, ci.fileName);
                            if (!fileExists) {
                                activity.audioCacheService.setItemFlag(link, false);
                                didSomething = true;
                            }
                        } else {
                            if (ci.state == CacheItem.CacheItemState.DOWNLOADED) {
                                boolean fileExists = Audio475482.isFileCached(activity, ci.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(link, true);
                                } else {
                                    activity.audioCacheService.setItemState(link, CacheItem.CacheItemState.NONE);
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            }
            return didSomething;
        }

        /**
         * Ignores a cancelled task, and calls notifyDataSetChanged only when the background pass
         * reported a change.
         */
        @Override
        protected void onPostExecute(Boolean didSomething) {
            if (isCancelled()) {
                return;
            }
            if (didSomething && activity.trackList != null) {
                RecyclerView.Adapter a = activity.trackList.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
    /**
     * Created on each cache connection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Returns false when the cache service is missing or the name is null or empty. Otherwise it
     * asks the service for the file's full path and checks that the file exists.
     */
    private static boolean isFileCached(Audio475482 activity, String fileName) {
        if (activity.audioCacheService != null && fileName != null && fileName.length() > 0) {
            File f = new File(activity.audioCacheService.getItemPath(fileName));
            return f.exists();
        }
        return false;
    }

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in by onPrepareDialog from the
     * trackInfo fields below.
     */
    private View trackInfoView;
    /**
     * The content of the track info dialog. Each field is saved in the instance state, so the
     * dialog can be filled again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. onSaveInstanceState reads
     * the dialog's scroll offset only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being loaded. A non-null value restored in onCreate means a load was
     * under way.
     */
    AudioItem pendingItem;
    /**
     * The running info loader. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    InfoLoadTask infoLoader;
    /**
     * hasChangedHtml compares a stream URL with this value, and a match skips the stream metadata
     * fetch. It is volatile, so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Created with the activity on the main thread; loader results post their dialog work through
     * it.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * True when the resource track list must be loaded or expanded by the playlist manager service
     * rather than built in place. It decides the paths taken by onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws
     * IllegalArgumentException, so callers pass only those three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * SHUFFLE only changes the tint to primaryColor. SEQUENTIAL and any other mode reset the icon
     * and use secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle_indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffle_indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. Active modes are tinted with primaryColor and OFF
     * with secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat_indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_indicator == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat_indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat_indicator.setColorFilter(ThemeUtils.themeColor(this, R.attr.colorPrimary));
                repeat_indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * A value of -1 means there is no swatch. The primary color then comes from the toolbar theme,
     * and without a theme primaryColor keeps its earlier value. secondaryColor defaults to
     * primaryColor and is replaced by the theme's accent color when a toolbar theme exists. Each
     * view is looked up again and skipped if the layout lacks it.
     */
    private void applyThemeColors(int newToolbarColor) {
        if (newToolbarColor == -1) {
            // no swatch color, take it from the toolbar theme
            int theme = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
            if (theme != 0) {
                newToolbarColor = ThemeUtils.primaryColorOf(ThemeUtils.styleOf(this, theme));
                primaryColor = newToolbarColor;
            }
        } else {
            primaryColor = newToolbarColor;
        }
        secondaryColor = primaryColor;
        final int t2 = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
        if (t2 != 0) {
            secondaryColor = ThemeUtils.accentColorOf(ThemeUtils.styleOf(this, t2), primaryColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * The primary swatch colors the controls background. The secondary swatch is passed on to
     * applyThemeColors and so becomes the tint for the buttons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int secondarySwatchColor) {
        if (primarySwatchColor != -1) {
            toolbarColor = primarySwatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondarySwatchColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void savePlaylist() {
        // The intent carries only the file name. The playlist itself goes to the manager through
        // its static setter, so the setter must run before the service is started.
        Intent intent = new Intent("com.mivavan.app478937.Audio475482.PlaylistManager.action.SAVE", null, this, Audio475482_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio475482_playlist.json");
        Audio475482_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The max age goes to the manager in an extra. The outcome arrives later as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivavan.app478937.Audio475482.PlaylistManager.action.LOAD", null, this, Audio475482_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio475482_playlist.json");
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent activity is offered only when the theme check for "material"
        // passes.
        return themeChecker.checkTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        final String[] list = getResources().getStringArray(R.array.activity_000_classes);
        return list;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the layout, the controls and the list, then restores saved state and the launch
     * extras. It then obtains the playlist in one of three ways: wait for a manager job already
     * running, request a load when the list is expandable, or build it directly from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio475482_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout. The stub is replaced
            // by that root, so later lookups find the controls.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton==null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton !=null) {
            playButton .setOnClickListener(this);
        }

        if (pauseButton==null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator !=null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view must exist before refreshPlaylistView runs below. That method returns
        // early when trackList is null.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Index used by StationNames to name the station in the fallback share text; it is
        // computed only once.
        if (themeResId == -1) {
            themeResId = StationNames.currentIndex(this);
        }

        // Local flag that also becomes true when a track-info load was under way. Its only use is
        // choosing a max age of 0 below.
        boolean showingTrackInfo2 = false;
        if (savedInstanceState != null) {
            showingTrackInfo2 = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfo2;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo2 = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before any service connection can replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText!= null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo2 = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        boolean playlistIsSaved = Audio475482_PlaylistManager.isLoadingOrExpanding(this);
        // A manager job that is already running gets no new request; its result reaches
        // PlaylistManagerReceiver. The expandable flags are computed only on a fresh start,
        // because after recreation the saved values stand.
        if (playlistIsSaved) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio475482_track_types, R.array.Audio475482_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean refresh = Audio475482_PlaylistManager.isExpanding(this);

            // The refresh progress is shown only while the manager is expanding. If the menu is
            // not built yet, showRefreshAction records the request instead.
            if (refresh) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio475482_track_types, R.array.Audio475482_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while track info is showing or loading, and otherwise 86400000
                // milliseconds (24 hours).
                final long maxAge = (showingTrackInfo || showingTrackInfo2) ? 0 : 86400000;
                loadPlaylistIfStale(maxAge);
            } else {
                // A non-expandable list is built synchronously from four resource arrays. Its
                // shuffle and repeat modes are read from preferences, and it is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio475482/playlist_20";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio475482_track_files,
                        R.array.Audio475482_track_titles,
                        R.array.Audio475482_track_descriptions,
                        R.array.Audio475482_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies swatch colors.
        applyThemeColors(-1);
    }

    /**
     * Shows the service's state when it plays this list. Otherwise it resets everything to "no
     * track", stops the time blink and redraws the rows. Nothing happens when the layout has no
     * seek bar.
     */
    private void updatePlaybackUi() {
        // Looked up again on each call, since onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isOnServicePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no label is cached, nothing has been shown,
                    // or the no_track text is showing. An error or status text already shown is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTitleText(title);
                    }
                    int seekPosition = audioService.getPosition();
                    // A position of -1 is shown as 0:00 with the bar at the start.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying()) {
                        // Progress updates are scheduled only while playing. progressUpdater then
                        // posts itself again every 1000 ms for as long as the service keeps
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean fromTouch) {
                        // Only user drags seek, and only while this list is the service's. The
                        // time label follows the drag in either case.
                        if (fromTouch && audioService != null) {
                            if (isOnServicePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not on the service's list: the controls are reset to a no-track state, the blink
                // stops, and the rows are redrawn so no row shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter a = trackList.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu can replay the request.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the pending flag, so a later menu creation does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only for expandable lists. An EXPANDED status triggers a fresh expansion and a SAVED
     * status a reload if the saved copy is older than 86400000 ms; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio475482_PlaylistManager.getStatus(this);
            final long maxAge = 86400000;
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(maxAge);
            }
        }
    }

    /**
     * Reads the player type and binds both services once per start; bindRequested blocks a second
     * bind before the first connection arrives. Each receiver is registered only when its field is
     * null, and onStop unregisters it and sets the field back to null. The playback UI is
     * refreshed at the end.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startServiceIntent = new Intent("com.mivavan.app478937.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivavan.app478937.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivavan.app478937.broadcast.STATE_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivavan.app478937.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivavan.app478937.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivavan.app478937.Audio475482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivavan.app478937.Audio475482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivavan.app478937.Audio475482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivavan.app478937.Audio475482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivavan.app478937.Audio475482.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws with whatever service reference is held; onServiceConnected redraws once the
        // binding completes.
        updatePlaybackUi();
    }

    /**
     * Saves the list scroll position and the playlist's playback state and current index on every
     * pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();

        retained = false;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. The sync
     * task is cancelled before the cache service is unbound. Both bindings and all receivers are
     * released and their flags reset so the next onStart rebinds and re-registers. Cached views
     * are dropped and the refresh progress hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio475482_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Stores the dialog state, refresh flags and title text under the keys that onCreate reads
     * back. The scroll offset is written only while the track info dialog is showing; otherwise it
     * restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475482_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    private boolean bindRequested;
    private LocalBroadcastManager broadcastManager;

    /**
     * statusText is updated even when the label is missing, so later comparisons always see the
     * latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view lookup is cached in a field. Any layout without the view is silently skipped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * Before API 23 (M) the permission needs no runtime grant, so the result is true. From M on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * On return from the system write-settings screen, a granted permission resumes the pending
     * request with the storage permission step. A refusal drops the pending request. The base
     * class sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Hands the manager an expander with this list's id, modes and owner through the static
     * setter. The four resource ids travel in the intent, with a request to save once expanding is
     * done. The refresh progress is shown until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivavan.app478937.Audio475482.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio475482_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio475482/playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio475482_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID", R.array.Audio475482_track_files);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio475482_track_titles);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio475482_track_descriptions);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio475482_track_types);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio475482_playlist.json");
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, and otherwise
     * swaps the playlist into it. It then restores the scroll position. A pending autoPlayTrack or
     * refresh starts playback only when the service is starting, or paused on another list.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio475482));
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter)trackList.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean listChanged;
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                listChanged = !playlist.isSameAs(servicePlaylist);
                // Example: the service is paused on this same list and autoPlayTrack is 3. Nothing
                // plays, but autoPlayTrack is still reset to -1.
                if (audioService.isStarting() || (audioService.isPaused() && listChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!refreshPending) {
                // Without an autoplay request or a pending refresh, the method ends here and
                // refreshPending is left as it is.
                return;
            } else {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                listChanged = !playlist.isSameAs(servicePlaylist);
                if (audioService.isStarting() || (audioService.isPaused() && listChanged)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for shuffle and repeat modes. It is separate from the
        // activity's getPreferences file, which holds the scroll position.
        return getSharedPreferences("com.mivavan.app478937.AudioActivity", MODE_PRIVATE);
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * The saved preference comes first. The playlist, then the service, then OFF are used only
     * when loadRepeatPref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        repeatMode = loadRepeatPref();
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

    /**
     * Same order as getRepeatMode: the preference first, then the playlist, the service and
     * finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = loadShufflePref();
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
     * Returns OFF when nothing is stored. A stored name that no enum constant has makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleModeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service, the local list and the indicator, then saves it
     * synchronously with commit. Menu calls pass null and show no toast; the indicator button
     * passes a text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The local list is reshuffled when SHUFFLE is chosen. The service's list is reshuffled only
     * when it lacks the same tracks as the local list. That avoids a second shuffle when the two
     * hold the same tracks, such as the instance adopted in onServiceConnected.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getCurrentPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Stores the first fully visible row, using 0 when there is none, plus the playlist's playback
     * state and current index. Everything goes in the activity's private preferences with a
     * synchronous commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    protected RecyclerView trackList;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    int themeResId = -1;
    /**
     * The permission request waiting for an answer and the track it applies to. Both are -1 when
     * nothing is pending, and every grant, refusal or cancel resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Codes 1, 2 and 3 pick ringtone, notification sound and alarm sound in
     * requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION1 = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION2 = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION3 = 3;

    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Returns true when no TelephonyManager is available. It returns false only when the phone
     * type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, the item present, not a live
     * stream, and telephony when the type is ringtone. Each failed check shows a long toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.hasItem(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivavan.app478937.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pause button is shown only while playing on this activity's list, and otherwise the play
     * button. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing) && isOnServicePlaylist();
        int visibility1;
        int visibility2;
        if (showPause) {
            visibility1 = View.GONE;
            visibility2 = View.VISIBLE;
        }
        else {
            visibility1 = View.VISIBLE;
            visibility2 = View.GONE;
        }
        if (playButton==null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton !=null) {
            playButton .setVisibility(visibility1);
        }
        if (pauseButton==null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visibility2);
        }
    }

    private boolean isOnServicePlaylist() {
        // True only when both objects exist and the service's current playlist equals this one by
        // isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist());
    }


    /**
     * Marks the track current locally and takes the item from the adapter, so nothing plays
     * without an adapter. It then hands the list to the service and starts a play intent with the
     * index. If not bound, it binds with that intent and onServiceConnected redraws; otherwise it
     * redraws now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter pa = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = null;
        if (pa != null) {
            item = (AudioItem)pa.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached label makes the next setTitleText look it up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * The menu item's id carries the track index and its group id carries the action, as built in
     * onCreateItemContextMenu. A handled group returns true even when its checks leave nothing to
     * do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != CONTEXT_MENU_GROUP_TRACK_INFO) {
                Intent intent = null;
                switch (groupId) {
                    case CONTEXT_MENU_GROUP_RINGTONE:
                        // The sound actions need the write-settings permission first. Without it,
                        // requestWriteSettingsPermission opens the system screen and
                        // onActivityResult continues with the storage step.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION1, trackIndex);
                            }
                            else {
                                requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION1, trackIndex);
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION2, trackIndex);
                            }
                            else {
                                requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION2, trackIndex);
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_ALARM_SOUND:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION3, trackIndex);
                            }
                            else {
                                requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION3, trackIndex);
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_SHARE:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(trackIndex);
                                if (item2 != null) {
                                    String buffer = buildNowPlayingText(item2);
                                    // Falls back to a text with the station name when the built
                                    // text comes back empty.
                                    if (buffer.length() == 0) {
                                        buffer = getString(R.string.listening_to, StationNames.nameFor(this, themeResId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, buffer);
                                }
                                else {
                                    int resId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                int resId = R.string.error_no_playlist;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    // Wraps a play intent, including a nested PendingIntent that reloads the saved
                    // playlist, in a PendingIntent handed to the cache service. The cache service
                    // can then start playback once the download finishes. Each PendingIntent takes
                    // its own IdGenerator request code, so one does not replace another.
                    case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null && item2.isDownloadable()
                                    && !item2.type.isStream()) {
                                int requestCode = IdGenerator.next();

                                Playlist pl = playlist;
                                String title = item2.title;

                                Intent intent1 = new Intent("com.mivavan.app478937.audio.action.PLAY", null, this, AudioService.class);
                                intent1.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", trackIndex);
                                intent1.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                                if (pl != null) {
                                    intent1.putExtra("com.mivavan.app478937.extra.PLAYLIST_ID", pl.id);
                                }
                                intent1.putExtra("com.mivavan.app478937.extra.PLAYLIST_MANAGER_PREFIX", Audio475482_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent1.putExtra("com.mivavan.app478937.extra.TITLE", title);
                                }
                                final String urlOrFilename = "Audio475482_playlist.json";

                                Intent intent2 = Audio475482_PlaylistManager.createLoadIntent(this, urlOrFilename);
                                intent1.putExtra("com.mivavan.app478937.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent2, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent1, 0);
                                if (autoPlayIntent != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request goes out as a DOWNLOAD intent carrying the autoplay
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item2.url, false, true, autoPlayIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", item2.url);
                                        cacheIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(cacheIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null && item2.isDownloadable()
                                    && !item2.type.isStream()) {
                                // Plain download without autoplay, sent by intent when the cache
                                // service is not bound.
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", item2.url);
                                    cacheIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.downloadItem(item2.url);
                                }
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                        // Cancelling a download needs the bound cache service; without it nothing
                        // happens.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.url);
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_PLAY:
                    case CONTEXT_MENU_GROUP_PLAY_NOW:
                        playTrack(trackIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case CONTEXT_MENU_GROUP_PAUSE:
                        // Pause and stop act only when the chosen row is the current track of the
                        // service's list.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case CONTEXT_MENU_GROUP_STOP:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case CONTEXT_MENU_GROUP_RESTART:
                        // For the current track the service seeks to 0; for any track the cache's
                        // saved index is reset to 0. The rows are redrawn only if one of these
                        // happened.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(trackIndex)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemIndex(playlist.getItemKey(trackIndex), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemIndex(playlist.getItemKey(trackIndex), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter a = trackList.getAdapter();
                                if (a != null) {
                                    a.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.mivavan.app478937.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", item2.url);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.deleteItem(item2.url);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null) {
                AudioItem item2 = playlist.getItem(trackIndex);
                if (item2 != null) {
                    pendingItem = item2;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Track info case: fills the dialog from the trackInfo fields. Each section with its heading
     * and rule appears only when its text is non-empty, and the title falls back to
     * track_has_no_title. Progress case: starts a loader for pendingItem, or posts the error
     * runnable when none is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleLine = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleLine != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleLine.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistline = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistline != null) {
                            artistline.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistline != null) {
                            artistline.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // restore scroll position after layout has been done
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Streams are fetched by StreamInfoTask only when their URL differs from
                    // lastBadHtml. Otherwise the info shows at once with empty metadata.
                    if (item.type.isStream()) {
                        if (hasChangedHtml(item.url)) {
                            pendingItem = item;
                            StreamInfoTask loader = new StreamInfoTask(new Audio475482TrackMetadataListener(this, item));
                            infoLoader = loader;
                            loader.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    pendingItem = item;
                    Audio475482TrackInfoCallback listener = new Audio475482TrackInfoCallback(this, item);
                    // Bundled assets are read through a file descriptor from the asset manager;
                    // other items go to FileInfoTask by URL.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoLoader = assetTask;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and url "a.mp3" give "tracks/a.mp3". A null
                            // or empty folder leaves the url unchanged.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the loader state is cleared and the
                            // info is shown without file metadata.
                            e.printStackTrace();
                            infoLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio475482ShowTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    FileInfoTask loader = new FileInfoTask(listener);
                    infoLoader = loader;
                    loader.execute(new String[]{item.url});
                    return;
                }
                if (handler != null) {
                    handler.post(new Audio475482TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * The track info dialog uses a freshly inflated view; both its OK button and its cancel clear
     * showingTrackInfo. Cancelling the progress dialog cancels the loader and removes the dialog,
     * so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(Audio475482.DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    private void stopTimeBlink() {
        // Ends the blink once the time view has been looked up, and leaves the view visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        // BlinkController drives the runnable that toggles the current-time label.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Checks the submenu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and repeat modes without their own entry check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is either pinned to the toolbar with its icon or removed. The refresh item is kept
     * only when needRefreshAction is set, and a progress request made before the menu existed is
     * replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final boolean omitStopItem = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item3 = menu.findItem(R.id.share);
            if (item3 != null) {
                item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item3 != null) {
                    item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item3.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, omitStopItem);
        return result;
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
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
     * The shuffle entries leave handled false, so the base class also receives them. The repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String buffer = "";
                // The service's track title comes first, followed by its URL when the item allows
                // showing it. Without a service track, the local list's current item is described
                // instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        buffer = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.showUrl()) {
                            if (buffer.length() > 0) {
                                buffer += " ";
                            }
                            buffer += item2.url;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        buffer = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (buffer.length() == 0) {
                    buffer = getString(R.string.listening_to, StationNames.nameFor(this, themeResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, buffer);
                startActivity(intent);
                handled = true;
                break;
        }
        boolean result = handled ? true : super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". If the
     * item allows, a space and the url follow. An item without a title yields its url alone. The
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String buffer = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.showUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                buffer = title;
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    buffer = item.url;
                }
            }
        }
        String text =  getString(R.string.listening_to, buffer);
        return text;
    }

    /**
     * Records the pending request, then either asks for the storage permission or sets the sound
     * at once when it is already granted. If a rationale is due, a confirmation dialog comes
     * first. The system's answer reaches onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the pending code as it is at the moment of the click.
                                    ActivityCompat.requestPermissions(Audio475482.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(Audio475482.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending request and, once the user confirms, opens the system screen that
     * manages write settings for this app. The answer returns through onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivavan.app478937"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * An empty result array, seen when the request is cancelled, sets nothing. The pending request
     * is cleared after every result, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }


    /**
     * Stops the info loader and the blink, and drops the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;

        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Play hands the current list to the service and starts at its current index, or 0 without a
     * list. Prev and next go to the service when on its list, and otherwise only move the local
     * selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            switch (id) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        final int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", startIndex);
                        intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService !=null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService !=null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isOnServicePlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = trackList.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isOnServicePlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = trackList.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast that names the
                    // new state.
                    Playlist.ShuffleMode newMode = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                    int resid2 = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off;
                    setShuffleMode(newMode, getString(resid2));
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
                    break;
            }
        }
    }

    @Override
    public void onPlaylistItemSelected(int index) {
        // Negative indexes from the adapter are ignored.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu for a valid index; the track index is the item id of every entry. Track
     * info is offered only when the item exists, and the ringtone entry only on devices with
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.hasItem(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each tick toggles the current-time label between visible and invisible while playback of
     * this list is paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until the current-time view has been cached by setCurrentTimeText.
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private boolean timeBlinkOn = false;

    /**
     * Updates the bar and the time label from the service. It posts itself again after 1000 ms
     * only while the service is playing, and it stops for good once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Called when a loader finishes. Loader state is cleared at once, and the dialog work is
     * posted to the main-thread handler. Stream metadata adds the stream title below the item
     * title and builds the status lines. Artist, album and year are blanked, and the description
     * and a zero scroll offset are set before the dialog opens.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoLoader = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(Audio475482.DIALOG_PROGRESS);

                    // Identity comparison with the shared empty instance separates real metadata
                    // from none.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + metadata.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.url);
                }
            });
        }
    }
    
    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean hasChangedHtml(String html) {
        boolean changedHtml = (html != null && !html.equals(lastBadHtml));
        return changedHtml;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Looks the seek bar up again when onStop has cleared it, then resets the bar and the time
     * label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // keeps the service's playlist in sync with a freshly loaded one
    private void syncServicePlaylist(Playlist sourcePlaylist) {
        if (audioService != null && sourcePlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list neither matches the activity's list nor equals the new
                // one, the method returns and the service keeps its own list. Otherwise the
                // service's current item is located in the new list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(sourcePlaylist)) {
                        return;
                    }
                    int savedCurrentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's current item was at index 4 and sits at index 2 in
                    // the new list, so the new list's current index becomes 2. A lookup by item
                    // falls back to a lookup by URL.
                    if (savedCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(savedCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            savedCurrentIndex = sourcePlaylist.indexOf(currentAudioItem);
                            if (savedCurrentIndex == -1) {
                                // if it didn't work try again with URL
                                savedCurrentIndex = sourcePlaylist.indexOf(currentAudioItem.url);
                            }
                        } else {
                            savedCurrentIndex = -1;
                        }
                    }
                    if (sourcePlaylist.hasItem(savedCurrentIndex)) {
                        sourcePlaylist.setCurrentIndex(savedCurrentIndex);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                sourcePlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(sourcePlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
     * saved modes, sync it into the service and redraw. LOADED also saves the list and refreshes
     * playback, while EXPANDED hides the refresh progress. NOT_LOADED starts an expansion, and an
     * error hides the progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivavan.app478937.Audio475482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // listener has to keep playlist in sync also
                Playlist.RepeatMode startRepeatMode;
                // Computed against the list being replaced. A service with no list counts as being
                // on the same list.
                boolean onSameList = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getCurrentPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        onSameList = true;
                    }
                }
                // The modes are read before the list is replaced, so the saved preferences carry
                // over onto the new list.
                startRepeatMode = getRepeatMode();
                Playlist.ShuffleMode startShuffleMode = getShuffleMode();
                Playlist unstashedPlaylist = Audio475482_PlaylistManager.getLoadedPlaylist();
                if (unstashedPlaylist != null) {
                    playlist = unstashedPlaylist;
                    playlist.repeatMode = startRepeatMode;
                    playlist.shuffleMode = startShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    savePlaylist();
                    // onSameList can be true only when audioService was non-null above.
                    if (onSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isOnServicePlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            }
            else if ("com.mivavan.app478937.Audio475482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivavan.app478937.Audio475482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // listener has to keep playlist in sync also
                Playlist.RepeatMode startRepeatMode;
                boolean onSameList = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getCurrentPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        onSameList = true;
                    }
                }
                startRepeatMode = getRepeatMode();
                Playlist.ShuffleMode startShuffleMode = getShuffleMode();
                Playlist unstashedPlaylist = Audio475482_PlaylistManager.getLoadedPlaylist();
                if (unstashedPlaylist != null) {
                    playlist = unstashedPlaylist;
                    playlist.repeatMode = startRepeatMode;
                    playlist.shuffleMode = startShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (onSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivavan.app478937.Audio475482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // not an error
            }
            else if ("com.mivavan.app478937.Audio475482.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringValue = intent.getStringExtra("com.mivavan.app478937.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    // valueOf throws IllegalArgumentException for a status name that no enum
                    // constant has.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds "audio_event" from the lower-cased prefix.
     */
    private static String getAnalyticsEventName() {
        String actionPrefix = "Audio";
        String action = actionPrefix.toLowerCase() + "_event";

        return action;
    }

    /**
     * Updates the controls from the service's broadcasts. Every broadcast is ignored unless this
     * activity's list is the service's current one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isOnServicePlaylist()) {
                return;
            }
            if ("com.mivavan.app478937.broadcast.STATE_CHANGED".equals(action)) {
                String stringValue = intent.getStringExtra("com.mivavan.app478937.extra.STATE");
                intent.getIntExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newPlayerState = AudioService.PlaybackState.valueOf(stringValue);
                switch (newPlayerState) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is cleared unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so the playing and paused marks follow the
                // service.
                RecyclerView.Adapter a = trackList.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.mivavan.app478937.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivavan.app478937.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivavan.app478937.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A real text received while the service is stopped
                // blanks a title that is showing something other than no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTitleText(title);
            }
            else if ("com.mivavan.app478937.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivavan.app478937.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivavan.app478937.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivavan.app478937.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivavan.app478937.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Group ids of the row context menu entries; the item id of each entry carries the track
     * index.
     */
    private final static int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private final static int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private final static int CONTEXT_MENU_GROUP_SHARE = 4;
    private final static int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private final static int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_MENU_GROUP_PLAY = 14;
    private final static int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
    private final static int CONTEXT_MENU_GROUP_PAUSE = 16;
    private final static int CONTEXT_MENU_GROUP_STOP = 17;
    private final static int CONTEXT_MENU_GROUP_RESTART = 18;
    private final static int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;
}
