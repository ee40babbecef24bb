/*
 * Fills the player's track info from a loaded result, taking title and description from the item,
 * then shows dialog 2.
 */
package com.mivavan.app478937;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1586200363_f817389b80 audioplayer;


	TrackInfoLoadedCallback(final Audioplayer_1586200363_f817389b80 audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 shows progress while fetching, dialog 2 shows the track info
		audioplayer.removeDialog(3);
		audioplayer.clearTrackInfo();

		audioplayer.trackInfoTitle = item.title;

		// A null result still shows the dialog, with artist, album and year blank rather than
		// null.
		if (trackInfo != null) {
			audioplayer.trackInfoArtist = trackInfo.artist;
			audioplayer.trackInfoAlbum = trackInfo.album;
			audioplayer.trackInfoYear = trackInfo.year;
		} else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}

		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.updateTrackInfoViews();
		audioplayer.showingTrackInfo = true;
		// State is reset after the fields are filled and just before the dialog is shown, whereas
		// ClearTrackInfoTask resets before filling.
		audioplayer.resetTrackInfoState();
		audioplayer.showDialog(2);
	}
}
