/*
 * Error path for Audio521374: removes dialog 3, then shows unable_to_get_track_info as a long
 * toast on that activity.
 */
package com.mivavan.app478937;

import android.widget.Toast;

final class Audio521374TrackInfoErrorRunnable
        implements Runnable {
    final Audio521374 outer;

    Audio521374TrackInfoErrorRunnable(Audio521374 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
