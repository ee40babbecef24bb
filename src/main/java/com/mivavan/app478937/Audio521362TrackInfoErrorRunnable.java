package com.mivavan.app478937;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio521362TrackInfoErrorRunnable implements Runnable {
    final Audio521362                  _this;

    Audio521362TrackInfoErrorRunnable(final Audio521362 this$0) {
        this._this = this$0;
        
    }

    @Override
    public final void run() {
        this._this.removeDialog(3);
        Toast.makeText(this._this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }
}
