/*
 * Completes a track-info lookup on Audio583450. After removing dialog 3 and clearing
 * trackInfoLoadTask, it copies the item's title and description. It takes artist, album and year
 * from the TrackInfo when one arrived, resets scrolling to 0, then shows dialog 2.
 */
package com.mivavan.app478937;

final class Audio583450TrackInfoCallback implements TrackInfoCallback {
	final Audio583450 audio;
	final AudioItem valItem;

	Audio583450TrackInfoCallback(Audio583450 callerActivity, AudioItem theItem) {
		this.audio = callerActivity;
		this.valItem = theItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo resultOrNull) {
		this.audio.removeDialog(3);
		this.audio.trackInfoLoadTask = null;
		this.audio.trackInfoTitle = this.valItem.title;
		// A null result leaves the three tag fields as empty strings rather than as values from a
		// previous track.
		if (resultOrNull != null) {
			this.audio.trackInfoArtist = resultOrNull.artist;
			this.audio.trackInfoAlbum = resultOrNull.album;
			this.audio.trackInfoYear = resultOrNull.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.valItem.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		// The pending item is cleared after all fields are set, just before the dialog shows them.
		this.audio.gettingTrackItem = null;
		this.audio.showDialog(2);
	}
}
