/*
 * Shows a playlist of audio tracks in a RecyclerView with a playback control bar, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService, mostly by
 * starting those services with action intents. The playlist is either built at once from resource
 * arrays or loaded or expanded in the background by Audio583450_PlaylistManager, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. Playback state broadcasts update the
 * seek bar, time labels and title, but only while the service plays this activity's playlist.
 * Binding and receiver registration happen in onStart and are undone in onStop, so callers check
 * the service fields for null. Shuffle and repeat modes are stored in shared preferences and
 * copied into both the local and the service playlist, and the set-as-sound actions pass through a
 * write-settings and storage permission chain whose pending request lives in fields between
 * callbacks.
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

public class Audio583450 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Minus one means not yet chosen; onCreate fills it from StationNames.currentIndex, and the
	 * share actions use it to name the station when no track text is available.
	 */
	int themeId = -1;

	private static boolean firstRun = true;
	/**
	 * Shared by every instance; used only by isParentReachable to test the current theme.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
	 * unregisters and nulls it, so the null test in onStart prevents registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * A set-as-sound request waiting on a permission step; minus one in either field means none.
	 * The handle methods set both, and the permission and activity result callbacks read them back
	 * and reset them.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Track info dialog contents; written by showTrackInfo, saved in onSaveInstanceState and
	 * restored in onCreate so dialog 2 can be refilled after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	InfoLoadTask trackInfoLoadTask;
	/**
	 * Item whose info is being fetched; while non-null, dialog 3 is pending, and after a restore
	 * it makes onCreate reload the playlist with a maximum age of zero.
	 */
	AudioItem gettingTrackItem;
	/**
	 * A stream whose URL equals this value gets empty metadata at once instead of a fetch (see
	 * isNewBadHtml).
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * True while dialog 2 is up; both its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * When set, the next service connection or playlist refresh starts track 0 and clears it.
	 */
	private boolean pendingRefresh;
	/**
	 * Set when the activity is retaining an instance across a configuration change and cleared in
	 * onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Only held while the menu keeps the refresh item; expanding and collapsing its action view is
	 * the refresh spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it;
	 * kept across configuration changes.
	 */
	private boolean startProgressOnReady;
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes from Audio583450_PlaylistManager rather than from resource
	 * arrays built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * The activity's playlist; may be swapped for the service's or the manager's instance so both
	 * sides share one object.
	 */
	private Playlist playlist;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra; played once when both a playlist
	 * and the service exist, then reset to minus one.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * One reused Toast, so rapid mode changes replace its text instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Tints for the control bar; applyThemeColors recomputes both from the toolbar theme or the
	 * swatch text color.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Feature switches, each false as initialised; while false the matching context menu entries
	 * are not added and their handlers ignore the selection.
	 */
	private boolean alarmEnabled = false;
	private boolean notificationEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareActionEnabled = false;
	private int toolbarColor;
	/**
	 * Mirrors the text last passed to setTrackTitle; saved across configuration changes and
	 * compared with the no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	/**
	 * serviceBound is set in onServiceConnected; bindRequested is set as soon as bindService is
	 * called, so onStart does not bind again while the connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioCacheInterface adHelper;

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Request code 50 is the system write-settings screen opened by
		// handleWriteSettingsPermission. If the permission is now held and a request is pending,
		// it moves on to the storage-permission step; otherwise the pending request is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						handleSetSoundPermission (pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onClick (View v) {
		if (v != null) {
			int id = v.getId();
			// Pushes this playlist into the service before the play intent, so the service plays
			// this list from its current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist (playlist);
					audioService.trackIndex = 0;
					Intent i = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra ("com.mivavan.app478937.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra ("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
					startService (i);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
					startService (i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
					startService (i);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent (audioService.getPrevAction(), null, this, audioService.getClass());
					startService (i);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter rva = recyclerView.getAdapter();
						if (rva != null) {
							rva.notifyDataSetChanged();
						}
					} else {
						Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent (audioService.getNextAction(), null, this, audioService.getClass());
					startService (i);
				} else {
					if (playlist != null) {
						playlist.advance (Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter rva = recyclerView.getAdapter();
						if (rva != null) {
							rva.notifyDataSetChanged();
						}
					} else {
						Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a tap in
				// ONE_TRACK selects ALL_TRACKS.
				switch (repeatMode) {
					case OFF:
						setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		// onCreateItemContextMenu stores the adapter position as the item id and the action as the
		// group id, so both are recovered here.
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected (item);
		}

		switch (item.getGroupId()) {
			case 1: // Set as ringtone
				// Groups 1 to 3 share one path: with write-settings access the storage step runs
				// now; otherwise the write-settings screen is requested first. Both record the
				// type and position as pending.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleSetSoundPermission (1, position);
					} else {
						handleWriteSettingsPermission (1, position);
					}
				}
				break;

			case 2: // Set as notification
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleSetSoundPermission (2, position);
					} else {
						handleWriteSettingsPermission (2, position);
					}
				}
				break;

			case 3: // Set as alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleSetSoundPermission (3, position);
					} else {
						handleWriteSettingsPermission (3, position);
					}
				}
				break;

			case 4: // Share, if we can figure out what to share
				if (shareEnabled) {
					// Builds a plain-text share from the selected item; if the text comes out
					// empty it falls back to the station name.
					Intent intent = null;
					if (playlist != null) {
						AudioItem item2share = playlist.getItem (position);
						if (item2share != null) {
							String nowPlaying = getNowPlayingText (item2share);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString (R.string.listening_to, StationNames.nameFor (this, themeId));
							}
							intent = new Intent (Intent.ACTION_SEND);
							intent.setType ("text/plain");
							intent.putExtra (Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity (intent);
					}
				}
				break;

			case 6: // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem (position);
					if (audioItem != null) {
						// Remembering the item and opening progress dialog 3 is enough:
						// onPrepareDialog for dialog 3 starts the fetch for gettingTrackItem.
						gettingTrackItem = audioItem;
						showDialog (3);
					}
				}
				break;

			case 11: // Download and play now
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem (position);
					// Only for downloadable items that are not streams. The play request is
					// wrapped in a PendingIntent handed to the cache service, so AudioService
					// receives it after the download finishes.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
						// Play the track after it's been downloaded.
						int clientId = IdGenerator.next();

						// Build the intent to play the track after it is downloaded.
						Playlist requestingPlaylist = playlist;
						// The extras let the service play this position of this playlist even if
						// it holds a different list, and the nested PendingIntent reloads the
						// saved playlist JSON through the manager.
						String trackTitle = audioItem.title;
						Intent intent = new Intent ("com.mivavan.app478937.audio.action.PLAY", null,
							this, AudioService.class);
						intent.putExtra ("com.mivavan.app478937.extra.TRACK_INDEX", position);
						intent.putExtra ("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
						if (requestingPlaylist != null) {
							intent.putExtra ("com.mivavan.app478937.extra.PLAYLIST_ID",
								requestingPlaylist.id);
						}
						intent.putExtra ("com.mivavan.app478937.extra.PLAYLIST_MANAGER_PREFIX",
							Audio583450_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra ("com.mivavan.app478937.extra.TITLE", trackTitle);
						}
						Intent restoreIntent = Audio583450_PlaylistManager.createLoadIntent
							(this, "Audio583450_playlist.json");
						intent.putExtra ("com.mivavan.app478937.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService (this, IdGenerator.next(), restoreIntent, 0));

						// The request code comes from IdGenerator, so pending intents from
						// separate downloads keep distinct request codes; a null result reports
						// that the service could not be started.
						PendingIntent playPI = PendingIntent.getService (this, clientId, intent, 0);
						if (playPI != null) {
							// A bound cache service is called directly; otherwise the cache
							// service is started with a DOWNLOAD intent carrying the same autoplay
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download (audioItem.url, false, true, playPI);
							} else {
								Intent downloadIntent = new Intent ("com.mivavan.app478937.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra ("com.mivavan.app478937.extra.FROM_URI",
									audioItem.url);
								downloadIntent.putExtra ("com.mivavan.app478937.extra.AUTOPLAY", true);
								downloadIntent.putExtra ("com.mivavan.app478937.extra.AUTOPLAY_INTENT",
									playPI);
								startService (downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText (this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12: // Download and play later
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem (position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
						// Like download and play now, but AUTOPLAY is false and no play intent is
						// attached.
						AudioCacheService svc = audioCacheService;
						if (svc != null) {
							svc.downloadItem (audioItem.url);
						} else {
							Intent downloadIntent = new Intent ("com.mivavan.app478937.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra ("com.mivavan.app478937.extra.FROM_URI",
								audioItem.url);
							downloadIntent.putExtra ("com.mivavan.app478937.extra.AUTOPLAY", false);
							startService (downloadIntent);
						}
					}
				}
				break;

			case 13: // Stop downloading
				if (playlist != null) {
					// Cancelling needs a bound cache service; with none, nothing is sent.
					AudioCacheService svc = audioCacheService;
					if (svc != null) {
						AudioItem audioItem = playlist.getItem (position);
						if (audioItem != null) {
							svc.cancelDownload (audioItem.url);
						}
					}
				}
				break;

			case 14: // Play
			// Groups 14 and 15 both play the row.
			case 15:
				playTrack (position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // Pause, if it's the current track
				// Pause acts only when the row is the service's current track of this same
				// playlist; auto-start is cleared first.
				if (audioService != null && playlist != null
					&& playlist.isSameAs (audioService.getCurrentPlaylist()) && playlist.isCurrent (position)) {
					audioService.trackIndex = 0;
					audioService.setAutoStart (false);
					Intent i = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
					startService (i);
				}
				break;

			case 17: // Stop, if it's the current track
				if (audioService != null && playlist != null
					&& playlist.isSameAs (audioService.getCurrentPlaylist()) && playlist.isCurrent (position)) {
					audioService.trackIndex = 0;
					audioService.setAutoStart (false);
					Intent i = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
					startService (i);
				}
				break;

			case 18: // Reset the cached item, rewinding playback if it's the current track
				// For the current track, playback is rewound and the cached position reset; for
				// another row only the cached position is reset, and only when the cache service
				// is bound. The list is redrawn only after a change.
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSameAs (audioService.getCurrentPlaylist()) && playlist.isCurrent (position)) {
						audioService.trackIndex = 0;
						audioService.setAutoStart (false);
						audioService.seekTo (0);
						if (audioCacheService != null) {
							audioCacheService.setItemIndex (playlist.getItemKey (position), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemIndex (playlist.getItemKey (position), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter rva = recyclerView.getAdapter();
						if (rva != null) {
							rva.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Delete media
				// Deletes through the bound cache service, or by starting it with a DELETE intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem (position);
					if (audioItem != null) {
						AudioCacheService svc = audioCacheService;
						if (svc != null) {
							svc.deleteItem (audioItem.url);
						} else {
							Intent downloadIntent = new Intent ("com.mivavan.app478937.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra ("com.mivavan.app478937.extra.FROM_URI",
								audioItem.url);
							startService (downloadIntent);
						}
					}
				}
				break;

			// Unknown groups go to the base class; every handled group returns true even when its
			// feature switch is off.
			default:
				return super.onContextItemSelected (item);
		}

		return true;
	}

	@Override
	protected void onToolbarSwatchReady (int backgroundColor, int textColor) {
		// An opaque white background counts as no swatch, so the control bar keeps its color while
		// the text colors are still applied.
		if (backgroundColor != 0xffffffff) {
			toolbarColor = backgroundColor;
			LinearLayout controlsView = (LinearLayout) findViewById (R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor (toolbarColor);
			}
		}
		applyThemeColors (textColor);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only under the material theme, as tested by the shared helper.
		return activityHelper.checkTheme (this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		// Must exist before onStart, which registers all receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance (this);

		setToolbarTitle (R.string.Audio583450_activity_title);

		// Load the playback controls
		ViewStub controlsView = (ViewStub) findViewById (R.id.music_controls);
		if (controlsView != null) {
			// With NO_ID the inflated root keeps its own id rather than taking one from the stub;
			// if nothing was inflated, the stub is hidden.
			controlsView.setLayoutResource (R.layout.music_controls);
			controlsView.setInflatedId (View.NO_ID);
			View controlsContentView = controlsView.inflate();
			if (controlsContentView == null) {
				controlsView.setVisibility (View.GONE);
			}
		}

		// Connect playback controls
		if (playButton == null) {
			// The buttons are looked up lazily and cached; other code refills these fields by the
			// same lookup.
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener (this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener (this);
		}
		ImageButton v = (ImageButton) findViewById (R.id.prev);
		if (v != null) {
			v.setOnClickListener (this);
		}
		v = (ImageButton) findViewById (R.id.next);
		if (v != null) {
			v.setOnClickListener (this);
		}
		v = (ImageButton) findViewById (R.id.indicator_shuffle);
		if (v != null) {
			v.setOnClickListener (this);
		}
		v = (ImageButton) findViewById (R.id.indicator_repeat);
		if (v != null) {
			v.setOnClickListener (this);
		}

		// The layout must contain this view: several methods call recyclerView.getAdapter()
		// without a null check.
		recyclerView = (RecyclerView) findViewById (R.id.recycler);
		recyclerView.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager (layoutManager);

		// Keeps a value set earlier; only an unset id is filled from StationNames.
		if (themeId == -1) {
			themeId = StationNames.currentIndex (this);
		}

		boolean startedRefreshInBackground = false;
		// Restores the track info state. A fetch that was in flight leaves gettingTrackItem set,
		// which later forces a fresh playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString ("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
			if (gettingTrackItem != null) {
				startedRefreshInBackground = true;
			}
			trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString ("StatusText");
			// Goes through setTrackTitle so both the view and statusText are restored.
			if (statusText != null) {
				setTrackTitle (statusText);
			}

			startProgressOnReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		if (i != null) {
			// Minus one, the default, means no track should auto-play.
			autoPlayTrackIndex = i.getIntExtra ("AutoPlayTrack", -1);
			i.getBooleanExtra ("fromNotification", false);
		}

		// Three cases: the manager is idle and the list is expandable, so the saved playlist is
		// loaded in the background; the list is fixed, so it is built from resource arrays now; or
		// the manager is busy, so only flags are restored and results arrive by broadcast.
		pendingRefresh = false;
		if (!Audio583450_PlaylistManager.isLoading (this)) {
			playlistExpandable = Playlist.isExpandable (this,
				R.array.Audio583450_track_types, R.array.Audio583450_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. The long suffix on the last factor
				// makes the product a long.
				long maxAgeMillis = 24 * 60 * 60 * 1000L;
				// While track info is showing or was being fetched, a max age of 0 is passed
				// instead of a day.
				if (showingTrackInfo || startedRefreshInBackground) {
					maxAgeMillis = 0L;
				}
				loadPlaylist (maxAgeMillis);
			} else {
				// Create a playlist from the resources.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander (this);
				playlistExpander.id = "Audio583450/playlist_1";
				playlistExpander = playlistExpander.withResources (this, R.array.Audio583450_track_files,
					R.array.Audio583450_track_titles, R.array.Audio583450_track_descriptions,
					R.array.Audio583450_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClass = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} else {
			// A fresh start while the manager is busy has no saved flags, so the expandable state
			// is computed from the resources.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable (this,
					R.array.Audio583450_track_types, R.array.Audio583450_track_files);
			}
			// Shows the refresh spinner while an expansion is running; it stops when the expansion
			// broadcast or an expansion error arrives.
			if (Audio583450_PlaylistManager.isExpanding (this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		AdManager.loadBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService (WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// White is the sentinel that makes applyThemeColors take colors from the toolbar theme
		// until a swatch arrives.
		applyThemeColors (0xffffffff);
	}

	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog;

		switch (id) {
			// Dialog 2 is built once and then reused; onPrepareDialog refills trackInfoView on
			// every show. OK and cancel both clear showingTrackInfo so a later restore does not
			// reopen it.
			case 2: // Track info
				trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder (this))
					.setTitle (R.string.track_info_dialog_title)
					.setView (trackInfoView)
					.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick (DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener (new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel (DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3: // Getting track info
				// Indeterminate progress shown while info is fetched. Cancelling stops the task
				// and removes the dialog, so the next showDialog(3) builds a new one and
				// onPrepareDialog starts a new fetch.
				ProgressDialog pg = new ProgressDialog (this);
				dialog = pg;
				pg.setMessage (getString (R.string.getting_track_info));
				pg.setIndeterminate (true);
				pg.setOnCancelListener (new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel (DialogInterface dialog) {
						// Cancel the pending info load.
						if (trackInfoLoadTask != null) {
							trackInfoLoadTask.cancel (true);
							trackInfoLoadTask = null;
							gettingTrackItem = null;
							removeDialog (3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog (id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate (R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the bar only when shareActionEnabled; otherwise it is
		// removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareActionItem = menu.findItem (R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem (R.id.share);
		}
		// The refresh item stays only for expandable playlists; a spinner requested before the
		// menu existed is started now that the item does.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem (R.id.refresh);
			if (startProgressOnReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem (R.id.refresh);
		}
		return super.onCreateOptionsMenu (inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels the info fetch and stops the blinker, so neither keeps acting on this activity
		// after it is destroyed.
		if (trackInfoLoadTask != null) {
			trackInfoLoadTask.cancel (true);
			trackInfoLoadTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Only shows a toast; no track is located.
			case R.id.goto_current_track:
				Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				handled = true;
				// The scroll position is saved first so refreshPlaylistView can restore it when
				// the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// The shuffle items leave handled false, so the selection is also passed to the base
			// class.
			case R.id.shuffle_mode_on:
				setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode (Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Prefers the service's current title, unless it is empty or the no_track text,
				// plus the item URL when the item allows it; with no service track, uses the local
				// current item; finally the station name.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getTrackTitle();
					if (trackName != null && trackName.length() > 0
						&& !trackName.equals(getString (R.string.no_track))) {
						nowPlaying = getString (R.string.listening_to, trackName);
					}
					AudioItem item2share = audioService.getCurrentItem();
					if (item2share != null && item2share.showUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += item2share.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item2share = playlist.getCurrentItem();
						nowPlaying = getNowPlayingText (item2share);
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString (R.string.listening_to, StationNames.nameFor (this, themeId));
				}
				Intent intent = new Intent (Intent.ACTION_SEND);
				intent.setType ("text/plain");
				intent.putExtra (Intent.EXTRA_TEXT, nowPlaying);
				startActivity (intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
					startService (i);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected (item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the list scroll position and the playlist's playback state every time the
		// activity leaves the foreground.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2: each section (artist, album, year, stream, description) shows its heading,
		// divider and text only when the value is non-empty; an empty title shows
		// track_has_no_title.
		if (id == 2) { // Track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById (R.id.title_text);
				if (tv != null) {
					tv.setText (trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString (R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById (R.id.artist_heading);
				View line = trackInfoView.findViewById (R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById (R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (tv != null) {
						tv.setText (trackInfoArtist);
						tv.setVisibility (View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (tv != null) {
						tv.setVisibility (View.GONE);
					}
				}
				heading = trackInfoView.findViewById (R.id.album_heading);
				line = trackInfoView.findViewById (R.id.album_line);
				tv = (TextView) trackInfoView.findViewById (R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (tv != null) {
						tv.setText (trackInfoAlbum);
						tv.setVisibility (View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (tv != null) {
						tv.setVisibility (View.GONE);
					}
				}
				heading = trackInfoView.findViewById (R.id.year_heading);
				line = trackInfoView.findViewById (R.id.year_line);
				tv = (TextView) trackInfoView.findViewById (R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (tv != null) {
						tv.setText (trackInfoYear);
						tv.setVisibility (View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (tv != null) {
						tv.setVisibility (View.GONE);
					}
				}
				heading = trackInfoView.findViewById (R.id.shoutcast_heading);
				line = trackInfoView.findViewById (R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (tv != null) {
						tv.setText (trackInfoShoutcast);
						tv.setVisibility (View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (tv != null) {
						tv.setVisibility (View.GONE);
					}
				}
				heading = trackInfoView.findViewById (R.id.description_heading);
				line = trackInfoView.findViewById (R.id.description_line);
				tv = (TextView) trackInfoView.findViewById (R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility (View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility (View.VISIBLE);
					}
					if (tv != null) {
						tv.setText (trackInfoDescription);
						tv.setVisibility (View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after the
						// current message, so the new description text has been laid out first.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
						if (scrollView != null) {
							scrollView.post (new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo (0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility (View.GONE);
					}
					if (line != null) {
						line.setVisibility (View.GONE);
					}
					if (tv != null) {
						tv.setVisibility (View.GONE);
					}
				}
			}
		} else if (id == 3) { // Load track info
			// Dialog 3 picks a fetch by source: streams use StreamInfoTask unless their URL equals
			// lastBadHtml, assets use AssetInfoTask on a descriptor, and other items use
			// FileInfoTask on the URL.
			if (gettingTrackItem != null) {
				// Based on the kind of URI, open the appropriate track info task.
				final AudioItem item = gettingTrackItem;
				if (item.type.isStream()) {
					boolean newBadHtml = isNewBadHtml (item.url);
					if (newBadHtml) {
						gettingTrackItem = item;
						Audio583450TrackMetadataListener callback = new Audio583450TrackMetadataListener (this, item);
						StreamInfoTask task = new StreamInfoTask (callback);
						trackInfoLoadTask = task;
						task.execute (new String[] { item.url });
					} else {
						// A stream matching lastBadHtml skips the network and shows the dialog
						// with empty metadata.
						showTrackInfo (item, StreamMetadata.empty());
					}
				} else {
					gettingTrackItem = item;
					Audio583450TrackInfoCallback callback = new Audio583450TrackInfoCallback (this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask (callback);
						trackInfoLoadTask = task;
						try {
							// Asset names are relative to the playlist folder: folder music and
							// url a.mp3 open music/a.mp3; a null or empty folder opens the bare
							// name.
							String assetName = item.url;
							String assetDirectory = playlist != null ? playlist.folder : null;
							if (assetDirectory != null && !"".equals (assetDirectory)) {
								assetName = assetDirectory + "/" + assetName;
							}
							AssetFileDescriptor afd = getAssets().openFd (assetName);
							task.execute (new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and
							// Audio583450ShowTrackInfoRunnable is posted for the item instead of a
							// task.
							e.printStackTrace();
							trackInfoLoadTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post (new Audio583450ShowTrackInfoRunnable (this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask (callback);
						trackInfoLoadTask = task;
						task.execute (new String[] { item.url });
					}
				}
			} else {
				// With no track pending there is no info to fetch: the progress dialog closes
				// with the failure toast.
				if (handler != null) {
					handler.post (new Audio583450TrackInfoErrorRunnable (this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Checks the radio items that match the current modes, read through getShuffleMode and
		// getRepeatMode.
		MenuItem subMenuItem = menu.findItem (R.id.shuffle_mode);
		SubMenu subMenu;
		MenuItem checkedSubMenuItem;
		if (subMenuItem != null) {
			subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				}
				checkedSubMenuItem = subMenu.findItem (menuItemId);
				if (checkedSubMenuItem != null) {
					checkedSubMenuItem.setChecked (true);
				}
			}
		}
		subMenuItem = menu.findItem (R.id.repeat_mode);
		if (subMenuItem != null) {
			subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				checkedSubMenuItem = subMenu.findItem (menuItemId);
				if (checkedSubMenuItem != null) {
					checkedSubMenuItem.setChecked (true);
				}
			}
		}
		return super.onPrepareOptionsMenu (menu);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type passed to requestPermissions. Type 3 maps to sound
		// type 4, as in handleSetSoundPermission, because getSoundTypeName uses 4 for the alarm
		// sound.
		switch (requestCode) {
			case 1:
				// Try to set ringtone again
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound (pendingTrackIndex, 1);
				}
				break;

			case 2:
				// Try to set notification again
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound (pendingTrackIndex, 2);
				}
				break;

			case 3:
				// Try to set alarm again
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound (pendingTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);
				break;
		}
		// The pending request is dropped whether or not the permission was granted.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only managed playlists refresh on restart: an EXPANDED status expands again, a SAVED
		// status reloads the file with a one-day max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio583450_PlaylistManager.readStatus (this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000L;
				loadPlaylist (maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState (savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Tells onPause that this stop is for a configuration change.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);
		// The in-flight item is saved so onCreate knows a fetch was interrupted.
		if (gettingTrackItem != null) {
			outState.putParcelable ("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString ("LastBad7Html", lastBadHtml);
		outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById (R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString ("TrackInfoTitle", trackInfoTitle);
		outState.putString ("TrackInfoAlbum", trackInfoAlbum);
		outState.putString ("TrackInfoArtist", trackInfoArtist);
		outState.putString ("TrackInfoYear", trackInfoYear);
		outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString ("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean ("StartProgressWhenActionReady", startProgressOnReady);
		outState.putBoolean ("NeedRefreshAction", needRefreshAction);
		outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
		outState.putString ("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get the type of player preferred for this activity.
		playerType = PodcastPreferences.getPlayerType (this);

		// Connect to the playback service
		if (!serviceBound && !bindRequested) {
			// Both services are bound with BIND_AUTO_CREATE, which creates them if they are not
			// running; onStop unbinds them.
			bindRequested = true;
			Intent i = new Intent ("com.mivavan.app478937.audio.action.START", null, this,
				AudioService.class);
			i.putExtra ("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
			bindService (i, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService (new Intent ("com.mivavan.app478937.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen to changes in the playback service.
		if (audioServiceReceiver == null) {
			// Playback events from AudioService; AudioServiceReceiver ignores them unless this
			// playlist is the one being played.
			IntentFilter intentFilter = new IntentFilter ("com.mivavan.app478937.broadcast.STATE_CHANGED");
			intentFilter.addAction ("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction ("com.mivavan.app478937.broadcast.POSITION_CHANGED");
			intentFilter.addAction ("com.mivavan.app478937.broadcast.TRACK_CHANGED");
			intentFilter.addAction ("com.mivavan.app478937.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver (audioServiceReceiver, intentFilter);
			}
		}

		// Listen for results of setting a ringtone.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter ("com.mivavan.app478937.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction ("com.mivavan.app478937.SetRingtoneService.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver (ringtoneReceiver, intentFilter);
			}
		}

		// Listen for results of the playlist loader or expander.
		if (playlistManagerReceiver == null) {
			// Results from the playlist manager; PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the
			// activity's playlist.
			IntentFilter intentFilter = new IntentFilter ("com.mivavan.app478937.Audio583450.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction ("com.mivavan.app478937.Audio583450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction ("com.mivavan.app478937.Audio583450.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction ("com.mivavan.app478937.Audio583450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction ("com.mivavan.app478937.Audio583450.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver (playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes the controls from the known service state; with no service reference they show
		// the no-track state.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist.
		if (playlistExpandable && !Audio583450_PlaylistManager.isSaving (this)) {
			// Hands the playlist to the manager for saving unless a save is already running.
			savePlaylist();
		}

		// Stop synchronizing the playlist with the cache.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel (true);
			cacheSyncTask = null;
		}

		// Disconnect from the playback service
		if (serviceBound) {
			// Flags are reset so the next onStart binds again.
			unbindService (serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService (cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Stop receiving status broadcasts.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver (ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling seekBar also ends the progressUpdater loop, which reposts itself only while
		// seekBar is non-null; the title view is found again when next needed.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPlaylistItemSelected (int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack (position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu (ContextMenu menu, int position) {
		// Each entry uses the row position as item id and the action number as group id, which
		// onContextItemSelected decodes. Rows that are not in the playlist get no menu.
		if (playlist != null && playlist.hasItem (position)) {
			AudioItem item4menu = playlist.getItem (position);
			if (item4menu != null) {
				menu.setHeaderTitle (item4menu.title);
				menu.add (6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle (R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add (1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add (2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add (3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add (4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString (R.string.Audio583450_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView (R.layout.audio_main);
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection () {
		@Override
		public final void onServiceConnected (ComponentName name, IBinder service) {
			// Binding runs switchToCache and then mergeAndDelete on the activity's own cache file
			// before CacheSyncTask starts, so the sync sees the cache as left by both calls.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;
			audioCacheService.switchToCache ("audio_cache.dat");
			audioCacheService.mergeAndDelete ("Audio583450_cache.dat");
			cacheSyncTask = new CacheSyncTask ();
			cacheSyncTask.activity = Audio583450.this;
			cacheSyncTask.execute ();
		}

		@Override
		public final void onServiceDisconnected (ComponentName name) {
			cacheServiceBound = false;
			adHelper = null;
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection () {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once bound, the controls are refreshed, and if this playlist is paused in the
			// service the blinker starts.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}

			// If the service holds the same list, the activity adopts the service's instance so
			// both share one current index and state; if the service has no list, the activity's
			// list is pushed in.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getCurrentPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs (serviceList)) {
						playlist = serviceList;
						audioService.trackIndex = 0;
						audioService.setAutoStart (false);
						PlaylistAdapter rva = (PlaylistAdapter) recyclerView.getAdapter();
						if (rva != null) {
							rva.setPlaylist (serviceList);
						}
					}
				} else {
					// No playlist from service. Push activity list into the service.
					audioService.setPlaylist (playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart (false);
				}
				// Queue the track selected at the time the activity was created.
				if (autoPlayTrackIndex >= 0) {
					// A launch-time auto-play request is fulfilled here once both sides exist,
					// then cleared; otherwise a pending refresh starts track 0.
					playTrack (autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack (0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator (getShuffleMode());
			updateRepeatIndicator (getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent data) {
			String action = data.getAction();
			boolean newPlaylist;
			// newPlaylist is computed before playlist is replaced, so it tests the old list: the
			// service gets the new list if it held nothing or held this same list.
			if ("com.mivavan.app478937.Audio583450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
				newPlaylist = audioService != null
					&& (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs (playlist));
				// The current modes are copied onto the loaded list so a load never changes the
				// user's shuffle or repeat choice.
				Playlist.RepeatMode originalRepeatMode = getRepeatMode();
				Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
				Playlist mgrPlaylist = Audio583450_PlaylistManager.getCurrentPlaylist();
				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;
					// Set up playback state and track.
					syncServicePlaylist (playlist);
					// After syncing with the service, the list view is refreshed and the loaded
					// list is saved again.
					refreshPlaylistView();
					updateShuffleIndicator (getShuffleMode());
					updateRepeatIndicator (getRepeatMode());
					savePlaylist();
					if (newPlaylist) {
						audioService.setPlaylist (playlist);
						audioService.trackIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivavan.app478937.Audio583450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
				// When nothing was loaded, the list is expanded from the resources instead.
				expandPlaylist();
			} else if ("com.mivavan.app478937.Audio583450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
				// Same steps as a load, without the save: the expand request already asked the
				// manager to save after expanding.
				newPlaylist = audioService != null
					&& (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs (playlist));
				Playlist.RepeatMode originalRepeatMode = getRepeatMode();
				Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
				Playlist mgrPlaylist = Audio583450_PlaylistManager.getCurrentPlaylist();
				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;
					// Set up playback state and track.
					syncServicePlaylist (playlist);
					refreshPlaylistView();
					updateShuffleIndicator (getShuffleMode());
					updateRepeatIndicator (getRepeatMode());
					if (newPlaylist) {
						audioService.setPlaylist (playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivavan.app478937.Audio583450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
				// Nothing to do.
			} else if ("com.mivavan.app478937.Audio583450.PlaylistManager.broadcast.ERROR".equals (action)) {
				// The status extra must be a PlaylistStatus constant name, since valueOf throws
				// for any other name; only an expansion error stops the spinner.
				String statusText =
					data.getStringExtra ("com.mivavan.app478937.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf (statusText);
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

	private static String getEventName() {
		// Returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored value wins. The playlist, service and OFF fallbacks apply only when no
		// preferences object is returned, since the read defaults to OFF.
		Playlist.RepeatMode mode = readSavedRepeatMode();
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
		Playlist.ShuffleMode mode = readSavedShuffleMode();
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

	private void restoreListScroll() {
		// Reads listIndex from this activity's own preferences, written by saveListPosition; with
		// no stored value it scrolls to row 0.
		SharedPreferences settings = getPreferences (MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt ("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition (index);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// The gate for most playback actions: true only when the service is bound and holds the
		// same list as this activity.
		return audioService != null && playlist != null && playlist.isSameAs (audioService.getCurrentPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the write-settings permission is granted at install time, so no check
		// is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite (this);
		} else {
			return true;
		}
	}

	// Without a phone radio the device can't ring, so ringtones are not offered.
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE rules
		// ringtones out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void expandPlaylist() {
		Intent intent = new Intent ("com.mivavan.app478937.Audio583450.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio583450_PlaylistManager.class);
		// The manager receives a shell playlist with id, source, modes and owner before the
		// service starts; the tracks are built from the resource arrays named in the extras.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander (this);
		playlistExpander.id = "Audio583450/playlist_1";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClass = getClass().getName();
		Audio583450_PlaylistManager.setCurrentPlaylist (playlistExpander.build());
		intent.putExtra ("com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio583450_track_files);
		intent.putExtra ("com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio583450_track_titles);
		intent.putExtra ("com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio583450_track_descriptions);
		intent.putExtra ("com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio583450_track_types);
		intent.putExtra ("com.mivavan.app478937.PlaylistManager.extra.FILENAME",
			"Audio583450_playlist.json");
		// The expanded list is saved to the same JSON file that loadPlaylist reads; the spinner
		// runs until an expanded or error broadcast stops it.
		intent.putExtra ("com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService (intent);
		startRefreshAnimation();
	}

	private SharedPreferences getPreferences4() {
		// A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
		// per-activity file used for the list position.
		return getSharedPreferences ("com.mivavan.app478937.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences preferences = getPreferences4();
		// valueOf throws if the stored string is not a RepeatMode name; null comes back only when
		// no preferences object is returned.
		return preferences != null
			? Playlist.RepeatMode.valueOf (preferences.getString ("REPEAT_MODE",
			Playlist.RepeatMode.OFF.name()))
			: null;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences preferences = getPreferences4();
		return preferences != null
			? Playlist.ShuffleMode.valueOf (preferences.getString
			("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
	}

	private void startRefreshAnimation() {
		// Without the menu item, the request is stored in startProgressOnReady and replayed by
		// onCreateOptionsMenu.
		boolean animationNeedsStart = true;
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			animationNeedsStart = false;
		}
		startProgressOnReady = animationNeedsStart;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressOnReady = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive (Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Events about another playlist would otherwise overwrite these controls, so every
			// action is dropped unless this list is playing.
			if (!isPlayingCurrentPlaylist()) {
				return; // Ignore events unless this playlist is the one being played.
			}

			if ("com.mivavan.app478937.broadcast.STATE_CHANGED".equals (action)) {
				String stateString = intent.getStringExtra ("com.mivavan.app478937.extra.STATE");
				intent.getIntExtra ("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws for any other
				// value.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf (stateString);
				switch (state) {
					// Preparing shows the pause button, stops the blink and resets progress to
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle (audioService.getTrackTitle());
						}
						updatePlayPauseButtons (true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress (0);
						}
						setCurrentTimeText ("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons (true);
						stopTitleBlink();
						break;
					case Paused:
						// Paused shows the play button and blinks the current time.
						updatePlayPauseButtons (false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					case Stopped:
						// seekBar may have been nulled in onStop, so it is looked up again before
						// resetting.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById (R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress (0);
						}
						setCurrentTimeText ("0:00");
						updatePlayPauseButtons (false);
						stopTitleBlink();
						// On stop the title is cleared unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString (R.string.no_track))) {
							setTrackTitle ("");
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so rows can show the new playback
				// state.
				RecyclerView.Adapter rva = recyclerView.getAdapter();
				if (rva != null) {
					rva.notifyDataSetChanged();
				}
			} else if ("com.mivavan.app478937.broadcast.POSITION_CHANGED".equals (action)) {
				// Position updates are skipped while seekBar is null, for example after onStop.
				if (seekBar != null) {
					int position = intent.getIntExtra ("com.mivavan.app478937.extra.SEEK_POSITION", 0);
					seekBar.setProgress (position);
					setCurrentTimeText (TimeFormatter.format (position));
				}
			} else if ("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
				String title = intent.getStringExtra ("com.mivavan.app478937.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While stopped, any other text becomes empty
				// unless the title currently shows no_track or is null.
				if (title == null || title.length() == 0) {
					title = getString (R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString (R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle (title);
			} else if ("com.mivavan.app478937.broadcast.TRACK_CHANGED".equals (action)) {
				// Nothing to do.
			} else if ("com.mivavan.app478937.broadcast.ERROR".equals (action)) {
				String message = intent.getStringExtra ("com.mivavan.app478937.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle (message);
				}
			}
		}
	}

	private void updatePlayPauseButtons (boolean isPreparing) {
		// The argument only matters while this playlist is playing: then true shows pause and
		// hides play; in every other case play is shown.
		boolean preparing = isPreparing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
			if (preparing) {
				playButton.setVisibility (View.GONE);
			} else {
				playButton.setVisibility (View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			if (preparing) {
				pauseButton.setVisibility (View.VISIBLE);
			} else {
				pauseButton.setVisibility (View.GONE);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent data) {
			String action = data.getAction();
			if ("com.mivavan.app478937.SetRingtoneService.RINGTONE_SET".equals (action)) {
				// Nothing to do.
			} else if ("com.mivavan.app478937.SetRingtoneService.ERROR".equals (action)) {
				// Nothing to do.
			}
		}
	}

	// Get the text to share for an item.

	private String getNowPlayingText (AudioItem item) {
		// Builds title plus details: title T, artist A and year Y give T (A, Y); with no details
		// just T; with no title just the URL. The URL is appended when showUrl allows it, and the
		// result is always wrapped in listening_to, even for a null item.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = title + " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				} else {
					nowPlaying += title;
				}
				if (item.showUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			} else {
				String link = item.url;
				if (link != null && link.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		return getString (R.string.listening_to, nowPlaying);
	}

	private static boolean isExternalStorageMounted() {
		// Used by setAsSound and CacheSyncTask; both treat an unmounted card as no storage.
		return Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState());
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById (R.id.seekbar);
		if (seekBar != null) {
			// If the service is missing or plays another list, every control is reset and the
			// title shows no_track.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled (false);
				seekBar.setProgress (0);
				updatePlayPauseButtons (false);
				setCurrentTimeText ("0:00");
				setTotalTimeText ("0:00");
				setTrackTitle (getString (R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter rva = recyclerView.getAdapter();
				if (rva != null) {
					rva.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled (true);
				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax (max);
					// The service title replaces the current one only when there is none, no view
					// yet, or no_track is showing, so error or stream texts stay.
					if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle (audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					String timeText = "0:00";
					// A position of minus one means unknown and shows as progress 0 and 0:00; the
					// same holds for the duration.
					if (position != -1) {
						seekBar.setProgress (position);
						timeText = TimeFormatter.format (position);
					} else {
						seekBar.setProgress (0);
					}
					setCurrentTimeText (timeText);
					timeText = "0:00";
					int time = audioService.getDuration();
					if (time != -1) {
						timeText = TimeFormatter.format (time);
					}
					setTotalTimeText (timeText);
					// Progress polling at 1000 ms starts only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed (progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress (0);
				}
				seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged (SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only when the service plays this list;
						// the time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo (progress);
							}
							setCurrentTimeText (TimeFormatter.format (progress));
						}
					}
					@Override
					public void onStartTrackingTouch (SeekBar bar) {
					}
					@Override
					public void onStopTrackingTouch (SeekBar bar) {
					}
				});
				updatePlayPauseButtons (audioService.isPlaying());
			}
		}
	}

	private void setTrackTitle (String message) {
		// statusText is updated even when no title view is found.
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById (R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText (message);
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every second while the service plays and seekBar is non-null, so
			// nulling seekBar or stopping playback ends the loop.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress (position);
					setCurrentTimeText (TimeFormatter.format (position));
				} else {
					seekBar.setProgress (position);
					setCurrentTimeText ("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed (progressUpdater, 1000);
				}
			}
		}
	};

	private void setCurrentTimeText (String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById (R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText (time);
		}
	}

	private void setTotalTimeText (String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById (R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText (time);
		}
	}

	void showTrackInfo (AudioItem item, StreamMetadata metadata) {
		// Fetch state is cleared at once. The dialog work is posted through handler, which was
		// created with the activity, so it runs on that thread.
		trackInfoLoadTask = null;
		gettingTrackItem = null;
		final StreamMetadata metadata2Show = metadata;
		final AudioItem item2Show = item;
		if (handler != null) {
			handler.post (new Runnable() {
				@Override
				public final void run() {
					// Closes the progress dialog before filling and showing dialog 2.
					removeDialog (3);
					// Real metadata adds the stream title after a blank line and builds the stream
					// section: online or offline (status 0 is offline), current and unique
					// listeners, peak, maximum and bitrate, one per line.
					if (metadata2Show != null && metadata2Show != StreamMetadata.empty()) {
						String newline = System.getProperty ("line.separator");
						trackInfoTitle = item2Show.title;
						if (metadata2Show.getStreamTitle().length() > 0) {
							trackInfoTitle += newline + newline + metadata2Show.getStreamTitle();
						}
						String shoutcastText = getString (metadata2Show.streamStatus != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText += newline;
						shoutcastText += getString (R.string.metadata_current_listeners,
							metadata2Show.currentListeners, metadata2Show.uniqueListeners);
						shoutcastText += newline;
						shoutcastText += getString (R.string.metadata_peak_listeners, metadata2Show.peakListeners);
						shoutcastText += newline;
						shoutcastText += getString (R.string.metadata_max_listeners, metadata2Show.maxListeners);
						shoutcastText += newline;
						shoutcastText += getString (R.string.metadata_bitrate, metadata2Show.bitrate);
						trackInfoShoutcast = shoutcastText;
					} else {
						trackInfoTitle = item2Show.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked, so only title, stream and
					// description sections appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item2Show.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog (2);
					isNewBadHtml (item2Show.url);
				}
			});
		}
	}

	private boolean isNewBadHtml (String url) {
		// A null URL returns false, so a stream without a URL gets empty metadata.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable (String fileName) {
		// True only with a bound cache service and a non-empty name whose cache path exists on
		// disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File (audioCacheService.getItemPath (fileName)).exists();
	}

	// Hands a newly loaded playlist to the playback service, keeping the service's current track.
	private void syncServicePlaylist (Playlist mgrPlaylist) {
		if (audioService != null && mgrPlaylist != null) {
			Playlist servicePlaylist = audioService.getCurrentPlaylist();
			if (servicePlaylist != null) {
				// If the service list no longer matches the activity's old list and is not the
				// same list as the new one, the service keeps its own list. Otherwise the current
				// track is carried over by index, item or URL.
				Playlist.prepare();
				if (!servicePlaylist.matches (playlist)) {
					if (!servicePlaylist.isSameAs (mgrPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service list's index is trusted only if it still points at the service's
					// current item. If not, the item is looked up in the new list by item, then by
					// URL; for example an item at index 2 before and 5 in the new list gives 5.
					if (index == -1
						|| !AudioItem.areSame (servicePlaylist.getItem (index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = mgrPlaylist.indexOf (currentItem);
							if (index == -1) {
								index = mgrPlaylist.indexOf (currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (mgrPlaylist.hasItem (index)) {
						mgrPlaylist.setCurrentIndex (index);
					}
				}
				// The new list takes the service's playback state before being pushed into it.
				mgrPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist (mgrPlaylist);
			audioService.trackIndex = 0;
		}
	}

	private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String notificationText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Entering SHUFFLE reshuffles the local list; SEQUENTIAL only changes the mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getCurrentPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needShuffle = true;
				if (playlist != null) {
					// The service's list is reshuffled only when it does not have the same tracks
					// as the local list.
					if (servicePlaylist.hasSameTracks (playlist)) {
						needShuffle = false;
					}
				}
				if (needShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator (shuffleMode);
		SharedPreferences preferences = getPreferences4();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit writes synchronously, so getShuffleMode sees the new value at once.
				// Callers pass null text to stay silent, as the menu does.
				editor.putString ("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (notificationText != null && notificationText.length() > 0) {
			showToast (notificationText);
		}
	}

	private void updateShuffleIndicator (Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicatorView = (ImageButton) findViewById (R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			// SHUFFLE only tints the current icon with the accent color; the other modes reset the
			// icon and use the secondary color.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicatorView.setImageDrawable (getResources()
						.getDrawable (R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicatorView.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicatorView.setImageDrawable (getResources()
						.getDrawable (R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode (Playlist.RepeatMode repeatMode, String notificationText) {
		// The service is updated before the local list, then the indicator and the stored value
		// follow.
		if (audioService != null) {
			audioService.setRepeatMode (repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator (repeatMode);
		SharedPreferences preferences = getPreferences4();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString ("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (notificationText != null && notificationText.length() > 0) {
			showToast (notificationText);
		}
	}

	private void updateRepeatIndicator (Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicatorView = (ImageView) findViewById (R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicatorView.setImageDrawable (getResources()
						.getDrawable (R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					// ONE_TRACK is the only mode with its own icon.
					repeatIndicatorView.setImageDrawable (getResources()
						.getDrawable (R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicatorView.setImageDrawable (getResources()
						.getDrawable (R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter (ThemeUtils.themeColor (this, R.attr.colorPrimary));
					repeatIndicatorView.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicatorView.setImageDrawable (getResources()
						.getDrawable (R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void stopTitleBlink() {
		// Only acts when the time view exists; it is made visible again because the blink may have
		// left it hidden.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility (View.VISIBLE);
		}
	}

	// Show a toast message

	private void showToast (String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text; later messages reuse it.
			if (toast == null) {
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText (message);
				toast.show();
			}
		}
	}

	// Apply the colors of the toolbar theme, or the given text color, to the playback controls.

	private void applyThemeColors (int textColor) {
		// The white sentinel takes the accent from the toolbar theme's primary color; any other
		// value is used as is. If the theme attribute is missing, the accent keeps its previous
		// value.
		if (textColor == 0xffffffff) {
			int resId = ThemeUtils.resourceOf (this, R.attr.toolbar_theme);
			if (resId != 0) {
				accentColor = ThemeUtils.primaryColorOf (ThemeUtils.styleOf (this, resId));
			}
		} else {
			accentColor = textColor;
		}
		// The secondary color defaults to the accent and is replaced by the theme's accent when a
		// toolbar theme exists; it tints the shuffle and repeat indicators.
		secondaryColor = accentColor;
		int resId = ThemeUtils.resourceOf (this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.accentColorOf (ThemeUtils.styleOf (this, resId), accentColor);
		}

		// Fix buttons, text, etc.
		ImageView imageView = (ImageView) findViewById (R.id.play);
		if (imageView != null) {
			imageView.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById (R.id.track_title);
		if (textView != null) {
			textView.setTextColor (accentColor);
		}
		textView = (TextView) findViewById (R.id.time_current);
		if (textView != null) {
			textView.setTextColor (accentColor);
		}
		imageView = (ImageView) findViewById (R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById (R.id.next);
		if (imageView != null) {
			imageView.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById (R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById (R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById (R.id.time_total);
		if (textView != null) {
			textView.setTextColor (accentColor);
		}
	}

	private void handleSetSoundPermission (int ringtoneType, int trackIndex) {
		// Stores the request before any dialog so the permission callbacks can resume it.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale (this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog (getString (R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick (DialogInterface dlg, int btn) {
							switch (btn) {
								case DialogInterface.BUTTON_POSITIVE:
									// The ringtone type doubles as the request code, which
									// onRequestPermissionsResult switches on.
									ActivityCompat.requestPermissions (
										Audio583450.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel (DialogInterface dlg) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions (this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
		} else {
			// With storage access already granted the sound is set now; type 3 maps to sound type
			// 4, which getSoundTypeName names the alarm sound.
			switch (ringtoneType) {
				case 1:
					setAsSound (trackIndex, 1);
					break;
				case 2:
					setAsSound (trackIndex, 2);
					break;
				case 3:
					setAsSound (trackIndex, 4);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void handleWriteSettingsPermission (int ringtoneType, int trackIndex) {
		// Opens this package's write-settings page with request code 50; onActivityResult resumes
		// from there.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog (getString (R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dlg, int btn) {
					switch (btn) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent3 = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent3.setData (Uri.parse ("package:com.mivavan.app478937"));
							startActivityForResult (intent3, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (DialogInterface dlg) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * One listener serves both buttons and tells them apart by the button constant.
	 */
	private void showConfirmDialog (String message,
								 DialogInterface.OnClickListener buttonListener,
								 DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder (this))
			.setMessage (message)
			.setPositiveButton (android.R.string.ok, buttonListener)
			.setNegativeButton (android.R.string.cancel, buttonListener)
			.setOnCancelListener (cancelListener)
			.create()
			.show();
	}

	/**
	 * Takes sound types 1, 2 and 4; any other value, including context group 3, throws
	 * IllegalArgumentException, so callers map 3 to 4 first.
	 */
	private String getSoundTypeName (int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case 1:
				typeName = getString (R.string.ringtone);
				break;
			case 2:
				typeName = getString (R.string.notification_sound);
				break;
			case 4:
				typeName = getString (R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException ("Invalid type: " + String.valueOf (ringtoneType));
		}
		return typeName;
	}

	/**
	 * Filled from the display rotation in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Requires mounted storage, a playlist and a valid item. Streams are refused, and so is a
	 * ringtone on a device without telephony; otherwise SetRingtoneService gets the item, the
	 * playlist folder and the type.
	 */
	private void setAsSound (final int trackIndex, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.hasItem (trackIndex)) {
					item = playlist.getItem (trackIndex);
				}
				if (item != null) {
					AudioItem mediaItem = item;
					if (mediaItem.type.isStream()) {
						Toast.makeText (this, getString (R.string.unable_to_set_live_stream, getSoundTypeName (ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent (this, SetRingtoneService.class);
					intent.putExtra ("com.mivavan.app478937.SetRingtoneService.AUDIO_ITEM", mediaItem);
					intent.putExtra ("com.mivavan.app478937.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra ("com.mivavan.app478937.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
					startService (intent);
				} else {
					Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, getSoundTypeName (ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void savePlaylist() {
		// The playlist goes to the manager through setCurrentPlaylist rather than in the intent;
		// the file name matches the one loadPlaylist reads.
		Intent intent = new Intent ("com.mivavan.app478937.Audio583450.PlaylistManager.action.SAVE", null,
			this, Audio583450_PlaylistManager.class);
		intent.putExtra ("com.mivavan.app478937.PlaylistManager.extra.FILENAME",
			"Audio583450_playlist.json");
		Audio583450_PlaylistManager.setCurrentPlaylist (playlist);
		startService (intent);
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on the first call and then only given the new list, which keeps
		// it and its listeners.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter (new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_audio583450));
		} else {
			PlaylistAdapter rva = (PlaylistAdapter) recyclerView.getAdapter();
			if (rva != null) {
				rva.setPlaylist (playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			// An auto-play request plays only if the service reports isStarting or is paused on
			// another list; either way the request is used up.
			if (autoPlayTrackIndex >= 0) {
				boolean isStreamPlaying = playlist.isSameAs (audioService.getCurrentPlaylist());
				if (audioService.isStarting() || (audioService.isPaused() && !isStreamPlaying)) {
					playTrack (autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				pendingRefresh = false;
			} else if (pendingRefresh) {
				boolean isStreamPlaying = playlist.isSameAs (audioService.getCurrentPlaylist());
				if (audioService.isStarting() || (audioService.isPaused() && !isStreamPlaying)) {
					playTrack (0);
				}
				pendingRefresh = false;
			}
		}
	}

	private void loadPlaylist (long maxAgeMillis) {
		Intent intent = new Intent ("com.mivavan.app478937.Audio583450.PlaylistManager.action.LOAD", null,
			this, Audio583450_PlaylistManager.class);
		intent.putExtra ("com.mivavan.app478937.PlaylistManager.extra.FILENAME",
			"Audio583450_playlist.json");
		// The manager receives the max age along with the file name.
		intent.putExtra ("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService (intent);
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Save the index of the first visible item for the next time we're restored.
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, 0 is stored.
			if (firstItemIndex == RecyclerView.NO_POSITION) {
				firstItemIndex = 0;
			}
			SharedPreferences settings = getPreferences (MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt ("listIndex", firstItemIndex);
					if (playlist != null) {
						// The playback state name and current index are stored with the scroll
						// position.
						editor.putString ("playerState", playlist.playbackState.name());
						editor.putInt ("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private Runnable titleBlinkTask = new Runnable() {
		@Override
		public final void run() {
			// Each run flips the current time label between visible and invisible, starting
			// visible.
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility (View.VISIBLE);
				} else {
					currentTimeView.setVisibility (View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	};

	/**
	 * Controls repeated runs of titleBlinkTask; started when this list is paused and stopped on
	 * play, stop or destroy.
	 */
	private BlinkController titleBlinker = new BlinkController (titleBlinkTask);

	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity; showTrackInfo and onPrepareDialog post UI work through it.
	 */
	private final Handler handler = new Handler();

	private void playTrack (int trackIndex) {
		AudioItem item;
		if (playlist != null) {
			// The local current index is set first, and the item comes from the adapter, so
			// without an adapter or service nothing plays.
			playlist.setCurrentIndex (trackIndex);
		}
		PlaylistAdapter rva = (PlaylistAdapter) recyclerView.getAdapter();
		if (rva != null) {
			item = (AudioItem) rva.getItem (trackIndex);
		} else {
			item = null;
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist (playlist);
				audioService.trackIndex = 0;
				audioService.setAutoStart (false);
				// The service gets this list and auto-start is cleared before the play intent, so
				// it plays this position of this list.
				Intent intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra ("com.mivavan.app478937.extra.TRACK_INDEX", trackIndex);
				startService (intent);
				trackTitleView = null;
				// If the service is not yet bound, it is bound with the same intent; otherwise the
				// controls refresh now.
				if (!serviceBound) {
					bindRequested = true;
					bindService (intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's fields from the
		 * background thread.
		 */
		Audio583450 activity;

		@Override
		protected final Object doInBackground (Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Runs only with a playlist and a bound cache service. Pinned entries whose file is
			// gone lose their pin, and downloaded entries are pinned if their file exists or reset
			// to NONE.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = isExternalStorageMounted();
				boolean networkAvailable = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs (activity.audioService.getCurrentPlaylist());
					// For another list an empty item stands in, and isCurrentTrack is used only
					// together with isCurrentPlaylist.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem (i);
						if (track != null) {
							String uri = track.url;
							boolean isCurrentTrack = track.isSameAs (currentItem);
							if (activity.audioCacheService.containsItem (uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem (uri);
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.isCachedFileAvailable (cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag (uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable (cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag (uri, true);
									} else {
										activity.audioCacheService.setItemState (uri, CacheItem.CacheItemState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheItemState status = cacheItem.state;
								// Queued downloads restart while online, but only for downloadable
								// non-stream tracks; playing or streaming entries that are not the
								// current track become STOPPED.
								if (networkAvailable && status == CacheItem.CacheItemState.QUEUED) {
									if (track.isDownloadable() && !track.type.isStream()) {
										activity.audioCacheService.downloadItem (track.url);
									}
								} else if ((status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setItemState (uri, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED when paused; a stopped player leaves it
							// unchanged.
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheItemState playbackStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playbackStatus = CacheItem.CacheItemState.STREAMING;
									} else {
										playbackStatus = CacheItem.CacheItemState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playbackStatus = CacheItem.CacheItemState.PAUSED;
								}
								activity.audioCacheService.setItemState (uri, playbackStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the player only the pin and file checks run; every entry that
					// reaches the end of the body counts as changed.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem (i);
						if (track != null) {
							String uri = track.url;
							if (activity.audioCacheService.containsItem (uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem (uri);
								if (cacheItem.pinned) {
									if (storageAvailable && activity.isCachedFileAvailable (cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag (uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable (cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag (uri, true);
									} else {
										activity.audioCacheService.setItemState (uri, CacheItem.CacheItemState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The flag tells onPostExecute whether the list needs redrawing.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute (Object result) {
			Boolean changed = (Boolean) result;
			// Runs on the UI thread; the list is redrawn only if not cancelled and something
			// changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter rva = activity.recyclerView.getAdapter();
				if (rva != null) {
					rva.notifyDataSetChanged();
				}
			}
		}
	}
}
