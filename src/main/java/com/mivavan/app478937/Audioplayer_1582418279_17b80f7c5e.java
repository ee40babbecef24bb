package com.mivavan.app478937;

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
 * Implements the button click listener plus the adapter's item-click and context-menu callbacks,
 * so the PlaylistAdapter created in refreshTrackList reports row taps to onPlaylistItemSelected
 * and long-presses to onCreateItemContextMenu on this activity.
 */
public class Audioplayer_1582418279_17b80f7c5e extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean firstStart = true;

   /**
    * Static, so every instance of this activity shares one helper; isParentReachable passes it
    * this activity and the "material" argument.
    */
   private static AndromoActivity.ActivityHelper parentLookup =
      new AndromoActivity.ActivityHelper();

   @Override
   public String [] getParentClassNamesArray() {
      // Class names come from the activity_000_classes string array resource, so changing the
      // reachable parents means editing that resource, not this code.
      return (String[]) getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return parentLookup.checkTheme(this, "material");
   }

   /**
    * Starts at -1 and is filled once in onCreate from StationNames.currentIndex; both share paths
    * pass it to StationNames.nameFor to build the fallback text when no track text is available.
    */
   int fallbackIconId = -1;

   /**
    * Carries the action across the permission dialogs and the system settings screen: the request
    * code (1 ringtone, 2 notification, 3 alarm) and the playlist position. Both are -1 when
    * nothing is pending, and every path that finishes or abandons a request resets both together.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionTrack = -1;

   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Set only in onServiceConnected and nulled in onDestroy; binding is asynchronous, so nearly
    * every method null-checks it before sending an intent or reading state.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Used for all three receivers; they are registered in onStart and unregistered in onStop, so
    * broadcasts only reach this activity while it is started.
    */
   private LocalBroadcastManager localBroadcastManager;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * One Toast is created lazily and reused by showToast, so a new message replaces the text of
    * the visible one instead of queueing another toast.
    */
   private Toast toast = null;
   /**
    * Placeholder tints until applyThemeColors runs, first from onCreate with -1 and again from
    * onToolbarSwatchReady; the shuffle and repeat icon methods read these fields at call time.
    */
   private int primaryColor = 0xdfffffff;
   private int secondaryColor = 0xdfffffff;

   /**
    * The activity's copy of the playlist; it may be replaced by the service's instance in
    * onServiceConnected, by the PlaylistManager's result in PlaylistManagerReceiver, or built from
    * resources in onCreate.
    */
   private Playlist playlist;

   /**
    * When true, track 0 is played as soon as both the playlist and the service are available;
    * onCreate sets it false, and the connection callback and refreshTrackList clear it after
    * acting on it.
    */
   private boolean pendingRefresh;
   /**
    * True when the track resources describe a playlist that the PlaylistManager must load or
    * expand; it decides whether onRestart reloads and onStop saves, and it is saved in the
    * instance state.
    */
   private boolean playlistExpandable;
   /**
    * Mirrors the last text passed to setTrackTitle; comparing it with the no_track string decides
    * whether a new title may overwrite it, and it is restored on recreation so the title survives
    * rotation.
    */
   private String statusText;
   private int toolbarColor;

   /**
    * Set true in onRetainCustomNonConfigurationInstance and reset to false on every onPause.
    */
   private boolean configChanging;
   /**
    * serviceBindingPending is raised before bindService so onStart does not bind a second time
    * while a connection is in flight; both flags are cleared together in onStop after unbinding.
    */
   private boolean serviceConnected = false;
   private boolean serviceBindingPending = false;

   /**
    * The refresh spinner lives in this menu item, which only exists after onCreateOptionsMenu; a
    * start requested earlier sets progressStartPending and is replayed when the menu is built.
    */
   private MenuItem refreshMenuItem;
   private boolean progressStartPending;
   /**
    * Whether the refresh item stays in the options menu; set when the playlist is expandable and
    * kept across recreation through the saved state.
    */
   private boolean refreshActionNeeded;

   /**
    * Created when the cache service connects and cancelled and dropped in onStop, so at most one
    * sync runs for each started period.
    */
   private CacheSyncTask cacheTask;

   /**
    * All five flags are true here; they gate the ringtone, notification, alarm and share context
    * items and the share action in the toolbar.
    */
   private boolean showRingtoneMenu = true;
   private boolean showNotificationMenu = true;
   private boolean showAlarmMenu = true;
   private boolean showShareMenu = true;
   private boolean showShareAction = true;

   /**
    * Flipped on every titleBlinker tick to alternate the current-time view between visible and
    * invisible.
    */
   private boolean titleVisible = false;
   /**
    * Created with the activity on its thread, so callbacks from info tasks post their dialog work
    * through it and that work runs on the same thread as the UI.
    */
   private final Handler handler = new Handler();

   /**
    * autoPlayLastRotation records the display rotation at creation; autoPlayTrack comes from the
    * launching intent's AutoPlayTrack extra, is -1 when absent, and is reset to -1 once the
    * service has been asked to play it.
    */
   private int autoPlayLastRotation = -1;
   private int autoPlayTrack = -1;

   /**
    * Connection callbacks for AudioService; onServiceConnected reconciles the service's playlist
    * with this activity's playlist and runs any pending autoplay.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The binder is cast to ServiceBinder and its service reference is read; a binder of
         // another type would throw ClassCastException here.
         audioService = (AudioService) ((ServiceBinder) service).service.get();
         serviceConnected = true;
         // Redraws the controls right away so the seek bar, times and title reflect the service's
         // state before any playlist reconciliation happens.
         refreshPlayerControls();

         /* start blinking immediately if paused */
         if (audioService != null) {
            if (isPlaylistPlaying()) {
               if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  if (titleBlinker != null) {
                     titleBlinker.start();
                  }
               }
            }
         }

         // Reconciliation: if the service already holds a non-empty playlist that isSameAs ours,
         // the activity adopts the service's instance and points the adapter at it, so both sides
         // share one object. If the service holds nothing or an empty list, our playlist is handed
         // to it. A non-empty but different service playlist is left alone.
         if (playlist != null) {
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getCurrentPlaylist();
               if (servicePlaylist != null && servicePlaylist.size() != 0) {
                  if (playlist.isSameAs(servicePlaylist)) {
                     playlist = servicePlaylist;
                     // Each setPlaylist call in this class is followed by resetting trackIndex to
                     // 0, and most also turn off auto-start, so the service does not start
                     // playback unless a play intent follows.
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
               // A track requested by the launching intent wins over pendingRefresh; both are
               // cleared after playTrackAt so reconnecting later does not replay it. Example:
               // AutoPlayTrack=4 plays position 4 and leaves autoPlayTrack at -1.
               if (autoPlayTrack >= 0) {
                  Audioplayer_1582418279_17b80f7c5e.this.playTrackAt(autoPlayTrack);
                  autoPlayTrack = -1;
                  pendingRefresh = false;
               } else if (pendingRefresh) {
                  Audioplayer_1582418279_17b80f7c5e.this.playTrackAt(0);
                  pendingRefresh = false;
               }
            }
         }

         // The icons are drawn from the current modes, which the saved preferences normally
         // decide, so they match what the user last chose.
         updateShuffleIcon(getCurrentShuffleMode());
         updateRepeatIcon(getCurrentRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService keeps its old reference until onDestroy.
         serviceConnected = false;
      }
   };

   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private AudioCacheInterface cacheStatus;

   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem gettingTrackInfoItem;
   InfoLoadTask trackInfoTask;
   volatile String lastBadHtml;
   boolean showingTrackInfo;

   /**
    * Connection callbacks for AudioCacheService; on connect it makes audio_cache.dat the active
    * cache, merges the per-activity cache file, then starts one CacheSyncTask that runs after both
    * calls return.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
         cacheBound = true;
         audioCacheService.switchToCache("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audioplayer_1582418279_17b80f7c5e_cache.dat");
         cacheTask = new CacheSyncTask();
         cacheTask.activity = Audioplayer_1582418279_17b80f7c5e.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // cacheStatus is cleared here and audioCacheService keeps its reference, so code that
         // checks audioCacheService != null can still reach the object after a disconnect.
         cacheBound = false;
         cacheStatus = null;
      }
   };

   /**
    * Builds the share text for an item: the title, then album, artist and year in parentheses with
    * absent parts skipped, then the URL when showUrl() allows it, all wrapped by the listening_to
    * format string. Example: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann,
    * 1999)". Without a title only the URL is used, and with no URL the argument is empty.
    */
   private String getNowPlayingText ( AudioItem audioItem ) {
      String text = "";
      if (audioItem != null) {
         String trackTitle = audioItem.title;
         if (trackTitle != null && trackTitle.length() > 0) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            String info;
            // The parentheses are added only when at least one of album, artist or year is
            // non-empty; otherwise the bare title is used.
            if (hasAlbum || hasArtist || hasYear) {
               info = trackTitle + " (";
               if (hasAlbum) {
                  info += album;
                  if (hasArtist) {
                     info += ", " + artist;
                  }
                  if (hasYear) {
                     info += ", " + year;
                  }
               } else if (hasArtist) {
                  info += artist;
                  if (hasYear) {
                     info += ", " + year;
                  }
               } else if (hasYear) {
                  info += year;
               }
               info += ")";
            } else {
               info = trackTitle;
            }
            // The URL is appended after a space; info always contains the title at this point, so
            // the length check always adds the space.
            if (audioItem.showUrl()) {
               if (info.length() > 0) {
                  info += " ";
               }
               info += audioItem.url;
            }
            text = info;
         } else {
            String url = audioItem.url;
            if (url != null && url.length() > 0) {
               text = audioItem.url;
            }
         }
      }
      // The text is substituted into the listening_to resource, so even an empty argument returns
      // that string's fixed text.
      return getString(R.string.listening_to, text);
   }

   /**
    * Both buttons use the same listener, which must branch on the which argument; the cancel
    * listener covers back-press and outside taps, which fire no button callback.
    */
   private void showConfirmDialog (String message, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * First step of setting a sound when the app may not write system settings: the action and
    * position are stored, the user confirms, and the system screen opens with request code 50.
    * onActivityResult picks up code 50 and continues with requestStoragePermissionThenSet.
    * Declining or cancelling clears the pending pair.
    */
   private void requestWriteSettingsThenSet (final int requestCode, final int trackIndex) {
      pendingPermissionRequest = requestCode;
      pendingPermissionTrack = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // This action string is the value of Settings.ACTION_MANAGE_WRITE_SETTINGS, and
                  // the package: URI opens the screen for this app.
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.mivavan.app478937"));
                  // 50 is the code onActivityResult checks for; changing one without the other
                  // breaks the resume step.
                  startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
         }
      });
   }

   /**
    * Second step: needs WRITE_EXTERNAL_STORAGE before setting a sound. If already granted, it runs
    * setAsRingtoneOrSound at once and clears the pending pair. Otherwise it requests the
    * permission, after a rationale dialog when the platform asks for one, and the same request
    * code comes back to onRequestPermissionsResult, which finishes the job.
    */
   private void requestStoragePermissionThenSet (final int requestCode, final int trackIndex) {
      pendingPermissionRequest = requestCode;
      pendingPermissionTrack = trackIndex;
      // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is
      // missing.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The request code is read from pendingPermissionRequest at click time; it
                        // still equals requestCode unless another request replaced it while the
                        // dialog was open.
                        ActivityCompat.requestPermissions(Audioplayer_1582418279_17b80f7c5e.this,
                              new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                              pendingPermissionRequest);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this,
                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                  requestCode);
         }
      } else {
         // Request codes map to sound types: 1 stays 1 (ringtone), 2 stays 2 (notification), 3
         // becomes 4 (alarm), the only values getSetTypeLabel accepts. Any other code does nothing
         // but still clears the pending pair.
         switch (requestCode) {
            case 1: setAsRingtoneOrSound(trackIndex, 1);
               break;
            case 2: setAsRingtoneOrSound(trackIndex, 2);
               break;
            case 3: setAsRingtoneOrSound(trackIndex, 4);
               break;
            default:
               break;
         }
         pendingPermissionRequest = -1;
         pendingPermissionTrack = -1;
      }
   }

   /**
    * Hands the playlist object to the PlaylistManager through its static setter, then starts the
    * SAVE action with the file name, so the setter must run before startService for the service to
    * find the right playlist.
    */
   private void savePlaylistToFile () {
      Intent intent = new Intent("com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.action.SAVE",
            null, this, Audioplayer_1582418279_17b80f7c5e_PlaylistManager.class);
      intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME",
            "Audioplayer_1582418279_17b80f7c5e_playlist.json");
      Audioplayer_1582418279_17b80f7c5e_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Asks the PlaylistManager to load the saved JSON file if it is younger than maxAgeMillis; the
    * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
    * expandPlaylist.
    */
   private void loadPlaylistWithMaxAge (long maxAgeMillis) {
      Intent intent = new Intent("com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.action.LOAD",
            null, this, Audioplayer_1582418279_17b80f7c5e_PlaylistManager.class);
      intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME",
            "Audioplayer_1582418279_17b80f7c5e_playlist.json");
      intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Builds a fresh playlist: an empty playlist is built with this id, the current modes and this
    * class as owner and stored in the PlaylistManager, then the EXPAND intent gives it the
    * resource ids of the file, title, description and type arrays. The manager saves the result
    * and broadcasts PLAYLIST_EXPANDED or an ERROR_EXPANDING status, and both stop the spinner
    * started here.
    */
   private void expandPlaylist () {
      Intent intent = new Intent("com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audioplayer_1582418279_17b80f7c5e_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audioplayer_1582418279_17b80f7c5e/playlist_0";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getCurrentShuffleMode();
      expander.repeatMode = getCurrentRepeatMode();
      expander.ownerClass = getClass().getName();
      // The seeded playlist must be stored before startService so the EXPAND action finds it when
      // it runs.
      Audioplayer_1582418279_17b80f7c5e_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audioplayer_1582418279_17b80f7c5e_track_files);
      intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audioplayer_1582418279_17b80f7c5e_track_titles);
      intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audioplayer_1582418279_17b80f7c5e_track_descriptions);
      intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audioplayer_1582418279_17b80f7c5e_track_types);
      intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.FILENAME",
            "Audioplayer_1582418279_17b80f7c5e_playlist.json");
      intent.putExtra("com.mivavan.app478937.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Null or empty messages are ignored, so callers can pass optional feedback text without
    * checking it.
    */
   private void showToast (String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(Audioplayer_1582418279_17b80f7c5e.this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Applies a shuffle mode to the local playlist and to the service's playlist, updates the icon
    * and saves the choice. Turning shuffle on reorders the local list; the service list is
    * reordered separately unless it has the same tracks as the local one, and it is always
    * reordered when there is no local playlist. Switching to SEQUENTIAL only changes the mode
    * field on both.
    */
   private void setShuffleMode (Playlist.ShuffleMode mode, String feedbackMessage) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getCurrentPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist != null) {
               if (!servicePlaylist.hasSameTracks(playlist)) {
                  servicePlaylist.shuffle();
               }
            } else {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(mode);

      // Stored under PLAYLIST_MODE as the enum name; getSavedShuffleMode reads it back, so this
      // saved value takes precedence over the playlist's own mode afterwards. commit writes
      // synchronously.
      SharedPreferences preferences = getAudioPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (feedbackMessage != null && feedbackMessage.length() > 0) {
         showToast(feedbackMessage);
      }
   }

   /**
    * The service is told first, then the local playlist, then the icon and the saved REPEAT_MODE
    * value, which getCurrentRepeatMode reads back on later calls.
    */
   private void setRepeatMode (Playlist.RepeatMode mode, String feedbackMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      SharedPreferences preferences = getAudioPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (feedbackMessage != null && feedbackMessage.length() > 0) {
         showToast(feedbackMessage);
      }
   }

   /**
    * Context items encode the action as the group id and the playlist position as the item id;
    * onContextItemSelected decodes the same pair. The info item (group 6) is added only for a
    * non-null item, and the ringtone item only on devices with telephony.
    */
   @Override
   public final void onCreateItemContextMenu (ContextMenu menu, int position) {
      if (playlist != null) {
         if (playlist.hasItem(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
               menu.setHeaderTitle(item.title);
               menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isPhoneAvailable()) {
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
               menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
               menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
               menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
         }
      }
   }

   @Override
   public final void onPlaylistItemSelected (int position) {
      // Negative positions, such as a row no longer bound to an item, are ignored.
      if (position < 0) {
         return;
      }
      playTrackAt(position);

      /* analytics */
      getEventName();
      getActivityTitleForAnalytics();
   }

   private static String getEventName () {
      // Lower-casing "Audio" gives "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Plays position i: the local cursor moves to i, the item is looked up through the adapter, the
    * playlist goes to the service and a play intent carries TRACK_INDEX=i. Nothing is sent without
    * a bound service or when the adapter returns no item for i. Without a connection it also binds
    * with the same intent; with one it redraws the controls at once.
    */
   private void playTrackAt (int i) {
      if (playlist != null) {
         playlist.setCurrentIndex(i);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(i) : null;
      if (audioItem != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerControls treat the title as unset
            // and copy the service's track title, and setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceConnected) {
               serviceBindingPending = true;
               bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
               refreshPlayerControls();
            }
         }
      }
   }

   /**
    * Polls the service once a second and reschedules itself only while audio is playing;
    * refreshPlayerControls restarts it. Position -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Each tick toggles the current-time view between visible and invisible; it is started when
    * playback pauses, and startTitleBlink stops it and forces the view visible again.
    */
   private BlinkController titleBlinker = new BlinkController(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
            titleVisible = !titleVisible;
         }
      }
   });

   /**
    * Handles the transport buttons and the shuffle and repeat indicators by view id; ids not
    * listed here are ignored.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.trackIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // PLAYER_TYPE 0 and the local current index are sent; with no playlist the index is
               // 0.
               intent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
               startService(intent);
               /* analytics */
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            // When the service is on this playlist, prev and next are delegated to it; otherwise
            // only the local cursor moves and rows are redrawn, without starting playback.
            if (isPlaylistPlaying()) {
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
         } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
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
         } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so one tap turns it off.
            Playlist.ShuffleMode mode = getCurrentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getCurrentRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, each step with a toast.
            switch (mode) {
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
   }

   /**
    * Decodes the pair written by onCreateItemContextMenu: the group id picks the action and the
    * item id is the playlist position. An item id of -1 and unknown groups go to the superclass,
    * and every other group returns true even when nothing could be done.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId == -1) {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();
      // Stores the item and shows progress dialog 3; onPrepareDialog for id 3 reads
      // gettingTrackInfoItem and starts the fetch.
      if (groupId == 6) {
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
               gettingTrackInfoItem = audioItem;
               showDialog(3);
            }
         }
         return true;
      }
      switch (groupId) {
         // Groups 1 to 3 go through the write-settings step only when the app cannot already write
         // system settings; otherwise they go straight to the storage permission step. Example:
         // group 2 with permission already granted calls requestStoragePermissionThenSet(2,
         // position), which sets a notification sound (type 2).
         case 1:
            if (showRingtoneMenu) {
               if (canWriteSystemSettings()) {
                  requestStoragePermissionThenSet(1, itemId);
               } else {
                  requestWriteSettingsThenSet(1, itemId);
               }
            }
            break;
         case 2:
            if (showNotificationMenu) {
               if (canWriteSystemSettings()) {
                  requestStoragePermissionThenSet(2, itemId);
               } else {
                  requestWriteSettingsThenSet(2, itemId);
               }
            }
            break;
         case 3:
            if (showAlarmMenu) {
               if (canWriteSystemSettings()) {
                  requestStoragePermissionThenSet(3, itemId);
               } else {
                  requestWriteSettingsThenSet(3, itemId);
               }
            }
            break;
         case 4:
            if (showShareMenu) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     String shareText = getNowPlayingText(audioItem);
                     // getNowPlayingText always returns the formatted listening_to string, so this
                     // fallback depends on that resource formatting to an empty string.
                     if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, StationNames.nameFor(this, fallbackIconId));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
         // Download then autoplay: applies only to downloadable non-stream items. It builds a
         // PendingIntent that starts AudioService with the track index, playlist id, manager
         // prefix, optional title and a nested PendingIntent that reloads the saved playlist file.
         // The cache service runs it when the download completes, or the DOWNLOAD intent carries
         // it when the cache service is not bound.
         case 11:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                  // Each PendingIntent gets a fresh request code from IdGenerator, so two
                  // downloads with otherwise equal intents do not share one PendingIntent record.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.mivavan.app478937.audio.action.PLAY",
                        null, this, AudioService.class);
                  playIntent.putExtra("com.mivavan.app478937.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_MANAGER_PREFIX",
                        Audioplayer_1582418279_17b80f7c5e_PlaylistManager.getPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.mivavan.app478937.extra.TITLE", title);
                  }
                  Intent loadIntent = Audioplayer_1582418279_17b80f7c5e_PlaylistManager.createLoadIntent(this,
                        "Audioplayer_1582418279_17b80f7c5e_playlist.json");
                  playIntent.putExtra("com.mivavan.app478937.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (autoplayIntent != null) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                     } else {
                        Intent downloadIntent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                     }
                     /* analytics */
                     getEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Plain download: the bound cache service is called directly, otherwise a DOWNLOAD intent
         // with AUTOPLAY=false starts it.
         case 12:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                  if (audioCacheService == null) {
                     Intent downloadIntent = new Intent("com.mivavan.app478937.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", audioItem.url);
                     downloadIntent.putExtra("com.mivavan.app478937.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  } else {
                     audioCacheService.downloadItem(audioItem.url);
                  }
               }
            }
            break;
         // Cancelling needs the bound cache service; with none bound nothing happens.
         case 13:
            if (playlist != null && audioCacheService != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.url);
               }
            }
            break;
         // Both groups play the chosen position through playTrackAt.
         case 14:
         case 15:
            playTrackAt(itemId);
            /* analytics */
            getEventName();
            getActivityTitleForAnalytics();
            break;
         // Pause and stop (group 17) act only when the service is on this playlist and the chosen
         // row is the current track, so a long-press on another row cannot pause the playing one.
         case 16:
            if (audioService != null && playlist != null
                  && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(itemId)) {
               audioService.trackIndex = 0;
               audioService.setAutoStart(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
         case 17:
            if (audioService != null && playlist != null
                  && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(itemId)) {
               audioService.trackIndex = 0;
               audioService.setAutoStart(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         // Rewind: for the current track the service seeks to 0 and the cache's stored index for
         // the item resets to 0; for any other track only the cache index is reset, and only when
         // the cache service is bound. Rows are redrawn only after a change.
         case 18:
            if (audioService != null && playlist != null) {
               boolean changed = false;
               if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isCurrent(itemId)) {
                  audioService.trackIndex = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setItemIndex(playlist.getItemKey(itemId), 0);
                  }
                  changed = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setItemIndex(playlist.getItemKey(itemId), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Delete goes through the bound cache service, or through a DELETE intent when it is not
         // bound.
         case 19:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null) {
                  if (audioCacheService == null) {
                     Intent deleteIntent = new Intent("com.mivavan.app478937.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.mivavan.app478937.extra.FROM_URI", audioItem.url);
                     startService(deleteIntent);
                  } else {
                     audioCacheService.deleteItem(audioItem.url);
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
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      // Loads the banner into the contentAdLayout container after the parent class's delayed load.
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The local broadcast manager is fetched first because onStart registers receivers with it.
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audioplayer_1582418279_17b80f7c5e_activity_title);

      // Inflates the transport controls into the stub; View.NO_ID keeps the id from the inflated
      // layout instead of giving it the stub's inflated id.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles them
      // often; the other buttons only get listeners.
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
      ImageButton prev = (ImageButton) findViewById(R.id.prev);
      if (prev != null) {
         prev.setOnClickListener(this);
      }
      ImageButton next = (ImageButton) findViewById(R.id.next);
      if (next != null) {
         next.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // No null check: the layout must contain R.id.recycler, which refreshTrackList and several
      // handlers use.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Set only while still -1, so later calls keep the first value.
      if (fallbackIconId == -1) {
         fallbackIconId = StationNames.currentIndex(this);
      }

      // restoringTrackInfo is true when the info dialog was showing or a fetch was in progress;
      // the load below then uses max age 0.
      boolean restoringTrackInfo;
      if (savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (gettingTrackInfoItem != null) {
            restoringTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // A restored status text is shown right away, before the service reconnects and can
         // supply a title.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();
      if (intent != null) {
         // AutoPlayTrack defaults to -1, meaning no autoplay; a value of 0 or more is played once
         // by the connection callback or refreshTrackList.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      pendingRefresh = false;

      // If the PlaylistManager is idle, the playlist is either loaded from its saved file
      // (expandable) or built straight from the resource arrays and shown. If a load is already
      // running, its broadcast will deliver the playlist, so only the flags and the spinner are
      // restored.
      if (!Audioplayer_1582418279_17b80f7c5e_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audioplayer_1582418279_17b80f7c5e_track_types,
            R.array.Audioplayer_1582418279_17b80f7c5e_track_files);
         if (playlistExpandable) {
            refreshActionNeeded = true;
            // 24*60*60*1000 = 86,400,000 ms, one day; max age 0 is used when restoring the
            // track-info dialog.
            loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);   /* one day */
         } else {
            /* build the playlist from resources */
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audioplayer_1582418279_17b80f7c5e/playlist_0";
            expander = expander.withResources(this,
                  R.array.Audioplayer_1582418279_17b80f7c5e_track_files,
                  R.array.Audioplayer_1582418279_17b80f7c5e_track_titles,
                  R.array.Audioplayer_1582418279_17b80f7c5e_track_descriptions,
                  R.array.Audioplayer_1582418279_17b80f7c5e_track_types);

            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getCurrentShuffleMode();
            expander.repeatMode = getCurrentRepeatMode();
            expander.ownerClass = getClass().getName();
            // The playlist id must match the one used in expandPlaylist so isSameAs comparisons
            // against the service's copy still hold.
            playlist = expander.build();
            refreshTrackList();
         }
      } else {
         // With saved state the flags were already restored above, so they are recomputed only on
         // a fresh start.
         if (savedInstanceState == null) {
            refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audioplayer_1582418279_17b80f7c5e_track_types,
                  R.array.Audioplayer_1582418279_17b80f7c5e_track_files);
         }
         if (Audioplayer_1582418279_17b80f7c5e_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Volume keys then adjust the music stream, even while nothing is playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // "window" is the value of Context.WINDOW_SERVICE.
      Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
      if (display != null) {
         autoPlayLastRotation = display.getRotation();
      }

      // -1 means no toolbar swatch yet, so colors come from the toolbar theme attributes.
      applyThemeColors(-1);
   }

   @Override
   protected void setContentView () {
      setContentView( R.layout.audio_main );
   }

   @Override
   public void onStart() {
      super.onStart();

      // Reads the player type from PodcastPreferences each time the activity starts.
      playerType = PodcastPreferences.getPlayerType(this);
      // Both services are bound under the same guard, so a connection already in flight is not
      // doubled; BIND_AUTO_CREATE creates a service if it is not running.
      if (!serviceConnected && !serviceBindingPending) {
         serviceBindingPending = true;
         Intent intent = new Intent("com.mivavan.app478937.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         bindService(new Intent("com.mivavan.app478937.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null, and onStop nulls the fields, so
      // every start registers exactly once.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivavan.app478937.broadcast.STATE_CHANGED");
         filter.addAction("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivavan.app478937.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivavan.app478937.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivavan.app478937.broadcast.ERROR");
         filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivavan.app478937.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivavan.app478937.SetRingtoneService.ERROR");
         filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.broadcast.ERROR");
         filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Called before the service connects, this shows the idle state; onServiceConnected redraws
      // it with live data.
      refreshPlayerControls();
   }

   /**
    * Shows the current playlist: creates the adapter once, or swaps in the new playlist, restores
    * the saved scroll position, then handles any pending autoplay.
    */
   private void refreshTrackList () {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1582418279_17b80f7c5e));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      restoreListPosition();

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean playlistMatch = playlist.isSameAs(audioService.getCurrentPlaylist());
            // Java groups this as isStarting() || (isPaused() && !playlistMatch): autoplay happens
            // when the service is starting, or paused on another playlist. autoPlayTrack is
            // cleared even when nothing plays.
            if (audioService.isStarting() || audioService.isPaused() && !playlistMatch) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if (pendingRefresh) {
            boolean playlistMatch = playlist.isSameAs(audioService.getCurrentPlaylist());
            if (audioService.isStarting() || audioService.isPaused() && !playlistMatch) {
               playTrackAt(0);
            }
         } else {
            // With no autoplay and no pending refresh, it returns early and leaves pendingRefresh
            // untouched.
            return;
         }
         pendingRefresh = false;
      }
   }

   /**
    * One private preferences file holds the shuffle and repeat choices, shared by any code using
    * this name.
    */
   private SharedPreferences getAudioPrefs () {
      return getSharedPreferences("com.mivavan.app478937.AudioActivity", MODE_PRIVATE);
   }

   private Playlist.RepeatMode getSavedRepeatMode () {
      Playlist.RepeatMode mode = null;
      SharedPreferences preferences = getAudioPrefs();
      if (preferences != null) {
         // The stored name is turned back into the enum with OFF as the default; a stored name
         // that is not a RepeatMode constant would make valueOf throw IllegalArgumentException.
         mode = Playlist.RepeatMode.valueOf(
            preferences.getString("REPEAT_MODE",
               Playlist.RepeatMode.OFF.name()));
      }
      return mode;
   }

   private Playlist.ShuffleMode getSavedShuffleMode () {
      Playlist.ShuffleMode mode = null;
      SharedPreferences preferences = getAudioPrefs();
      if (preferences != null) {
         mode = Playlist.ShuffleMode.valueOf(
            preferences.getString("PLAYLIST_MODE",
               Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      return mode;
   }

   /**
    * The saved preference always decides when preferences exist; the playlist, service and OFF
    * fallbacks are reached only when getAudioPrefs returns null.
    */
   private Playlist.RepeatMode getCurrentRepeatMode () {
      Playlist.RepeatMode mode = getSavedRepeatMode();
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else {
            if (audioService != null) {
               mode = audioService.getRepeatMode();
            } else {
               mode = Playlist.RepeatMode.OFF;
            }
         }
      }
      return mode;
   }

   /**
    * Same precedence as getCurrentRepeatMode: saved preference first, then the playlist, the
    * service, and SEQUENTIAL.
    */
   private Playlist.ShuffleMode getCurrentShuffleMode () {
      Playlist.ShuffleMode mode = getSavedShuffleMode();
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else {
            if (audioService != null) {
               mode = audioService.getShuffleMode();
            } else {
               mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }
      return mode;
   }

   private void restoreListPosition () {
      // getPreferences uses this activity's own private file, where saveListState wrote listIndex;
      // 0 scrolls to the top.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         int lastIndex = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(lastIndex);
         }
      }
   }

   private void saveListState () {
      if (layoutManager != null) {
         // The first fully visible row is saved, or 0 when no row is fully visible (-1); playback
         // state and current track are saved alongside when a playlist exists.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1) {
            index = 0;
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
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
    * True whenever the service's playlist isSameAs ours, whether audio is playing, paused or
    * stopped; it marks ownership of the service rather than sound.
    */
   private boolean isPlaylistPlaying () {
      return audioService != null && playlist != null &&
         playlist.isSameAs(audioService.getCurrentPlaylist());
   }

   private void updatePlayPauseButtons (boolean playing) {
      // Exactly one of play and pause is visible: pause only when the caller reports playing and
      // the service is on this playlist.
      boolean playlistPlaying = playing && isPlaylistPlaying();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playlistPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playlistPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Redraws the transport area. When the service is on this playlist, it enables the seek bar,
    * sets max to the duration, fills the times, copies the title only if none is shown or it reads
    * no_track, restarts polling while playing and attaches the seek listener. Otherwise it shows
    * the idle state: disabled bar, zero times, no_track title, blinking stopped, and redrawn rows.
    */
   private void refreshPlayerControls () {
      // The seek bar is looked up on every call because onStop clears the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               if (trackTitleView == null || statusText == null
                     || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getTrackTitle());
               }
               int position = audioService.getPosition();
               String positionText;
               if (position != -1) {
                  seekBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               } else {
                  seekBar.setProgress(0);
                  positionText = "0:00";
               }
               setCurrentTime(positionText);
               int duration = audioService.getDuration();
               // A duration of -1 is shown as "0:00".
               setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only user drags seek, and only while the service is on this playlist; the time
                  // label follows the thumb in either case.
                  if (fromUser && audioService != null) {
                     if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar bar) {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         startTitleBlink();
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Turns AudioService broadcasts into UI updates; broadcasts are ignored unless the service is
    * on this activity's playlist, and every state change ends with a row redraw.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlaylistPlaying()) {
            return;
         }
         if ("com.mivavan.app478937.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivavan.app478937.extra.STATE");
            intent.getIntExtra("com.mivavan.app478937.extra.PLAYER_TYPE", 0);
            // A missing or unknown STATE extra makes valueOf throw, so the service must send a
            // PlaybackState constant name.
            switch (AudioService.PlaybackState.valueOf(stateName)) {
               case Paused:
                  updatePlayPauseButtons(false);
                  if (titleBlinker != null) {
                     titleBlinker.start();
                  }
                  break;
               case Playing: {
                  refreshPlayerControls();
                  updatePlayPauseButtons(true);
                  startTitleBlink();
                  break;
               }
               // Stopping resets the bar and time and blanks the title unless it already reads
               // no_track.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  startTitleBlink();
                  if (statusText != null) {
                     if (!statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                  }
                  break;
               // While preparing, the pause button shows and the service's track title replaces
               // the old one.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getTrackTitle());
                  }
                  updatePlayPauseButtons(true);
                  startTitleBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               default:
                  break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivavan.app478937.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // A missing SEEK_POSITION extra counts as 0.
               int position = intent.getIntExtra("com.mivavan.app478937.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         } else if ("com.mivavan.app478937.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mivavan.app478937.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track; while the service is stopped, new text is blanked unless
            // the title already reads no_track.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else if (audioService != null) {
               if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null) {
                     if (!statusText.equals(getString(R.string.no_track))) {
                        text = "";
                     }
                  }
               }
            }
            setTrackTitle(text);
         } else if ("com.mivavan.app478937.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.mivavan.app478937.extra.ERROR_MESSAGE");
            // A missing message leaves the title unchanged.
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Views are looked up lazily and cached, so these setters are safe to call before the controls
    * are inflated; nothing is shown if the view does not exist.
    */
   private void setCurrentTime (String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }


   private void setTotalTime (String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   private void setTrackTitle (String text) {
      // statusText is updated even when no title view exists, so the value still reaches
      // onSaveInstanceState.
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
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

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /* put the actual current playlist into audioService */
   private void syncServicePlaylist (Playlist newPlaylist) {
      // Hands newPlaylist to the service while keeping its current track. If the service's
      // playlist neither matches the playlist field nor isSameAs the new one, the service keeps
      // its own list. Otherwise the track index is trusted only if it still points at the
      // service's current item; else the item is searched in the new list, first as an item, then
      // by URL. Example: index 3 no longer holds the playing item but its URL is now at position
      // 5, so the new list's index becomes 5.
      if (audioService != null && newPlaylist != null) {
         Playlist actualPlaylist = audioService.getCurrentPlaylist();
         if (actualPlaylist != null) {
            Playlist.prepare();
            if (!actualPlaylist.matches((Object) playlist)) {
               if (!actualPlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int trackIndex = actualPlaylist.getCurrentIndex();
               if (trackIndex == -1 ||
                     !AudioItem.areSame(actualPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                  /* try to find the current track using the new track-list */
                  AudioItem currentItem = audioService.getCurrentItem();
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
            // The service's playback state is copied onto the new playlist so rows show the right
            // state after the swap.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.trackIndex = 0;
      }
   }

   /**
    * Handles PlaylistManager results. LOADED and EXPANDED both adopt the manager's playlist with
    * the current shuffle and repeat modes, sync it into the service and redraw. NOT_LOADED falls
    * back to expanding, and an ERROR_EXPANDING status stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if ("com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before the playlist field is replaced: true when the service has no
            // playlist or holds the old one, so the new one should be handed over.
            boolean playlistIsPlaying = audioService != null && (audioService.getCurrentPlaylist() == null ||
               audioService.getCurrentPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
            Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
            Playlist savedPlaylist = Audioplayer_1582418279_17b80f7c5e_PlaylistManager.getCurrentPlaylist();
            if (savedPlaylist != null) {
               playlist = savedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshTrackList();
               updateShuffleIcon(getCurrentShuffleMode());
               updateRepeatIcon(getCurrentRepeatMode());
               // After loading, the playlist is saved again through the manager with the modes
               // applied above.
               savePlaylistToFile();

               if (playlistIsPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
               }
               refreshPlayerControls();
               if (audioService != null && isPlaylistPlaying()) {
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     if (titleBlinker != null) {
                        titleBlinker.start();
                     }
                  }
               }
            }

         } else if ("com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved copy (missing or older than the max age), so a fresh expansion is
            // started.
            expandPlaylist();
         } else if ("com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playlistIsPlaying = audioService != null && (audioService.getCurrentPlaylist() == null ||
               audioService.getCurrentPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
            Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
            Playlist savedPlaylist = Audioplayer_1582418279_17b80f7c5e_PlaylistManager.getCurrentPlaylist();
            if (savedPlaylist != null) {
               playlist = savedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshTrackList();
               updateShuffleIcon(getCurrentShuffleMode());
               updateRepeatIcon(getCurrentRepeatMode());

               if (playlistIsPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
               }
            }
            stopRefreshAnimation();
         } else if ("com.mivavan.app478937.Audioplayer_1582418279_17b80f7c5e.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.mivavan.app478937.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // valueOf throws on a status name that is not a PlaylistStatus constant; only
               // ERROR_EXPANDING has an effect.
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

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected String getActivityTitleForAnalytics () {
      return getString(R.string.Audioplayer_1582418279_17b80f7c5e_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics () {
      return "Audio";
   }

   @Override
   public void onPause() {
      super.onPause();
      // The scroll position and player state are saved on every pause, so restoreListPosition
      // finds them after any return.
      saveListState();
      configChanging = false;
   }

   @Override
   protected boolean isToolbarEnabled () {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor () {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change; onPause clears it
      // again.
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
      // expansion, and a SAVED status triggers a reload with a one-day max age.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audioplayer_1582418279_17b80f7c5e_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED){
            loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
         }
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      // Share is always pinned to the bar; the refresh item is kept only for expandable playlists,
      // and a spinner start requested before the menu existed runs now.
      if (showShareAction) {
         MenuItem item = menu.findItem(R.id.share);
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

      if (refreshActionNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressStartPending) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Passes false as the third argument of the parent class's overload.
      boolean handled = super.onCreateOptionsMenu(menuInflater, menu, false);
      return handled;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      // Checks the submenu entries that match the current shuffle and repeat modes each time the
      // menu opens; any repeat mode other than the two named ones checks the off item.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem modeItem = subMenu.findItem(
                  (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = getCurrentRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem modeItem = subMenu.findItem(itemId);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         // Shuffle choices leave handled false, so the superclass also receives these items after
         // the mode changes.
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off:
            // Repeat choices apply only when a playlist exists.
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
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.refresh:
            // Saves the scroll position before expanding, since the refreshed list is rebuilt
            // through refreshTrackList, which restores it.
            saveListState();
            expandPlaylist();
            /* analytics */
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.share: {
            // Prefers the service's track title (unless it is the no_track text) plus the URL when
            // allowed; without a loaded track it uses the local current item; if all of that is
            // empty it falls back to the station name.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getTrackTitle();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, title);
               }
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.showUrl()) {
                  if (shareText.length() > 0) {
                     shareText += " ";
                  }
                  shareText += audioItem.url;
               }
            } else {
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  AudioItem audioItem = playlist.getCurrentItem();
                  shareText = getNowPlayingText(audioItem);
               }
            }
            if (shareText.length() == 0) {
               shareText = getString(R.string.listening_to, StationNames.nameFor(this, fallbackIconId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
         }
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
         default:
            break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   private void startTitleBlink () {
      // Stops the blinker and leaves the time visible; it needs both the blinker and the time view
      // to exist.
      if (titleBlinker != null && currentTimeView != null) {
         titleBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Without the menu item, the start is remembered in progressStartPending so onCreateOptionsMenu
    * can replay it.
    */
   private void startRefreshAnimation () {
      if (refreshMenuItem != null) {
         refreshMenuItem.expandActionView();
         progressStartPending = false;
      } else {
         progressStartPending = true;
      }
   }

   private void stopRefreshAnimation () {
      if (refreshMenuItem != null) {
         refreshMenuItem.collapseActionView();
      }
      // The pending flag is cleared even without a menu item, so a stop cancels a start that has
      // not happened yet.
      progressStartPending = false;
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // Every key written here is read back in onCreate; the scroll offset is captured only while
      // the info dialog is showing.
      if (gettingTrackInfoItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
      savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   public void onStop() {
      super.onStop();

      // An expandable playlist is saved unless the manager is already saving.
      if (playlistExpandable) {
         if (!Audioplayer_1582418279_17b80f7c5e_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
         }
      }
      // The sync task is cancelled with interruption, then the services are unbound, the receivers
      // unregistered, and the cached views dropped so the next start looks them up again.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (serviceConnected) {
         unbindService(audioServiceConnection);
         serviceConnected = false;
         serviceBindingPending = false;
      }
      if (cacheBound) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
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
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   @Override
   public void onDestroy() {
      // Cancels any running info fetch and stops the blinker; audioService is dropped so late
      // callbacks see null.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      gettingTrackInfoItem = null;

      audioService = null;
      if (titleBlinker != null) {
         titleBlinker.stop();
      }
      super.onDestroy();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the write-settings screen from requestWriteSettingsThenSet; the pending pair is used
      // again only if the permission is now granted and both parts are still set.
      if (requestCode == 50) {
         if (canWriteSystemSettings()) {
            if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
               requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionTrack);
            }
         } else {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
         String permissions[], int[] grantResults) {
      switch (requestCode) {
         case 1:
            // 0 is PackageManager.PERMISSION_GRANTED; a denial or empty result does nothing except
            // clear the pending pair.
            if (grantResults.length > 0 && grantResults[0] == 0) {
               setAsRingtoneOrSound(pendingPermissionTrack, 1);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               setAsRingtoneOrSound(pendingPermissionTrack, 2);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               setAsRingtoneOrSound(pendingPermissionTrack, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending pair is cleared for every request code, including ones passed to the
      // superclass.
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
   }

   /**
    * Sets the item at position as a sound of the given type (1 ringtone, 2 notification, 4 alarm)
    * through SetRingtoneService, after checking that external storage is mounted, a playlist and
    * item exist, the item is not a live stream, and, for ringtones, that the device has telephony.
    * Each failed check shows its own toast.
    */
   private void setAsRingtoneOrSound(int position, int type) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem audioItem = playlist.hasItem(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
               if (audioItem.type.isStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               if (!isPhoneAvailable() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                          Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_ITEM", audioItem);
               intent.putExtra("com.mivavan.app478937.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.mivavan.app478937.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * True only when the cache service is bound, the name is non-empty, and the file at the path
    * the cache service gives for it exists.
    */
   private boolean hasCachedFile (String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
   }

   /**
    * Reconciles cache records with the files on storage and with live playback, off the main
    * thread; a true result makes onPostExecute redraw the rows, unless the task was cancelled.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
      Audioplayer_1582418279_17b80f7c5e activity;

      @Override
      protected void onPostExecute (Boolean result) {
         if (!isCancelled() && result && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onCancelled () {
      }

      @Override
      protected Boolean doInBackground(Object... params) {
         // Reads the activity's fields directly from the background thread; activity must be set
         // before execute.
         Playlist currentPlaylist = activity.playlist;
         boolean modified = false;

         if (currentPlaylist != null && activity.audioCacheService != null) {
            boolean cacheEnabled = isExternalStorageMounted();
            boolean queueEnabled = NetworkState.isConnected();
            if (activity.audioService != null) {
               boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
               // When the service is on another playlist, tracks are compared against
               // AudioItem.empty(), so none of them counts as current.
               AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int trackCount = activity.playlist.size();
               for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                  AudioItem track = activity.playlist.getItem(i);
                  if (track != null) {
                     String url = track.url;

                     boolean isCurrent = track.isSameAs(currentItem);
                     if (activity.audioCacheService.containsItem(url)) {
                        final CacheItem item = activity.audioCacheService.getItem(url);
                        // A flagged record keeps its flag only while storage is mounted and its
                        // file exists; a DOWNLOADED record gets the flag when the file is present,
                        // or drops back to NONE when it is missing.
                        if (item.pinned) {
                           if (!(cacheEnabled && activity.hasCachedFile(item.fileName))) {
                              activity.audioCacheService.setItemFlag(url, false);
                              modified = true;
                           }
                        } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                           if (cacheEnabled && activity.hasCachedFile(item.fileName)) {
                              activity.audioCacheService.setItemFlag(url, true);
                           } else {
                              activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.NONE);
                           }
                           modified = true;
                        }

                        CacheItem.CacheItemState state = item.state;
                        // Queued records are re-downloaded only with a network connection and only
                        // for downloadable non-stream tracks; PLAYING or STREAMING records that
                        // are not the current track of the playing playlist become STOPPED.
                        if (queueEnabled && state == CacheItem.CacheItemState.QUEUED) {
                           if (track.isDownloadable() && !track.type.isStream()) {
                              activity.audioCacheService.downloadItem(track.url);
                           }
                        } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                              && (!playlistIsPlaying || !isCurrent)) {
                           activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.STOPPED);
                           modified = true;
                        }
                     }
                     // The current track's record then mirrors the service: STREAMING or PLAYING
                     // while playing, PAUSED when paused; any other state is left as it is.
                     if (playlistIsPlaying && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.STREAMING);
                           } else {
                              activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.PLAYING);
                           }
                           modified = true;
                        }
                        else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.PAUSED);
                           modified = true;
                        }
                     }
                  }
               }
            } else {
               // Without the service, only the flag and DOWNLOADED checks run, and records already
               // consistent are skipped with continue so they do not mark the result as modified.
               int trackCount = activity.playlist.size();
               for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                  AudioItem track = activity.playlist.getItem(i);
                  if (track != null) {
                     String url = track.url;

                     if (activity.audioCacheService.containsItem(url)) {
                        final CacheItem item = activity.audioCacheService.getItem(url);
                        if (item.pinned) {
                           if (cacheEnabled && activity.hasCachedFile(item.fileName)) {
                              continue;
                           }
                           activity.audioCacheService.setItemFlag(url, false);
                        } else {
                           if (item.state != CacheItem.CacheItemState.DOWNLOADED) {
                              continue;
                           }
                           if (cacheEnabled && activity.hasCachedFile(item.fileName)) {
                              activity.audioCacheService.setItemFlag(url, true);
                           } else {
                              activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.NONE);
                           }
                        }
                        modified = true;
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService cacheService = activity.audioCacheService;
         }
         return modified;
      }
   }

   private void updateShuffleIcon (Playlist.ShuffleMode mode) {
      ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         // SHUFFLE only changes the tint to the primary color and keeps the current drawable;
         // every other mode resets to the shuffle drawable in the secondary color.
         switch (mode) {
            case SEQUENTIAL:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void updateRepeatIcon (Playlist.RepeatMode mode) {
      ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         // OFF uses the repeat drawable in the secondary color, ONE_TRACK the repeat-one drawable
         // in primary, and ALL_TRACKS the repeat drawable in primary.
         switch (mode) {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.themeColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Fills the info-dialog fields for a stream or a failed lookup and shows dialog 2. The fetch
    * state is cleared at once, and the dialog work is posted to the handler so it runs on the
    * activity's thread.
    */
   private void showTrackInfo (final AudioItem trackInfoItem, final StreamMetadata metadata) {
      trackInfoTask = null;
      gettingTrackInfoItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);

               String description;
               String title;

               // For empty metadata (null or the shared empty instance), only the item title is
               // shown and the description section is blank.
               if (metadata == null || metadata == StreamMetadata.empty()) {
                  title = trackInfoItem.title;
                  description = "";
               } else {
                  String lineSep = System.getProperty("line.separator");
                  title = trackInfoItem.title;
                  // A non-empty stream title is added after a blank line; the description lists
                  // status, listener counts and bitrate, one per line.
                  title = metadata.getStreamTitle().length() == 0 ? title :
                     title + lineSep + lineSep + metadata.getStreamTitle();

                  // A non-zero streamStatus is reported as online.
                  description = getString(metadata.streamStatus != 0 ?
                        R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                  description += getString(R.string.metadata_current_listeners,
                        metadata.currentListeners, metadata.uniqueListeners) + lineSep;
                  description += getString(R.string.metadata_peak_listeners,
                        metadata.peakListeners) + lineSep;
                  description += getString(R.string.metadata_max_listeners,
                        metadata.maxListeners) + lineSep;
                  description += getString(R.string.metadata_bitrate,
                        metadata.bitrate);
               }
               trackInfoTitle = title;
               trackInfoShoutcast = description;
               // Artist, album and year are blanked so onPrepareDialog hides those sections for
               // streams.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = trackInfoItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               differsFromLastBadHtml(trackInfoItem.url);
            }
         });
      }
   }

   /**
    * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog runs
    * on every show. Id 2 is the info dialog; id 3 is the progress dialog whose cancel also cancels
    * the fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
         case 2: {
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView because onPrepareDialog and
            // onSaveInstanceState read its children.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                     // OK and cancel both clear showingTrackInfo, so recreation does not reopen
                     // the dialog.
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
         case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);   // interrupts if already started
                     trackInfoTask = null;
                     gettingTrackInfoItem = null;
                     Audioplayer_1582418279_17b80f7c5e.this.removeDialog(3);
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
   protected void onToolbarSwatchReady (int colorPrimary, int colorAccent) {
      // -1 means no primary swatch; otherwise it becomes the controls' background, and the accent
      // is reapplied either way.
      if (colorPrimary != -1) {
         toolbarColor = colorPrimary;

         LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColors(colorAccent);
   }

   /**
    * Picks the primary tint from the given accent, or from the toolbar theme when colorAccent is
    * -1; the secondary tint is the theme's accent and falls back to primary when the theme has no
    * style. It then tints the transport buttons and time texts with primary and the shuffle and
    * repeat indicators with secondary.
    */
   private void applyThemeColors (int colorAccent) {
      if (colorAccent == -1) {
         int styleResId = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
         if (styleResId != 0) {
            primaryColor = ThemeUtils.primaryColorOf(ThemeUtils.styleOf(this, styleResId));
         }
      } else {
         primaryColor = colorAccent;
      }
      secondaryColor = primaryColor;
      int styleResId = ThemeUtils.resourceOf(this, R.attr.toolbar_theme);
      if (styleResId != 0) {
         secondaryColor = ThemeUtils.accentColorOf(ThemeUtils.styleOf(this, styleResId), primaryColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }
      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      TextView textView;

      switch (id) {
         case 2: {
            // Fills the info dialog from the trackInfo fields; each of the artist, album, year,
            // stream-metadata and description sections hides its heading, divider and text when
            // its value is empty.
            if (showingTrackInfo && trackInfoView != null) {
               textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  // An empty title shows the track_has_no_title text.
                  textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                     getString(R.string.track_has_no_title) : trackInfoTitle);
               }
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               final View line = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.album_heading);
               final View line2 = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line2 != null) {
                     line2.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line2 != null) {
                     line2.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.year_heading);
               final View line3 = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear == null || trackInfoYear.length() == 0) {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line3 != null) {
                     line3.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line3 != null) {
                     line3.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               final View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line4 != null) {
                     line4.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line4 != null) {
                     line4.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               heading = trackInfoView.findViewById(R.id.description_heading);
               final View line5 = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);

               if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line5 != null) {
                     line5.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               } else {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line5 != null) {
                     line5.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // Scrolling is posted so it runs after the description is laid out,
                        // restoring the offset saved in onSaveInstanceState.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
            }
            break;
         }
         case 3: {
            // Starts the fetch for the item stored by onContextItemSelected. Streams use
            // StreamInfoTask unless their URL matches lastBadHtml, in which case empty info is
            // shown at once. Other items use AssetInfoTask or FileInfoTask, and both report back
            // through the shared callback.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
               if (audioItem.type.isStream()) {
                  if (differsFromLastBadHtml(audioItem.url)) {
                     gettingTrackInfoItem = audioItem;
                     StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Callback() {
                        @Override
                        public void onTrackLoaded(final StreamMetadata meta) {
                           showTrackInfo(audioItem, meta);
                        }

                        @Override
                        public void onTrackError(final String errorMsg, final int provider) {
                           // The failing URL is remembered so opening info for the same stream
                           // again skips the network request.
                           lastBadHtml = audioItem.url;
                           showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                     });
                     trackInfoTask = task;
                     task.execute(audioItem.url);
                  } else {
                     showTrackInfo(audioItem, StreamMetadata.empty());
                  }
               } else {
                  gettingTrackInfoItem = audioItem;
                  TrackInfoCallback callback = new TrackInfoCallback() {
                     @Override
                     public void onInfoLoaded(final TrackInfo info) {
                        // A null result is treated like an error and shows the basic title-only
                        // dialog.
                        if (info == null) {
                           onError(null);
                           return;
                        }
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(3);
                                 // The file's own title wins when non-empty; otherwise the
                                 // playlist title is used.
                                 trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                 trackInfoAlbum = info.album;
                                 trackInfoArtist = info.artist;
                                 trackInfoYear = info.year;
                                 trackInfoShoutcast = "";
                                 trackInfoDescription = audioItem.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                              }
                           });
                        }
                     }

                     public void onError(final String errorMsg) {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                     }
                  };
                  if (audioItem.isAsset()) {
                     AssetInfoTask task = new AssetInfoTask(callback);
                     trackInfoTask = task;
                     try {
                        String fileName = audioItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are joined with the playlist folder when one is set.
                        // Example: folder "music" and url "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                           fileName = folder + "/" + fileName;
                        }
                        task.execute(getAssets().openFd(fileName));
                     } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;

                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 showTrackInfo(audioItem, StreamMetadata.empty());
                              }
                           });
                        }
                     }
                  } else {
                     FileInfoTask task = new FileInfoTask(callback);
                     trackInfoTask = task;
                     task.execute(audioItem.url);
                  }
               }
            } else {
               // With no item to fetch, the progress dialog is removed by a posted task.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(3);
                     }
                  });
               }
            }
            break;
         }
         default:
            break;
      }
   }

   private boolean differsFromLastBadHtml (String url) {
      // A null URL counts as not different, so it skips the stream lookup.
      return url != null && !url.equals(lastBadHtml);
   }

   private String getSetTypeLabel (int type) {
      int labelId;
      // Accepts only the three sound types 1, 2 and 4; any other value throws
      // IllegalArgumentException.
      switch (type) {
         case 1:
            labelId = R.string.ringtone;
            break;
         case 2:
            labelId = R.string.notification_sound;
            break;
         case 4:
            labelId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
      return getString(labelId);
   }

   private boolean canWriteSystemSettings() {
      boolean ok = true;
      // Settings.System.canWrite exists from API 23 (M); earlier versions report true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         ok = Settings.System.canWrite(this);
      }
      return ok;
   }

   private boolean isPhoneAvailable() {
      boolean available = true;
      TelephonyManager manager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
      if (manager != null) {
         // Devices whose phone type is PHONE_TYPE_NONE have no telephony; if the service is
         // unavailable, the phone is assumed present.
         available = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      return available;
   }

   private static boolean isExternalStorageMounted() {
      // True only when the external storage state is MEDIA_MOUNTED; read-only and unmounted states
      // count as not mounted.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

}
