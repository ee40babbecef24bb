package com.mivavan.app478937;

import android.widget.Toast;

//Callback for when we have no track info available
final class Audio447766TrackInfoErrorRunnable implements Runnable {
    Audio447766TrackInfoErrorRunnable(Audio447766 audio) {
        this.audio = audio;
    }

    final Audio447766 audio;

    @Override
    public final void run() {
        // Only the progress dialog is closed; the track info fields are left as they were.
        audio.removeDialog(3); // track info progress dialog
        // A long toast reports the failure, and dialog 2 is not opened.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
