/*
 * Resets the owner's track-info view for one item without using fetched metadata. It removes
 * dialog 3, clears the lookup task and pending item, fills the fields, and shows dialog 2.
 */
package com.mivavan.app478937;

final class Audio445792ShowTrackInfoRunnable implements Runnable {
	final Audio445792 owner;
	final AudioItem item;

	Audio445792ShowTrackInfoRunnable(Audio445792 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// These fields are blanked instead of being left alone, so no earlier track's values
		// remain.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
