/*
 * Runs a playlist audio screen. It builds or loads a track list, shows it in a RecyclerView, and
 * forwards play, pause, skip, seek, shuffle and repeat actions to a bound AudioService, while
 * turning that service's local broadcasts back into the transport controls and list rows. Playlist
 * loading is asynchronous: startPlaylistLoad and expandPlaylist start a playlist manager service,
 * and PlaylistManagerReceiver reads the result from the manager's static current playlist when the
 * LOADED or EXPANDED broadcast arrives. onStart binds the audio and cache services and registers
 * three local receivers, and onStop saves, cancels, unbinds and unregisters them, so those
 * resources are held only between the two callbacks. Context-menu entries set a track as ringtone,
 * notification or alarm sound after a write-settings check and a storage permission check, share a
 * text description, or open a track-info dialog filled by background info tasks.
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
 * The activity is its own click, item-click and context-menu listener, so refreshAdapter passes
 * this for the context and for both adapter callbacks when it creates the PlaylistAdapter.
 */
public class Audio412078 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares it; isParentReachable only asks it whether the current
     * theme is the one named material.
     */
    private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

    /**
     * Holds the last swatch color from onToolbarSwatchReady and paints the music controls bar with
     * it; it keeps its default of 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Feature switches for sound and share actions. onCreateItemContextMenu adds an entry and
     * onContextItemSelected acts on it only while its switch is true. shareActionEnabled alone
     * decides whether the toolbar share item survives onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing.
     * onSaveInstanceState saves it, and updateControls and the state receiver compare it with the
     * no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * updateControls looks this up again on every call, and onStop sets it to null, so receivers
     * and the polling runnable must check it for null before use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * Tint for the play, pause, prev and next icons and for the text views. applyThemeColors
     * replaces it when a swatch or a theme primary color is found; otherwise this initial value
     * stays.
     */
    private int primaryColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators when their mode is inactive. applyThemeColors
     * first copies primaryColor into it, then takes the toolbar theme's accent if a theme is set.
     */
    private int accentColor = -536870913;

    private AudioService audioService;
    /**
     * serviceBound becomes true only inside onServiceConnected. bindRequested covers the gap
     * between bindService and that callback, so onStart does not bind twice. onStop clears both,
     * which lets the next onStart bind again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Phase of the paused-state blink. The blink runnable reads it to choose a visibility, then
     * inverts it, so successive runs alternate the elapsed-time view between shown and hidden.
     */
    private boolean titleBlinkVisible = false;

    private AudioServiceReceiver audioServiceReceiver;
    // blinks the current time while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // A run before the view exists does nothing and leaves the phase flag as it was.
            // Example: with the flag false, one run hides the view and sets the flag true, and the
            // next run shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }

        }
    });

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by cacheServiceConnection and read on the UI thread and by PlaylistCacheSyncTask on its
     * worker thread. While it is null, the download and delete context actions send intents to
     * AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * A new task is started on each cache-service connection, and onStop cancels it so the scan
     * does not run on after the binding ends.
     */
    private Audio412078.PlaylistCacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the RecyclerView shows. Loader broadcasts replace it wholesale, and
     * onServiceConnected swaps in the service's own instance when the two are the same playlist.
     */
    private Playlist playlist;
    /**
     * onStart refreshes this from the podcast preferences every time the activity becomes visible.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheInterface activeLoader;

    /**
     * The handler is created while the activity is constructed on the UI thread, so runnables
     * posted to it from the info callbacks in showTrackInfo run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Starts at -1 and onCreate fills it from StationNames. Both share paths use the station name
     * as the subject when a track description comes out empty.
     */
    int stationIndex = -1;

    /**
     * playlistExpandable and needRefresh are saved across rotations. needRefresh keeps the refresh
     * menu item in the toolbar; refreshAnimating records a request to show its progress view that
     * came before the menu existed.
     */
    private boolean playlistExpandable;
    /**
     * Single-use flag. refreshAdapter and onServiceConnected clear it once they decide whether to
     * start track 0.
     */
    private boolean autoPlayPending;
    private boolean refreshAnimating;
    private boolean needRefresh;
    /**
     * onRetainCustomNonConfigurationInstance sets this to true, and onPause sets it back to false.
     */
    private boolean retainingConfig;

    //
    // fields for permission checks
    //
    private int pendingPermissionRequest = -1;
    /**
     * pendingPermissionRequest holds the sound request type (1 ringtone, 2 notification, 3 alarm)
     * and pendingItemIndex the playlist row; -1 in both means nothing is waiting. The dialog,
     * settings-result and permission-result paths set them back to -1 when a request ends or is
     * dropped.
     */
    private int pendingItemIndex = -1;
    private LocalBroadcastManager broadcastManager;
    //
    // track information
    //
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. It is read from the live dialog in
     * onSaveInstanceState and reapplied in onPrepareDialog after a rotation; showTrackInfo resets
     * it to 0 for new results.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the track-info dialog. showTrackInfo sets them and onCreate restores them,
     * so dialog 2 can be rebuilt after a rotation; a null or empty field hides its heading,
     * divider line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while progress dialog 3 is up, and it
     * is saved as a parcelable so that onCreate treats a rotation during a fetch like an open info
     * dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is kept so the progress dialog's cancel listener and onDestroy
     * can cancel it; showTrackInfo sets it to null when results arrive.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Saved and restored with the instance state. onPrepareDialog compares a stream's URL with it
     * through isNewTrackHtml; on a match it skips the metadata fetch and opens the dialog with
     * empty metadata.
     */
    volatile String lastBadHtml;

    /**
     * True while info dialog 2 should be open. The dialog's OK and cancel listeners clear it, and
     * onCreate uses it to choose a zero-age playlist load.
     */
    boolean showingTrackInfo;
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when the extra is absent.
     * It is used once, by refreshAdapter or onServiceConnected, and then set back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Captured in onCreateOptionsMenu only while needRefresh is true. Otherwise it is null, and
     * the refresh animation methods fall back to the refreshAnimating flag.
     */
    private MenuItem refreshMenuItem;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The base activity calls this with the colors it picked. A value of -1 means no swatch, so
     * the controls bar keeps its background. The vibrant color always goes to applyThemeColors,
     * where -1 again means falling back to the toolbar theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int vibrantSwatchColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(vibrantSwatchColor);
    }

    /**
     * Builds share text for one item: the title, then whichever of album, artist and year are
     * non-empty in parentheses, then the URL if showUrl allows it; an item without a title uses
     * its URL alone. The result is placed in the listening_to format. Example: title Song, no
     * album, artist Band, year 1999 gives Song (Band, 1999).
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String trackTitle = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    String text = trackTitle + " (";

                    // The fields join with ", " in the fixed order album, artist, year. Each
                    // branch starts at the first field present, so there is never a leading comma:
                    // album A with year Y gives (A, Y).
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;

                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasArtist) {
                        text += artist;

                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text = text + ")";
                    trackTitle = text;
                }

                trackDescription = trackTitle;

                // showUrl is checked only for items with a title. The untitled branch below uses
                // the URL whenever it is non-empty.
                if (item.showUrl()) {
                    if (trackDescription.length() > 0)
                        trackDescription += " ";
                    trackDescription += item.url;
                }
            }
            else {
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0)
                    trackDescription = item.url;
            }
        }

        // A null item, or one with neither title nor URL, still goes through the format, with an
        // empty string as its argument.
        String text = getString(R.string.listening_to, trackDescription);
        return text;
    }

    /**
     * Second step before setting a sound: it records the request, then checks storage write
     * permission. With permission granted it calls setAsSound at once. Without it, it shows a
     * rationale dialog or asks the system directly, and onRequestPermissionsResult finishes using
     * the stored row.
     */
    private void setSoundAfterPermissionCheck(int type, int itemIndex) {
        // Stored before any asynchronous step, because the permission callbacks return only the
        // request code and not the playlist row.
        pendingPermissionRequest = type;
        pendingItemIndex = itemIndex;

        // is external storage writable ?
        boolean externalWriteable = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // The permission request code equals the sound request type 1 to 3, so
        // onRequestPermissionsResult can tell the three sound kinds apart by code alone.
        if (!externalWriteable) {
            // should we show an explanation?
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The rationale dialog's OK button requests permission with pendingPermissionRequest
            // as the code, so its result takes the same path as a direct request. Cancel, back or
            // an outside tap clears the pending pair.
            if (shouldShowRationale) {
                // explain and re-request
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio412078.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                // request permission for the first time
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // go straight to setAsSound()
            switch (type) {
                case 1:
                    setAsSound(itemIndex, 1);
                    break;
                case 2:
                    setAsSound(itemIndex, 2);
                    break;
                // Alarm requests use code 3 here and in onRequestPermissionsResult, but the sound
                // type handed on is 4, the value getSoundTypeName maps to the alarm string.
                // Example: the alarm menu entry leads to setAsSound(row, 4).
                case 3:
                    setAsSound(itemIndex, 4);
                    break;
            }

            // On this path the sound is set synchronously, so nothing else will read the pending
            // pair and it is cleared at once.
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAge is passed as milliseconds,
     * and onCreate passes 0 when it is restoring an info dialog. The reply reaches
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes it call
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        // if we have a local playlist available that is not too old, use it
        Intent loadIntent = new Intent("com.mivavan.app478937.Audio412078.PlaylistManager.action.LOAD", null, this, Audio412078_PlaylistManager.class);
        loadIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio412078_playlist.json");
        loadIntent.putExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Receives the fetched metadata for an item. It first clears the task and pending item, then
     * posts the dialog work to the UI handler. The posted run removes progress dialog 3, fills the
     * trackInfo fields, sets showingTrackInfo and shows dialog 2, whose onPrepareDialog copies
     * those fields into its views.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the progress dialog completely, so the next info request
                    // gets a freshly built dialog 3.
                    removeDialog(3);

                    String shoutcast = "";

                    // Metadata that is null, or the same reference returned by
                    // StreamMetadata.empty() (as when onPrepareDialog skips a fetch), counts as
                    // absent. In that case only the item title is shown and the statistics section
                    // stays empty and hidden.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        // The stream's current title appears below the item title after two line
                        // separators, for example Station Name, a blank line, then Artist - Song.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle += newline + newline + metadata.getStreamTitle();
                        }

                        // Builds five lines joined by the platform line separator: online or
                        // offline (any nonzero streamStatus counts as online), current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // This path has no album, artist or year, so those fields are blanked and
                    // onPrepareDialog hides their rows.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New results start scrolled to the top; only a rotation brings back a saved
                    // offset.
                    trackInfoScrollY = 0;

                    // this method is called from background thread, set flag and show dialog in ui thread
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackHtml(item.url);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. A null URL counts as not new, so
     * onPrepareDialog opens the dialog without starting a fetch.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }


    /**
     * Shows the repeat state by icon and tint. OFF uses the repeat icon in the accent color,
     * ALL_TRACKS the same icon in the primary color, and ONE_TRACK the repeat-one icon in the
     * primary color. An unlisted mode takes the OFF look through the default label.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.themeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only retints the button to the primary color and keeps whatever drawable it already
     * has. SEQUENTIAL and any other value set the shuffle icon again and tint it with the accent
     * color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's current playlist,
     * updates the indicator, stores the mode under PLAYLIST_MODE and shows an optional toast. The
     * service's list is reshuffled only when the activity has no list or the two lists hold
     * different tracks; with the same tracks it keeps its order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String displayText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getCurrentPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        // The stored name is what getShuffleMode returns first, so after this call it takes
        // precedence over the playlist and service modes on every later read.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0)
            showToast(displayText);
    }

    /**
     * Unlike shuffle, repeat reaches the service through its own setter rather than through the
     * service's playlist, and is set directly on the local playlist. The indicator, the
     * REPEAT_MODE preference and the optional toast then follow the same pattern as
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0)
            showToast(displayText);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant.
     * Dismissing with back or an outside tap goes to the separate cancel listener instead.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the caller passes true and the
     * service's current playlist is this screen's, so a true argument alone cannot switch the
     * buttons while another list is loaded in the service.
     */
    private void updatePlayPauseButtons(boolean switchButtons) {
        boolean isPlaying = switchButtons && isPlayingThisPlaylist();

        // Both buttons are cached after the first lookup; if the layout lacks one, it is skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * currentTimeView is cached on the first call. The blink runnable and stopTitleBlink share it
     * and do nothing until this has run.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * True when a service and a playlist exist and the service's current playlist isSameAs this
     * screen's. The playback state is not checked, so a paused or stopped service on this list
     * also counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    /**
     * statusText is updated even when the title view is missing, so the text still reaches the
     * saved state.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * A single Toast is created on first use and re-texted for each message. Null or empty text
     * shows nothing.
     */
    private void showToast(String text) {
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return parentLookup.checkTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio412078_activity_title);
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the playlist manager service. It
     * seeds the manager's static current playlist with id, source, saved shuffle and repeat modes
     * and the owner class name, then sends the four resource array ids and the JSON file name with
     * SAVE_AFTER_EXPANDING set. The PLAYLIST_EXPANDED or ERROR_EXPANDING reply stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        // start the playlist manager service
        Intent intent = new Intent("com.mivavan.app478937.Audio412078.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio412078_PlaylistManager.class);

        // pass in basic info about the new playlist (id, source, shuffle and repeat mode)
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same id string is used for the list onCreate builds directly from resources.
        builder.id = "Audio412078/playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        // Seeded before the intent is sent. The receiver later reads the finished list back
        // through getCurrentPlaylist.
        Audio412078_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID", R.array.Audio412078_track_files);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio412078_track_titles);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio412078_track_descriptions);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio412078_track_types);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio412078_playlist.json");
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show 'in progress' action while we're expanding
        startRefreshAnimation();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Pushes the current playlist into the RecyclerView, creating the adapter on first use,
     * restores the saved scroll row, and then settles any pending auto-play. An explicit
     * autoPlayTrack takes priority over autoPlayPending, which plays index 0. Both flags are
     * cleared whether or not playback started, but only when a playlist and a service are present.
     */
    private void refreshAdapter() {
        // Before onCreate assigns recyclerView nothing can be filled. The playlist field is kept
        // and shown by a later call.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio412078));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScrollPosition();

        if (playlist != null && audioService != null) {
            int playTrack = this.autoPlayTrack;

            if (playTrack >= 0) {
                // are we already playing this playlist, on this track ?
                boolean samePlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());

                // Plays only if the service is still starting, or paused on a different list.
                // Example: launched with AutoPlayTrack 3 while the service is paused on another
                // list, samePlaylist is false and track 3 plays; if it is paused on this list,
                // nothing plays and the index is still dropped.
                if (audioService.isStarting() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(playTrack);
                }

                // one-off deal
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                // are we already playing this playlist, on this track ?
                boolean samePlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());

                if (audioService.isStarting() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

            }
            // one-off deal
            autoPlayPending = false;
        }
    }

    /**
     * The saved preference comes first. Because getSavedRepeatMode substitutes OFF for a missing
     * key, the playlist and service fallbacks are used only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // if not, get it from the current/last playlist or from the service
        if (repeatMode == null) {
            repeatMode = playlist != null
                    ? playlist.repeatMode
                    : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name. setRepeatMode, the writer in this class, stores mode.name().
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the preference wins, and its default of SEQUENTIAL means the
     * playlist and service modes are used only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        // if not, get it from the current/last playlist or from the service
        if (shuffleMode == null) {
            shuffleMode = playlist != null
                    ? playlist.shuffleMode
                    : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return shuffleMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * A named preferences file, so any activity opening the same name shares these modes. The
     * scroll helpers use getPreferences instead, which is keyed to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivavan.app478937.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListScrollPosition in onPause; with nothing saved it scrolls
     * to row 0.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION). It also
     * stores the playlist's playback state and current index under playerState and currentTrack.
     */
    private void saveListScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Hands a newly loaded playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. If the service has no list yet, the new
        // one is handed over directly without any index adjustment.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Returns early without handing anything over when the service's list neither
                // matches the field playlist nor isSameAs the new list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Recovers the playing track's position when the service's index disagrees
                    // with its current item. Example: the service index is 2 but the item actually
                    // playing sits at position 5 of the new list; indexOf finds 5 and the new list
                    // points there. If neither the item nor its URL is found, the index stays -1
                    // and hasItem leaves the new list's index as it was.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(currentItem.url);
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.hasItem(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list, or after the index and playback state have
            // been copied to the new list.
            audioService.setPlaylist(newPlaylist);
            // trackIndex is set to 0 after each setPlaylist call in this activity.
            audioService.trackIndex = 0;
        }
    }

    /**
     * Turns playlist manager broadcasts into UI state. LOADED and EXPANDED both adopt the
     * manager's static current playlist, reapply this screen's repeat and shuffle modes, sync it
     * to the service, and refresh the list and indicators. LOADED also saves the list and
     * refreshes the transport controls; EXPANDED stops the refresh animation. NOT_LOADED falls
     * back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced. When the service has no list or holds the
                // old one, the new list is forced onto the service below, even if
                // syncServicePlaylist returned early.
                boolean isSameAsServicePlaylist = audioService != null &&
                        (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist));
                // Also read before the swap, so that without preferences the old playlist's modes
                // can still serve as the fallback.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serializedPlaylist = Audio412078_PlaylistManager.getCurrentPlaylist();

                if (serializedPlaylist != null) {
                    // copy the loaded playlist so we don't need to keep a reference to the PlaylistManager IntentService instance
                    playlist = serializedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back to the JSON file with the modes just reapplied.
                    savePlaylist();

                    if (isSameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateControls();

                    // If the service is paused on this list, the blink that marks the pause starts
                    // again; otherwise the freshly filled controls would show a steady elapsed
                    // time.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if ("com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Falls back to rebuilding from the resource arrays. That rebuild starts the
                // refresh animation and saves its result through SAVE_AFTER_EXPANDING.
                expandPlaylist();
            }
            else if ("com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAsServicePlaylist = audioService != null &&
                        (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serializedPlaylist = Audio412078_PlaylistManager.getCurrentPlaylist();

                if (serializedPlaylist != null) {
                    // copy the loaded playlist so we don't need to keep a reference to the PlaylistManager IntentService instance
                    playlist = serializedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Stopped whether or not a list came back, so the progress view ends with the
                // expansion.
                stopRefreshAnimation();
            }
            else if ("com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivavan.app478937.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING changes
                    // anything here; other errors are left alone.
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a device reporting
     * PHONE_TYPE_NONE is treated as having none, which hides the ringtone menu entry and makes
     * setAsSound refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivavan.app478937.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            }
            else if ("com.mivavan.app478937.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }


    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager to
     * write it to the JSON file. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivavan.app478937.Audio412078.PlaylistManager.action.SAVE", null, this, Audio412078_PlaylistManager.class);
        intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME", "Audio412078_playlist.json");
        Audio412078_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Below API level 23 (VERSION_CODES.M) there is no runtime check for writing system settings,
     * so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasPermission = Settings.System.canWrite(this);

        return hasPermission;
    }

    /**
     * Asks the user to allow modifying system settings before a sound can be set. OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes with the
     * stored type and row. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingPermissionRequest = type;
        pendingItemIndex = itemIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivavan.app478937"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the 'modify system settings' screen
        if (requestCode == 50) {
            // resultCode is ignored and the permission is read again through canWriteSettings. If
            // it is granted, the flow restarts at the storage check with the saved type and row;
            // otherwise the pending pair is cleared.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
                    setSoundAfterPermissionCheck(pendingPermissionRequest, pendingItemIndex);
            }
            else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Finishes a storage permission request started by setSoundAfterPermissionCheck. Codes 1 to 3
     * are this activity's sound requests and lead to sound types 1, 2 and 4 when the first result
     * is granted; an empty grantResults array counts as denied. Other codes go to the base class,
     * and the pending pair is cleared in all cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, 4);
                break;
            default:
                // call back into super
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Called when the user clicks an item in the playlist.
     *
     * @param index the index of the item in the playlist
     */
    @Override
    public final void onPlaylistItemSelected(int index) {
        // Negative indexes are ignored before anything is played or logged.
        if (index < 0)
            return;

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Checks several conditions, then hands off: external storage must be mounted, a playlist must
     * exist, the row must hold an item, the item must not be a stream, and ringtones (type 1) need
     * a telephony-capable device. Each failure shows a long toast. On success SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.hasItem(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    // check the item type
                    if (item.type.isStream()) {
                        // Stream items are refused for every sound type, and the toast names the
                        // sound type through getSoundTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivavan.app478937.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * AsyncTask worker that brings the cache state of the playlist items up to date.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by the cache connection before execute. The worker reads the activity's playlist and
         * both services directly from its background thread.
         */
        Audio412078 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Set when any cache entry is changed, telling onPostExecute that the list needs
            // redrawing.
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Connectivity is read once per run, and queued downloads start only if the device
                // was connected at that moment.
                boolean network = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    // For another playlist, rows are compared with AudioItem.empty() instead of
                    // the service's current item, so the current-item branch below does not apply.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // isCancelled is checked on each step, so the cancel from onStop ends the scan
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // check to make sure the cache file exists
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry loses its flag when its file is absent; a null or
                                // empty fileName counts as absent.
                                if (cacheItem.pinned) {
                                    // Pinned items are unflagged when their file is missing.
                                    boolean exists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // For an unpinned DOWNLOADED entry, the flag is set when the
                                    // file exists and the state goes back to NONE when it does
                                    // not; either way the entry counts as updated.
                                    boolean exists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (exists)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);

                                    updated = true;
                                }

                                // QUEUED entries start downloading only for downloadable,
                                // non-stream items while connected. PLAYING or STREAMING entries
                                // that are not the service's current item on this list are marked
                                // STOPPED.
                                CacheItem.CacheItemState itemState = cacheItem.state;
                                if (network && itemState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadItem(item.url);
                                    }
                                }
                                else if (itemState == CacheItem.CacheItemState.PLAYING || itemState == CacheItem.CacheItemState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // make sure the current item has the playback state of the service
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Runs even for URLs missing from the cache, so the service's
                                // current item gets its state: STREAMING or PLAYING while playing,
                                // PAUSED while paused; any other state leaves it unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);

                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run. No download starts and
                    // no playback state is written.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            // check to make sure the cache file exists
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean exists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean exists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (exists)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. A cancelled task returns without
            // redrawing.
            Boolean playlistUpdated = (Boolean)result;
            if (isCancelled())
                return;

            // A full notifyDataSetChanged, because the scan does not record which rows changed.
            if (playlistUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /// the connection to the audio service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls and resumes the pause blink.
        // It then reconciles playlists: a missing or empty service list receives this screen's
        // list, and a service list that isSameAs this one replaces the screen's copy so both use
        // one object. A different non-empty service list is left alone.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && titleBlinker != null)
                    titleBlinker.start();
            }

            // verify that the audio service is playing the same playlist as the current list
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getCurrentPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    // Auto-start is switched off on the service whenever this screen hands over or
                    // adopts a list.
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    // recyclerView is set in onCreate, which runs before the onStart that binds
                    // the service.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // Pending auto-play plays here without the starting-or-paused check that
                // refreshAdapter applies. Example: AutoPlayTrack 2 plays track 2 as soon as the
                // connection arrives with a playlist loaded.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /// the connection to the audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at the shared cache file, then merges the file named by
            // oldCacheFile into it through mergeAndDelete, and starts a sync task to reconcile the
            // playlist's cache entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            audioCacheService.switchToCache("audio_cache.dat");

            String oldCacheFile = "Audio412078_cache.dat";
            audioCacheService.mergeAndDelete(oldCacheFile);

            // A new task is created for each connection; onStop has cancelled any earlier one.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio412078.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            activeLoader = null;
        }
    };

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when the user requests the context menu for a list item.
     *
     * @param menu the context menu to build
     * @param index the index of the selected item
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for one row. Each entry's item id holds the row index and its
        // group id holds the action, which is what onContextItemSelected switches on. Track info
        // appears only when the row's item exists; the ringtone entry also requires telephony.
        if (playlist != null && playlist.hasItem(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_SET_PLAYLIST_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(MENU_SET_PLAYLIST_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(MENU_SET_PLAYLIST_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(MENU_SET_PLAYLIST_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /// keys for the context menu
    private static final int MENU_SET_PLAYLIST_RINGTONE = 1;
    /**
     * Group ids for the context entries. The first three match the literal request types 1 to 3
     * that onContextItemSelected passes to the permission flow.
     */
    private static final int MENU_SET_PLAYLIST_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_PLAYLIST_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_SET_PLAYLIST_TRACK_INFO = 6;

    /**
     * Process a context menu request.
     *
     * @param item returns the selected item
     * @return true if the item was completely handled, false if should continue processing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on group id and takes the row index from the item id. Sound entries check
        // write-settings permission first, then storage permission. Share sends a text intent, and
        // track info opens progress dialog 3, whose onPrepareDialog starts the fetch. Groups 11 to
        // 19 handle download, cancel, play, pause, stop, restart and delete for the row.
        Intent intent = null;
        int index = item.getItemId(); // list index for menu item click

        // An item id of -1 is not a playlist row, so the base class handles it.
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case MENU_SET_PLAYLIST_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermissionCheck(1, index);
                    }
                    else {
                        // we need permission to modify system settings first
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case MENU_SET_PLAYLIST_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermissionCheck(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case MENU_SET_PLAYLIST_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundAfterPermissionCheck(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String trackDescription = buildTrackDescription(selectedItem);

                            // An empty description falls back to the current station name in the
                            // listening_to format.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, StationNames.nameFor(this, stationIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case MENU_SET_PLAYLIST_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // Stored before showDialog, because onPrepareDialog for dialog 3 reads it
                        // to choose and start the right fetch.
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // download the item, then play it
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isStream()) {
                        // The play intent is wrapped in a PendingIntent so the cache service can
                        // start playback after the download finishes. Each PendingIntent gets a
                        // fresh request code from IdGenerator, so equal intents for different
                        // downloads do not collapse into one.
                        int requestCode = IdGenerator.next();

                        Playlist playlist = this.playlist;
                        String trackTitle = trackItem.title;

                        // when download is complete, start the new item
                        Intent intentPlay = new Intent("com.mivavan.app478937.audio.action.PLAY", null, this, AudioService.class);
                        intentPlay.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", index);
                        intentPlay.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            intentPlay.putExtra("com.mivavan.app478937.extra.PLAYLIST_ID", playlist.id);

                        intentPlay.putExtra("com.mivavan.app478937.extra.PLAYLIST_MANAGER_PREFIX", Audio412078_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            intentPlay.putExtra("com.mivavan.app478937.extra.TITLE", trackTitle);

                        // we add a load intent too
                        {
                            // A PendingIntent that loads the saved playlist file travels with the
                            // play intent under PLAYLIST_LOAD_INTENT.
                            Intent playlistLoadIntent = Audio412078_PlaylistManager.createLoadIntent(this, "Audio412078_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                            intentPlay.putExtra("com.mivavan.app478937.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        }

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, intentPlay, 0);
                        if (pendingPlayIntent != null) {

                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true and the play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download the item without playing it
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isStream()) {
                        // Download without playback: with no bound cache service a DOWNLOAD intent
                        // with AUTOPLAY false is sent; otherwise downloadItem is called directly.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", trackItem.url);
                            downloadIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.downloadItem(trackItem.url);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause here, and stop in the next group, act only when the service holds this
                // list and this row is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(index)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(index)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // restart the item from the beginning
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // Restarting the current track seeks the player to 0 and resets its stored
                    // cache position. For any other row only the stored position is reset, and
                    // only when the cache service is bound; the list is redrawn only if one of
                    // these happened.
                    if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getItemKey(index), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemIndex(playlist.getItemKey(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the row's cached file, calling the bound cache service directly or sending a
            // DELETE intent when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivavan.app478937.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", trackItem.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(trackItem.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }


        // Every listed group counts as handled, even when its guard skipped the action.
        return true;
    }



    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls stub, wires the buttons and list, restores dialog and refresh state,
     * and reads the auto-play extra. Then it obtains a playlist. Expandable track sets load from
     * the saved file through the manager; other sets are built at once from the resource arrays.
     * If the manager is already loading, only the flags and the refresh animation are restored,
     * and the pending broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio412078_activity_title);

        // The stub is replaced by the music_controls layout. Setting the inflated id to NO_ID
        // leaves the inflated root with its own id from that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1)
            stationIndex = StationNames.currentIndex(this);

        // True when the saved state shows an open info dialog or a fetch in progress. Either case
        // loads the playlist with a zero max age instead of one day.
        boolean loadingExpanded = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            loadingExpanded = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                loadingExpanded = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        {
            Intent intent = getIntent();
            if (intent != null) {
                // -1 when the extra is absent. refreshAdapter or onServiceConnected plays the
                // track later, once both a playlist and a service exist.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

                boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
            }

            // Track 0 is not auto-played on this launch; only an explicit AutoPlayTrack starts
            // playback.
            autoPlayPending = false;
        }

        // A load or expansion already running in the manager is not started again; its broadcast
        // will deliver the list to this instance's receiver.
        if (!Audio412078_PlaylistManager.isLoading(Audio412078.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio412078_track_types, R.array.Audio412078_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // 86400000 ms is one day. Normally a saved list up to a day old may be used, while
                // a restored info dialog or pending fetch asks for max age 0.
                long maxAge = !showingTrackInfo && !loadingExpanded
                        ? 86400000L
                        : 0L;

                startPlaylistLoad(maxAge);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio412078/playlist_7";
                builder = builder.withResources(this, R.array.Audio412078_track_files, R.array.Audio412078_track_titles, R.array.Audio412078_track_descriptions, R.array.Audio412078_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                // use the activity name as the class that owns the playlist
                builder.ownerClass = this.getClass().getName();

                // Built synchronously, so the list appears at once. refreshAdapter runs before the
                // service is bound, so any auto-play waits for onServiceConnected.
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // A fresh launch recomputes expandability and the refresh flag; after a rotation the
            // restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio412078_track_types, R.array.Audio412078_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio412078_PlaylistManager.isExpanding(Audio412078.this)) {
                // show 'in progress' action while we're expanding
                startRefreshAnimation();
            }
        }

        // set music stream as control stream, so that the Volume controls default to it even if no music is playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // record the rotation we're using to create the activity
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the toolbar theme's colors are used until
        // onToolbarSwatchReady provides one.
        applyThemeColors(-1);
    }


    /**
     * Reads the player type, binds both services once, and registers the audio, ringtone and
     * playlist receivers with the local broadcast manager, each only if it is not already
     * registered. onStop undoes all of this, so the two methods must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service (fires status broadcasts back at us)
        if (!serviceBound && !bindRequested) {
            // Both services are bound under this one guard. The cache binding has no flag of its
            // own, so it is requested only together with the audio binding.
            bindRequested = true;
            Intent audioService = new Intent("com.mivavan.app478937.audio.action.START", null, this, AudioService.class);
            audioService.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
            bindService(audioService, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivavan.app478937.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivavan.app478937.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivavan.app478937.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivavan.app478937.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivavan.app478937.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio412078.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivavan.app478937.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivavan.app478937.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivavan.app478937.Audio412078.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio412078.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once. Without a service reference this shows the disabled
        // no-track state until onServiceConnected calls it again.
        updateControls();
    }


    /**
     * Saves what onCreate restores: the pending info item, dialog flags and texts, the info
     * dialog's scroll offset, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the key
        // is not written, and onCreate defaults it to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position is saved on every pause, so restoreListScrollPosition can return to it
        // after a reload or a rebuilt activity.
        retainingConfig = false;
        saveListScrollPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Releases what onStart acquired, in this order: save the playlist unless a save is already
     * running, cancel the cache sync task, unbind both services, unregister the three receivers,
     * drop cached views and stop the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only expandable lists are written back; the other kind is rebuilt from resources in
        // onCreate.
        if (playlistExpandable && !Audio412078_PlaylistManager.isSaving(Audio412078.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // Clearing both flags lets the next onStart bind again.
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

        // cleanup loose ends
        trackTitleView = null;
        // trackTitleView and seekBar are looked up again on demand after a restart.
        seekBar = null;

        stopRefreshAnimation();
    }


    /**
     * For expandable lists, reads the manager's last recorded status: EXPANDED starts a fresh
     * expansion, and SAVED reloads the file with the one-day limit. Any other status keeps the
     * list in memory.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio412078_PlaylistManager.readStatus(Audio412078.this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }


    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes. Any mode other than SEQUENTIAL checks the shuffle-on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSubMenuItem != null)
                    shuffleSubMenuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Defaults to the off entry for any repeat mode the switch does not list.
                int subMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem repeatSubMenuItem = repeatSubMenu.findItem(subMenuItemId);
                if (repeatSubMenuItem != null)
                    repeatSubMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removes share or refresh when they are disabled, and captures the refresh item so
     * startRefreshAnimation can expand its action view. A request made before this point, recorded
     * in refreshAnimating, runs here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                // show share menu item as icon in the action bar
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when an options menu or action bar item is selected.
     *
     * @param item the selected menu item
     *
     * @return true if the menu item was handled, otherwise falls through
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stop sends the service's stop action when a service exists. Repeat entries count as
        // handled only when a playlist is loaded.
        boolean handled = false;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio412078.this, audioService.getClass());
                    startService(audioIntent);
                }

                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newValue = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newValue, null);

                // fall through to let the menu handle itself
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newValue = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newValue, null);

                // fall through to let the menu handle itself
                break;
            }
            // Without a playlist the repeat change is skipped and the item goes on to the base
            // class.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newValue = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newValue, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newValue = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newValue, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newValue = Playlist.RepeatMode.OFF;
                    setRepeatMode(newValue, null);
                    handled = true;
                }
                break;
            }
            // Saves the scroll row before expanding, because the expansion replaces the playlist
            // and refreshAdapter then scrolls back to the saved row.
            case R.id.refresh:
                // save playlist state for restart
                saveListScrollPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Prefers the service's track title and the item URL when showUrl allows it; otherwise
            // it describes the playlist's current item. The no_track placeholder is never shared
            // as a title, and an empty result falls back to the station name.
            case R.id.share: {
                String destination = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        destination = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUrl()) {
                        if (destination.length() > 0)
                            destination += " ";

                        destination += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    destination = buildTrackDescription(playlist.getCurrentItem());
                }

                if (destination.length() == 0) {
                    destination = getString(R.string.listening_to, StationNames.nameFor(this, stationIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, destination);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        // Shuffle entries leave handled false, so the base class also receives them and can update
        // the checked state.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time dialog 2 or 3 is shown. For 2 it copies the trackInfo fields into the
     * inflated view and hides each section whose text is empty. For 3 it starts the fetch that
     * ends in showTrackInfo, choosing a stream metadata task, an asset task or a file task by item
     * type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // The view comes from onCreateDialog. Without it, or with the flag cleared, the views
            // keep their previous contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title string instead of a
                    // blank header.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after the new description text has been laid
                        // out; this is how a rotated dialog reopens at its saved offset.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            AudioItem targetItem = pendingTrackItem;

            if (targetItem != null) {
                // Streams are probed for metadata unless isNewTrackHtml rejects the URL. In that
                // case the dialog opens straight away with empty metadata.
                if (targetItem.type.isStream()) {
                    final String targetUri = targetItem.url;
                    if (isNewTrackHtml(targetUri)) {
                        pendingTrackItem = targetItem;

                        Audio412078TrackMetadataListener callback = new Audio412078TrackMetadataListener(this, targetItem);

                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{targetUri});
                    }
                    else {
                        showTrackInfo(targetItem, StreamMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = targetItem;

                    Audio412078TrackInfoCallback callback = new Audio412078TrackInfoCallback(this, targetItem);

                    if (targetItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String fileName = targetItem.url;
                            String subDir = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when it is set and non-empty.
                            // Example: folder tracks and file a.mp3 give tracks/a.mp3; with no
                            // folder, the file name alone is used.
                            String assetName = subDir != null && !"".equals(subDir) ? subDir + "/" + fileName : fileName;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException exc) {
                            // When the asset cannot be opened the fetch is dropped, and a runnable
                            // built for the item is posted to the handler instead.
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                                handler.post(new Audio412078ShowTrackInfoRunnable(this, targetItem));
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{targetItem.url});
                    }
                }
            }
            else if (handler != null) {
                // no pending item to load info for
                handler.post(new Audio412078TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Dialog 2 is the track-info alert built around a freshly inflated view; OK or cancel clears
     * showingTrackInfo so a rotation does not reopen it. Dialog 3 is an indeterminate progress
     * dialog whose cancel aborts the running info task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
            }
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // If results have already arrived, showTrackInfo has set the task
                                // to null, and the cancel does nothing.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Cancels any info fetch, drops the service reference and stops the blink before the base
     * teardown. The bindings were already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    /// Called when the user clicks one of the player buttons.
    @Override
    public void onClick(View view) {
        // Handles the transport and mode buttons. Play hands this screen's playlist to the service
        // and starts it at the list's current index. Prev and next go through the service only
        // when it holds this list; otherwise they move the local selection and redraw the rows.
        if (view != null) {
            int id = view.getId();
            switch (id) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;

                        Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio412078.this, audioService.getClass());
                        // Example: with row 4 selected and the service on another list, play hands
                        // this list over and starts track 4; with no playlist the index sent is 0.
                        audioIntent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        audioIntent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                        startService(audioIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, Audio412078.this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio412078.this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent audioIntent = new Intent(audioService.getPrevAction(), null, Audio412078.this, audioService.getClass());
                        startService(audioIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent audioIntent = new Intent(audioService.getNextAction(), null, Audio412078.this, audioService.getClass());
                        startService(audioIntent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Two-way toggle: SEQUENTIAL turns shuffle on, and any other value turns
                        // it off, each with its own toast.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                    // toast for each step.
                    switch (repeatMode) {
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Reacts to service broadcasts only while the service holds this screen's playlist, so
     * playback of another list does not touch these controls. STATE_CHANGED updates buttons, seek
     * bar, time and the pause blink and redraws the list; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivavan.app478937.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivavan.app478937.extra.STATE");
                    intent.getIntExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);

                    // A missing or unrecognised state extra makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);
                            stopTitleBlink();

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        }
                        // Paused starts the elapsed-time blink. Preparing, Playing and Stopped
                        // stop it and make the time visible again.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null)
                                titleBlinker.start();
                            break;
                        }
                        case Playing: {
                            updateControls();
                            updatePlayPauseButtons(true);

                            stopTitleBlink();
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            stopTitleBlink();

                            // On stop a real track title is blanked, but the no_track text is left
                            // in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        }
                        default:
                            break;
                    }

                    {
                        // make sure the list shows the updated state
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivavan.app478937.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while seekBar is null, for example between
                    // onStop and the next updateControls.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivavan.app478937.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackDescription = intent.getStringExtra("com.mivavan.app478937.extra.NOW_PLAYING_TEXT");
                    if (trackDescription == null || trackDescription.length() == 0) {
                        trackDescription = getString(R.string.no_track);
                    }
                    else {
                        // don't overwrite if playback is stopped
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null) {
                            // While stopped, new now-playing text replaces the title only if the
                            // title shows no_track; any other existing title is blanked instead.
                            if (!statusText.equals(getString(R.string.no_track)))
                                trackDescription = "";
                        }
                    }
                    setTrackTitle(trackDescription);
                }
                else if ("com.mivavan.app478937.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                }
                else if ("com.mivavan.app478937.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivavan.app478937.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display strings. Any other value, such as the alarm
     * request code 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeName;
        switch (type) {
            case 1:
                typeName = R.string.ringtone;
                break;
            case 2:
                typeName = R.string.notification_sound;
                break;
            case 4:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeName);
    }

    /**
     * Selects the row locally. Then, if the adapter returns an item for that row and a service
     * reference exists, it hands this playlist to the service and sends a play intent for the
     * index. Without a live binding it binds again using the same intent; otherwise it refreshes
     * the controls at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // recyclerView must already be set; if the adapter is missing or returns null, nothing is
        // sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio412078.this, audioService.getClass());

            audioIntent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", index);

            startService(audioIntent);
            // Dropping the cached title view makes updateControls take the title from the service
            // again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    // show a progress action while expanding the playlist
    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the menu exists. Otherwise it records the
        // request in refreshAnimating, which onCreateOptionsMenu replays and the saved state
        // carries across rotation.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshAnimating = false;
        }
        else {
            // start it once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later onCreateOptionsMenu does
     * not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshAnimating = false;
    }


    /**
     * Updates the UI state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // If the layout has no seek bar, nothing else here is updated.
        if (seekBar != null) {
            final boolean samePlaylist = audioService != null ? isPlayingThisPlaylist() : false;
            // With no service, or with the service on another list, everything goes back to the
            // idle look, the rows are redrawn, and the method returns.
            if (audioService == null || !samePlaylist) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar's maximum is the duration, so a position from getPosition maps
                // directly to progress. A position or duration of -1 is shown as 0:00.
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos); // max == duration
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(0); // max == duration
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the one-second polling loop in seekBarUpdater while playing.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0); // max == duration
            }

            // The listener is installed again on each call. Only user drags seek, and only while
            // the service holds this list, but the time label follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
            );

            // Play and pause follow isPlaying here, rather than the true passed by the
            // playing-state receiver.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * Stops the blinker and forces the time visible, so stopping never leaves it hidden halfway
     * through a blink. Nothing happens while currentTimeView is unset.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second while it plays. Each run copies the position into the seek
     * bar and label and reschedules itself only if the service is still playing, so a pause or
     * stop ends the loop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // must check all conditions, this can be dispatched by timer even when conditions change
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos); // max == duration
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos); // max == duration
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Works out the primary and accent tints and applies them to the transport controls. A swatch
     * other than -1 becomes the primary color directly; -1 reads the toolbar theme's primary and
     * keeps the previous value when no theme is set. The accent starts as the primary and is
     * replaced by the theme's accent, with the primary as its default.
     */
    private void applyThemeColors(int primarySwatchColor) {
        if (primarySwatchColor == -1) {
            int index = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
            if (index != 0) {
                primarySwatchColor = ThemeUtils.primaryColorOf(ThemeUtils.styleOf(this, index));
                primaryColor = primarySwatchColor;
            }
        }
        else {
            primaryColor = primarySwatchColor;
        }

        accentColor = primaryColor;

        int index = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
        if (index != 0) {
            accentColor = ThemeUtils.accentColorOf(ThemeUtils.styleOf(this, index), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the accent color here; updateShuffleIndicator and
        // updateRepeatIndicator retint them to the primary color for active modes.
        ImageView shuffleMode = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }
}
