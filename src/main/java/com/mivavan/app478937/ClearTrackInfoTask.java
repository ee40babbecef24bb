/*
 * Resets the player's track info to only the item's title and description, with artist, album,
 * year and shoutcast blank, then replaces dialog 3 with dialog 2 showing it.
 */
package com.mivavan.app478937;

final class ClearTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audioplayer_1586200363_f817389b80 audioplayer;

	ClearTrackInfoTask(final Audioplayer_1586200363_f817389b80 audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		audioplayer.clearTrackInfo();
		audioplayer.resetTrackInfoState();
		audioplayer.trackInfoTitle = item.title;
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.updateTrackInfoViews();
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}

}
