/*
 * Shows dialog 2 on Audio601019 for an AudioItem with no looked-up tags. It removes dialog 3 and
 * clears infoTask and pendingItem, copies title and description from the item, blanks the other
 * fields and resets scrolling to 0.
 */
package com.mivavan.app478937;

final class Audio601019ShowTrackInfoRunnable implements Runnable {
	final Audio601019 audio;
	final AudioItem item;

	Audio601019ShowTrackInfoRunnable(Audio601019 activity, AudioItem item) {
		audio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
