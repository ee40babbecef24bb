/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivavan.app478937;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio601017 owner;

	TrackInfoFailedRunnable(final Audio601017 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
