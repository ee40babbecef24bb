/*
 * TrackInfoCallback that fills the owner's info fields from the returned TrackInfo and the item's
 * name and description, then swaps dialog 3 for dialog 2.
 */
package com.mivavan.app478937;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio601017 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(final Audio601017 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		owner.removeDialog(3);
		owner.setServiceInactive();
		owner.infoStation = item.name;
		// A null result still opens the dialog, with the title, artist and album left blank
		// instead of failing.
		if (paramTrackInfo != null) {
			owner.infoTitle = paramTrackInfo.title;
			owner.infoArtist = paramTrackInfo.artist;
			owner.infoAlbum = paramTrackInfo.album;
		} else {
			owner.infoTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		
		owner.infoExtra = "";
		owner.infoDescription = item.description;
		owner.setTrackMetadataFull();
		owner.trackInfoVisible = true;
		owner.showTrackInfoDialog();
		owner.showDialog(2);
	}
}
