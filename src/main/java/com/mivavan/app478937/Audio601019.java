/*
 * Hosts a playlist screen: a RecyclerView of audio tracks above a bar of player controls, with
 * playback done by a bound AudioService and download and cache state kept by a bound
 * AudioCacheService. The playlist is either built on the spot from resource arrays or, when
 * expandable, loaded, expanded and saved through Audio601019_PlaylistManager by intents whose
 * outcomes come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services
 * and registers three local receivers, and onStop undoes all of it, so code that touches
 * audioService or audioCacheService checks it for null first. Shuffle and repeat modes are stored
 * in a shared preferences file and applied both to this screen's playlist and to the service's
 * copy. Row context menus lead to track info dialogs filled by background lookup tasks, to
 * sharing, to downloads, and to setting a track as a system sound after write-settings and storage
 * permission steps.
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

public class Audio601019 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Shared helper that isParentReachable asks, with the "material" theme, whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Index passed to StationNames.nameFor for the fallback share text; -1 means not chosen yet,
     * and onCreate then fills it from StationNames.currentIndex.
     */
    int themeId = -1;
    private LocalBroadcastManager broadcastManager;
    private BlinkController blinkTimer;
    private Playlist playlist;
    private String statusText;
    private int toolbarColor;
    /**
     * Set true when the framework asks for a non-configuration instance during a configuration
     * change, and reset to false on each onPause.
     */
    private boolean retainedForConfig;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set once a bind has been issued, so a repeated onStart does not bind the services a second
     * time; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass started once the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheRefreshTask cacheTask;
    private AudioCacheInterface adLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshItem is found; it is also kept in the saved
     * instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists,
     * and it is saved and restored with the instance state.
     */
    private boolean needRefresh;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean reloadPending;
    private Toast toast = null;
    /**
     * Pending permission flow: the menu kind (1 ringtone, 2 notification, 3 alarm), which also
     * serves as the runtime permission request code; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist position of the track waiting on a permission; -1 when nothing is
     * pending.
     */
    private int permissionRequestType = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; it is played once the
     * service connects or the list is refreshed, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Flags that gate both the context menu entries and their handlers; all of them start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Toggled on each blink tick so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as the
     * dialog work in showTrackInfo, run on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the AudioService binding; on connect it reconciles this screen's playlist with
     * whatever the service already holds, then handles any pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder's service field is read through get(), which can yield null; the null
            // checks on audioService below cover that case.
            audioService =
                    (AudioService) ((ServiceBinder)binder).service.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls first reflect whether
            // the service is already playing this playlist.
            updateControls();

            // A service paused on this playlist restarts the blinking time that marks the paused
            // state.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getCurrentPlaylist();

                    // If the service has no tracks yet then give it our playlist.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Track index 0 and auto start off make this handover load the playlist
                        // without starting playback.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // If both playlists match then use the service's copy
                        // from here on.
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's object means later changes, such as the
                            // current index, are seen by both this screen and the service; the
                            // adapter is switched to the same object so the list draws it.
                            playlist = servicePlaylist;
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Either auto play the requested track or the first one
                    // when a reload is pending.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        // Cleared after use so the track starts only once; reloadPending is
                        // cleared as well because this auto play already covers it.
                        autoPlayTrack = -1;
                        reloadPending = false;
                    } else if (reloadPending) {
                        playTrack(0);
                        reloadPending = false;
                    }
                }
            }

            // Update the views to display the current shuffle and repeat modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding; on connect it switches the service to the shared
     * cache file, merges this screen's own cache file into it and starts a CacheRefreshTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder)binder).service.get();
            cacheBound = true;

            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio601019_cache.dat");
            // The task starts after the switch and merge above, so it reads cache entries as they
            // stand after them; its activity field must be set before execute because
            // doInBackground reads it at once.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio601019.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            adLoader = null;
        }
    };
    /**
     * True while the track info dialog (id 2) is up; cleared by its OK button or by cancelling it,
     * and kept across restarts.
     */
    boolean showingTrackInfo;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Values shown in dialog 2; a null or empty value hides its section, and all of them are saved
     * and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up behind the progress dialog (id 3); a non-null value after
     * a restart marks the lookup as still active.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoLoadTask infoTask;
    /**
     * URL that isNewHtml compares against, so a stream whose URL matches it skips the metadata
     * lookup; volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes through the playlist manager instead of being built from
     * resources in onCreate; it decides the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Builds the blink controller whose runnable flips the current time view each time it runs;
     * nothing happens while that view has not been found yet.
     */
    public Audio601019() {
        // Blinks the current time while playback is paused.
        blinkTimer = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ?
                            View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio601019_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.checkTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestSettingsPermission uses for the system write-settings
     * screen. If the user granted the setting and a request is still pending, the flow goes on to
     * the storage permission step with the saved menu kind and position; otherwise the pending
     * request is dropped. Every result is still passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestType != -1) {
                        handleStoragePermission(permissionRequestCode, permissionRequestType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes clicks from the player bar by view id; views not matched here do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands this screen's playlist to the service and starts it with the play action
            // at the playlist's current index, or 0 when there is no playlist; nothing happens
            // while the service is not bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track itself;
            // otherwise only this screen's current index moves and the list is redrawn to show the
            // new highlight.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Same rule as for previous: the service advances when it owns this playlist,
            // otherwise the local playlist advances with a manual reason.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle; any mode other than SEQUENTIAL counts as on,
            // so the next tap turns it off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a tap
            // while ALL_TRACKS is set switches to OFF and shows the repeat-off toast.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }


    /**
     * Row taps play the chosen position; a negative index is ignored before any playback or
     * analytics step.
     */
    @Override
    public void onPlaylistItemSelected(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row context menu: the group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back. Positions the playlist does not hold get
     * no menu; the info entry needs a real item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null
                || !playlist.hasItem(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context action by group id, with the row position taken from the item id. Items
     * with id -1 and unknown groups go to super; each handled case returns true even when its
     * checks fail and it does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int menuType = menuItem.getGroupId();
        switch (menuType) {
            // The item is stored first because onPrepareDialog for dialog 3 reads pendingItem to
            // start the lookup.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Each sound entry first needs permission to write system settings; with it the flow
            // goes straight to the storage check, otherwise the user is asked and onActivityResult
            // resumes the flow. The group id (1, 2 or 3) doubles as the permission request code.
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;

            // Download and play, for downloadable non-stream items only. A play intent carrying
            // the index, playlist id, manager prefix, title and a PendingIntent that loads the
            // saved playlist is wrapped in a PendingIntent and handed to the cache service with
            // the download, directly when bound or through a DOWNLOAD intent with AUTOPLAY set.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // since the system matches and reuses PendingIntents whose request code
                        // and intent are equal.
                        int streamId = IdGenerator.next();
                        Playlist fromPlaylist = playlist;
                        String title = item.title;
                        Intent internalIntent = new Intent(
                                "com.mivavan.app478937.audio.action.PLAY",
                                null, this, AudioService.class);
                        internalIntent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", index);
                        internalIntent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                        if (fromPlaylist != null) {
                            internalIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_ID",
                                    fromPlaylist.id);
                        }
                        internalIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio601019_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            internalIntent.putExtra("com.mivavan.app478937.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio601019_PlaylistManager.createLoadIntent(this,
                                "Audio601019_playlist.json");
                        internalIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                streamId, internalIntent, 0);
                        // getService can return null, in which case the user is told the audio
                        // service could not be started.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivavan.app478937.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", item.url);
                                cacheIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: the bound cache service queues it directly; without the binding a
            // DOWNLOAD intent with AUTOPLAY false starts the service to do it.
            case 12: // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isStream()) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.mivavan.app478937.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivavan.app478937.extra.FROM_URI",
                                    item.url);
                            intent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadItem(item.url);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it this case does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;

            case 14: // Play
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Resume
                // Only when this playlist is playing and the item is current.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(index)) {
                    // Track index 0 and auto start off match the other handovers before the pause
                    // action is sent.
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(index)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            // Replay resets the stored position of the item to 0 in the cache; when the item is
            // the one playing, the service also seeks to 0. The list redraws only if one of these
            // happened, and with neither a matching playlist nor a bound cache service nothing
            // changes.
            case 18: // Replay from the start
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getItemKey(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemIndex(playlist.getItemKey(index), 0);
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

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // not bound.
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.mivavan.app478937.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivavan.app478937.extra.FROM_URI",
                                    item.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item.url);
                        }
                    }
                }
                break;

            case 4: // Share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Falls back to the station name when the built text is empty; with no
                            // item or no playlist the user gets a toast and no share starts.
                            String shareText = buildShareText(item);
                            if (shareText.length() == 0) {
                                String station = StationNames.nameFor(this, themeId);
                                shareText = getString(R.string.listening_to, station);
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

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the screen in a fixed order: the controls stub is inflated before the buttons are
     * looked up, the RecyclerView and layout manager exist before any refreshList, and the saved
     * state is read before the playlist source is chosen, because that choice depends on the
     * restored track info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio601019_activity_title);

        // Inflates the player bar into the stub; setInflatedId(-1) passes View.NO_ID, so the
        // inflated root keeps the id from its own layout. The stub is hidden when inflation yields
        // no view.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons found here are kept in fields so updatePlayPauseButtons can toggle them without
        // another lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btnPrev = (ImageButton)findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton)findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        ImageButton btnRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        // The result is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset themeId is filled; a value set earlier is kept.
        if (themeId == -1) {
            themeId = StationNames.currentIndex(this);
        }

        // True when a track info dialog is showing or still being fetched.
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // The keys here must match those written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An item that was still being looked up counts as active track info, so it affects
            // the playlist load below in the same way as a showing dialog.
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves auto play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;
        // When the playlist manager is not already loading, an expandable playlist is loaded from
        // its saved file and the refresh action is enabled; 86400000 ms is 24 hours, the usual age
        // limit passed to the load.
        if (!Audio601019_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio601019_track_types, R.array.Audio601019_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // While track info is showing accept a saved playlist of any age.
                loadPlaylist((!showingTrackInfo && !trackInfoActive) ?
                        86400000L : 0L);
            } else {
                // The playlist comes from the app's resources, so build it here.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same id that expandPlaylist gives its builder.
                builder.id = "Audio601019/playlist_5";
                Playlist.PlaylistExpander expander = builder.withResources(this,
                        R.array.Audio601019_track_files,
                        R.array.Audio601019_track_titles,
                        R.array.Audio601019_track_descriptions,
                        R.array.Audio601019_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                // A playlist built from resources is ready at once, so the list is filled here
                // rather than after a broadcast.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A load is already under way, so its outcome is awaited through
            // PlaylistManagerReceiver; on a fresh start the expandable flag is computed here,
            // while a restart keeps the restored value.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio601019_track_types,
                                R.array.Audio601019_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the refresh spinner, or marks it for when the menu exists, while the manager
            // is expanding.
            if (Audio601019_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no accent color is known yet, so colors are taken from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates dialog 3, a progress spinner while track info is fetched, and dialog 2, the track
     * info view; other ids go to super. Both are filled just before showing in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the spinner stops the running lookup and removes the dialog so it
                    // is built anew next time; when no task is running the cancel leaves the state
                    // as it is.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            case 2:
                // Inflated without a parent since the AlertDialog owns the layout; the reference
                // is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is forced into the action bar when sharing is allowed and removed otherwise.
     * The refresh item is kept only while needRefresh is true, and a spinner asked for before the
     * menu existed is shown now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any lookup and the blinker before super; the service reference is dropped here, while
     * unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false so super also sees them; repeat items count as handled
     * only when a playlist exists. The result is true when handled here or by super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                // Prefers what the service is playing: its title unless it equals the no-track
                // text, followed by the item URL when the item allows showing it. Without a
                // service track the playlist's current item is used, and an empty result falls
                // back to the station name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.url;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    shareText = buildShareText(current);
                }
                if (shareText.length() == 0) {
                    String station = StationNames.nameFor(this, themeId);
                    shareText = getString(R.string.listening_to, station);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            // Shows a toast only; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved first so restoreScroll can return to it after the
                // expanded playlist arrives.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track on every pause, and clears the
     * configuration-change flag.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScroll();

        retainedForConfig = false;
    }

    /**
     * Fills dialogs just before they show: dialog 2 copies the stored track info into its view,
     * and dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each optional section (artist, album, year, stream info, description) has a
                // heading, a divider line and a text; all three show when the value is non-empty
                // and are set to GONE otherwise, so empty sections take no space. The title always
                // shows, falling back to a no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the dialog's fields to current info.
                    TextView tv = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title =
                                (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle : getString(R.string.track_has_no_title));
                        tv.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once laid out.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // With no pending item no task starts; the posted runnable runs later on the
                // handler's thread.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio601019TrackInfoErrorRunnable(this));
                    }
                    break;
                }

                // Streams go through StreamInfoTask with a metadata listener; when the URL equals
                // lastBadHtml the item is shown at once with empty metadata and no lookup.
                if (item.type.isStream()) {
                    // A station: look up its metadata unless its page was the
                    // last bad one.
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        Audio601019TrackMetadataListener listener = new Audio601019TrackMetadataListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                    break;
                }

                // File items use a callback that receives the lookup result; infoTask is set
                // before execute so cancelling the spinner can stop the task.
                pendingItem = item;
                final Audio601019TrackInfoCallback listener = new Audio601019TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    // An audio file packaged in the assets.
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String filename = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set; for
                        // example folder "music" and file "a.mp3" give "music/a.mp3", while a null
                        // or empty folder uses the file name alone.
                        String path = (folder != null && !"".equals(folder) ?
                                folder + "/" + filename : filename);
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio601019ShowTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    // An audio file hosted on the Web.
                    FileInfoTask task = new FileInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[]{item.url});
                }
                break;
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the current modes, which are read
     * from preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selected = shuffleMenu.findItem(itemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selected = repeatMenu.findItem(itemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu kind stored by handleStoragePermission; menu kind 3 (alarm)
     * becomes sound type 4 to match RingtoneManager.TYPE_ALARM, while 1 and 2 pass through. The
     * position comes from permissionRequestType, and the pending state is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked first.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed by the manager's last
     * status: expanded means expand again, saved means reload the saved file with the 24-hour
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Expand again after an expansion, or reload after a save.
            PlaylistStatus status = Audio601019_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change so it can be told apart from a real stop; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state and menu flags under the keys onCreate reads. The scroll offset
     * is taken from the live dialog only while it shows; otherwise no offset is written.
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
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding happens only when neither bound nor already requested, so repeated starts do not
     * stack binds. Each receiver is registered only when its field is null, pairing with onStop,
     * which unregisters and nulls it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivavan.app478937.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates each service if needed; the cache service is bound in the
            // same step, and its connection arrives independently of the audio service's.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivavan.app478937.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivavan.app478937.broadcast.STATE_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivavan.app478937.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivavan.app478937.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivavan.app478937.Audio601019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivavan.app478937.Audio601019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivavan.app478937.Audio601019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivavan.app478937.Audio601019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivavan.app478937.Audio601019.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // With no service connected yet the controls show the no-track state until
        // onServiceConnected runs updateControls again.
        updateControls();
    }

    /**
     * Persists an expandable playlist unless a save is already running, then cancels the cache
     * pass, unbinds both services and unregisters all receivers. Views held in fields are dropped
     * so they are looked up again after the next start, and the refresh spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio601019_PlaylistManager.isSaving(this)) {
            savePlaylist();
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
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * -1 means no swatch color, leaving the player bar background unchanged; the accent is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives playback broadcasts from the audio service. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so another playlist's playback cannot change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            } else if ("com.mivavan.app478937.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.mivavan.app478937.extra.STATE");
                intent.getIntExtra("com.mivavan.app478937.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for an
                // unknown name and for null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets the bar to 0:00 and already shows the pause button before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updateControls schedules progressRunner again for a playing track.
                        updateControls();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // Clears the title after a stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the list so the current track's row shows its new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivavan.app478937.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions use the same units as the seek bar maximum that updateControls takes
                // from getDuration, and they are ignored while no seek bar is known.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivavan.app478937.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivavan.app478937.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text; while stopped a real title is blanked
                // instead, for example statusText "Song A" and new text "Song B" give "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivavan.app478937.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivavan.app478937.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.mivavan.app478937.extra.ERROR_MESSAGE");
                // Service errors replace the track title; a broadcast without a message leaves it
                // alone.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Listens for the set-ringtone service's success and error broadcasts; both branches take no
     * action.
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
     * Receives results from the playlist manager. Loaded and expanded playlists replace this
     * screen's playlist, take over the current shuffle and repeat modes and are passed to the
     * service; a failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivavan.app478937.Audio601019.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service keeps our playlist if it has none or the same one.
                boolean viewingServicePlaylist =
                        (audioService != null &&
                                (audioService.getCurrentPlaylist() == null ||
                                        audioService.getCurrentPlaylist().isSameAs(playlist)));

                // Carry the current repeat and shuffle modes over to the
                // loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The service check above compares against the old playlist, so it has to run
                // before playlist is replaced here.
                Playlist loadedPlaylist = Audio601019_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the handover below and may carry the service's current track and
                    // playback state into the new playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the modes just copied into the saved file.
                    savePlaylist();
                    if (viewingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateControls();

                    // If paused then start the time blinker.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivavan.app478937.Audio601019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports the playlist was not loaded, the tracks are expanded
                // from resources instead.
                expandPlaylist();
            } else if ("com.mivavan.app478937.Audio601019.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as for a load but without saving here, since expandPlaylist asks the
                // manager to save after expanding; the spinner is hidden once the broadcast
                // arrives, even when no playlist came back.
                boolean viewingServicePlaylist =
                        (audioService != null &&
                                (audioService.getCurrentPlaylist() == null ||
                                        audioService.getCurrentPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio601019_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (viewingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefresh();
            } else if ("com.mivavan.app478937.Audio601019.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivavan.app478937.Audio601019.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.mivavan.app478937.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error changes the screen, by collapsing the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache service broadcasts; its handler takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings cache entries in line with files on disk and with what the
     * service is playing. It reads the activity's fields directly from the worker thread, which is
     * why the activity field is set before execute. The result says whether any entry changed, and
     * onPostExecute then redraws the list on the UI thread unless the task was cancelled.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Audio601019 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean uiUpdateNeeded = false;

            // Without a playlist or a bound cache service there is nothing to check, so the list
            // is left as is.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return uiUpdateNeeded;
            }

            // Queued downloads are started again only while a network connection exists.
            boolean queuingOk = NetworkState.isConnected();

            if (activity.audioService != null) {
                // current comes from the service only when it plays this playlist; otherwise an
                // empty item is used for the comparison.
                boolean playlistInUse = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                AudioItem current =
                        (playlistInUse ? activity.audioService.getCurrentItem() : AudioItem.empty());
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Checked before each item so a cancel from onStop ends the pass early.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String fileName = item.url;
                    boolean cacheIsInUse = item.isSameAs(current);
                    if (activity.audioCacheService.containsItem(fileName)) {
                        CacheItem cacheItem =
                                activity.audioCacheService.getItem(fileName);
                        // Align the audio item view with the cache state and
                        // sync the player state when the cached item is current.
                        if (cacheItem.pinned) {
                            // Unlink an item whose cached file is no longer valid.
                            if (!activity.isCachedFileValid(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(fileName, false);
                                uiUpdateNeeded = true;
                            }
                        } else if (cacheItem.state ==
                                CacheItem.CacheItemState.DOWNLOADED) {
                            // A downloaded but unpinned entry is pinned when its file exists, or
                            // reset to NONE when it does not; either way its row changes.
                            if (activity.isCachedFileValid(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(fileName, true);
                            } else {
                                activity.audioCacheService.setItemState(
                                        fileName, CacheItem.CacheItemState.NONE);
                            }
                            uiUpdateNeeded = true;
                        }

                        // If we can download an item then ensure that a queued
                        // item does in fact have a download in progress.
                        CacheItem.CacheItemState state = cacheItem.state;
                        // A queued entry is downloaded again only for downloadable, non-stream
                        // items.
                        if (queuingOk && state == CacheItem.CacheItemState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isStream()) {
                                activity.audioCacheService.downloadItem(item.url);
                            }
                        } else if ((state == CacheItem.CacheItemState.PLAYING ||
                                state == CacheItem.CacheItemState.STREAMING)
                                && (!playlistInUse || !cacheIsInUse)) {
                            // Revert any no longer playing cache item to stopped.
                            activity.audioCacheService.setItemState(
                                    fileName, CacheItem.CacheItemState.STOPPED);
                            uiUpdateNeeded = true;
                        }
                    }
                    // The item the service is playing takes its state from the service: STREAMING
                    // or PLAYING while it plays, PAUSED when paused; a stopped service leaves the
                    // entry unchanged.
                    if (playlistInUse && cacheIsInUse) {
                        CacheItem.CacheItemState state;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                state = CacheItem.CacheItemState.STREAMING;
                            } else {
                                state = CacheItem.CacheItemState.PLAYING;
                            }
                            activity.audioCacheService.setItemState(fileName, state);
                            uiUpdateNeeded = true;
                        } else {
                            if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheItemState.PAUSED;
                                activity.audioCacheService.setItemState(fileName, state);
                                uiUpdateNeeded = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only file validity is checked; play states are left untouched.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String fileName = item.url;
                    if (activity.audioCacheService.containsItem(fileName)) {
                        CacheItem cacheItem =
                                activity.audioCacheService.getItem(fileName);
                        if (cacheItem.pinned) {
                            if (!activity.isCachedFileValid(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(fileName, false);
                                uiUpdateNeeded = true;
                            }
                        } else if (cacheItem.state ==
                                CacheItem.CacheItemState.DOWNLOADED) {
                            if (activity.isCachedFileValid(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(fileName, true);
                            } else {
                                activity.audioCacheService.setItemState(
                                        fileName, CacheItem.CacheItemState.NONE);
                            }
                            uiUpdateNeeded = true;
                        }
                    }
                }
            }

            return uiUpdateNeeded;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only for a completed pass that changed something and only while
            // the RecyclerView still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only for a non-empty name whose path from the cache service exists on disk; an unbound
     * cache service, a null or an empty name gives false.
     */
    private boolean isCachedFileValid(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Hands the reloaded playlist to the service, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist neither matches this screen's playlist nor is the same as the
        // new one, the method returns and the service keeps its own. Otherwise the new playlist
        // takes the service's current track: the service index is kept when it still points at the
        // playing item, else that item is looked up in the new playlist by item, then by URL. For
        // example, service index 3 holding another item, with the playing item found at 5, makes 5
        // current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.hasItem(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service holds no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty fields, adds the URL when the item
     * allows it, and formats the result into the listening_to string. For example title "Song",
     * artist "Band", year "1999" and no album give "Song (Band, 1999)"; with no title the URL
     * alone is used.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (showYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.showUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                shareText = title;
            } else {
                if (item.url != null && item.url.length() > 0) {
                    shareText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Counts a device as having a phone unless it reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephony =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sound files need mounted external storage; setAsSound checks this before anything else.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the pending menu kind and position, then asks the user whether to open the system
     * screen that grants write-settings access for this package. OK starts that screen with
     * request code 50, handled in onActivityResult; Cancel, any other button or dismissing the
     * dialog clears the pending request.
     */
    private void requestSettingsPermission(int menuItem, int position) {
        permissionRequestCode = menuItem;
        permissionRequestType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                int requestCode = 50;
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivavan.app478937"));
                                startActivityForResult(intent, requestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                }
        );
    }

    /**
     * Writing system settings needs a user grant from Android M (API 23) on; earlier versions
     * allow it without asking.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    /**
     * Second permission step, since setting a sound needs WRITE_EXTERNAL_STORAGE. When it is
     * missing the user first sees an explanation if the system suggests one, and the request uses
     * the menu kind as its request code so onRequestPermissionsResult can finish the job. When it
     * is already granted the sound is set at once and the pending state cleared.
     */
    private void handleStoragePermission(final int menuItem, int position) {
        permissionRequestCode = menuItem;
        permissionRequestType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio601019.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuItem);
            }
        } else {
            // Menu kind 3 (alarm) becomes sound type 4, RingtoneManager.TYPE_ALARM; kinds 1 and 2
            // equal TYPE_RINGTONE and TYPE_NOTIFICATION.
            switch (menuItem) {
                case 1:
                    setAsSound(position, 1);
                    break;

                case 2:
                    setAsSound(position, 2);
                    break;

                case 3:
                    setAsSound(position, 4);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, position held by the playlist, item not
     * a stream, and for a ringtone a phone radio; each failure shows a toast naming the problem.
     * The item, the playlist folder and the sound type then go to SetRingtoneService, whose
     * outcome comes back as a broadcast.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item =
                    (playlist.hasItem(position) ?
                            playlist.getItem(position) : null);
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isStream()) {
                String message = getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(soundType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            } else if (!hasPhone() && soundType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivavan.app478937.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, TYPE_ALARM (4) alarm, TYPE_NOTIFICATION
     * (2) notification. Any other value throws IllegalArgumentException, so callers must pass one
     * of these three.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * True only when the service is bound and its current playlist is the same as this screen's;
     * used throughout to decide whether controls act on the service or only on the local playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getCurrentPlaylist()));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service plays this screen's playlist; otherwise play shows
        // even if another playlist is playing. When both buttons exist, exactly one is visible
        // after the call.
        playing = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Expands the refresh item's action view when the menu already exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefresh() {
        boolean needProgress;
        if (refreshItem != null) {
            refreshItem.expandActionView();
            needProgress = false;
        } else {
            needProgress = true;
        }

        progressWhenReady = needProgress;
    }

    /**
     * Collapses the spinner when present and clears the deferred request so a later menu build
     * does not show it again.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }

        progressWhenReady = false;
    }

    /**
     * The title is stored in statusText even when the view is not found, since that field is saved
     * across restarts and compared with the no-track text elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Brings the player bar in line with the service, looking up the seek bar again on every call
     * since onStop drops it. When the service is not playing this playlist the bar is disabled and
     * reset to 0:00 with the no-track title. Otherwise the bar's maximum is the track duration,
     * position and total times are shown, progressRunner is scheduled a second ahead while
     * playing, and the seek listener is attached.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            // There isn't a current track.
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            showCurrentTime();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            // Initialize progress bar.
            seekBar.setMax(audioService.getDuration());

            // The service's title only replaces a missing or no-track title, so a now-playing text
            // set by a broadcast is not overwritten.
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }

            int currentPosition = audioService.getPosition();
            // -1 means the service has no position yet, shown as 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalDuration = audioService.getDuration();
            if (totalDuration != -1) {
                setTotalTime(TimeFormatter.format(totalDuration));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunner, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is attached on each call, replacing the earlier one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act here, since progress set from code arrives with fromUser
                // false. The seek reaches the service only when it plays this playlist, but the
                // time label follows the drag either way.
                if (fromUser) {
                    if (audioService != null) {
                        // Only seek when this playlist is playing; otherwise
                        // just update the time shown.
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Ends the paused blinking and leaves the time visible; nothing happens until the time view
     * has been found.
     */
    private void showCurrentTime() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing; it also stops when the service or the seek bar is gone.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Attaches the playlist to the list, creating the adapter on first use and reusing it after,
     * then restores the saved scroll position. A pending auto play track, or track 0 for a reload,
     * starts only when the service is starting or is paused on another playlist, so a track
     * already playing here is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio601019);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean viewingServicePlaylist =
                        playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isStarting()
                        || (audioService.isPaused() && !viewingServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is used up even when it was not played.
                autoPlayTrack = -1;
            } else if (reloadPending) {
                boolean viewingServicePlaylist =
                        playlist.isSameAs(audioService.getCurrentPlaylist());

                if (audioService.isStarting()
                        || (audioService.isPaused() && !viewingServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither auto play nor reload pending there is nothing to clear, so the
                // method returns here.
                return;
            }
            reloadPending = false;
        }
    }

    /**
     * Marks the track current, then hands the playlist to the service and sends the play action
     * with the position; with no adapter item or no service only the current index changes.
     * titleView is cleared so the next title update looks it up again. An unbound service is bound
     * with the same play intent and onServiceConnected updates the controls; otherwise they update
     * at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", position);
        startService(intent);

        titleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays. A builder carrying
     * the id, source, modes and owner class is published as the manager's current playlist first,
     * while the resource ids, the file name and the save-after-expanding flag travel in the
     * intent. This screen reacts to the manager's PLAYLIST_EXPANDED and ERROR broadcasts, and the
     * spinner shows meanwhile.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.mivavan.app478937.Audio601019.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio601019_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio601019/playlist_5";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();

        Audio601019_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        int idres = R.array.Audio601019_track_files;
		intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID", idres);

        idres = R.array.Audio601019_track_titles;
		intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID", idres);

        idres = R.array.Audio601019_track_descriptions;
		intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID", idres);

        idres = R.array.Audio601019_track_types;
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID", idres);

        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME",
                "Audio601019_playlist.json");
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefresh();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; this
     * screen reacts to the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that follow.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivavan.app478937.Audio601019.PlaylistManager.action.LOAD",
                null, this, Audio601019_PlaylistManager.class);

        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME",
                "Audio601019_playlist.json");
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Reads the saved shuffle mode, with SEQUENTIAL when none is stored. Because getString
     * supplies that default, the result is null only when getPrefs returns null; a stored name
     * that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Preferences win; the playlist's mode, then the service's, then SEQUENTIAL are used only when
     * no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same as loadShufflePref, for the repeat mode with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Same order of sources as getShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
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
     * The playlist is published through the manager's static setter before the SAVE intent, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivavan.app478937.Audio601019.PlaylistManager.action.SAVE",
                null, this, Audio601019_PlaylistManager.class);

        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME",
                "Audio601019_playlist.json");

        Audio601019_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the row index stored by saveScroll, or to the top when none is stored; these
     * values live in the activity's own preferences, apart from the file from getPrefs.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, with the
     * playlist's playback state name and current index; commit writes them synchronously.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                // Always use top of list.
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Also store the playlist's player state and current track.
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
     * Shared preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivavan.app478937.AudioActivity",
                Context.MODE_PRIVATE);
    }

    // Colors for the player controls.
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons; applyThemeColors replaces both colors.
     */
    private int iconColor = 0xdfffffff;

    /**
     * The parameter hides the accentColor field, hence this. for the field. With -1 the accent
     * becomes the toolbar theme's primary color when a toolbar theme is set, else the current
     * value stays; the icon color is the theme's accent with the accent as fallback. Play, pause,
     * previous, next, the title and both times take the accent; shuffle and repeat take the icon
     * color.
     */
    private void applyThemeColors(int accentColor) {
        if(accentColor == -1) {
            int toolbarTheme = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.primaryColorOf(ThemeUtils.styleOf(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }

        this.iconColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.accentColorOf(ThemeUtils.styleOf(this, toolbarTheme),
                    this.accentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView trackPos = (TextView)findViewById(R.id.time_current);
        if (trackPos != null) {
            trackPos.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackDur = (TextView)findViewById(R.id.time_total);
        if (trackDur != null) {
            trackDur.setTextColor(this.accentColor);
        }
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler, where the
     * spinner dialog is removed, the info fields are rebuilt and dialog 2 is shown. Also used
     * directly for a stream whose URL matches lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String aboutText = "";
                    // Identity comparison: only null or the shared empty instance counts as no
                    // metadata, and then the item title is shown with no stream section.
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                        aboutText = "";
                    } else  {
                        String NL = System.getProperty("line.separator");
                        String title = item.title;
                        // The stream title follows the item title after a blank line made of two
                        // platform line separators.
                        if (metadata.getStreamTitle().length() > 0) {
                            title += NL + NL + metadata.getStreamTitle();
                        }
                        trackInfoTitle = title;

                        // A non-zero streamStatus is shown as online; the listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        aboutText = (metadata.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));

                        aboutText +=
                                NL + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners);
                        aboutText +=
                                NL + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners);
                        aboutText +=
                                NL + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners);
                        aboutText +=
                                NL + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    trackInfoShoutcast = aboutText;

                    // Artist, album and year are emptied so sections from an earlier item do not
                    // carry over, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist, shuffling it when turned on, and to the
     * service's playlist, whose copy is reshuffled only under the condition below. The mode is
     * then stored in preferences and an optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ?
                audioService.getCurrentPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Reshuffle the service playlist only when its order differs
            // from ours.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the accent color; sequential or any
     * other mode resets the drawable and uses the icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            int iconColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    iconColor = this.accentColor;
                    break;

                case SEQUENTIAL:
                default:
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = this.iconColor;
                    break;
            }
            btnShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and to this screen's playlist, updates the icon,
     * stores the mode in preferences and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ in
     * tint, the accent for ALL_TRACKS and the icon color for OFF, set by the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int iconColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    iconColor = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.themeColor(this, R.attr.colorPrimary));
                    iconColor = this.accentColor;
                    break;
                case OFF:
                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iconColor = this.iconColor;
                    break;
            }
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reuses one Toast instance and changes its text, so rapid mode changes update a single
     * message; null or empty messages show nothing.
     */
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
     * The same click listener handles OK and Cancel and tells them apart by the which argument;
     * the cancel listener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    // Analytics event name for this activity type.
    private static String getEventName() {
        // Yields "audio_event".
        String eventName = "Audio".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    // True unless this page is the one that last failed to give metadata.
    private boolean isNewHtml(String fileName) {
        // A null URL gives false, so a stream item without a URL never starts a metadata lookup.
        return (fileName != null && !fileName.equals(lastBadHtml));
    }
}
