package com.mivavan.app478937;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class Audio521333TrackInfoErrorRunnable implements Runnable {
    final Audio521333 audio;

    Audio521333TrackInfoErrorRunnable(Audio521333 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
    	// The info fields are left unchanged when the lookup fails.
    	audio.removeDialog(3);
    	// Dialog 3 is dismissed and a toast is shown; no info dialog is opened.
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
