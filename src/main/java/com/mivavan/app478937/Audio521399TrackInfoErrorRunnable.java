/*
 * Runs on track-info failure for Audio521399: dialog 3 is removed and unable_to_get_track_info is
 * shown as a long toast.
 */
package com.mivavan.app478937;

import android.widget.Toast;

final class Audio521399TrackInfoErrorRunnable
  implements Runnable
{
  final Audio521399 audio;
  
  Audio521399TrackInfoErrorRunnable(Audio521399 audio)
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
