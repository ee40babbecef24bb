package com.mivavan.app478937;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The track info fields are left unchanged.
 */
final class Audio412078TrackInfoErrorRunnable implements Runnable {
    // so we can access the audio object from the callback
    final Audio412078 audio;

    Audio412078TrackInfoErrorRunnable(Audio412078 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
