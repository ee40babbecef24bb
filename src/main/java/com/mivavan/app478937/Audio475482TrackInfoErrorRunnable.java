package com.mivavan.app478937;

import android.widget.Toast;

/**
 * Runs when the lookup fails. Only dialog 3 closes, and the track info fields are kept.
 */
final class Audio475482TrackInfoErrorRunnable implements Runnable {
    final Audio475482 activity;

    Audio475482TrackInfoErrorRunnable(Audio475482 audio475482) {
        activity = audio475482;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first so it does not stay up behind the message.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
