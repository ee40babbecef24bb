package com.mivavan.app478937;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a playlist; the playlist managers hand it each playlist they load or expand. */
public class AudioService extends Service {

    /** The playlist last handed over by a playlist manager, for the service to play from. */
    static volatile Playlist pendingPlaylist;

    public static void onPlaylistExpanded(Playlist playlist) {
        pendingPlaylist = playlist;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        pendingPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
