package com.mivavan.app478937;

import android.widget.Toast;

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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
