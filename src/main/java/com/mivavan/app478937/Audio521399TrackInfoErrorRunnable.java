package com.mivavan.app478937;

import android.widget.Toast;

final class Audio521399TrackInfoErrorRunnable
  implements Runnable
{
  final Audio521399 this$0;
  
  Audio521399TrackInfoErrorRunnable(Audio521399 audio)
  {
    this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
