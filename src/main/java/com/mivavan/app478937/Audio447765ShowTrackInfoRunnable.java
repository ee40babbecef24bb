/*
 * Resets the owner's track-info view for one item without using fetched metadata. It removes
 * dialog 3, clears infoLoadTask and gettingTrackInfo, fills the fields, and shows dialog 2.
 */
package com.mivavan.app478937;

final class Audio447765ShowTrackInfoRunnable implements Runnable {
	final Audio447765 owner;
	final AudioItem item;

	Audio447765ShowTrackInfoRunnable(Audio447765 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.infoLoadTask = null;
		this.owner.gettingTrackInfo = null;
		this.owner.trackInfoTitle = this.item.title;
		// These fields are blanked instead of being left alone, so no earlier track's values
		// remain.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.infoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
