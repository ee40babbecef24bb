/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; no track-info
 * field is changed.
 */
package com.mivavan.app478937;

import android.widget.Toast;

final class Audio445792TrackInfoErrorRunnable implements Runnable {
	final Audio445792 owner;

	Audio445792TrackInfoErrorRunnable(Audio445792 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
