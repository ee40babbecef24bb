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
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
