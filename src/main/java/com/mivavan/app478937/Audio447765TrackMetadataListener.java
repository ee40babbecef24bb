/*
 * Forwards a stream metadata result for one item to the owner's showTrackInfo.
 */
package com.mivavan.app478937;

final class Audio447765TrackMetadataListener implements StreamInfoTask.Callback {
	final Audio447765 owner;
	final AudioItem item;

	Audio447765TrackMetadataListener(Audio447765 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onTrackError(String lastErrorHtml, int httpCode) {
		// Only codes -3 and -1 store the error HTML in lastBad7Html; any other code is ignored and
		// the stored value stays.
		if (httpCode == -3 || httpCode == -1) {
			owner.lastBad7Html = lastErrorHtml;
		}
	}
}
