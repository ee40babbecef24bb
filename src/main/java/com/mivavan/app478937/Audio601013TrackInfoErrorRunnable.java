package com.mivavan.app478937;

import android.widget.Toast;

final class Audio601013TrackInfoErrorRunnable
    implements Runnable
{

    Audio601013TrackInfoErrorRunnable(Audio601013 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio601013 audio;
}
