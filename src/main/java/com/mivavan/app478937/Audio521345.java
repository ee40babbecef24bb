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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio521345 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static AndromoActivity.ActivityHelper activityHelper = new ActivityHelper();
    private static boolean enabled = true;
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
    int themeColor = -1;
    private View trackInfoView;
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private boolean refreshNeeded;
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private int iconColor = -536870913;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    InfoLoadTask pendingTask;
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private int displayRotation = -1;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar progressBar;
    private TextView titleView;
    private boolean timerVisible = false;
    private final Handler handler = new Handler();
    private MenuItem refreshMenuItem;
    private String statusText;
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    private CacheSyncTask metadataTask;
    private AudioCacheInterface loadingTask;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service; controls are refreshed right after binding so the
            // play/pause state and seek bar match the service before any broadcast arrives.
            Audio521345.this.audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            Audio521345.this.serviceBound = true;
            Audio521345.this.updateControls();
            // Resumes the paused-time blink only when this activity's playlist is the one the
            // service holds and playback is paused.
            if (!(Audio521345.this.audioService == null || !Audio521345.this.isPlaylistActive() || Audio521345.this.audioService.getPlaybackState() != PlaybackState.Paused || Audio521345.this.blinker == null)) {
                Audio521345.this.blinker.start();
            }
            if (!(Audio521345.this.playlist == null || Audio521345.this.audioService == null)) {
                Playlist v = Audio521345.this.audioService.getCurrentPlaylist();
                // An empty or missing service playlist is replaced with ours, always starting from
                // the beginning and without resuming a saved position.
                if (v == null || v.size() == 0) {
                    Audio521345.this.audioService.setPlaylist(Audio521345.this.playlist);
                    Audio521345.this.audioService.trackIndex = 0;
                    Audio521345.this.audioService.setAutoStart(false);
                } else if (Audio521345.this.playlist.isSameAs(v)) {
                    Audio521345.this.playlist = v;
                    Audio521345.this.audioService.trackIndex = 0;
                    Audio521345.this.audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio521345.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(v);
                    }
                }
                // A track index from the launching intent wins over the generic auto-play flag;
                // both are cleared after use so a rebind does not play again.
                if (Audio521345.this.autoPlayTrackIndex >= 0) {
                    Audio521345.this.playTrackAt(Audio521345.this.autoPlayTrackIndex);
                    Audio521345.this.autoPlayTrackIndex = -1;
                    Audio521345.this.autoPlayPending = false;
                } else if (Audio521345.this.autoPlayPending) {
                    Audio521345.this.playTrackAt(0);
                    Audio521345.this.autoPlayPending = false;
                }
            }
            Audio521345.this.updateShuffleIcon(Audio521345.this.getShuffleMode());
            Audio521345.this.updateRepeatIcon(Audio521345.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio521345.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio521345.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            Audio521345.this.cacheBound = true;
            // Switches the cache service to the shared cache file, then folds in entries from this
            // activity's own cache file so older per-activity entries are kept.
            Audio521345.this.audioCacheService.switchToCache("audio_cache.dat");
            Audio521345.this.audioCacheService.mergeAndDelete("Audio521345_cache.dat");
            Audio521345.this.metadataTask = new CacheSyncTask();
            Audio521345.this.metadataTask.audio = Audio521345.this;
            Audio521345.this.metadataTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio521345.this.cacheBound = false;
            // Any cache load in progress depends on the service, so it is dropped when the
            // connection goes away.
            Audio521345.this.loadingTask = null;
        }
    };
    // Toggles the current time text on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio521345.this.currentTimeView != null) {
                Audio521345.this.currentTimeView.setVisibility(Audio521345.this.timerVisible ? 0 : 4);
                Audio521345.this.timerVisible = !Audio521345.this.timerVisible;
            }
        }
    });
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean progressPaused;
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every second only while the service reports playing, so the loop ends
            // on pause or stop without explicit cancellation.
            int C;
            if (Audio521345.this.audioService != null) {
                if (Audio521345.this.progressBar != null) {
                    C = Audio521345.this.audioService.getPosition();
                    // A position of -1 means no position is available; the bar still gets -1 but
                    // the text falls back to "0:00".
                    if (C != -1) {
                        Audio521345.this.progressBar.setProgress(C);
                        Audio521345.this.setCurrentTimeText(TimeFormatter.format(C));
                    } else {
                        Audio521345.this.progressBar.setProgress(C);
                        Audio521345.this.setCurrentTimeText("0:00");
                    }
                    if (Audio521345.this.audioService.isPlaying()) {
                        Audio521345.this.progressBar.postDelayed(Audio521345.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    private int toolbarColor;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private Toast toast = null;

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        Audio521345 audio;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = this.audio.playlist;
            boolean z = false;
            if (playlist != null && this.audio.audioCacheService != null) {
                boolean z2 = Audio521345.isExternalStorageMounted();
                boolean z3 = NetworkState.isConnected();
                if (this.audio.audioService != null) {
                    // Current-item matching applies only when our playlist is the service's;
                    // otherwise an empty item is used so no row counts as current.
                    boolean a2 = this.audio.playlist.isSameAs(this.audio.audioService.getCurrentPlaylist());
                    AudioItem B = a2 ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
                    int a = this.audio.playlist.size();
                    z = false;
                    for (int i = 0; i < a && !isCancelled(); i++) {
                        AudioItem audioItem = this.audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String str = audioItem.url;
                            boolean a3 = audioItem.isSameAs(B);
                            if (this.audio.audioCacheService.containsItem(str)) {
                                CacheItem cacheItem = this.audio.audioCacheService.getItem(str);
                                if (cacheItem.pinned) {
                                    // A cached flag is cleared when cache storage is unreadable or
                                    // the file on disk is gone.
                                    if (!(z2 && this.audio.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.audio.audioCacheService.setItemFlag(str, false);
                                        z = true;
                                    }
                                } else if (cacheItem.state == CacheItemState.DOWNLOADED) {
                                    if (z2 && this.audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.audio.audioCacheService.setItemFlag(str, true);
                                    } else {
                                        this.audio.audioCacheService.setItemState(str, CacheItemState.NONE);
                                    }
                                    z = true;
                                }
                                CacheItemState state = cacheItem.state;
                                // Queued entries are re-submitted only when downloads are allowed,
                                // and never for live streams or items that cannot be cached.
                                if (z3 && state == CacheItemState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        this.audio.audioCacheService.downloadItem(audioItem.url);
                                    }
                                } else if ((state == CacheItemState.PLAYING || state == CacheItemState.STREAMING) && (!a2 || !a3)) {
                                    this.audio.audioCacheService.setItemState(str, CacheItemState.STOPPED);
                                    z = true;
                                }
                            }
                            // The service's current item takes its state from the live player:
                            // STREAMING or PLAYING while playing, PAUSED when paused, unchanged
                            // otherwise.
                            if (a2 && a3) {
                                if (this.audio.audioService.isPlaying()) {
                                    this.audio.audioCacheService.setItemState(str, this.audio.audioService.isStreaming() ? CacheItemState.STREAMING : CacheItemState.PLAYING);
                                } else {
                                    if (!this.audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.audio.audioCacheService.setItemState(str, CacheItemState.PAUSED);
                                }
                                z = true;
                            }
                        }
                    }
                } else {
                    int a = this.audio.playlist.size();
                    z = false;
                    for (int i = 0; i < a && !isCancelled(); i++) {
                        AudioItem b = this.audio.playlist.getItem(i);
                        if (b != null) {
                            String str2 = b.url;
                            if (this.audio.audioCacheService.containsItem(str2)) {
                                CacheItem i2 = this.audio.audioCacheService.getItem(str2);
                                if (i2.pinned) {
                                    if (z2 && this.audio.isCachedFileAvailable(i2.fileName)) {
                                        continue;
                                    }
                                    this.audio.audioCacheService.setItemFlag(str2, false);
                                } else {
                                    if (i2.state != CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (z2 && this.audio.isCachedFileAvailable(i2.fileName)) {
                                        this.audio.audioCacheService.setItemFlag(str2, true);
                                    } else {
                                        this.audio.audioCacheService.setItemState(str2, CacheItemState.NONE);
                                    }
                                }
                                z = true;
                            }
                        }
                    }
                }
            } else if (this.audio.playlist != null) {
                AudioCacheService service = this.audio.audioCacheService;
            }
            return z;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // The result is a Boolean; a cancelled task never touches the adapter.
            if (!isCancelled() && bool.booleanValue() && this.audio.recyclerView != null) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are ignored unless this activity's playlist is the one the service
            // is playing.
            if (Audio521345.this.isPlaylistActive()) {
                RecyclerView.Adapter adapter;
                if ("com.mivavan.app478937.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.mivavan.app478937.extra.STATE");
                    intent.getIntExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or unknown.
                    switch (PlaybackState.valueOf(stringExtra)) {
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
                            if (Audio521345.this.progressBar == null) {
                                Audio521345.this.progressBar = (SeekBar) Audio521345.this.findViewById(R.id.seekbar);
                            }
                            if (Audio521345.this.progressBar != null) {
                                Audio521345.this.progressBar.setProgress(0);
                            }
                            Audio521345.this.setCurrentTimeText("0:00");
                            Audio521345.this.updatePlayPauseButtons(false);
                            Audio521345.this.stopBlinking();
                            // Clears the title on stop unless it already shows the "no track"
                            // text, which must stay visible.
                            if (Audio521345.this.statusText != null && !Audio521345.this.statusText.equals(Audio521345.this.getString(R.string.no_track))) {
                                Audio521345.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio521345.this.updateControls();
                            Audio521345.this.updatePlayPauseButtons(true);
                            Audio521345.this.stopBlinking();
                            break;
                        case Paused:
                            Audio521345.this.updatePlayPauseButtons(false);
                            if (Audio521345.this.blinker != null) {
                                Audio521345.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    adapter = Audio521345.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivavan.app478937.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio521345.this.progressBar != null) {
                        int intExtra = intent.getIntExtra("com.mivavan.app478937.extra.SEEK_POSITION", 0);
                        Audio521345.this.progressBar.setProgress(intExtra);
                        Audio521345.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                    }
                } else if ("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra2 = intent.getStringExtra("com.mivavan.app478937.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text falls back to "no track"; a non-empty text
                    // arriving while stopped is blanked unless the title shows "no track".
                    if (stringExtra2 == null || stringExtra2.length() == 0) {
                        stringExtra2 = Audio521345.this.getString(R.string.no_track);
                    } else if (!(Audio521345.this.audioService == null || Audio521345.this.audioService.getPlaybackState() != PlaybackState.Stopped || Audio521345.this.statusText == null || Audio521345.this.statusText.equals(Audio521345.this.getString(R.string.no_track)))) {
                        stringExtra2 = "";
                    }
                    Audio521345.this.setTrackTitle(stringExtra2);
                } else if ("com.mivavan.app478937.broadcast.ERROR".equals(action)) {
                    String stringExtra3 = intent.getStringExtra("com.mivavan.app478937.extra.ERROR_MESSAGE");
                    if (stringExtra3 != null) {
                        Audio521345.this.setTrackTitle(stringExtra3);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            if ("com.mivavan.app478937.Audio521345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist only when it has none or already holds the
                // same playlist; a different playlist in use is left alone.
                updateService = !(Audio521345.this.audioService == null || (Audio521345.this.audioService.getCurrentPlaylist() != null && !Audio521345.this.audioService.getCurrentPlaylist().isSameAs(Audio521345.this.playlist)));
                repeatMode = Audio521345.this.getRepeatMode();
                shuffleMode = Audio521345.this.getShuffleMode();
                // The loaded playlist is fetched from a static holder, and the user's current
                // repeat and shuffle choices are copied onto it.
                currentPlaylist = Audio521345_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio521345.this.playlist = currentPlaylist;
                    Audio521345.this.playlist.repeatMode = repeatMode;
                    Audio521345.this.playlist.shuffleMode = shuffleMode;
                    Audio521345.this.syncServicePlaylist(Audio521345.this.playlist);
                    Audio521345.this.refreshList();
                    Audio521345.this.updateShuffleIcon(Audio521345.this.getShuffleMode());
                    Audio521345.this.updateRepeatIcon(Audio521345.this.getRepeatMode());
                    // The loaded playlist is saved again so the file reflects the carried-over
                    // modes.
                    Audio521345.this.savePlaylist();
                    if (updateService) {
                        Audio521345.this.audioService.setPlaylist(Audio521345.this.playlist);
                        Audio521345.this.audioService.trackIndex = 0;
                    }
                    Audio521345.this.updateControls();
                    if (!(Audio521345.this.audioService == null || !Audio521345.this.isPlaylistActive() || Audio521345.this.audioService.getPlaybackState() != PlaybackState.Paused || Audio521345.this.blinker == null)) {
                        Audio521345.this.blinker.start();
                    }
                }
            } else if ("com.mivavan.app478937.Audio521345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists, so it is built from the resource arrays instead.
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
                // The refresh spinner is hidden whether or not an expanded playlist was returned.
                Audio521345.this.hideRefreshItem();
            } else if ("com.mivavan.app478937.Audio521345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivavan.app478937.Audio521345.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivavan.app478937.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws on an unknown status string; only ERROR_EXPANDING changes the
                    // UI.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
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
        // Play always pushes our playlist to the service first, so playback starts from this
        // activity's current index.
        if (view.getId() == R.id.play) {
            if (this.audioService != null) {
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
                // While the service plays our playlist, prev/next go through the service;
                // otherwise only the local index moves and the list redraws.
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
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

    private void setShuffleMode(ShuffleMode shuffleMode, String str) {
        Playlist v;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles the local playlist each time.
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            v = this.audioService.getCurrentPlaylist();
        } else {
            v = null;
        }
        if (v != null) {
            v.shuffleMode = shuffleMode;
            // The service playlist is shuffled only when its order differs from ours, so a shared
            // instance is not shuffled twice.
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !v.hasSameTracks(this.playlist))) {
                v.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Saved with commit, so the choice is on disk before the toast shows.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * The saved preference wins; the playlist and service are asked only when preferences are
     * unavailable.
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
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                // Shuffle on keeps the current drawable and only switches to the accent tint.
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

    private void setRepeatMode(RepeatMode repeatMode, String str) {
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
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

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
                    // This tint is immediately replaced by the accent filter on the next line.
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

    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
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
                        // Cancelling the progress dialog cancels the load task and removes the
                        // dialog so it is rebuilt fresh next time.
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
                return super.onCreateDialog(i);
        }
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        View findViewById;
        TextView textView;
        View view;
        TextView textView2;
        switch (i) {
            case 2:
                // The fields are filled only while track info is meant to be shown; each section
                // is hidden when its value is null or empty.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
                    View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (findViewById != null) {
                            findViewById.setVisibility(8);
                        }
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(8);
                        }
                        if (textView != null) {
                            textView.setVisibility(8);
                        }
                    } else {
                        if (findViewById != null) {
                            findViewById.setVisibility(0);
                        }
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(0);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(0);
                        }
                    }
                    findViewById = this.trackInfoView.findViewById(R.id.album_heading);
                    view = findViewById;
                    findViewById = this.trackInfoView.findViewById(R.id.album_line);
                    textView2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(8);
                        }
                        if (findViewById != null) {
                            findViewById.setVisibility(8);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(8);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(0);
                        }
                        if (findViewById != null) {
                            findViewById.setVisibility(0);
                        }
                        if (textView2 != null) {
                            textView2.setText(this.trackInfoAlbum);
                            textView2.setVisibility(0);
                        }
                    }
                    findViewById = this.trackInfoView.findViewById(R.id.year_heading);
                    view = findViewById;
                    findViewById = this.trackInfoView.findViewById(R.id.year_line);
                    textView2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(8);
                        }
                        if (findViewById != null) {
                            findViewById.setVisibility(8);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(8);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(0);
                        }
                        if (findViewById != null) {
                            findViewById.setVisibility(0);
                        }
                        if (textView2 != null) {
                            textView2.setText(this.trackInfoYear);
                            textView2.setVisibility(0);
                        }
                    }
                    view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    findViewById = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView2 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(8);
                        }
                        if (findViewById != null) {
                            findViewById.setVisibility(8);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(8);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(0);
                        }
                        if (findViewById != null) {
                            findViewById.setVisibility(0);
                        }
                        if (textView2 != null) {
                            textView2.setText(this.trackInfoShoutcast);
                            textView2.setVisibility(0);
                        }
                    }
                    view = this.trackInfoView.findViewById(R.id.description_heading);
                    findViewById = this.trackInfoView.findViewById(R.id.description_line);
                    textView2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(8);
                        }
                        if (findViewById != null) {
                            findViewById.setVisibility(8);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(8);
                            return;
                        }
                        return;
                    }
                    if (view != null) {
                        view.setVisibility(0);
                    }
                    if (findViewById != null) {
                        findViewById.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoDescription);
                        textView2.setVisibility(0);
                        // The scroll restore is posted so it runs after layout; scrolling before
                        // then would be clamped to zero.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                // With nothing pending, the dialog is removed on a later message, because removing
                // it inside its own prepare call is not done here.
                if (item == null) {
                    if (this.handler != null) {
                        this.handler.post(new UnableToGetInfoTask(this));
                    }
                    return;
                }
                if (item.type.isStream()) {
                    // A stream whose uri matches lastBadHtml skips the metadata fetch and shows
                    // the dialog with empty metadata.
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
                        // Asset paths are prefixed with the playlist folder when one is set, e.g.
                        // folder "music" and uri "a.mp3" give "music/a.mp3".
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
        // The placeholder playlist is stored before the expand service starts, so the manager
        // expands this playlist's settings.
        Intent intent = new Intent("com.mivavan.app478937.Audio521345.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio521345_PlaylistManager.class);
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
        // The manager is asked to save after expanding, so a later launch can load instead of
        // expanding again.
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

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
            // The list position is restored after the adapter is set or swapped, so it scrolls
            // over the new rows.
            restoreListPosition();
            if (this.playlist == null || this.audioService == null) {
                return;
            }
            // Auto-play only starts if the service is stopped, or paused on a different playlist;
            // it never interrupts this playlist's own paused track. The request is cleared either
            // way.
            if (this.autoPlayTrackIndex >= 0) {
                boolean a = this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
                if (this.audioService.isStarting() || (this.audioService.isPaused() && !a)) {
                    playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean a2 = this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
                if (this.audioService.isStarting() || (this.audioService.isPaused() && !a2)) {
                    playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivavan.app478937.AudioActivity", 0);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivavan.app478937.Audio521345.PlaylistManager.action.SAVE", null, this, Audio521345_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio521345_playlist.json");
        // The manager saves whatever playlist the static holder has, so ours is stored there
        // before the service starts.
        Audio521345_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; the first row is saved instead.
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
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
        // True only with a bound service whose playlist is the same as this activity's.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
    }

    private boolean hasNewHtml(String str) {
        // A null uri never counts as new.
        return (str == null || str.equals(this.lastBadHtml)) ? false : true;
    }

    private boolean isCachedFileAvailable(String str) {
        return this.audioCacheService != null && str != null && str.length() > 0 && new File(this.audioCacheService.getItemPath(str)).exists();
    }

    // Moves the service's current track position over to the newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist v = this.audioService.getCurrentPlaylist();
            if (v != null) {
                // Syncs shared playlist state before comparing the two playlists.
                Playlist.prepare();
                // If the service playlist already matches ours, only the player state is copied;
                // the index is carried over only when the service holds the same playlist as the
                // new one.
                if (!v.matches(this.playlist)) {
                    if (!v.isSameAs(newPlaylist)) {
                        return;
                    }
                    int c = v.getCurrentIndex();
                    // When the service's index no longer points at its current item, the item is
                    // looked up in the new playlist, first as an item and then by uri; -1 if not
                    // found.
                    if (c == -1 || !AudioItem.areSame(v.getItem(c), this.audioService.getCurrentItem())) {
                        AudioItem B = this.audioService.getCurrentItem();
                        if (B != null) {
                            c = newPlaylist.indexOf(B);
                            if (c == -1) {
                                c = newPlaylist.indexOf(B.url);
                            }
                        } else {
                            c = -1;
                        }
                    }
                    // An index that is not found or out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.hasItem(c)) {
                        newPlaylist.setCurrentIndex(c);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The service always ends up with the new playlist, starting from the beginning.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        // Pending state is cleared at once; the dialog work is posted because the callback may
        // arrive off the UI thread.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio521345.this.removeDialog(3);
                    Audio521345.this.setStreamTrackInfo(audioItem, streamMetadata);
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
        // Only non-empty metadata adds the song title and the listener and bitrate summary;
        // otherwise just the item title is shown.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            // e.g. item title "Radio" and song "Song" give "Radio", two line breaks, then "Song".
            this.trackInfoTitle = streamMetadata.getStreamTitle().length() > 0 ? audioItem.title + property + property + streamMetadata.getStreamTitle() : audioItem.title;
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
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * The first argument is a menu code 1, 2 or 3, also used as the permission request code; it
     * maps to sound type 1, 2 or 4 in setRingtone.
     */
    private void setRingtoneWithPermission(int i, int i2) {
        this.pendingPermissionType = i;
        this.pendingTrackIndex = i2;
        // Without storage permission the request is deferred; pending type and index stay set for
        // the result callback.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case -2:
                                Audio521345.this.pendingPermissionType = -1;
                                Audio521345.this.pendingTrackIndex = -1;
                                return;
                            // -1 is the positive button and -2 the negative one; anything else
                            // also clears the pending request.
                            case -1:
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
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            return;
        }
        switch (i) {
            case 1:
                setRingtone(i2, 1);
                break;
            case 2:
                setRingtone(i2, 2);
                break;
            case 3:
                setRingtone(i2, 4);
                break;
            default:
                break;
        }
        // Pending values are cleared only after a direct call; the deferred paths clear them in
        // their callbacks.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int i, int i2) {
        this.pendingPermissionType = i;
        this.pendingTrackIndex = i2;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -2:
                        Audio521345.this.pendingPermissionType = -1;
                        Audio521345.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivavan.app478937"));
                        // Request code 50 is matched in onActivityResult to resume the pending
                        // action.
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
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                // Proceeds only if the first result is granted (0); pending values are cleared
                // whatever the outcome.
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                // Resumes only when both type and index survived, since either -1 means the
                // request was dropped.
                if (!(this.pendingPermissionType == -1 || this.pendingTrackIndex == -1)) {
                    setRingtoneWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    private boolean canWriteSettings() {
        // Before API 23 writing settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // No telephony service is treated as a phone; only a device reporting phone type 0 counts
        // as having no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void setRingtone(int i, int i2) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem;
            if (this.playlist != null) {
                if (this.playlist.hasItem(i)) {
                    audioItem = this.playlist.getItem(i);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(i2)}), 1).show();
                        return;
                    } else if (hasTelephony() || i2 != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivavan.app478937.SetRingtoneService.RINGTONE_TYPE", i2);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(i2)}), 1).show();
    }

    /**
     * Accepts only 1, 2 and 4; any other value throws.
     */
    private String getSoundTypeName(int i) {
        int i2;
        switch (i) {
            case 1:
                i2 = R.string.ringtone;
                break;
            case 2:
                i2 = R.string.notification_sound;
                break;
            case 4:
                i2 = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
        return getString(i2);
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
    protected void onToolbarSwatchReady(int i, int i2) {
        // -1 means no toolbar colour, so the controls keep their current background.
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(i2);
    }

    private void applyThemeColors(int i) {
        // Without a given colour, the accent comes from the toolbar theme's primary colour, and is
        // kept if the theme attribute is missing.
        if (i == -1) {
            int f = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
            if (f != 0) {
                this.accentColor = ThemeUtils.primaryColorOf(ThemeUtils.styleOf(this, f));
            }
        } else {
            this.accentColor = i;
        }
        // Icons default to the accent and take the theme's secondary colour when the theme is
        // present.
        this.iconColor = this.accentColor;
        i = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
        if (i != 0) {
            this.iconColor = ThemeUtils.accentColorOf(ThemeUtils.styleOf(this, i), this.accentColor);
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
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio521345_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 leaves the inflated layout without a replacement id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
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
            this.themeColor = StationNames.currentIndex(this);
        }
        boolean trackInfoRequested;
        if (bundle != null) {
            trackInfoRequested = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            // The bundle key is read exactly as written in onSaveInstanceState; both must change
            // together.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                // A track-info load in progress counts as a request to show track info, which
                // skips the cached-playlist age limit below.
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
        boolean z2 = false;
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            z2 = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh launch that did not come from the notification, so rotation or
        // returning from the notification never restarts playback.
        this.autoPlayPending = bundle == null && !z2;
        // While the manager is already loading, no new load is started; results arrive through the
        // playlist receiver.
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
                // Loads the saved playlist if under 86400000 ms (one day) old; 0 is passed while
                // track info is shown or requested.
                loadPlaylist(!this.showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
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
        // Stream 3 is the music stream, so volume keys change media volume.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.mivavan.app478937.Audio521345.PlaylistManager.action.LOAD", null, this, Audio521345_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio521345_playlist.json");
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    private void updateControls() {
        this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            // Without a bound service playing our playlist, controls are reset and disabled.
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
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getTrackTitle());
                }
                int C = this.audioService.getPosition();
                if (C != -1) {
                    this.progressBar.setProgress(C);
                    setCurrentTimeText(TimeFormatter.format(C));
                } else {
                    this.progressBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int I = this.audioService.getDuration();
                if (I != -1) {
                    setTotalTimeText(TimeFormatter.format(I));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    // Starts the one-second progress loop only while playing.
                    this.progressBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.progressBar.setProgress(0);
            }
            this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                    // Only user drags seek, and only on our own playlist; the time text follows
                    // the drag either way.
                    if (z && Audio521345.this.audioService != null) {
                        if (Audio521345.this.isPlaylistActive()) {
                            Audio521345.this.audioService.seekTo(i);
                        }
                        Audio521345.this.setCurrentTimeText(TimeFormatter.format(i));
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

    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    private void setCurrentTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    private void setTotalTimeText(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    private void updatePlayPauseButtons(boolean z) {
        // The pause button shows only when playing and our playlist is active; otherwise play
        // shows.
        if (z && isPlaylistActive()) {
            z = true;
        } else {
            z = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (z) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (z) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(str);
        }
    }

    private void stopBlinking() {
        // Visibility is restored after stopping so the blink never leaves the time hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // bindingPending stops a second bind while the first is in flight.
        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            Intent intent = new Intent("com.mivavan.app478937.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, 1);
            bindService(new Intent("com.mivavan.app478937.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        }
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
        // Saves the playlist on stop unless the manager is already saving it.
        if (this.playlistExpandable && !Audio521345_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        // Unbinds only if bound; the view fields are dropped so later calls look them up again.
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
        this.titleView = null;
        this.progressBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio521345_PlaylistManager.getStatus(this);
            // An expanded-but-unsaved playlist is expanded again; a saved one is reloaded if under
            // a day old.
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
        // Cancels the track-info load so its callback does not reach a destroyed activity.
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
        if (this.showShareMenuItem) {
            MenuItem findItem2 = menu.findItem(R.id.share);
            if (findItem2 != null) {
                findItem2.setShowAsAction(2);
            }
            if (findItem2 != null) {
                findItem2.setShowAsAction(2);
                findItem2.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is shown now.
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
        this.refreshRunning = true;
    }

    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.refreshRunning = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean z;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                z = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                z = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.share: {
                String shareText = "";
                // Shares the service's now-playing text and, if allowed, the item uri; a non-empty
                // text of "no track" is not shared.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getTrackTitle();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem B = this.audioService.getCurrentItem();
                    if (!(B == null || !B.showUrl())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + B.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                // Falls back to the station name when nothing else gave share text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{StationNames.nameFor(this, this.themeColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                z = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle items return false, so the superclass handler also runs.
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                z = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                z = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                z = true;
                break;
            default:
                z = false;
                break;
        }
        if (z || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                findItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
                RepeatMode repeatMode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                findItem = subMenu2.findItem(i);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // valueOf throws if the stored name is not a valid mode.
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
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
        saveListPosition();
        this.progressPaused = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag.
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
        // Captures the dialog's scroll position only while it is showing, so it can be restored
        // after recreation.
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
        int i;
        int i2;
        String str = "";
        // e.g. "Song (Artist, Album, 1999)"; parts that are empty are left out with their commas.
        // Without a title only the uri is used.
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            str = audioItem.title;
            int i3 = (audioItem.artist == null || audioItem.artist.length() <= 0) ? 0 : 1;
            if (audioItem.album == null || audioItem.album.length() <= 0) {
                i = 0;
            } else {
                i = 1;
            }
            if (audioItem.year == null || audioItem.year.length() <= 0) {
                i2 = 0;
            } else {
                i2 = 1;
            }
            if (!(i3 == 0 && i == 0 && i2 == 0)) {
                str = str + " (";
                if (i3 != 0) {
                    str = str + audioItem.artist;
                    if (i != 0) {
                        str = str + ", " + audioItem.album;
                    }
                    if (i2 != 0) {
                        str = str + ", " + audioItem.year;
                    }
                } else if (i != 0) {
                    str = str + audioItem.album;
                    if (i2 != 0) {
                        str = str + ", " + audioItem.year;
                    }
                } else {
                    if (i2 != 0) {
                        str = str + audioItem.year;
                    }
                }
                str = str + ")";
            }
            if (audioItem.showUrl()) {
                if (str.length() > 0) {
                    str = str + " ";
                }
                str = str + audioItem.url;
            }
        } else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
            str = audioItem.url;
        }
        return getString(R.string.listening_to, new Object[]{str});
    }

    @Override
    public final void onPlaylistItemSelected(int i) {
        if (i >= 0) {
            playTrackAt(i);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item comes from the adapter at the same index, so nothing is played when the adapter is
     * not set.
     */
    private void playTrackAt(int i) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(i) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", i);
            startService(intent);
            this.titleView = null;
            // When not bound yet, binding with the play intent lets onServiceConnected refresh the
            // controls.
            if (this.serviceBound) {
                updateControls();
                return;
            }
            this.bindingPending = true;
            bindService(intent, this.serviceConnection, 1);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null) {
            if (this.playlist.hasItem(i)) {
                AudioItem b = this.playlist.getItem(i);
                if (b != null) {
                    contextMenu.setHeaderTitle(b.title);
                    // Group 6 is track info; groups 1 to 3 are sound types and 4 is share, matched
                    // in onContextItemSelected.
                    contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.showRingtoneOption && hasTelephony()) {
                    contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.showNotificationOption) {
                    contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.showAlarmOption) {
                    contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.showShareOption) {
                    contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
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
                if (this.showShareOption) {
                    if (this.playlist != null) {
                        AudioItem b = this.playlist.getItem(itemId);
                        if (b != null) {
                            String describeTrack = describeTrack(b);
                            if (describeTrack.length() == 0) {
                                describeTrack = getString(R.string.listening_to, new Object[]{StationNames.nameFor(this, this.themeColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", describeTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6: {
                if (this.playlist != null) {
                    AudioItem b = this.playlist.getItem(itemId);
                    if (b == null) {
                        return true;
                    }
                    this.pendingItem = b;
                    showDialog(3);
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem b = this.playlist.getItem(itemId);
                    if (b == null || !b.isDownloadable() || b.type.isStream()) {
                        return true;
                    }
                    // Separate ids give the play and load pending intents distinct request codes,
                    // so neither replaces the other.
                    int a = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String str = b.title;
                    Intent intent2 = new Intent("com.mivavan.app478937.audio.action.PLAY", null, this, AudioService.class);
                    intent2.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", itemId);
                    intent2.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent2.putExtra("com.mivavan.app478937.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent2.putExtra("com.mivavan.app478937.extra.PLAYLIST_MANAGER_PREFIX", Audio521345_PlaylistManager.getActionPrefix());
                    if (!(str == null || str.isEmpty())) {
                        intent2.putExtra("com.mivavan.app478937.extra.TITLE", str);
                    }
                    Intent loadIntent = Audio521345_PlaylistManager.createLoadIntent(this, "Audio521345_playlist.json");
                    intent2.putExtra("com.mivavan.app478937.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, a, intent2, 0);
                    if (service == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        return true;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(b.url, false, true, service);
                    } else {
                        Intent intent3 = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent3.putExtra("com.mivavan.app478937.extra.FROM_URI", b.url);
                        intent3.putExtra("com.mivavan.app478937.extra.AUTOPLAY", true);
                        intent3.putExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT", service);
                        startService(intent3);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem b = this.playlist.getItem(itemId);
                    if (b == null || !b.isDownloadable() || b.type.isStream()) {
                        return true;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.downloadItem(b.url);
                    } else {
                        intent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivavan.app478937.extra.FROM_URI", b.url);
                        intent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem b = this.playlist.getItem(itemId);
                    if (b != null) {
                        this.audioCacheService.cancelDownload(b.url);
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
                if (this.audioService != null && this.playlist != null) {
                    // Pause and stop act only on the track the service is currently playing from
                    // our playlist.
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
                if (this.audioService != null && this.playlist != null) {
                    boolean a2;
                    if (this.playlist.isSameAs(this.audioService.getCurrentPlaylist())) {
                        a2 = this.playlist.isCurrent(itemId);
                    } else {
                        a2 = false;
                    }
                    // Resetting the stored position moves the live player to 0 only for the
                    // current track; other tracks just reset their cache index.
                    if (a2) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemIndex(this.playlist.getItemKey(itemId), 0);
                        }
                        a2 = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemIndex(this.playlist.getItemKey(itemId), 0);
                        a2 = true;
                    } else {
                        a2 = false;
                    }
                    if (a2) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: {
                if (this.playlist != null) {
                    AudioItem b = this.playlist.getItem(itemId);
                    if (b != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(b.url);
                        } else {
                            Intent intent4 = new Intent("com.mivavan.app478937.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.mivavan.app478937.extra.FROM_URI", b.url);
                            startService(intent4);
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
