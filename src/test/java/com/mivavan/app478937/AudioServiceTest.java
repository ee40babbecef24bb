/*
 * Drives AudioService under Robolectric by calling onStartCommand with play, stop and next actions
 * and moving the main looper's clock forward. It then compares the local broadcasts the service
 * sent during that time. setUp gives each of the three tracks a simulated length of 3000 ms with
 * 100 ms of preparation, builds the playlist, and registers one receiver that turns every
 * broadcast into a word. The send and idle helpers clear the collected words, let time pass and
 * join what arrived, so each assertion sees only the broadcasts of one step.
 */
package com.mivavan.app478937;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes of the service's broadcast actions and of its extra keys.
     */
    static final String B = "com.mivavan.app478937.broadcast.", X = "com.mivavan.app478937.extra.";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp and emptied by idle before each step.
     */
    final List<String> heard = new ArrayList<>();
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // track A is an asset: each openFd gives a new descriptor, so its data source is named by offset
        String[] urls = {"audio412078_tone.ogg", "http://127.0.0.1/b", "http://127.0.0.1/c"};
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = context.getAssets().openFd(urls[0]);
        // Gives that offset-named source a 3000 ms duration and a 100 ms preparation delay, as the
        // remote tracks get below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new ShadowMediaPlayer.MediaInfo(3000, 100));
        for (int i = 1; i < 3; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[i]), new ShadowMediaPlayer.MediaInfo(3000, 100));
        // Playlist p has A as an asset and B and C as remote URLs, with no descriptions.
        playlist = new Playlist.PlaylistExpander("p", "p").expand(urls, new String[]{"A", "B", "C"},
                new String[0], new String[]{"asset", "remote", "remote"}).build();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(B + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String text = i.getStringExtra(X + "NOW_PLAYING_TEXT"), error = i.getStringExtra(X + "ERROR_MESSAGE");
                // Each broadcast becomes one word: the now-playing text if present, else the error
                // message, else the state, else "track" with its index, where -9 shows the index
                // extra was missing.
                heard.add(text != null ? text : error != null ? error : i.hasExtra(X + "STATE")
                        ? i.getStringExtra(X + "STATE") : "track" + i.getIntExtra(X + "TRACK_INDEX", -9));
            }
        }, filter);
        // The service is created but not started; each test feeds intents to onStartCommand
        // directly.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    /** Sends an action (with a track index unless it is -1), lets 200 ms pass; returns what was broadcast. */
    String send(String action, int index) {
        Intent intent = new Intent("com.mivavan.app478937.audio.action." + action);
        if (index != -1)
            intent.putExtra(X + "TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        return idle(200);
    }

    String idle(long ms) {
        heard.clear();
        // Runs every task due within ms of simulated time, so 100 ms preparations and 3000 ms
        // tracks finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return String.join(" ", heard);
    }

    @Test
    public void stoppedTrackResumesWhereItStopped() {
        send("PLAY", 1);
        idle(1000);
        assertEquals("Stopped", send("STOP", -1));
        assertTrue(shadowOf(service).isForegroundStopped());
        // STOP keeps the position; PLAY of the same track resumes there
        assertEquals(1100, service.trackIndex);
        send("PLAY", -1);
        // The first PLAY's 200 ms is 100 ms of preparation and 100 ms of play, and idle adds 1000
        // ms, so STOP holds 1100. Resuming adds another 100 ms after 100 ms of preparation, giving
        // 1200.
        assertEquals(1200, service.getPosition());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        send("PLAY", 2);
        // Track C, the last one, ends 3100 ms after PLAY (100 ms preparation plus 3000 ms); with
        // repeat off the service stops instead of moving on.
        assertEquals("Stopped", idle(3000));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 2);
        // With ALL_TRACKS the end of the last track wraps to track 0.
        assertEquals("Preparing track0 A Playing", idle(3100));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays A itself when it ends instead of going on to B.
        assertEquals("Preparing track0 A Playing", idle(3100));
        assertEquals("Preparing track1 B Playing", send("NEXT", -1));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The title playing now plus the titles of the tracks that follow; replaceAll keeps only
        // the letters A, B and C, which the state words and "track" never contain.
        String first = service.getTrackTitle(), rest = idle(9500), played = first + rest.replaceAll("[^ABC]", "");
        // 9500 ms is enough for the rest of the current track and two more of 3100 ms each, so the
        // shuffled order runs out and, with repeat off, stops.
        assertTrue(rest, rest.endsWith("Playing Stopped"));
        // Three distinct titles in three plays means each track played exactly once.
        assertEquals(played, 3, played.chars().distinct().count());
        assertEquals(played, 3, played.length());
    }

    @Test
    public void failedTrackStopsWithError() {
        // setDataSource for B's URL now throws IOException, so B fails before it can prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/b"), new IOException());
        assertEquals("Preparing track1 B Stopped Unable to play B", send("PLAY", 1));
        // C raises error code 1 after 500 ms of playback, which falls within the following idle of
        // 1000 ms.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource("http://127.0.0.1/c")).scheduleErrorAtOffset(500, 1, 0);
        send("PLAY", 2);
        assertEquals("Stopped Unable to play C", idle(1000));
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() {
        // With no playlist set, a PLAY that names playlist p must first fire its load intent.
        service.setPlaylist(null);
        Intent load = new Intent(context, Audio412078_PlaylistManager.class);
        Intent play = new Intent("com.mivavan.app478937.audio.action.PLAY").putExtra(X + "TRACK_INDEX", 2)
                .putExtra(X + "PLAYLIST_ID", "p").putExtra(X + "TITLE", "C")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Before the list arrives, only the requested title C is broadcast as now-playing text.
        assertEquals("C", idle(0));
        assertEquals(load.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
        // Handing the loaded list to the service lets it play the requested index 2.
        AudioService.onPlaylistLoaded(playlist);
        assertEquals("Preparing track2 C Playing", idle(200));
        assertEquals(playlist, service.getCurrentPlaylist());
    }
}
