package com.mivavan.app478937;

import android.widget.Toast;

/**
 * Failure path for Audio601024's track-info lookup: removes dialog 3, then shows
 * unable_to_get_track_info as a long toast on the owner.
 */
final class Audio601024TrackInfoErrorRunnable
    implements Runnable
{

    Audio601024TrackInfoErrorRunnable(Audio601024 paramAudio601024)
    {
        owner = paramAudio601024;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio601024 owner;
}
