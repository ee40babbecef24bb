/*
 * Runs six jobs on each audio screen, with one test class instance per screen class and expected
 * title: opening and refreshing, playing with the controls, shuffle and repeat, the track info
 * dialog, setting system sounds and sharing, and downloading a remote track. Each test opens the
 * screen through the Host rule, with a media player that gives every source a length of 2:05 and
 * records the sources it is given. Rows, labels and context menus are reached through small
 * helpers. Context menu items are picked by group id. Remote tracks and stream statistics come
 * from a local HTTP server that is made on first use and stopped after each test.
 */
package com.mivavan.app478937;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The six jobs of each audio screen, each started from the screen's launcher entry. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenJobsTest {
    /**
     * "{1}" names each run by the screen's expected title.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        // Each pair is a screen class and the title it must show.
        return Arrays.asList(new Object[][]{
                {Audio412078.class, "Radio Hits"}, {Audio445792.class, "Evening Tones"},
                {Audio447765.class, "Audio 447765"}, {Audio447766.class, "Audio 447766"},
                {Audio475482.class, "Audio 475482"}, {Audio521345.class, "Audio 521345"},
                {Audio521371.class, "Audio 521371"}, {Audio583450.class, "Tone Station"},
                {Audio601019.class, "Audio 601019"}, {Audio601024.class, "Tone Radio"},
                {Audioplayer_1582418279_17b80f7c5e.class, "Tone Player"}});
    }

    @Rule
    public final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();
    final Class<? extends Activity> type;
    final String title;
    /** The data sources that the media player was given, in order. */
    final List<DataSource> played = new ArrayList<>();
    HttpServer server;
    Activity screen;

    public AudioScreenJobsTest(Class<? extends Activity> type, String title) {
        this.type = type;
        this.title = title;
    }

    /** Every track is 2:05 long; the media player prepares it at once. */
    void open() throws Exception {
        // Called once for each source the media player is given, so played keeps the order in
        // which tracks were loaded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(125000, 0);
        });
        screen = host.open(type);
    }

    /** Serves body at path on 127.0.0.1; returns the server's address. */
    String serve(String path, byte[] body) throws Exception {
        // One server per test: later calls only add a path to it.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            // A fixed length of body.length is declared, then the exchange is closed after the
            // body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Callers append the path, e.g. serve("/tone.ogg", ...) + "/tone.ogg".
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Null when the test served nothing.
        if (server != null)
            server.stop(0);
    }

    String[] resources(String suffix) {
        // Looks up a string array named after the screen class plus the suffix, such as
        // Audio412078_track_titles. Android's lookup gives 0 for an unknown name, and
        // getStringArray then throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(type.getSimpleName() + suffix, "array", app.getPackageName()));
    }

    AudioItem item(int index) {
        // The adapter's item at the index, the same object that the tests change in place.
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    View row(int index) {
        // Rows are children of the recycler's first child, so index 1 is the second row.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    void idle(long ms) throws Exception {
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /** The context menu that a long press on the row opens. */
    ContextMenuBuilder contextMenu(int index) {
        // Filled by the row itself, as a long press would fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        return menu;
    }

    /** The groups of the row's context menu. */
    List<Integer> contextGroups(int index) {
        ContextMenuBuilder menu = contextMenu(index);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /** Long-presses the row and picks the context menu item of the group. */
    void contextMenu(int index, int group) throws Exception {
        ContextMenuBuilder menu = contextMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // With FEATURE_CONTEXT_MENU, the activity passes the item to its context item
                // handling, as a real pick from the menu does.
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                host.run();
                return;
            }
        }
        // Fails the test when the row's menu has no item of that group.
        throw new AssertionError("no menu group " + group + " for row " + index);
    }

    @Test
    public void opensWithItsTitleAndRowsAndRefreshes() throws Exception {
        open();
        assertEquals(title, screen.getTitle().toString());
        String[] titles = resources("_track_titles");
        // Exactly three rows are shown.
        assertEquals(3, ((ViewGroup) row(0).getParent()).getChildCount());
        for (int i = 0; i < 3; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        AudioItem before = item(0);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.run();
        // Refresh replaces the adapter's items with new objects, yet the first row keeps its
        // title.
        assertNotSame(before, item(0));
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void playsARowAndFollowsTheControls() throws Exception {
        open();
        String[] titles = resources("_track_titles");
        row(1).performClick();
        // 2500 ms of play, which the label shows as "0:02": 2500 / 1000 = 2 seconds.
        idle(2500);
        // The last source loaded is the second entry of the screen's track files.
        assertEquals(DataSource.toDataSource(resources("_track_files")[1]), played.get(played.size() - 1));
        assertEquals(titles[1], text(R.id.track_title));
        // 125000 ms is 125 s, so 2 minutes and 05 seconds.
        assertEquals("2:05", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        // While playing, the play button is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        idle(100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        idle(100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.next).performClick();
        idle(100);
        // Only the start of the label is checked after Next.
        assertTrue(text(R.id.track_title).startsWith(titles[2]));
        screen.findViewById(R.id.prev).performClick();
        idle(100);
        assertEquals(titles[1], text(R.id.track_title));

        // A seek made by the user to 60000 ms, which is 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        idle(100);
        // The player service has taken the seek.
        assertTrue(((AudioService) host.service(AudioService.class.getName())).getPosition() >= 60000);
        assertEquals("1:00", text(R.id.time_current));

        // Stop returns both the label and the seek bar to zero and shows the play button again.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        idle(100);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        open();
        AudioService service = (AudioService) host.service(AudioService.class.getName());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Each indicator toggles its mode in the service and says so in a toast.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off); // the menu handles its own check mark
        // The menu sets repeat back to ALL_TRACKS and shuffle back to SEQUENTIAL.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndAStream() throws Exception {
        // AsyncTasks are held in this list instead of running, so the tag reading waits.
        List<Runnable> reading = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(reading::add);
        // Robolectric keys a descriptor source as "asset@" plus its offset, so tags can be
        // registered for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset's offset inside the package, the same one the reader will pass.
        long offset = app.getAssets().openFd("audio412078_tone.ogg").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(null, offset, 0),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        open();
        // Group 6 asks for the track info of the first row, whose reading is now held.
        contextMenu(0, 6);
        screen = host.recreate(screen); // turned while the tags are read; the list loads again after
        // Tasks started from here on run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The held reading finishes only now, after the screen was recreated.
        reading.forEach(Runnable::run);
        host.run();
        // The title shown is the row's title from the resources, and the artist is the tag
        // registered above.
        assertEquals(resources("_track_titles")[0], dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));

        // The stream's statistics page is at /7.html on the same server, and it parses as 5
        // current, 1 status, 9 peak, 100 max, 4 unique listeners, 128 kbit/s and title "Song".
        item(2).url = serve("/7.html", "<html><body>5,1,9,100,4,128,Song</body></html>".getBytes()) + "/stream";
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        contextMenu(2, 6);
        assertTrue(dialogText(R.id.title_text).endsWith("Song"));
        // The listener line combines current (5) and unique (4) counts.
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundsAndShares() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Stands in for the media store under authority "media", giving ids 1, 2 and 3 to the
        // inserts in order.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Both writing to storage and changing system settings are granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ByteArrayOutputStream sound = new ByteArrayOutputStream();
        // Every inserted sound's uri writes into the same buffer.
        for (int id = 1; id <= 3; id++)
            shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/audio/media/" + id), sound);
        open();
        // This screen's settings turn off groups 1 to 4, so only their absence is checked.
        if (type == Audio583450.class) {
            // its own settings switch these items off
            List<Integer> groups = contextGroups(0);
            for (int group = 1; group <= 4; group++)
                assertFalse(groups.contains(group));
            return;
        }
        // Groups 1, 2 and 3 set the ringtone, notification sound and alarm, in that order.
        contextMenu(0, 1);
        contextMenu(0, 2);
        contextMenu(0, 3);
        String media = "content://media/external/audio/media/";
        // The order of inserts decides the ids: ringtone 1, notification 2, alarm 3.
        assertEquals(media + 1, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(media + 2, Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertEquals(media + 3, Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        // One full copy of the asset for each of the three sounds.
        assertEquals(app.getAssets().openFd("audio412078_tone.ogg").getLength() * 3, sound.size());

        // Group 4 shares the track, and the share text holds its title.
        contextMenu(0, 4);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(resources("_track_titles")[0]));
    }

    @Test
    public void downloadsARemoteTrackPlaysItsCopyAndDeletesIt() throws Exception {
        // AsyncTasks run inline, so the download is done when the menu pick returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // The second row now points at a four-byte track on the local server.
        item(1).url = serve("/tone.ogg", new byte[]{1, 2, 3, 4}) + "/tone.ogg";
        // Group 12 downloads the track into the cache.
        contextMenu(1, 12);
        String path = AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE).getItemPath(item(1).url);
        assertEquals(4, new File(path).length());
        // offline, the copy is kept when the screen comes back
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the cache must keep the copy when the screen is restarted.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.restart(screen);
        assertTrue(AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE).hasFile(item(1).url));
        // Back online before deleting, with the network info saved above.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Group 19 deletes the copy.
        contextMenu(1, 19);
        assertFalse(new File(path).exists());

        // Group 11 downloads again and then plays from the new copy.
        contextMenu(1, 11); // download, then play the copy
        idle(100);
        assertEquals(4, new File(path).length());
        // The last source loaded is the copy's path, not the url.
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
    }

    /** The media store's part: numbers the inserted sounds and names their type. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Starts at 0, so the first insert is given id 1.
         */
        int lastId;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++lastId);
        }

        @Override
        public String getType(Uri uri) {
            // Every sound is given the type audio/ogg.
            return "audio/ogg";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No query is answered.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
