package com.mivavan.app478937;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.os.Environment;
import android.os.Looper;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio412078Test {
    final Application app = RuntimeEnvironment.getApplication();
    final Host host = new Host();
    HttpServer server;
    Audio412078 screen;

    /** Starts the screen from its launcher entry, as the system does, and lets its playlist load. */
    void open() throws Exception {
        screen = host.open(Audio412078.class);
    }

    /** Serves body at path on 127.0.0.1; returns the server's address. */
    String serve(String path, byte[] body) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) screen.recyclerView.getAdapter();
    }

    AudioItem item(int index) {
        return (AudioItem) adapter().getItem(index);
    }

    View row(int index) {
        return ((ViewGroup) screen.recyclerView.getChildAt(0)).getChildAt(index);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void idle(long ms) throws Exception {
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /** Long-presses the row and picks the context menu item of the group. */
    void contextMenu(int index, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                host.run();
                return;
            }
        }
        throw new AssertionError("no menu group " + group + " for row " + index);
    }

    @Test
    public void opensWithTitleAndRowsAndRefreshes() throws Exception {
        open();
        assertEquals("Radio Hits", screen.getTitle().toString());
        assertEquals("Local stream", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        assertEquals(3, ((ViewGroup) screen.recyclerView.getChildAt(0)).getChildCount());
        AudioItem before = item(0);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.run();
        assertNotSame(before, item(0));
        assertEquals("Tone", item(0).title);
    }

    @Test
    public void playsARowAndFollowsTheControls() throws Exception {
        for (String url : new String[]{"http://localhost:8080/tone.ogg", "http://localhost:8080/stream"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(125000, 0));
        open();
        row(1).performClick();
        idle(2500);
        assertEquals("Remote tone", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        idle(100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        idle(100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.next).performClick();
        idle(100);
        assertTrue(text(R.id.track_title).startsWith("Local stream"));
        screen.findViewById(R.id.prev).performClick();
        idle(100);
        assertEquals("Remote tone", text(R.id.track_title));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        idle(100);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() throws Exception {
        open();
        AudioService service = (AudioService) host.service(AudioService.class.getName());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndAStream() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = app.getAssets().openFd("audio412078_tone.ogg").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(null, offset, 0),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        open();
        contextMenu(0, 6);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());

        item(2).url = serve("/7.html", "<html><body>5,1,9,100,4,128,Song</body></html>".getBytes()) + "/stream";
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        contextMenu(2, 6);
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Song"));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 5 (4 unique)"));
    }

    @Test
    public void setsRingtoneAndNotificationSoundAndShares() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ByteArrayOutputStream sound = new ByteArrayOutputStream();
        for (int id = 1; id <= 2; id++)
            shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/audio/media/" + id), sound);
        open();
        contextMenu(0, 1);
        contextMenu(0, 2);
        assertEquals("content://media/external/audio/media/1", Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("content://media/external/audio/media/2", Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertEquals(app.getAssets().openFd("audio412078_tone.ogg").getLength() * 2, sound.size());

        contextMenu(0, 4);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAndDeletesAnOfflineCopy() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();
        item(1).url = serve("/tone.ogg", new byte[]{1, 2, 3, 4}) + "/tone.ogg";
        contextMenu(1, 12);
        String path = AudioCacheService.getCache("audio_cache.dat").getItemPath(item(1).url);
        assertEquals(4, new File(path).length());
        contextMenu(1, 19);
        assertFalse(new File(path).exists());
    }

    /** The media store's part: numbers the inserted sounds and names their type. */
    public static class MediaStoreStandIn extends ContentProvider {
        int lastId;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++lastId);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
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
