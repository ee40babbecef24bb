package com.mivavan.app478937;

import android.widget.Toast;

final class Audio412078TrackInfoErrorRunnable implements Runnable {
    // so we can access the audio object from the callback
    final Audio412078 audio;

    Audio412078TrackInfoErrorRunnable(Audio412078 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

}
