/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, with the player
 * as context.
 */
package com.mivavan.app478937;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audioplayer_1586200363_f817389b80 audioplayer;

	TrackInfoErrorTask(final Audioplayer_1586200363_f817389b80 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
