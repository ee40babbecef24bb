package com.mivavan.app478937;

final class Audio601019TrackInfoCallback implements TrackInfoCallback {
	final Audio601019 this$0;
	final AudioItem val$item;

	Audio601019TrackInfoCallback(Audio601019 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		// Closes dialog 3 and the progress indicator before the info dialog 2 opens.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoTitle = val$item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
