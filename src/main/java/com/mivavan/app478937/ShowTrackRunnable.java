/*
 * Runnable that closes dialog 3, marks the owner's service inactive, and opens dialog 2 showing
 * only the item's name and description, with the other track fields blanked.
 */
package com.mivavan.app478937;

final class ShowTrackRunnable implements Runnable
{
	final Audio601017 owner;
	final AudioItem item;

	ShowTrackRunnable(final Audio601017 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.setServiceInactive();
		owner.showTrackInfoDialog();
		owner.infoStation = item.name;
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		// The info fields are filled before setTrackMetadataFull and showDialog(2), so the dialog
		// shows these values.
		owner.setTrackMetadataFull();
		owner.trackInfoVisible = true;
		owner.showDialog(2);
	}
}
