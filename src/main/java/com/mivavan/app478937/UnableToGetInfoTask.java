/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivavan.app478937;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {

    final Audio521345 owner;

    UnableToGetInfoTask(Audio521345 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);  // getting-track-info dialog
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
