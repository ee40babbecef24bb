/*
 * Runs the playlist manager services' intents synchronously on the test thread and checks which
 * local broadcasts they send and which status they record. run builds an intent from name/value
 * pairs and invokes the protected onHandleIntent by reflection, or onStartCommand for CANCEL. It
 * then drains the main looper so that the receiver registered by listen has collected every
 * broadcast. The tests cover expanding resource arrays into a list and saving it, loading it back,
 * saving and loading without a filename, cancelling, and files that are missing, old or truncated,
 * for two manager classes, each with its own action prefix.
 */
package com.mivavan.app478937;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's extra keys, also used for the STATUS extra of its broadcasts.
     */
    static final String EXTRA = "com.mivavan.app478937.PlaylistManager.extra.";
    static final String FILE = "Audio412078_playlist.json";
    final Context context = RuntimeEnvironment.getApplication();
    final List<String> heard = new ArrayList<>();

    /** Runs one intent through the manager as its worker thread would and returns the broadcasts' last action words and statuses. */
    String run(IntentService manager, String prefix, String action, Object... extras) throws Exception {
        Intent intent = new Intent(prefix + "action." + action);
        // extras alternate key and value, and the value's class picks the putExtra overload. Any
        // value that is not an Integer, Long or Boolean is cast to String, so an odd count or
        // another type fails here.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
            else if (extras[i + 1] instanceof Long) intent.putExtra(EXTRA + extras[i], (Long) extras[i + 1]);
            else if (extras[i + 1] instanceof Boolean) intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            else intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
        }
        heard.clear();
        // CANCEL is passed to onStartCommand instead of onHandleIntent, so it is handled as a
        // start of the service.
        if (action.equals("CANCEL")) {
            manager.onStartCommand(intent, 0, 1);
        } else {
            // onHandleIntent is protected, hence the reflection; calling it here does the work on
            // the test thread, so it has finished when invoke returns.
            Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, intent);
        }
        // LocalBroadcastManager delivers through the main looper, so heard stays empty until this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        return String.join(" ", heard);
    }

    void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Drops the prefix and the 10 characters of "broadcast.", so an ERROR broadcast
                // with status ERROR_SAVING is heard as "ERROR/ERROR_SAVING".
                heard.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : "/" + status));
            }
        }, filter);
    }

    @Test
    public void expandsSavesAndLoads() throws Exception {
        String prefix = Audio412078_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio412078_PlaylistManager manager = Robolectric.setupService(Audio412078_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.id = "Audio412078/playlist_7";
        // Gives the manager a current list whose id is the one the audio service is told to wait
        // for.
        Audio412078_PlaylistManager.setCurrentPlaylist(builder.build());
        // the audio service waits for this list, as a play of a list it does not have yet does
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = Robolectric.setupService(AudioService.class);
        // PLAY names the list's id and a load intent, so the service waits for that list; its size
        // after EXPAND shows the expanded list reached it.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.mivavan.app478937.extra.PLAYLIST_ID", builder.id)
                .putExtra("com.mivavan.app478937.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0,
                        new Intent(context, Audio412078_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE)), 0, 1);

        // With SAVE_AFTER_EXPANDING, one EXPAND sends both broadcasts and leaves the status SAVED.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(manager, prefix, "EXPAND",
                "FILES_RES_ID", R.array.Audio412078_track_files, "TITLES_RES_ID", R.array.Audio412078_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio412078_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio412078_track_types,
                "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true));
        assertEquals(PlaylistStatus.SAVED, Audio412078_PlaylistManager.readStatus(manager));
        assertEquals(3, service.getCurrentPlaylist().size());
        // The service and the current list are dropped, so LOAD has to read the file that EXPAND
        // wrote.
        service.onDestroy();
        Audio412078_PlaylistManager.setCurrentPlaylist(null);
        // A maximum age of 0 ms still loads the file just written and marks it FRESH.
        assertEquals("PLAYLIST_LOADED", run(manager, prefix, "LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L));
        assertEquals(PlaylistStatus.FRESH, Audio412078_PlaylistManager.readStatus(manager));
        Playlist loaded = Audio412078_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio412078/playlist_7", loaded.id);
        assertEquals(3, loaded.size());
        // The three item kinds survive the save and load: an asset, a downloadable track and a
        // stream.
        assertTrue(loaded.getItem(0).isAsset() && loaded.getItem(1).isDownloadable() && loaded.getItem(2).type.isStream());
        assertEquals("Tone", loaded.getItem(0).title);

        assertEquals("PLAYLIST_SAVED", run(manager, prefix, "SAVE", "FILENAME", "copy.json"));
        // Without FILENAME, saving fails with ERROR_SAVING and loading with ERROR_LOADING.
        assertEquals("ERROR/ERROR_SAVING", run(manager, prefix, "SAVE"));
        assertEquals("ERROR/ERROR_LOADING", run(manager, prefix, "LOAD"));
        // After CANCEL, the next LOAD ends as CANCELLED_LOADING even with a valid filename.
        run(manager, prefix, "CANCEL");
        assertEquals("ERROR/CANCELLED_LOADING", run(manager, prefix, "LOAD", "FILENAME", FILE));
    }

    @Test
    public void missingStaleOrBrokenFileIsNotLoaded() throws Exception {
        String prefix = Audio412078_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio412078_PlaylistManager manager = Robolectric.setupService(Audio412078_PlaylistManager.class);
        // With no file yet, the result is NOT_LOADED with status NOT_FOUND, not an ERROR
        // broadcast.
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND", run(manager, prefix, "LOAD", "FILENAME", FILE));

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.id = "p";
        new Playlist.PlaylistFile(builder.build()).write(context, FILE);
        File file = new File(context.getFilesDir(), FILE);
        // 90,000,000 ms is 25 hours; with no MAX_AGE_MILLISECS given, a file that old is reported
        // STALE.
        file.setLastModified(System.currentTimeMillis() - 90000000L);
        assertEquals("PLAYLIST_NOT_LOADED/STALE", run(manager, prefix, "LOAD", "FILENAME", FILE));

        try (FileWriter out = new FileWriter(file)) {
            // Truncated JSON: the items array and the object are never closed.
            out.write("{\"id\": \"p\", \"items\": [");
        }
        assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING", run(manager, prefix, "LOAD", "FILENAME", FILE));
        // The failure is also kept as the manager's status, not only broadcast.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio412078_PlaylistManager.readStatus(manager));
    }

    @Test
    public void managerOfAScreenNotInTheBuildExpandsSavesAndLoads() throws Exception {
        // listen subscribes to this manager's own prefix, so only its broadcasts are heard.
        String prefix = Audio521330_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio521330_PlaylistManager manager = Robolectric.setupService(Audio521330_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.id = "Audio521330/playlist";
        // The same expand, save and load flow, through setLoadedPlaylist and the Audio412078
        // resource arrays, written to its own file.
        Audio521330_PlaylistManager.setLoadedPlaylist(builder.build());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(manager, prefix, "EXPAND",
                "FILES_RES_ID", R.array.Audio412078_track_files, "TITLES_RES_ID", R.array.Audio412078_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio412078_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio412078_track_types,
                "FILENAME", "Audio521330_playlist.json", "SAVE_AFTER_EXPANDING", true));
        Audio521330_PlaylistManager.setLoadedPlaylist(null);
        // With no maximum age given, LOAD finds the file written moments ago FRESH.
        assertEquals("PLAYLIST_LOADED", run(manager, prefix, "LOAD", "FILENAME", "Audio521330_playlist.json"));
        assertEquals(3, Audio521330_PlaylistManager.getLoadedPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio521330_PlaylistManager.readStatus(manager));
    }
}
