package com.mivavan.app478937;

/**
 * Fills the activity's track-info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio583450TrackInfoCallback implements TrackInfoCallback {
	final Audio583450 this$0;
	final AudioItem valItem;

	Audio583450TrackInfoCallback(Audio583450 callerActivity, AudioItem theItem) {
		this.this$0 = callerActivity;
		this.valItem = theItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo resultOrNull) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoLoadTask = null;
		this.this$0.trackInfoTitle = this.valItem.title;
		// A null result leaves artist, album and year as empty strings, so the view never shows
		// values from a previous track.
		if (resultOrNull != null) {
			this.this$0.trackInfoArtist = resultOrNull.artist;
			this.this$0.trackInfoAlbum = resultOrNull.album;
			this.this$0.trackInfoYear = resultOrNull.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.valItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		// The pending item is cleared after all fields are set, just before the dialog shows them.
		this.this$0.gettingTrackItem = null;
		this.this$0.showDialog(2);
	}
}
