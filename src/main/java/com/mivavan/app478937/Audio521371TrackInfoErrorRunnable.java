/*
 * Failure path for a track-info request on Audio521371. The toast text is the
 * unable_to_get_track_info string, shown for Toast.LENGTH_LONG on the activity itself.
 */
package com.mivavan.app478937;

import android.widget.Toast;

final class Audio521371TrackInfoErrorRunnable implements Runnable {
  final Audio521371 outer;

  Audio521371TrackInfoErrorRunnable(Audio521371 activity) {
    outer = activity;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Dismisses dialog 3 and shows a toast.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
