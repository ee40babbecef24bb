/*
 * Finishes a track-info lookup on Audio601019: the item supplies title and description, and the
 * TrackInfo supplies artist, album and year. pendingItem is cleared only after all fields are set,
 * just before dialog 2 is shown.
 */
package com.mivavan.app478937;

final class Audio601019TrackInfoCallback implements TrackInfoCallback {
	final Audio601019 audio;
	final AudioItem item;

	Audio601019TrackInfoCallback(Audio601019 activity, AudioItem item) {
		audio = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		// A null TrackInfo empties artist, album and year instead of keeping earlier values.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
