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

import java.io.File;
import java.io.IOException;

public class Audio445792 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstStart = true;
    /**
     * Static, so one helper serves every instance; here it only answers isParentReachable by
     * checking whether the active theme is the "material" one.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last swatch color from onToolbarSwatchReady, painted as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved as "StatusText", and refreshPlaybackUi and the receivers compare it with the no_track
     * string to decide whether a real title is already shown.
     */
    private String statusText;
    /**
     * Bound asynchronously: null until playbackConnection connects and set back to null in
     * onDestroy, so every use is guarded. Each hand-over through setPlaylist in this class is
     * paired with trackIndex = 0.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with the local broadcast manager: onStart creates it only
     * when null, and onStop unregisters it and sets it back to null. ringtoneReceiver and
     * playlistReceiver follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection connecting and onStop unbinding; onStop only calls
     * unbindService for the cache when this is set.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects; code that needs it either falls back to sending an
     * intent to AudioCacheService or skips the work.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All three receivers are registered here, so only broadcasts sent through
     * LocalBroadcastManager inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started by cacheConnection once the cache service is ready and cancelled in onStop; the
     * task's loop checks isCancelled before each track.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState; null
     * until the track info dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; captured in onSaveInstanceState, applied by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever showTrackInfo opens new info.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; each section is hidden when its text is null or empty.
     * fillTrackInfo always sets artist, album and year to empty strings.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being loaded. It is saved as "GettingTrackInfo", so after recreation
     * onCreate treats the info as pending and requests the playlist with max age 0; showTrackInfo
     * and a cancelled progress dialog clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info loader; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    InfoLoadTask metadataTask;
    /**
     * Compared by isNewError against a stream URL: onPrepareDialog only starts a stream metadata
     * lookup when the URL differs from this value. Restored from the "LastBad7Html" key; volatile
     * makes a write from any thread visible to later readers.
     */
    volatile String lastErrorHtml;
    /**
     * Whether the track resource arrays need expanding by the playlist manager. When set, the
     * playlist is loaded asynchronously, saved in onStop, reloaded or re-expanded in onRestart,
     * and the refresh action stays in the menu.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the bound service exist; consumed by
     * onServiceConnected or refreshList.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as the loading spinner; null before the
     * menu exists or when the action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
     * it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable and saved
     * as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open, cleared by its OK button or by cancelling it. It
     * is saved across recreation and makes onCreate request the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be replaced by the service's instance when both describe
     * the same list, or by the playlist manager's result, so do not keep another reference to an
     * old instance.
     */
    private Playlist playlist;
    private AudioCacheInterface cacheInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A value of -1 means not yet resolved; onCreate then fills it from StationNames.currentIndex.
     */
    int themeId = -1;
    /**
     * Menu type of a ringtone request awaiting permission: 1 ringtone, 2 notification, 3 alarm, -1
     * none. It doubles as the runtime permission request code; the dialogs, the permission result
     * and the settings result reset it to -1 when the request ends.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index of the pending ringtone request, read back by onRequestPermissionsResult and
     * onActivityResult once the permission step completes.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown one instead
     * of stacking another toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint for the transport controls and time labels, replaced by applyThemeColors; the start
     * value remains only if no color is passed in and the toolbar theme does not resolve.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from the toolbar theme's accent, falling back to primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * True while playbackConnection is connected. Together with bindRequested it stops onStart
     * from binding again while a bind is still pending; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and their handlers; the ringtone entry additionally
     * needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share action is pinned to the action bar or removed from the options
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick applies to the current time label; flipped on every
     * tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * there; dialog work from loader callbacks is routed through it.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by onServiceConnected or refreshList, whichever first sees both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service; bound in onStart and, when needed, in playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Reads the service out of the ServiceBinder, refreshes the controls, then reconciles
        // playlists: a non-empty service list describing the same list replaces the activity's
        // copy, an empty or missing one receives the activity's list, and a different non-empty
        // list is left alone. Any autoplay request is then honoured and the mode indicators
        // redrawn.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio445792.this.audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            Audio445792.this.serviceBound = true;
            Audio445792.this.refreshPlaybackUi();
            // Restores the blinking time label when the service is already paused on this list at
            // bind time.
            if (Audio445792.this.audioService != null && Audio445792.this.isPlayingCurrentPlaylist() && Audio445792.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio445792.this.startTimeBlink();
            }
            if (Audio445792.this.playlist != null && Audio445792.this.audioService != null) {
                Playlist servicePlaylist = Audio445792.this.audioService.getCurrentPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist when it is the same one
                    if (Audio445792.this.playlist.isSameAs(servicePlaylist)) {
                        // From here on both sides hold the same object, so the current index and
                        // playback state the service updates are what the list adapter reads.
                        Audio445792.this.playlist = servicePlaylist;
                        Audio445792.this.audioService.trackIndex = 0;
                        Audio445792.this.audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio445792.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes the activity's list;
                    // setAutoStart(false) keeps it from starting on its own.
                    Audio445792.this.audioService.setPlaylist(Audio445792.this.playlist);
                    Audio445792.this.audioService.trackIndex = 0;
                    Audio445792.this.audioService.setAutoStart(false);
                }
                // Only reached when a playlist exists; otherwise autoplay waits for refreshList
                // after the manager delivers one. The explicit track wins over the generic
                // autoPlayPending request, and both are cleared so autoplay happens once.
                if (Audio445792.this.autoPlayTrack >= 0) {
                    Audio445792.this.playTrack(Audio445792.this.autoPlayTrack);
                    Audio445792.this.autoPlayTrack = -1;
                    Audio445792.this.autoPlayPending = false;
                } else if (Audio445792.this.autoPlayPending) {
                    Audio445792.this.playTrack(0);
                    Audio445792.this.autoPlayPending = false;
                }
            }
            Audio445792.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio445792.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound in onStart next to the playback service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared "audio_cache.dat" cache, merges in and deletes this activity's own
        // cache file, then starts CacheSyncTask. The task reads cacheService, so it can only start
        // after the assignment made here.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio445792.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            Audio445792.this.cacheBound = true;
            Audio445792.this.cacheService.switchToCache("audio_cache.dat");
            Audio445792.this.cacheService.mergeAndDelete("Audio445792_cache.dat");
            Audio445792.this.cacheTask = new CacheSyncTask();
            Audio445792.this.cacheTask.activity = Audio445792.this;
            Audio445792.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio445792.this.cacheBound = false;
            Audio445792.this.cacheInfo = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies timeBlinkVisible and then flips it: starting from false the label
            // hides, the next tick shows it, and so on. 0 and 4 are View.VISIBLE and
            // View.INVISIBLE, so the label keeps its space while hidden.
            if (Audio445792.this.currentTimeView != null) {
                Audio445792.this.currentTimeView.setVisibility(Audio445792.this.timeBlinkVisible ? 0 : 4);
                Audio445792.this.timeBlinkVisible = !Audio445792.this.timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second while playing. It reposts itself only when
     * isPlaying() is still true, so a pause or stop ends the chain without removing the callback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio445792.this.audioService != null) {
                if (Audio445792.this.seekBar != null) {
                    int position = Audio445792.this.audioService.getPosition();
                    // -1 means the service has no position; the time label then falls back to
                    // 0:00.
                    if (position != -1) {
                        Audio445792.this.seekBar.setProgress(position);
                        Audio445792.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio445792.this.seekBar.setProgress(position);
                        Audio445792.this.setCurrentTime("0:00");
                    }
                    if (Audio445792.this.audioService.isPlaying()) {
                        Audio445792.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text for a track: the title, then artist, album and year in
     * parentheses joined by ", ", then the URL when showUrl() allows. Example: title "Song",
     * artist "Band", album "Live", no year gives "Song (Band, Live)". Without a title the URL
     * alone is used; for a null item, or one with neither title nor URL, the format string
     * receives an empty string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three fields is non-empty,
                // so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The URL follows after a single space, e.g. "Song (Band)" followed by a space and
                // the URL.
                if (item.showUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                text = title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Runs a ringtone request once the storage write permission is held. The menu type and track
     * are parked in the pending fields first, because a permission result arrives later in
     * onRequestPermissionsResult. Without permission it either shows a rationale dialog or
     * requests at once, using the menu type as request code. With permission it maps menu type to
     * sound type (1 to 1, 2 to 2, 3 to 4), calls setRingtone and clears the pending fields.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is not
        // held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. OK
                        // requests the permission with the parked type as request code and keeps
                        // the pending fields for the result; any other button ends the request.
                        switch (which) {
                            case -2:
                                Audio445792.this.pendingRingtoneType = -1;
                                Audio445792.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio445792.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio445792.this.pendingRingtoneType);
                                return;
                            default:
                                Audio445792.this.pendingRingtoneType = -1;
                                Audio445792.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio445792.this.pendingRingtoneType = -1;
                        Audio445792.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code carries the menu type (1, 2 or 3), which onRequestPermissionsResult
            // switches on.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            // Menu type 3 is the alarm entry; soundTypeLabel shows sound type 4 is the alarm
            // sound, and passing 3 through would make it throw.
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * through as the MAX_AGE_MILLISECS extra. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED local broadcast to PlaylistManagerReceiver, and NOT_LOADED leads on to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivavan.app478937.Audio445792.PlaylistManager.action.LOAD", null, this, Audio445792_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio445792_playlist.json");
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Copies an item and optional stream metadata into the trackInfo fields that
     * onPrepareDialog(2) displays. Metadata counts only when it is not the very
     * StreamMetadata.empty() instance, since != compares references. In that case the title gains
     * the stream title after a blank line and the stream block lists status, listeners, peak,
     * maximum and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            // Example: item title "Radio" with stream title "Now" gives "Radio", an empty line,
            // then "Now"; with an empty stream title the item title stands alone.
            this.trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + property + property + metadata.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked on every call, which hides their sections in the
        // dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a track info load by opening the result dialog. The task and parked item are cleared at
     * once so onSaveInstanceState no longer records a load in progress. The dialog work is posted
     * to uiHandler, so a caller on any thread ends up on the main thread, where progress dialog 3
     * is removed and dialog 2 is shown with freshly filled fields.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog rather than only hiding
                    // it, so it is not restored after a configuration change.
                    Audio445792.this.removeDialog(3);
                    Audio445792.this.fillTrackInfo(item, metadata);
                    // New info starts scrolled to the top; a saved offset only applies when the
                    // same dialog is rebuilt after recreation.
                    Audio445792.this.trackInfoScrollY = 0;
                    Audio445792.this.showingTrackInfo = true;
                    Audio445792.this.showDialog(2);
                    Audio445792.this.isNewError(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE uses primaryColor with the current icon, SEQUENTIAL resets
     * the shuffle icon and uses secondaryColor, and any other mode gets the SEQUENTIAL look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, then updates the
     * indicator, persists the mode under "PLAYLIST_MODE" and toasts when text is given. Lists are
     * only reordered when switching to SHUFFLE; returning to SEQUENTIAL just sets the field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getCurrentPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when there is no activity list or when
            // hasSameTracks reports a difference, so a list just shuffled above is not shuffled a
            // second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before returning, so the stored mode is in place
                // when getEffectiveShuffleMode next reads it.
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Shows the repeat state: OFF uses the plain repeat icon in secondaryColor, ONE_TRACK the
     * repeat-one icon in primaryColor, ALL_TRACKS the plain icon in primaryColor. The
     * setColorFilter after the switch sets the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.themeColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's list, updates the indicator,
     * persists it under "REPEAT_MODE" and toasts when text is given; the options menu paths pass
     * null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Builds a two-button dialog whose buttons share one listener, which tells them apart by its
     * which argument; back presses and outside touches go to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows either play or pause, never both. Pause appears only when the service is playing and
     * that playback is of this activity's list, so music from another list leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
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

    /**
     * True when the cache service is bound, the name is non-empty and a file exists at the path
     * the service gives for it. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null URL different from lastErrorHtml; null is never new. Example: while
     * lastErrorHtml is null any non-null URL counts as new.
     */
    private boolean isNewError(String html) {
        return html != null && !html.equals(this.lastErrorHtml);
    }

    /**
     * Asks the user to open the system page that lets this package change system settings. The
     * request is parked in the pending fields and the page is started with request code 50, which
     * onActivityResult checks to resume.
     */
    private void showWriteSettingsDialog(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Same button values as the storage dialog: OK opens the settings page and keeps
                // the pending request, anything else drops it.
                switch (which) {
                    case -2:
                        Audio445792.this.pendingRingtoneType = -1;
                        Audio445792.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivavan.app478937"));
                        Audio445792.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio445792.this.pendingRingtoneType = -1;
                        Audio445792.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio445792.this.pendingRingtoneType = -1;
                Audio445792.this.pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the current track when the service already plays a matching playlist
    private void inlineSetCurrent(Playlist newPlaylist) {
        // Both callers assign newPlaylist to this.playlist first, so the matches test compares the
        // service's list with the new list itself. If the service's list neither matches nor is
        // the same as the new one, nothing is handed over. When it is the same list, the current
        // track carries over: the service list's index if it still points at the service's current
        // item, else the new list's index of that item, else of its URL.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service list reports index 4 but its item 4 is not the
                    // service's current item; the item is looked up in the new list, say at 2. If
                    // neither item nor URL is found the index stays -1 and hasItem leaves the new
                    // list's index alone.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.hasItem(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state onto the new list so the list reports the
                // state the service is actually in.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached when the service has no list or after the same-list checks above; the
            // service then plays from the new object.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    /**
     * Ignores null or empty text; the first call creates the shared Toast with empty text and
     * later calls only swap its text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Resolves control colors and tints the control bar; called with -1 from onCreate and with the
     * toolbar text color from onToolbarSwatchReady. -1 means none supplied: primaryColor then
     * comes from the toolbar_theme style, and stays unchanged if that attribute does not resolve.
     * secondaryColor starts as primaryColor and becomes the style's accent when available, with
     * primaryColor as fallback. Transport buttons, title and time labels get primaryColor; the
     * indicators get secondaryColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.primaryColorOf(ThemeUtils.styleOf(this, themeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.accentColorOf(ThemeUtils.styleOf(this, toolbarThemeId), this.primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the off tint here; an active mode is tinted again only when
        // updateShuffleIndicator or updateRepeatIndicator next runs.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track after a chain of checks, each failure ending in a
     * long toast: external storage must be mounted, a playlist and an item at trackIndex must
     * exist, the item must not be a live stream, and sound type 1 needs telephony. The error paths
     * format soundType with soundTypeLabel, which throws for anything but 1, 2 or 4.
     */
    private void setRingtone(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem itemAt;
                if (this.playlist.hasItem(trackIndex)) {
                    itemAt = this.playlist.getItem(trackIndex);
                } else {
                    itemAt = null;
                }
                if (itemAt != null) {
                    if (itemAt.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{soundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_ITEM", itemAt);
                    intent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivavan.app478937.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{soundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up on first use and caches it; when the layout has no such view the call
     * does nothing.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays track trackIndex of this activity's list. The list's current index moves first, even
     * if nothing else happens. Playback starts only when the adapter has an item at that index and
     * the service reference exists: the list is handed over and a play intent carries TRACK_INDEX.
     * When the connection is not bound, the same intent also binds, and onServiceConnected
     * refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // take the service's track title.
            this.trackTitleView = null;
            // bindRequested is set first so onStart does not bind a second time while this bind is
            // pending.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": the lower-cased type name followed by "_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value, including the menu type 3, throws IllegalArgumentException.
     */
    private String soundTypeLabel(int soundType) {
        int labelId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    labelId = R.string.ringtone;
                    break;
                case 2:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * Stores the text in statusText before touching the view, so the value survives in saved state
     * even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager. A playlist built
     * without track resources, carrying the id, effective modes and owner class, is published as
     * the manager's current playlist; the intent then names the four resource arrays and the JSON
     * file and asks for a save after expanding. The spinner runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivavan.app478937.Audio445792.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445792_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as the list onCreate builds directly from resources.
        builder.id = "Audio445792/playlist_17";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio445792_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445792_track_files);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445792_track_titles);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445792_track_descriptions);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445792_track_types);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio445792_playlist.json");
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Connects this.playlist to the list view and runs any pending autoplay. The adapter is
     * created once and afterwards only receives the new list; the saved scroll position is then
     * restored. Autoplay starts only when the service reports isStarting(), or isPaused() on a
     * different list; either way autoPlayTrack is cleared, so a skipped request is not retried.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio445792));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
                if (this.audioService.isStarting() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without any autoplay request the method ends here and leaves autoPlayPending
                // untouched.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
                if (this.audioService.isStarting() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Preference file named after a generic AudioActivity rather than this class; it holds the
     * persisted shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivavan.app478937.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode: the stored preference wins, then the activity's list, then the
     * service, then OFF. Because loadRepeatMode defaults a missing key to OFF, the fallbacks apply
     * only when it returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getEffectiveRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Parses the stored enum name; a stored name that is no longer a RepeatMode constant makes
     * valueOf throw IllegalArgumentException, so renaming constants breaks existing preferences.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences audioPrefs = getAudioPrefs();
        return audioPrefs != null ? Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same parsing rule as loadRepeatMode, applied to ShuffleMode names.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences audioPrefs = getAudioPrefs();
        return audioPrefs != null ? Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row index that saveListPosition stored in this activity's own preferences; 0
     * when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible and the layout manager
     * reports -1, plus the list's playback state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again when onStop has dropped it, then zeroes it and the current time
     * label.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the service is bound, a list exists and the service's current list describes
     * the same list; most UI updates and all playback broadcasts are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so a device without a radio returns false;
     * a missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Only Environment.MEDIA_MOUNTED counts; a read-only mount fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the spinner now if the refresh action exists, otherwise remembers the request in
     * progressPending for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        this.progressPending = true;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            this.progressPending = false;
        }
    }

    /**
     * Collapses the spinner if present and always drops any remembered request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.progressPending = false;
    }

    /**
     * Redraws the control bar from the service's polled state; the seek bar is looked up on each
     * call and without it nothing happens. When the service plays this list, the bar is enabled
     * with the duration as maximum, the title is taken from the service unless a real one is
     * shown, the times are set and polling starts if playing. Otherwise every control returns to
     * its idle look with the no_track title and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the shown one only when the title view is not
                    // cached, nothing was shown yet, or the no_track text is shown.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 instead of a formatted negative time.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater chain.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this list; otherwise the
                // label still follows the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio445792.this.audioService != null) {
                            if (Audio445792.this.isPlayingCurrentPlaylist()) {
                                Audio445792.this.audioService.seekTo(progress);
                            }
                            Audio445792.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            // Rows are redrawn so they reflect the idle state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes this.playlist as the manager's current playlist before asking it to write the JSON
     * file, so the manager saves this very list; the PLAYLIST_SAVED broadcast triggers no action
     * in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivavan.app478937.Audio445792.PlaylistManager.action.SAVE", null, this, Audio445792_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio445792_playlist.json");
        Audio445792_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Re-tints both indicators from the effective modes, i.e. preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Stops the blink and forces the label visible so it is not left hidden mid-blink. Does
     * nothing until currentTimeView has been looked up.
     */
    private void resetTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the adapter for a row tap; negative indexes are ignored, otherwise the track plays
     * at once.
     */
    @Override
    public final void onPlaylistItemSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected reads back. Nothing is added for an index outside the list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.hasItem(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445792_activity_title);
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
        // Follows the static helper's theme check, so the answer changes with the theme in use.
        return activityHelper.checkTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings page opened by showWriteSettingsDialog. If the
     * permission is now granted and a request is still pending, it resumes through
     * setRingtoneWithPermission, which may still ask for storage permission; otherwise the request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this list to the service and plays its current index;
     * pause and stop go to the service; previous and next go to the service when it plays this
     * list and otherwise only move the local list's current index. Shuffle toggles, repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back. Play, pause and stop do nothing while audioService is
     * null.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.trackIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // With no list the index sent is 0.
                intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // No playback starts here; only the local current index moves and the rows are
                // redrawn.
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: OFF becomes ONE_TRACK with the repeating_current_song toast; ALL_TRACKS
            // becomes OFF with the repeat_is_off toast.
            switch (getEffectiveRepeatMode()) {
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

    /**
     * Dispatches a context menu choice by group id, with the item id as track index; item id -1
     * and unknown groups go to the base class. Groups 1 to 3 check write-settings permission, then
     * storage permission; 6 opens the progress dialog that loads track info; 11 and 12 download a
     * downloadable, non-stream track, 11 also queueing autoplay; 13 cancels a download; 14 and 15
     * play; 16 and 17 pause or stop the service's current track of this list; 18 rewinds; 19
     * deletes a cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    // The item is parked before showDialog(3) because onPrepareDialog(3) reads it
                    // to pick and start the loader.
                    this.pendingTrackItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        showWriteSettingsDialog(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        showWriteSettingsDialog(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        showWriteSettingsDialog(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            String description = describeTrack(track);
                            // An empty description falls back to "listening to" with the station
                            // name StationNames gives for themeId.
                            String shareText = description.length() == 0 ? getString(R.string.listening_to, new Object[]{StationNames.nameFor(this, this.themeId)}) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator; with
                        // flags 0, PendingIntents whose intents differ only in extras and share a
                        // request code resolve to the same one and keep the old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivavan.app478937.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_MANAGER_PREFIX", Audio445792_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivavan.app478937.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio445792_PlaylistManager.createLoadIntent(this, "Audio445792_playlist.json");
                        playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With the cache service bound the download is requested directly;
                        // otherwise an intent starts AudioCacheService with the same URL, the
                        // autoplay flag and the play PendingIntent.
                        if (service != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(track.url, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.downloadItem(track.url);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.cacheService.cancelDownload(track.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the
                // service's list, so they never affect other playback.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the service's current track the player seeks to 0 and the cache entry's
                    // index is reset; for any other track only the cache entry is reset, which
                    // needs the cache service. Rows redraw only when something changed.
                    if (this.playlist.isSameAs(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemIndex(this.playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemIndex(this.playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        // Without a bound cache service the deletion goes through an intent to
                        // AudioCacheService.
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivavan.app478937.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", track.url);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteItem(track.url);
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
     * Builds the screen and chooses how the playlist arrives. Controls are inflated into the stub
     * and wired to onClick, the list view gets a linear layout, saved dialog and title state is
     * restored, and the launch intent's autoplay track is read. If the playlist manager is idle,
     * an expandable list is requested from it and any other list is built synchronously from
     * resource arrays; if the manager is busy, its result is awaited through the receiver
     * registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445792_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            viewStub.setInflatedId(-1);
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
        if (this.themeId == -1) {
            this.themeId = StationNames.currentIndex(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parked item means a loader was running; it marks track info as pending like an
            // open dialog does, which later picks max age 0 for loadPlaylist.
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; refreshList or onServiceConnected consumes the value.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio445792_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio445792_track_types, R.array.Audio445792_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Example: a normal start passes 86400000 ms; with the info dialog open or pending
                // it passes 0.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable lists come straight from the four resource arrays, with modes
                // from preferences, so no broadcast is involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio445792/playlist_17";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio445792_track_files, R.array.Audio445792_track_titles, R.array.Audio445792_track_descriptions, R.array.Audio445792_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getEffectiveShuffleMode();
                tracksBuilder.repeatMode = getEffectiveRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags already hold these values; only a fresh start
            // computes them while the manager is busy.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio445792_track_types, R.array.Audio445792_track_files);
            }
            // A manager that is still saving or expanding shows the spinner until its broadcast
            // arrives.
            if (Audio445792_PlaylistManager.isSavingOrExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a text
        // color.
        applyThemeColors(-1);
    }

    /**
     * Creates managed dialogs: 2 is the track info dialog, whose OK button and cancel both clear
     * showingTrackInfo; 3 is an indeterminate progress dialog shown while info loads, and
     * cancelling it cancels the loader and discards the dialog. Contents are filled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio445792.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio445792.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio445792.this.metadataTask != null) {
                            Audio445792.this.metadataTask.cancel(true);
                            Audio445792.this.metadataTask = null;
                            Audio445792.this.pendingTrackItem = null;
                            Audio445792.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu: share is pinned to the action bar with its icon when
     * showShareAction is set, otherwise removed; refresh is kept only when refreshNeeded and then
     * hosts the spinner, replaying a remembered spinner request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops work tied to this instance: the loader is cancelled, references dropped and the
     * blinker stopped. Unbinding and receiver removal already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and re-expands the playlist from
     * resources; the repeat items apply only when a list exists; stop is sent to the service;
     * share builds its text from the service's now-playing title and URL, else from the list's
     * current item, else from the station name; goto_current_track shows the no_current_track
     * toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getTrackTitle();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[]{StationNames.nameFor(this, this.themeId)}) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
        // Items left unhandled, including those that set handled to false above, also reach the
        // base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause, so refreshList can restore it after the list is
     * rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills managed dialogs each time they are shown. For 2 the title (or track_has_no_title) is
     * set and artist, album, year, stream details and description each show heading, divider and
     * text only when the text is non-empty. For 3 it starts a loader for the parked item: streams
     * use StreamInfoTask when isNewError passes and otherwise show empty metadata at once, assets
     * use AssetInfoTask on an asset descriptor, and other items use FileInfoTask on the URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio445792.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isStream()) {
                    // A URL equal to lastErrorHtml skips the lookup and shows the dialog with
                    // empty metadata.
                    if (isNewError(audioItem.url)) {
                        this.pendingTrackItem = audioItem;
                        Audio445792TrackMetadataListener streamCallback = new Audio445792TrackMetadataListener(this, audioItem);
                        StreamInfoTask infoLoader = new StreamInfoTask(streamCallback);
                        this.metadataTask = infoLoader;
                        infoLoader.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                Audio445792TrackInfoCallback fileCallback = new Audio445792TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                    this.metadataTask = assetTask;
                    try {
                        String uri = audioItem.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "audio" and URL "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio445792ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(fileCallback);
                this.metadataTask = fileTask;
                fileTask.execute(new String[]{audioItem.url});
                return;
            }
            // With no parked item an error runnable is posted instead of starting a loader.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio445792TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the radio item matching each effective mode; a repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives storage permission results for the request codes set by setRingtoneWithPermission:
     * 1 and 2 map to the same sound types, 3 to sound type 4. An empty grantResults, which marks
     * an interrupted request, or a denial does nothing. The pending fields are cleared for every
     * request code, including those passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, returning to the screen refreshes the playlist based on the manager's
     * last status: EXPANDED re-expands from resources, SAVED loads the JSON file with the 86400000
     * ms max age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio445792_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, so a renamed key must be renamed there too. The scroll
     * offset is read from the live view only while the info dialog is open; otherwise the key is
     * omitted and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services after creation or after onStop, guarded by serviceBound and
     * bindRequested, and registers the three local receivers, each created only if absent. Ends
     * with a polled redraw of the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivavan.app478937.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates each service if it is not running; the results arrive in
            // playbackConnection and cacheConnection.
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivavan.app478937.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter intentFilter3 = new IntentFilter("com.mivavan.app478937.Audio445792.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivavan.app478937.Audio445792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivavan.app478937.Audio445792.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivavan.app478937.Audio445792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivavan.app478937.Audio445792.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Counterpart of onStart: the expandable list is saved unless the manager is expanding, the
     * cache task is cancelled, both services unbound, all receivers unregistered and cached views
     * dropped so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio445792_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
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
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls background as it is; the text color always goes to
     * applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Adopts playlists produced by the playlist manager. On LOADED or EXPANDED the manager's
     * current playlist replaces this.playlist with the effective modes, is matched against the
     * service, shown and re-tinted; LOADED also saves it and redraws the controls, EXPANDED stops
     * the spinner. NOT_LOADED falls back to expanding from resources, and an ERROR broadcast with
     * status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivavan.app478937.Audio445792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the service receives the new list only
                // if it is bound and has no list or the same list as the old one, so a different
                // list it holds is kept.
                if (Audio445792.this.audioService == null || Audio445792.this.audioService.getCurrentPlaylist() != null && !Audio445792.this.audioService.getCurrentPlaylist().isSameAs(Audio445792.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode effectiveRepeatMode = Audio445792.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode effectiveShuffleMode = Audio445792.this.getEffectiveShuffleMode();
                Playlist currentPlaylist = Audio445792_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio445792.this.playlist = currentPlaylist;
                    // Modes from preferences override whatever the loaded file carried.
                    Audio445792.this.playlist.repeatMode = effectiveRepeatMode;
                    Audio445792.this.playlist.shuffleMode = effectiveShuffleMode;
                    Audio445792.this.inlineSetCurrent(Audio445792.this.playlist);
                    Audio445792.this.refreshList();
                    Audio445792.this.updateModeIndicators();
                    Audio445792.this.savePlaylist();
                    if (updateService) {
                        Audio445792.this.audioService.setPlaylist(Audio445792.this.playlist);
                        Audio445792.this.audioService.trackIndex = 0;
                    }
                    Audio445792.this.refreshPlaybackUi();
                    if (Audio445792.this.audioService != null && Audio445792.this.isPlayingCurrentPlaylist() && Audio445792.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio445792.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.mivavan.app478937.Audio445792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio445792.this.expandPlaylist();
                return;
            }
            if ("com.mivavan.app478937.Audio445792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio445792.this.audioService == null || Audio445792.this.audioService.getCurrentPlaylist() != null && !Audio445792.this.audioService.getCurrentPlaylist().isSameAs(Audio445792.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode effectiveRepeatMode = Audio445792.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode effectiveShuffleMode = Audio445792.this.getEffectiveShuffleMode();
                Playlist currentPlaylist = Audio445792_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio445792.this.playlist = currentPlaylist;
                    Audio445792.this.playlist.repeatMode = effectiveRepeatMode;
                    Audio445792.this.playlist.shuffleMode = effectiveShuffleMode;
                    Audio445792.this.inlineSetCurrent(Audio445792.this.playlist);
                    Audio445792.this.refreshList();
                    Audio445792.this.updateModeIndicators();
                    if (updateService) {
                        Audio445792.this.audioService.setPlaylist(Audio445792.this.playlist);
                        Audio445792.this.audioService.trackIndex = 0;
                    }
                }
                Audio445792.this.stopRefreshSpinner();
                return;
            }
            if (!"com.mivavan.app478937.Audio445792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivavan.app478937.Audio445792.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivavan.app478937.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio445792.this.stopRefreshSpinner();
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
     * Mirrors playback broadcasts into the control bar, but only while the service plays this
     * activity's list. STATE_CHANGED adjusts buttons, blink, seek bar and title per state and
     * redraws the rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio445792.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivavan.app478937.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivavan.app478937.extra.STATE");
                intent.getIntExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant: valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio445792.this.audioService != null) {
                            Audio445792.this.setTrackTitle(Audio445792.this.audioService.getTrackTitle());
                        }
                        Audio445792.this.updatePlayPauseButtons(true);
                        Audio445792.this.resetTimeBlink();
                        if (Audio445792.this.seekBar != null) {
                            Audio445792.this.seekBar.setProgress(0);
                        }
                        Audio445792.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio445792.this.resetSeekBar();
                        Audio445792.this.updatePlayPauseButtons(false);
                        Audio445792.this.resetTimeBlink();
                        // Stopping blanks a real title, while the no_track text stays as it is.
                        if (Audio445792.this.statusText != null && !Audio445792.this.statusText.equals(Audio445792.this.getString(R.string.no_track))) {
                            Audio445792.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio445792.this.refreshPlaybackUi();
                        Audio445792.this.updatePlayPauseButtons(true);
                        Audio445792.this.resetTimeBlink();
                        break;
                    case Paused:
                        Audio445792.this.updatePlayPauseButtons(false);
                        Audio445792.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio445792.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivavan.app478937.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio445792.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivavan.app478937.extra.SEEK_POSITION", 0);
                    Audio445792.this.seekBar.setProgress(seekPosition);
                    Audio445792.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivavan.app478937.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. Non-empty text is blanked when the service
                // is stopped and a real title is shown, matching the Stopped state handling.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio445792.this.audioService != null && Audio445792.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio445792.this.statusText != null
                            && !Audio445792.this.statusText.equals(Audio445792.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio445792.this.getString(R.string.no_track);
                }
                Audio445792.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.mivavan.app478937.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivavan.app478937.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivavan.app478937.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio445792.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of every track with storage and playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background loop reads this activity's fields directly.
         */
        Audio445792 activity;

        /**
         * Runs on a worker thread and walks the list until cancelled. For each cached track it
         * checks that flagged entries still have a readable file and turns downloaded entries into
         * flagged ones or resets them to NONE; with the service bound it also resumes queued
         * downloads when online, stops stale PLAYING or STREAMING entries and writes the service's
         * state onto its current track. Returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheReadable = Audio445792.isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    // When the service plays another list, isCurrent is compared against
                    // AudioItem.empty(); the current-track branch below also requires
                    // samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A flagged entry whose file is gone, or whose storage is not
                                // mounted, loses its flag.
                                if (cacheItem.pinned) {
                                    if (!(cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued downloads resume only while the network is connected and
                                // the track is downloadable and not a stream.
                                if (downloadAllowed && state == CacheItem.CacheItemState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        activity.cacheService.downloadItem(track.url);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheItemState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheItemState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the flag and downloaded-state
                    // reconciliation runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Back on the main thread, rows are redrawn only after an uncancelled run that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
