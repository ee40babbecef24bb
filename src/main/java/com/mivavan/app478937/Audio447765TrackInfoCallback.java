/*
 * Takes the info loaded for one item and copies it into the owner's track-info fields. It then
 * clears infoLoadTask and gettingTrackInfo and shows dialog 2.
 */
package com.mivavan.app478937;

final class Audio447765TrackInfoCallback implements TrackInfoCallback {
	final Audio447765 owner;
	final AudioItem item;

	Audio447765TrackInfoCallback(Audio447765 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		this.owner.infoLoadTask = null;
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
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackInfo = null;
		owner.showDialog(2);
	}
}
