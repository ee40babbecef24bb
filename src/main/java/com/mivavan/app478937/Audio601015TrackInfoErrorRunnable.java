package com.mivavan.app478937;

import android.widget.Toast;

/**
 * Failure path for Audio601015's track-info request: dialog 3 is removed, then
 * unable_to_get_track_info appears as a long toast.
 */
final class Audio601015TrackInfoErrorRunnable
implements Runnable
{
    final Audio601015 audio;

    Audio601015TrackInfoErrorRunnable(Audio601015 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
