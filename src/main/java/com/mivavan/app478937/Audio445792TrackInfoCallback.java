/*
 * Takes the info loaded for one item and copies it into the owner's track-info fields. It then
 * clears the lookup task and pending item and shows dialog 2.
 */
package com.mivavan.app478937;

final class Audio445792TrackInfoCallback implements TrackInfoCallback {
	final Audio445792 owner;
	final AudioItem item;

	Audio445792TrackInfoCallback(Audio445792 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		this.owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		// A null result is handled like the plain runnable: artist, album and year become empty
		// strings.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
