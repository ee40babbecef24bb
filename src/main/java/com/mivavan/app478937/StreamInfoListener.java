/*
 * Passes stream metadata for one item to the player; on error codes -1 or -3 it keeps the returned
 * HTML in the player's lastBadHtml, and it ignores other codes.
 */
package com.mivavan.app478937;

final class StreamInfoListener implements StreamInfoTask.Callback {
	final AudioItem item;
	final Audioplayer_1586200363_f817389b80 audioplayer;

	StreamInfoListener(final Audioplayer_1586200363_f817389b80 audioplayer, final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1) {
			audioplayer.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(StreamMetadata metaData) {
		audioplayer.onStreamInfoReceived(item, metaData);
	}

}
