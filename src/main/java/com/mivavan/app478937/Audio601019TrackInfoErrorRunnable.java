package com.mivavan.app478937;

import android.widget.Toast;

final class Audio601019TrackInfoErrorRunnable implements Runnable {
	final Audio601019 this$0;

	Audio601019TrackInfoErrorRunnable(Audio601019 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows the failure message as a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
