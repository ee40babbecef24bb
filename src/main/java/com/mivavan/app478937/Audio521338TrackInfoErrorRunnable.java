/*
 * Closes dialog 3 on Audio521338 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivavan.app478937;

import android.widget.Toast;

final class Audio521338TrackInfoErrorRunnable implements Runnable {
  final Audio521338 owner;

  Audio521338TrackInfoErrorRunnable(Audio521338 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
