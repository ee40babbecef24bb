/*
 * Runnable that, when run, removes dialog 3 from the Audio521362 activity it holds and then shows
 * the unable_to_get_track_info string as a long toast.
 */
package com.mivavan.app478937;

import android.widget.Toast;

final class Audio521362TrackInfoErrorRunnable implements Runnable {
    final Audio521362                  audio;

    Audio521362TrackInfoErrorRunnable(final Audio521362 audio) {
        this.audio = audio;
        
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }
}
