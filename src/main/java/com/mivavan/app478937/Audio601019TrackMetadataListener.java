/*
 * StreamInfoTask.Callback for one Audio601019 and one AudioItem. Loaded metadata goes to
 * showTrackInfo with that item, and error HTML is saved to lastBadHtml only when the status is -3
 * or -1.
 */
package com.mivavan.app478937;

final class Audio601019TrackMetadataListener implements StreamInfoTask.Callback {
	final Audio601019 audio;
	final AudioItem item;

	Audio601019TrackMetadataListener(Audio601019 activity, AudioItem item) {
		audio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(StreamMetadata streamMetadata) {
		audio.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onTrackError(String html, int status) {
		if (status == -3 || status == -1)
			audio.lastBadHtml = html;
	}
}
