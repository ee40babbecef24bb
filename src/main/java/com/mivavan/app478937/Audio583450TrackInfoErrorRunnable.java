/*
 * Failure path for Audio583450's track-info lookup: removes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivavan.app478937;

import android.widget.Toast;

final class Audio583450TrackInfoErrorRunnable implements Runnable {
	final Audio583450 audio;

	Audio583450TrackInfoErrorRunnable(Audio583450 callerActivity) {
		this.audio = callerActivity;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
