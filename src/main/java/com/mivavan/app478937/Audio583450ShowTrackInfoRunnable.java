package com.mivavan.app478937;

/**
 * Fallback that shows only the item's title and description, with other track-info fields blank.
 */
final class Audio583450ShowTrackInfoRunnable implements Runnable {
	final Audio583450 this$0;

	final AudioItem valItem;

	Audio583450ShowTrackInfoRunnable(Audio583450 callerActivity, AudioItem theItem) {
		this.this$0 = callerActivity;
		this.valItem = theItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoLoadTask = null;
		// Here the pending item is cleared before the fields are set, unlike the TrackInfoCallback
		// path.
		this.this$0.gettingTrackItem = null;
		this.this$0.trackInfoTitle = this.valItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.valItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
