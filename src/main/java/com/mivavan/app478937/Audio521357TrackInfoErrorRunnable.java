/*
 * Closes dialog 3 on Audio521357 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivavan.app478937;

import android.widget.Toast;

final class Audio521357TrackInfoErrorRunnable implements Runnable {

  Audio521357TrackInfoErrorRunnable(Audio521357 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio521357 owner;
}
