package com.mivavan.app478937;

import android.widget.Toast;

final class Audio521357TrackInfoErrorRunnable implements Runnable {

  Audio521357TrackInfoErrorRunnable(Audio521357 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio521357 owner;
}
