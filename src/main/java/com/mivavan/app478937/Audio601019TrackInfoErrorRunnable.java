package com.mivavan.app478937;

import android.widget.Toast;

/**
 * Failure path. Unlike the callback, it leaves infoTask and pendingItem as they are.
 */
final class Audio601019TrackInfoErrorRunnable implements Runnable {
	final Audio601019 audio;

	Audio601019TrackInfoErrorRunnable(Audio601019 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows the failure message as a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
