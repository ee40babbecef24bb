/*
 * Closes dialog 3 on Audio521330 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivavan.app478937;

import android.widget.Toast;

final class Audio521330TrackInfoErrorRunnable
  implements Runnable
{
  final Audio521330 audio;

  Audio521330TrackInfoErrorRunnable(Audio521330 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
