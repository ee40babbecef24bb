/*
 * Shows dialog 2 on Audio583450 for an AudioItem without looked-up tags. Dialog 3 is removed and
 * trackInfoLoadTask is cleared. Title and description are copied from the item, the other text
 * fields are blanked and the scroll position is reset to 0.
 */
package com.mivavan.app478937;

final class Audio583450ShowTrackInfoRunnable implements Runnable {
	final Audio583450 audio;

	final AudioItem valItem;

	Audio583450ShowTrackInfoRunnable(Audio583450 callerActivity, AudioItem theItem) {
		this.audio = callerActivity;
		this.valItem = theItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.trackInfoLoadTask = null;
		// Here the pending item is cleared before the fields are set, unlike the TrackInfoCallback
		// path.
		this.audio.gettingTrackItem = null;
		this.audio.trackInfoTitle = this.valItem.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.valItem.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
