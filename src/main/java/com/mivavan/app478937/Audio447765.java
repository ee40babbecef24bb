/*
 * Drives an audio playlist screen: it builds or loads a playlist from resource arrays, lists it in
 * a RecyclerView and hands it to a bound AudioService that plays it, while a bound
 * AudioCacheService keeps per-track cache entries. The lifecycle order matters: onCreate loads or
 * builds the playlist, onStart binds both services and registers three local broadcast receivers,
 * and onStop may save the playlist, then unbinds and unregisters them. Loading and expansion run
 * in Audio447765_PlaylistManager and come back as broadcasts to PlaylistManagerReceiver, which
 * swaps in the new playlist and syncs it with the service. Player state returns through
 * AudioServiceReceiver and a one-second polling runnable that move the seek bar, time labels,
 * title and play/pause buttons. Context menu groups lead to track info, ringtone setting behind a
 * permission flow, sharing and cache actions.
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
 * The activity is itself the click, item-selection and context-menu listener, so
 * updatePlaylistView passes this same instance as the first three adapter arguments and all row
 * events come back to the methods below.
 */
public class Audio447765 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the file the playlist manager loads from and saves to; every load, save and expand
     * intent built here carries it under the FILENAME extra.
     */
    private static final String PLAYLIST_FILENAME = "Audio447765_playlist.json";
    /**
     * Passed to cacheService.mergeAndDelete right after the service has switched to its common
     * cache file, each time the cache connection comes up.
     */
    private static final String CACHE_FILENAME = "Audio447765_cache.dat";

    private static boolean sDefault = true;
    /**
     * Shared helper whose theme check decides isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    private int toolbarColor;
    /**
     * Last text handed to setStatusText, kept even when the title view is missing; updatePlayback
     * compares it with the no_track string to decide whether the service title should replace it,
     * and it is saved in the instance bundle.
     */
    private String statusText;

    /**
     * Connection to the AudioService.
     */
    private AudioService audioService;
    /**
     * Player broadcast listener; created and registered in onStart only when null, then
     * unregistered and set back to null in onStop, so each visible period has exactly one
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // AudioCacheService connection
    private boolean cacheBound;
    /**
     * Set from the binder in cacheConnection. When it is null, the cache actions in
     * onContextItemSelected start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Fetched in onCreate, before onStart registers any receiver through it.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Started each time the cache service connects and cancelled in onStop, so it stops walking
     * the playlist once the activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated body of track info dialog 2; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View infoView;

    /**
     * Scroll offset of the track info text; reset to 0 for a fresh dialog, saved across recreation
     * and reapplied after layout in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * The trackInfo fields hold the texts of the track info dialog. fillTrackInfo sets them, the
     * bundle keeps them across recreation, and a null or empty field hides its whole row in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is showing; non-null marks a
     * lookup in flight. It is parcelled into the bundle, and onCreate treats its presence as a
     * track info restore.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task; cancelled from the progress dialog's cancel listener and from
     * onDestroy, and cleared by showTrackInfo once a result is ready.
     */
    InfoLoadTask infoLoadTask;

    /**
     * Url compared by differsFromLastBad7Html: a stream whose url equals it skips the metadata
     * task in onPrepareDialog. Being volatile, a write from another thread is visible to the UI
     * thread.
     */
    volatile String lastBad7Html;

    /**
     * True when the resource track lists need expansion by the playlist manager. It chooses
     * between manager load/expand and building the playlist inline in onCreate, and gates the save
     * in onStop and the reload in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the next service connection or playlist view update plays track 0 and clears it;
     * onCreate starts it as false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Options menu refresh item whose action view is expanded to show expansion progress and
     * collapsed when it ends; null until the menu exists or when the refresh item has been
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress start asked for before the menu existed; onCreateOptionsMenu replays
     * it, and the bundle keeps it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set whenever the playlist turns out to be
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and onCreate
     * uses it to pick the playlist age limit.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. Loaded or expanded playlists replace it, and
     * onServiceConnected swaps in the service's own instance when both describe the same playlist,
     * so the two share one object.
     */
    private Playlist playlist;
    private AudioCacheInterface cacheInterface;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index used to name the station in share text when there is no track text; looked up once in
     * onCreate while it is still -1.
     */
    int stationId = -1;

    /**
     * A ringtone request waiting on a permission dialog or the settings screen: pendingType holds
     * the menu group (1 ringtone, 2 notification, 3 alarm) and pendingPosition the track index; -1
     * in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, whose text is replaced for each message.
     */
    private Toast toast = null;

    /**
     * accentColor tints the main controls and secondaryColor the shuffle and repeat indicators in
     * their off state; both start as a mostly opaque white and are recomputed by
     * applyControlColors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound holds between onServiceConnected and the unbind in onStop; serviceBinding marks
     * a bind already requested so onStart does not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private boolean timeVisible = false;
    /**
     * Built during activity construction, so it is tied to the UI thread; runnables posted from
     * showTrackInfo and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; it is played once the service
     * connects or the playlist view updates, and is then set back to -1 so it fires once.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // updatePlayback runs first so the controls match the service even before any playlist
            // reconciliation below.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updatePlayback();
            // If the service is paused on this same playlist, the time label starts blinking so
            // the paused state shows right away.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists: if the service already holds an equivalent non-empty
            // playlist, this screen adopts the service's instance and the adapter is pointed at
            // it; if the service has none or an empty one, it receives this screen's playlist
            // without autostart.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // trackIndex is set to 0 each time the service gets a playlist; the track
                        // to play travels separately in the TRACK_INDEX extra of the play intent.
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Autoplay waits for this point because playTrack needs a bound service holding
                // the playlist. An explicit track wins over the generic start-at-0 request, and
                // both flags are cleared so it runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // Switches the service to its common cache file first, then merges this screen's cache
            // file into it, and only after that starts the sync task over the result.
            cacheService.switchToCache("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheSyncTask.activity = Audio447765.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheInterface = null;
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time label between visible and invisible. stopBlinking
            // stops the controller and forces the label visible, so it is not left hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms only while the service reports playing, so a pause or
            // stop ends the loop until updatePlayback starts it again. A position of -1 is still
            // passed to the seek bar, but the label shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an AudioItem.
     *
     * @param item The AudioItem.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Without a title the url alone becomes the text. With a title it appends whichever of
        // artist, album and year exist in parentheses, then the url when the item asks for it.
        // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999). The result is
        // always wrapped in the listening_to string, even when the text is empty.
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title == null || title.length() <= 0) {
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            } else {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean artistPresent = artist != null && artist.length() > 0;
                final boolean albumPresent = album != null && album.length() > 0;
                final boolean yearPresent = year != null && year.length() > 0;

                text = title;

                if (artistPresent || albumPresent || yearPresent) {
                    text += " (";
                    if (artistPresent) {
                        text += artist;
                        if (albumPresent) {
                            text += ", " + album;
                        }
                        if (yearPresent) {
                            text += ", " + year;
                        }
                    } else if (albumPresent) {
                        text += album;
                        if (yearPresent) {
                            text += ", " + year;
                        }
                    } else if (yearPresent) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.showUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The first argument is the ringtone group (1, 2 or 3) and also serves as the permission
     * request code; the second is the track position. Both are stored in the pending pair so
     * onRequestPermissionsResult can finish the request.
     */
    private void requestSetAudio(final int permission, final int type) {
        pendingType = permission;
        pendingPosition = type;

        // Without storage write permission it shows the rationale dialog when the platform asks
        // for one, otherwise requests the permission directly; with permission it sets the sound
        // at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Only OK goes on to the system permission request, reusing
                                // pendingType as the request code; any other button or a cancel
                                // drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio447765.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
            }
        } else {
            // Permission is already held, so the group maps straight to its RingtoneManager type
            // and the pending pair is cleared because no callback will follow.
            switch (permission) {
                case 1:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; maxAgeMillis bounds how
     * old the saved copy may be, and onCreate passes 86400000 (one day) or 0. The outcome arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivavan.app478937.Audio447765.PlaylistManager.action.LOAD", null,
                this, Audio447765_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields shown in the track info dialog.
     */
    private void fillTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        final String shoutcast;
        // Real metadata means any instance other than the shared StreamMetadata.empty() one,
        // compared by reference. The title then gets the stream title after a blank line, for
        // example Radio, blank line, Song, and the shoutcast block lists status, listeners, peak,
        // maximum and bitrate one per line.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String crlf = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + crlf + crlf + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + crlf + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + crlf + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied here, so those rows stay hidden in the dialog
        // after any lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing the task and item first marks the lookup finished; the dialog work is posted to
        // the UI-thread handler, where progress dialog 3 is removed before info dialog 2 is shown
        // with fresh fields and a reset scroll.
        infoLoadTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad7Html(item.url);
                }
            });
        }
    }

    /**
     * Sets the icon for the shuffle button.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        // SEQUENTIAL shows the shuffle icon in the secondary colour and SHUFFLE tints the current
        // icon with the accent colour; any other mode falls back to the secondary look.
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            final int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // The mode goes to this screen's playlist, to the service's playlist, then to the
        // PLAYLIST_MODE preference. getShuffleMode reads the preference before either playlist, so
        // this write is what makes the choice stick.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getCurrentPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The shared playlist was already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so the very next getShuffleMode call already sees the new
        // mode.
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the icon for the repeat button.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon
        // in the accent colour, ALL_TRACKS the plain icon in the accent colour.
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            final int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.themeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // The service receives the mode even when it is playing another playlist; the preference
        // under REPEAT_MODE is what getRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; a cancel
        // goes to the separate cancel listener.
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayButtons(final boolean playing) {
        // Pause is shown only when playback is running on this screen's playlist, so a screen
        // whose playlist is not the one playing always offers Play. The button views are looked up
        // once and cached.
        final boolean showPause = playing && isPlayingThisPlaylist();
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

    private boolean isCachedFileAvailable(final String path) {
        // Resolves the cached file name to a path through the cache service and checks that the
        // file exists; false when the service is unbound or the name is null or empty.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    private boolean differsFromLastBad7Html(final String url) {
        // A null url never differs; a non-null url differs whenever lastBad7Html is null or a
        // different string.
        return url != null && !url.equals(lastBad7Html);
    }

    private void requestWriteSettings(final int type, final int position) {
        // Used when the app may not yet write system settings. On OK it opens the system settings
        // screen for this package with request code 50, and onActivityResult resumes the stored
        // request if the grant was given.
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivavan.app478937"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the current track.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service has no
        // playlist, the new one is installed directly. Otherwise, if the service's playlist
        // neither matches this screen's playlist nor is the same as the new one, the service keeps
        // what it has.
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getCurrentPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current track. The service playlist's current index is
                    // kept while its item is the service's current item; otherwise that item is
                    // searched in the new playlist, first as an item, then by url. Example: the
                    // service plays the song at index 3, which sits at 5 in the new list, so index
                    // 5 becomes current. An index not in the new playlist is skipped.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.hasItem(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so a playing or paused
                // state carries over to the swapped-in list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored; the shared toast is created on first use.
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

    private void applyControlColors(int color) {
        // -1 means no colour was supplied: the primary colour of the toolbar theme is used when
        // the theme attribute resolves, otherwise the previous accent stays. The secondary colour
        // is then derived from the toolbar theme with the accent as its starting value.
        if (color == -1) {
            final int themeId = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.primaryColorOf(ThemeUtils.styleOf(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        final int themeId = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.accentColorOf(ThemeUtils.styleOf(this, themeId), accentColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        final TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(accentColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    private void setRingtone(final int ringtone, final int type) {
        // Checks in this order: storage mounted, playlist present, valid item at the position, not
        // a live stream, and telephony for the ringtone type; each failure shows a long toast. On
        // success SetRingtoneService gets the item, the playlist folder and the type, and its
        // result comes back as a broadcast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.hasItem(ringtone) ? playlist.getItem(ringtone) : null;
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without a phone radio;
                    // only the ringtone type needs telephony.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra("com.mivavan.app478937.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(final int position) {
        // The position becomes current even if nothing else runs. The rest needs an adapter item
        // at that position and a service: the playlist goes to the service without autostart and a
        // PLAY intent carries the index.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlayback refetch it and replace the
            // status with the new track's title.
            trackTitleView = null;
            // If the binding was lost, it rebinds with the same intent and leaves the control
            // refresh to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayback();
        }
    }

    private void setTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getAnalyticsEventName() {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(final int type) {
        // Any type other than the three RingtoneManager types throws IllegalArgumentException, so
        // callers must pass one of them.
        final int resId;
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    private void setStatusText(final String text) {
        // statusText is stored even when the view is not found, so a later lookup and
        // onSaveInstanceState still see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist carrying this screen's id, saved modes and owner
        // class, then asks the manager service to expand it from the four resource arrays and save
        // the result. Progress shows on the refresh item until PLAYLIST_EXPANDED arrives or an
        // ERROR broadcast reports ERROR_EXPANDING.
        final Intent intent = new Intent("com.mivavan.app478937.Audio447765.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio447765_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio447765/playlist_18";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio447765_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio447765_track_files);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio447765_track_titles);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio447765_track_descriptions);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio447765_track_types);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void updatePlaylistView() {
        // The adapter is created on first use and later only given the new playlist; the list then
        // scrolls to the saved row.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio447765));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Java precedence reads the condition as isStarting() or (isPaused() and not the same
            // playlist), so autoplay never interrupts a service that is playing, or paused on this
            // same playlist. The explicit track is consumed either way, and the generic request
            // only when it was pending.
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isStarting() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isStarting() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed file name rather than the per-activity getPreferences file, which holds the list
        // position instead.
        return getSharedPreferences("com.mivavan.app478937.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved value wins and defaults to OFF, so the playlist and service fallbacks run only
        // when no preferences object comes back. A stored name that is not a RepeatMode constant
        // makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the saved PLAYLIST_MODE value, defaulting to SEQUENTIAL,
        // before the playlist, the service and a final SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // Reads listIndex written by saveListPosition; with nothing saved the list scrolls to row
        // 0.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row, 0 when no row is fully visible, together with the
        // playlist's playback state name and current index, all in one commit.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a playlist that is the same as this screen's; player
        // broadcasts and the pause button are gated on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for writing settings, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        // Expanding the refresh item's action view shows the progress; before the menu exists the
        // request is remembered in startProgressWhenReady instead.
        final boolean pending;
        if (refreshItem != null) {
            refreshItem.expandActionView();
            pending = false;
        } else {
            // The menu is not created yet; start once the refresh item exists.
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopAutoRefreshAction() {
        // Collapses the progress and forgets any pending start, so a later menu creation does not
        // show it again.
        if (this.refreshItem != null) {
            this.refreshItem.collapseActionView();
        }
        this.startProgressWhenReady = false;
    }

    private void updatePlayback() {
        // Looked up again on every call, since onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Full refresh when this screen's playlist is the one in the service: enable seeking,
            // set the maximum to the duration, sync position and labels, fill the title if none
            // was shown yet, restart polling while playing and install the seek listener.
            // Otherwise all controls reset to the no_track state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getTrackTitle());
                    }
                    final int position = audioService.getPosition();
                    final String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setTimeText(timeText);
                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        // A user drag seeks the service only when it plays this playlist; the time
                        // label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so rows stop showing any playing marker of this playlist.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The manager receives the playlist through its static setter before the SAVE intent
        // starts, so the service saves whatever instance is set at that moment.
        final Intent intent = new Intent("com.mivavan.app478937.Audio447765.PlaylistManager.action.SAVE", null,
                this, Audio447765_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio447765_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onPlaylistItemSelected(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // The group id encodes the action and the item id the track position, and
        // onContextItemSelected reads both back. Track info needs an item at the position, the
        // ringtone entry also needs telephony, and each other entry follows its show flag.
        if (playlist != null && playlist.hasItem(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio447765_activity_title);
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
        // The parent is reachable only under the material theme check of the shared helper.
        return activityHelper.checkTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the settings screen opened by requestWriteSettings: when writing is
        // now allowed and a request is pending, it continues into requestSetAudio; otherwise the
        // pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestSetAudio(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        // Play hands the playlist to the service with its current index, or 0 without a playlist.
        // Prev and Next go to the service when it plays this playlist, otherwise they only move
        // the local current index and redraw; without a playlist they toast an error.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; repeat cycles OFF, then ONE_TRACK, then
            // ALL_TRACKS, then back to OFF, each with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // Item id -1 carries no track position and goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Group 6 is track info: it stores the item and shows progress dialog 3, whose
        // onPrepareDialog starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    gettingTrackInfo = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 set a ringtone, notification or alarm sound, going through the
        // write-settings screen first when needed; the group number is later reused as the
        // permission request code. Group 4 shares the text built by buildNowPlayingText, falling
        // back to the station name only for empty text.
        switch (groupId) {
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestSetAudio(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestSetAudio(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestSetAudio(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            final String text = buildNowPlayingText(selected);
                            final String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.nameFor(this, this.stationId))
                                    : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the track and play it once it is cached.
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isStream()) {
                        // The play intent carries the track index, playlist id, manager prefix,
                        // title and a PendingIntent that reloads the saved playlist, so the
                        // service can rebuild this playlist later. Fresh request codes keep these
                        // PendingIntents from resolving to existing ones, since flags 0 return a
                        // matching PendingIntent.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = selected.title;
                        final Intent playIntent = new Intent("com.mivavan.app478937.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio447765_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivavan.app478937.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio447765_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With the cache service bound the download goes straight to it; otherwise
                        // a DOWNLOAD intent carries the url, AUTOPLAY true and the play
                        // PendingIntent to fire after caching.
                        if (service != null) {
                            if (cacheService != null) {
                                cacheService.download(selected.url, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.mivavan.app478937.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivavan.app478937.extra.FROM_URI",
                                        selected.url);
                                downloadIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads a non-stream downloadable track without playing it, group 13
            // cancels a download (only when the cache service is bound), and groups 14 and 15 play
            // the track.
            case 12:
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isStream()) {
                        if (cacheService == null) {
                            final Intent downloadIntent = new Intent(
                                    "com.mivavan.app478937.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadItem(selected.url);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && cacheService != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop only when the chosen track is the current one of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getCurrentPlaylist()) && this.playlist.isCurrent(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getCurrentPlaylist()) && this.playlist.isCurrent(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 sets the cache entry index of the track's key to 0, and on the playing
            // track also seeks the player to 0; the list redraws only when something was done.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(audioService.getCurrentPlaylist()) && this.playlist.isCurrent(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemIndex(this.playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemIndex(this.playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the track's cache entry, directly or through a DELETE intent when
            // the cache service is unbound.
            case 19:
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            final Intent deleteIntent = new Intent(
                                    "com.mivavan.app478937.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", selected.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(selected.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio447765_activity_title);
        // Inflates the transport controls into the stub; if inflation yields nothing, the stub is
        // hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The listeners above are set before the list, so the controls respond even while the
        // playlist is still loading.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.currentIndex(this);
        }
        boolean restoringTrackInfo;
        // Restores the dialog and menu state; a parcelled lookup item also counts as a track info
        // restore, which changes the playlist age limit below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = bundle.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = getIntent();
        // AutoPlayTrack from the launching intent, -1 when absent, is played once the service and
        // playlist are ready.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its file; otherwise the
        // playlist is built right away from the resource arrays with the saved modes and shown.
        if (!Audio447765_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio447765_track_types,
                    R.array.Audio447765_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A saved playlist may be up to a day old unless a track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio447765/playlist_18";
                final Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio447765_track_files,
                        R.array.Audio447765_track_titles,
                        R.array.Audio447765_track_descriptions,
                        R.array.Audio447765_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                playlist = tracksBuilder.build();
                updatePlaylistView();
            }
        } else {
            // The manager is busy: only a fresh start recomputes expandability, and a running
            // expansion shows refresh progress; the result arrives later as a broadcast.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio447765_track_types, R.array.Audio447765_track_files);
            }
            if (Audio447765_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyControlColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        // Dialog 2 is the track info dialog whose OK and cancel both clear showingTrackInfo;
        // dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup and
        // removes itself.
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface di, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface di) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon, or removed when sharing is
        // off.
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item stays only for expandable playlists; a progress start requested before
        // the menu existed is replayed now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup and stops blinking so no callback touches this activity after
        // it is gone.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;
        // Refresh saves the list position, then re-expands the playlist. Repeat choices need a
        // playlist; shuffle choices leave handled false, so the superclass also sees them after
        // the mode is set.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text comes from the service's track title when it has a track (unless it
                // is the no_track text), plus the item url when shown; otherwise from the current
                // playlist item; with no text at all it names the station.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.nameFor(this, stationId)) : text;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The visible list row is saved on every pause so restoreListPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Shows or hides a heading, divider and text row of the track info dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // For dialog 2 each info field shows or hides its heading, line and text together; the
        // description scroll offset is applied in a posted runnable so it takes effect after
        // layout.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                final TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                final View artistHeading = infoView.findViewById(R.id.artist_heading);
                final View artistLine = infoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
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
                final View albumHeading = infoView.findViewById(R.id.album_heading);
                final View albumLine = infoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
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
                final View yearHeading = infoView.findViewById(R.id.year_heading);
                final View yearLine = infoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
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
                final View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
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
                final View descriptionHeading = infoView.findViewById(R.id.description_heading);
                final View descriptionLine = infoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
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
        } else if (id == 3) {
            // Dialog 3 starts the lookup. Streams use StreamInfoTask unless their url equals
            // lastBad7Html, in which case empty metadata shows at once; assets use AssetInfoTask;
            // anything else uses FileInfoTask with the url. Each task is kept in infoLoadTask so
            // cancelling can stop it.
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                if (item.type.isStream()) {
                    if (differsFromLastBad7Html(item.url)) {
                        this.gettingTrackInfo = item;
                        final StreamInfoTask.Callback streamListener = new Audio447765TrackMetadataListener(this, item);
                        final StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        infoLoadTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.gettingTrackInfo = item;
                final TrackInfoCallback fileListener = new Audio447765TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    infoLoadTask = assetTask;
                    try {
                        final String url = item.url;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and url a.mp3 give music/a.mp3; a null or empty
                        // folder leaves a.mp3.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoLoadTask = null;
                        this.gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Audio447765ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                final FileInfoTask urlTask = new FileInfoTask(fileListener);
                infoLoadTask = urlTask;
                urlTask.execute(new String[]{item.url});
                return;
            }
            // With no item to look up, an error runnable is posted instead.
            if (handler != null) {
                handler.post(new Audio447765TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries matching the current modes, which come from the saved
        // preferences first.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are the groups passed by requestSetAudio; on a grant the track at
        // pendingPosition is set. The pending pair is cleared whatever the result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's last status chooses: EXPANDED re-expands, SAVED
        // reloads with a one-day limit, any other status does nothing.
        if (playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio447765_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as being retained for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the bundle lacks it and onCreate falls back to 0.
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            final View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound on the first start after a stop, since onStop resets the flags.
        // START binds the player; the cache binding follows under the same guard.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivavan.app478937.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivavan.app478937.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null, matching the unregister and null
        // in onStop, so a start never registers one twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivavan.app478937.broadcast.STATE_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivavan.app478937.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivavan.app478937.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivavan.app478937.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls now; if the service connects later, onServiceConnected refreshes
        // them again.
        updatePlayback();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistIsExpandable && !Audio447765_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so updatePlayback and setStatusText look them up again on the
        // next start.
        trackTitleView = null;
        seekBar = null;
        stopAutoRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        // A real toolbar colour paints the controls background; the text colour then drives the
        // control tints.
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivavan.app478937.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivavan.app478937.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: the service is updated only when it has
                // no playlist or holds one the same as the old screen playlist, so a service
                // playing another playlist is left alone.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap so the saved choices override whatever the
                // loaded playlist carries.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Audio447765_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlayback();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved copy: the playlist is expanded afresh from resources.
            if ("com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Same swap as for a loaded playlist, without the save, and the refresh progress ends.
            if ("com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expanded = Audio447765_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopAutoRefreshAction();
                return;
            }
            // Only ERROR broadcasts whose STATUS is ERROR_EXPANDING stop the refresh progress;
            // PLAYLIST_SAVED and other statuses are ignored.
            if (!"com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivavan.app478937.Audio447765.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra(
                        "com.mivavan.app478937.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopAutoRefreshAction();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist, so this
            // screen's controls only mirror its own playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivavan.app478937.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivavan.app478937.extra.STATE");
                intent.getIntExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Preparing shows the new
                // title and the pause button, Stopped resets everything, Playing does a full
                // refresh, Paused starts blinking; the list then redraws for per-row state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        updatePlayback();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivavan.app478937.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivavan.app478937.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivavan.app478937.extra.NOW_PLAYING_TEXT");
                // Empty or missing text means no track. A non-empty text is blanked while the
                // service is stopped and the status already shows something other than no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
                return;
            }
            if (!"com.mivavan.app478937.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivavan.app478937.broadcast.ERROR".equals(action)) {
                // Only ERROR shows its message as status; TRACK_CHANGED is not acted on here.
                final String message = intent.getStringExtra("com.mivavan.app478937.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, set before execute; doInBackground reads its playlist and services from
         * the worker thread.
         */
        Audio447765 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Walks the playlist on a worker thread and returns whether any cache entry changed;
            // the loop stops early once the task is cancelled. Without a playlist or cache service
            // it returns false.
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                final boolean storageAvailable = isExternalStorageMounted();
                final boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // Items are compared with the service's current item only when the service
                    // plays this playlist; otherwise an empty item stands in so no row counts as
                    // current.
                    final boolean playingThis = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    final AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.containsItem(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A flagged entry gets setItemFlag(false) when storage or its file
                                // is gone; an unflagged DOWNLOADED entry gets the flag when its
                                // file exists, else falls back to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheItemState state = cacheItem.state;
                                // QUEUED entries start downloading once a network is up; entries
                                // still marked PLAYING or STREAMING become STOPPED unless they are
                                // the current track of this playlist in the service.
                                if (networkAvailable && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.cacheService.downloadItem(item.url);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and untouched in any other state.
                            if (playingThis && isCurrent) {
                                final CacheItem.CacheItemState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheItemState.PAUSED;
                                }
                                activity.cacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the flag and DOWNLOADED checks run; every entry
                    // touched counts as a change.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (activity.cacheService.containsItem(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheItemState.NONE);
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

        @Override
        protected final void onPostExecute(final Object result) {
            // The list redraws only when the task ran to the end and reported a change.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
