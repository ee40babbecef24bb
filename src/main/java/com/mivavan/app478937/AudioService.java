/*
 * Runs one MediaPlayer at a time for the current playlist item and keeps the playlist, the player
 * state and the broadcasts in step. A PLAY for an unloaded playlist fires the caller's load intent
 * and parks the wanted id and index. The managers' static hooks post the loaded playlist to the
 * main thread, where playlistArrived takes it and starts playback. play builds a fresh player and
 * prepares it asynchronously; onPrepared seeks to any saved position and starts, and completion
 * asks the playlist where to go next. Every state change goes through setState, which mirrors it
 * into the playlist and broadcasts it.
 */
package com.mivavan.app478937;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist through MediaPlayer. The screens bind to it (ServiceBinder) and send it the
 * play, pause, stop, previous and next actions; it reports its state, track text, position and
 * errors by local broadcast, and shows a notification while a track plays. The playlist managers
 * hand it each playlist they load or expand.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.mivavan.app478937.audio.action.";
    private static final String BROADCAST = "com.mivavan.app478937.broadcast.";
    private static final String EXTRA = "com.mivavan.app478937.extra.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks. */
    private static AudioService instance;

    /**
     * Where the next track prepared starts, in milliseconds: STOP keeps the stopped track's
     * position here so that playing that track again resumes it; callers set 0 to start afresh.
     */
    public int trackIndex;

    private Playlist playlist;
    /** The item in the player (or last in it), which the playlist's current index may have left. */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    /** Whether the track a PLAY intent asked for starts once its playlist has been loaded. */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Broadcasts the position once a second while playing; any other state ends the loop, and
     * start and releasePlayer remove pending runs so only one loop exists.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /** The managers call from their worker thread; the playlist is taken on the main thread. */
    private static void deliver(final Playlist playlist) {
        // instance is read when the post runs, so a playlist arriving after onDestroy is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null)
                    instance.playlistArrived(playlist);
            }
        });
    }

    private void playlistArrived(Playlist loaded) {
        // Only the playlist a PLAY is waiting for counts. Clearing the pending id below makes
        // later loads or expansions of the same playlist leave playback alone.
        if (loaded == null || loaded.size() == 0 || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id))
            return;
        pendingPlaylistId = null;
        setPlaylist(loaded);
        if (autoStart)
            play(pendingTrackIndex);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on; before that NotificationCompat ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPrevAction().equals(action)) {
            // PREVIOUS always steps back and plays, while NEXT plays only when advance returns
            // true; otherwise the current track goes on.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        }
        // Not sticky, so a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static reference only if no newer instance has replaced it.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /** A PLAY for another playlist first has it loaded by its manager through the load intent. */
    private void onPlay(Intent intent) {
        // A missing PLAYER_TYPE keeps the previous value. A missing TRACK_INDEX falls back to the
        // playlist's current index, or to -1, which play turns into the first track.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Switching playlists needs both the id and the load intent; without either, the index
        // plays from the playlist already held.
        if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
            try {
                loadIntent.send();
                pendingPlaylistId = id;
                pendingTrackIndex = index;
                autoStart = true;
                // The title goes out now, so the screens show something while the playlist loads.
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null)
                    broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", title));
            } catch (PendingIntent.CanceledException e) {
                // The load intent was cancelled, so no playlist will arrive; fail tells the
                // screens.
                fail();
            }
            return;
        }
        play(index);
    }

    /** Plays the playlist's item at index (the first in play order if there is none there). */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        // An index outside the playlist resets it to -1 and advances, picking whatever the
        // playlist's play order puts first.
        if (!playlist.hasItem(index)) {
            playlist.setCurrentIndex(-1);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        boolean sameItem = item.isSameAs(currentItem);
        // Asking for the track already in the player only resumes it if paused; while it is
        // preparing or playing, the call does nothing.
        if (sameItem && player != null) {
            if (state == PlaybackState.Paused)
                start();
            return;
        }
        // The same item without a player is the track STOP left, so it resumes at the saved
        // position; any other track starts at 0. For example, stopping at 42000 ms and then
        // playing that track again seeks to 42000 once it is prepared.
        int startPosition = sameItem ? trackIndex : 0;
        releasePlayer();
        currentItem = item;
        trackIndex = startPosition;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // A folder prefixes the asset name, so folder music and url a.mp3 open
                // music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                // a file path or a URL; a remote track with an offline copy plays from the copy
                String source = item.url;
                AudioCacheMap cache = AudioCacheService.getCache(PlaylistAdapter.CACHE_FILE);
                // The copy is used only if the record is pinned and the file still exists, so a
                // deleted copy falls back to the URL.
                if (item.isDownloadable() && cache != null && cache.hasFile(item.url) && new File(cache.getItemPath(item.url)).exists())
                    source = cache.getItemPath(item.url);
                player.setDataSource(source);
            }
            // Playback begins in onPrepared, and errors during preparation arrive through onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void start() {
        player.start();
        setState(PlaybackState.Playing);
        // Removing before posting keeps a single position loop when start runs again after a
        // pause.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL)
                .setContentTitle(getTrackTitle())
                .setContentText(currentItem.description)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // Foreground status holds only while playing; pause, stop, failure and the end of the
        // playlist all drop the notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Pausing keeps the player and its position; only the state and the notification
            // change.
            stopForeground(true);
        }
    }

    private void stop() {
        // The position is saved only while a prepared track is there; otherwise trackIndex keeps
        // its value.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused)
            trackIndex = player.getCurrentPosition();
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // A screen still bound to the service keeps it alive past stopSelf.
        stopSelf();
    }

    /** A track that fails to load or play stops, and the screens show the error message. */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_unable_to_play_track, getTrackTitle())));
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist keeps a copy of the state, so screens reading the playlist see it too.
        if (playlist != null)
            playlist.playbackState = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, since every category an intent carries
        // must be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Streams are not seeked. The saved position is cleared either way, so the next track
        // starts at 0.
        if (trackIndex > 0 && !isStreaming())
            mp.seekTo(trackIndex);
        trackIndex = 0;
        start();
    }

    /** Moves on as the playlist says (repeat one, repeat all, shuffle order), or stops at its end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished player is released, and trackIndex is set to 0, so a repeated track gets a
        // new player and starts from the beginning.
        releasePlayer();
        trackIndex = 0;
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        }
        else {
            setState(PlaybackState.Stopped);
            stopForeground(true);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** No track has been taken up since the service started. */
    public boolean isStarting() {
        // currentItem is never cleared, so this stays false after a stop.
        return currentItem == null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    }

    public boolean hasTrack() {
        return player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        if (currentItem == null)
            return "";
        // An untitled track shows its url.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /** In milliseconds; -1 while no track is prepared. */
    public int getDuration() {
        // A player that is still preparing also gives -1, and getPosition and seekTo ignore it in
        // the same way.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused())
            player.seekTo(position);
    }
}
