/*
 * Failure path for Audio601013's track-info request: dialog 3 is removed, then
 * unable_to_get_track_info appears as a long toast.
 */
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
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio601013 audio;
}
