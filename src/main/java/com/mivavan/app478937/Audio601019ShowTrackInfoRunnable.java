package com.mivavan.app478937;

final class Audio601019ShowTrackInfoRunnable implements Runnable {
	final Audio601019 this$0;
	final AudioItem val$item;

	Audio601019ShowTrackInfoRunnable(Audio601019 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		// This fallback shows the item's own title and description with every other field empty.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
